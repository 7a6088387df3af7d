/*
 * Forwards dp-to-pixel conversion to DensityUtils, so both always give the same result.
 */
package app.feed.util;

import android.content.Context;

import app.feed.common.DensityUtils;

/** Screen measurement helpers. */
public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        return DensityUtils.dpToPx(context, dp);
    }
}
