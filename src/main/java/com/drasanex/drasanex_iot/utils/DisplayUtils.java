package com.drasanex.drasanex_iot.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
