/*
 * Picks black or white for a background colour by comparing its AndroidX relative luminance
 * against a fixed threshold.
 */
package app.feed.util;

import android.graphics.Color;

/** Colour helpers. */
public class ColorUtils {
    /** WHITE for dark colours, BLACK for light ones (0.179 is where both contrast ratios are equal). */
    public static int getContrastColor(int color) {
        return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.179 ? Color.BLACK : Color.WHITE;
    }
}
