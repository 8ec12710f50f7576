/*
 * Reads values kept in the store of Flutter's shared_preferences plugin, using its file name and
 * "flutter." key prefix. Each getter takes its context from the shortcut handler singleton;
 * getAccessToken has no catch and throws if that lookup fails, while the other two fall back to
 * their defaults.
 */
package com.drasanex.drasanex_iot.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;

public class SharedPreferencesUtils {

    private static final String TAG = SharedPreferencesUtils.class.getSimpleName();
    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
    private static final String OAUTH_TOKEN = "flutter.access_token";
    private static final String DEVELOP_MODE = "flutter.develop_mode";
    private static final String DEVELOP_ENVIRONMENT = "flutter.develop_environment";

    public static String getAccessToken() {

        SharedPreferences prefs = ShortcutMethodCallHandlerImpl.getInstance().getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no token is stored.
        String accessToken = prefs.getString(OAUTH_TOKEN, "");
        return accessToken;
    }

    /**
     * 是否是开发者模式
     */
    public static boolean isDevelopMode() {
        boolean result = false;
        try {
            SharedPreferences prefs = ShortcutMethodCallHandlerImpl.getInstance().getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            result = prefs.getBoolean(DEVELOP_MODE, false);
        } catch (Exception e) {
        }

        return result;
    }

    public static int getDevEnvironment() {
        int devEnv = 0;
        try {
            SharedPreferences prefs = ShortcutMethodCallHandlerImpl.getInstance().getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Read as a long because the Flutter store keeps integers as 64-bit values; the cast
            // narrows it to the index DevEnvironment compares against ordinals.
            devEnv = (int) prefs.getLong(DEVELOP_ENVIRONMENT, 0);
        } catch (Exception e) {
        }

        return devEnv;
    }
}
