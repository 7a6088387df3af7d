/*
 * Lets the pull-to-refresh check several children instead of one. A true result from
 * canChildScrollUp blocks the refresh, and setSwipeableChildren chooses which child ids are
 * checked.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout that starts a refresh only when none of the given children can scroll up. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableIds;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        // With no ids set, the default check on the layout's own target applies.
        if (swipeableIds == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableIds) {
            View child = findViewById(id);
            // A child blocks only if it is found, visible and able to scroll further toward its
            // top; missing or hidden children never block, and an empty id list never blocks.
            if (child != null && child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
