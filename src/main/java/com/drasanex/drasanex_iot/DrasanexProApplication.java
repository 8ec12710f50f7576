/*
 * Application subclass that, at process start, saves the application context in a static field for
 * code with no Context of its own, and hands it to the shortcut handler singleton.
 */
package com.drasanex.drasanex_iot;

import android.content.Context;

import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;

import io.flutter.app.FlutterApplication;

public class DrasanexProApplication extends FlutterApplication {

    private static Context applicationContext;

    public static Context getMyAppContext(){
        return applicationContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        ShortcutMethodCallHandlerImpl.getInstance().setContext(applicationContext);
    }
}
