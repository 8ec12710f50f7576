package com.drasanex.drasanex_iot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The notification that shows the progress of an app-upgrade download. Its id is kept in
 * currentNotificationId so the app can clear it when MainActivity is destroyed.
 */
public class AppUpgradeNotification {
    private static final String CHANNEL_ID = "app_upgrade";
    public static int currentNotificationId = 1001;

    /**
     * Shows or updates the upgrade notification; a max of 0 shows an indeterminate bar.
     */
    public static void showProgress(Context context, String title, int progress, int max) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setOngoing(progress < max || max == 0)
                .setProgress(max, progress, max == 0)
                .build();
        manager.notify(currentNotificationId, notification);
    }

    public static void removeNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
