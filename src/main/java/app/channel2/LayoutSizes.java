/*
 * Computes the panel's text size and programme row count once, when the class is first loaded,
 * from the screen's shorter side.
 */
package app.channel2;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The panel's sizes, from the screen size.
 */
public class LayoutSizes {
    /** Text size of the panel's rows, in px. */
    public static float textSize;
    /** Rows of the programme list on screen. */
    public static int visibleCount;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);
        textSize = height / 27f;
        // Each row counts as twice the text size, so this comes to about 13 on any screen.
        // Example: 1080 px gives 40 px text, and 1080 / 80 = 13.5 truncates to 13.
        visibleCount = (int) (height / (textSize * 2));
    }
}
