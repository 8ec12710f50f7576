/*
 * Decides whether the device counts as a tablet: true when the configured screen layout is large
 * or bigger, or when the physical diagonal, computed from pixel size and density, reaches 7
 * inches.
 */
package com.drasanex.drasanex_iot.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class AppUtils {

    public static boolean isTablet(Context context) {
        boolean isLargeLayout = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        // 获得屏幕的宽和高
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);
        // Pixels divided by dots per inch gives inches per side, for example 1080 px at 420 dpi is
        // about 2.57 inches.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        //对角线的inch
        double diagonal = Math.sqrt(x + y);

        return isLargeLayout || diagonal >= 7.0;
    }

}
