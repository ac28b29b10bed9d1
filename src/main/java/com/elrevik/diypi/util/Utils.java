/*
 * Converts dp to pixels with the system density, rounded: 10 dp at 1.5 is 15.
 */
package com.elrevik.diypi.util;

import android.content.res.Resources;

public class Utils {
    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
