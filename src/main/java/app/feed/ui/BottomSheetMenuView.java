/*
 * Builds a vertical list of text rows from a menu resource for a bottom sheet, and each row passes
 * its click to the listener with the matching MenuItem. The constructor only stores the listener
 * and the dark flag and sets the orientation, so rows appear only once inflateMenu is called;
 * calling it again appends another set.
 */
package app.feed.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import app.feed.common.DensityUtils;

import java.util.List;

/** The item menu shown in a bottom sheet: one clickable row per menu item. */
public class BottomSheetMenuView extends LinearLayout {
    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public enum Style {
        LIST
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public BottomSheetMenuView(Context context, Style style, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
    }

    /** Adds a row for each visible item of the menu resource whose id is not in hiddenIds. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // The MenuBuilder only holds the inflated items and is never shown; only their titles, ids
        // and visibility are read.
        MenuBuilder menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        int padding = DensityUtils.dpToPx(getContext(), 16);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items hidden in the XML and ids listed in hiddenIds are both skipped, and hiddenIds
            // must be non-null.
            if (!item.isVisible() || hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(16);
            row.setPadding(padding, padding, padding, padding);
            row.setTextColor(dark ? Color.WHITE : 0xDE000000);
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
