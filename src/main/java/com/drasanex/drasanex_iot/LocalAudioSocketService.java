/*
 * Foreground service that LocalAudioSocketPlugin starts and stops. From Android O, each start
 * command promotes it to the foreground with a notification on a low-importance channel. It holds
 * no state and does not support binding.
 */
package com.drasanex.drasanex_iot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class LocalAudioSocketService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Required after startForegroundService; the fixed id 10 makes repeated starts replace
            // the same notification instead of adding new ones.
            startForeground(10, createNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        String channelId = "audio_manager";
        String channelName = "audio_manager";
        // Creating a channel that already exists with the same id has no effect, so running this
        // on every start is harmless.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        // Uses the app's own icon and marks the notification ongoing, so the user cannot swipe it
        // away while the service runs.
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
    }

}
