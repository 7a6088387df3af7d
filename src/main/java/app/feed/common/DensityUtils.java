/*
 * Converts dp to whole pixels by scaling with the display density and rounding: 8 dp at density
 * 2.75 gives 22 px.
 */
package app.feed.common;

import android.content.Context;

/** Converts density-independent pixels to pixels. */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
