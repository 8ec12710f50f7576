/*
 * Flutter host activity that registers the app's native plugins on its engine, locks tablets to
 * landscape, and removes the upgrade notification when it is destroyed.
 */
package com.drasanex.drasanex_iot;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drasanex.drasanex_iot.flutterbugly.FlutterBugly;
import com.drasanex.drasanex_iot.init.LazyInitPlugin;
import com.drasanex.drasanex_iot.location.LocationPlugin;
import com.drasanex.drasanex_iot.music.MicStreamPlugin;
import com.drasanex.drasanex_iot.shortcut.ShortcutPlugin;
import com.drasanex.drasanex_iot.utils.AppUtils;
import com.drasanex.drasanex_iot.wifi.FlutterJumpToWifiSetting;
import com.drasanex.drasanex_iot.wifi.WifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Called first so the base class registers the generated plugins before the plugins added
        // by hand below.
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new LazyInitPlugin());
        flutterEngine.getPlugins().add(new LocationPlugin());
        flutterEngine.getPlugins().add(new WifiPlugin());
        flutterEngine.getPlugins().add(new FlutterJumpToWifiSetting());
        flutterEngine.getPlugins().add(new AppInstall());
        flutterEngine.getPlugins().add(new ShortcutPlugin());
        flutterEngine.getPlugins().add(new ChannelInfoPlugin());
        flutterEngine.getPlugins().add(new HarmonyOSVerfication());
        // Each add calls the plugin's onAttachedToEngine, and activity-aware plugins also receive
        // onAttachedToActivity. The Bluetooth and local audio plugins need that attachment before
        // their calls can work.
        flutterEngine.getPlugins().add(new BluetoothPermissionPlugin());
        flutterEngine.getPlugins().add(new LocalAudioSocketPlugin());
        flutterEngine.getPlugins().add(new MicStreamPlugin());
        flutterEngine.getPlugins().add(new CommonPlugin());
        flutterEngine.getPlugins().add(new MediaPermissionPlugin());
        flutterEngine.getPlugins().add(new FlutterBugly());

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked only when AppUtils.isTablet reports a tablet; other devices keep
        // whatever orientation the manifest allows.
        if(AppUtils.isTablet(this)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and removes the notification whose id AppUpgradeNotification
        // currently holds.
        AppUpgradeNotification.removeNotification(this, AppUpgradeNotification.currentNotificationId);
    }
}
