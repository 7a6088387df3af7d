/*
 * Bottom sheet dialog whose constructor passes the given theme resource straight to
 * BottomSheetDialog and adds no behaviour of its own.
 */
package app.feed.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog built with an explicit theme. */
public class ThemedBottomSheetDialog extends BottomSheetDialog {

    public ThemedBottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
