/*
 * Reports scroll offset and gesture direction to one ObservableScrollViewCallbacks. scrollY is the
 * running sum of every dy since creation, not a value read from the layout. A touch-down records
 * that sum and sets firstScroll, and the matching up or cancel compares the sum with the record.
 * Touches are only observed, never consumed.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that reports its scroll position and the direction of each touch gesture. */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int scrollY;
    private int downScrollY;
    private boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Scrolls not started by a touch, such as programmatic ones, also change the sum.
        scrollY += dy;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, getScrollState() == SCROLL_STATE_DRAGGING);
        }
        // Cleared after the first report, so only the first scroll after a touch-down passes true.
        firstScroll = false;
    }

    // dispatchTouchEvent sees every event, also those a clickable row consumes.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downScrollY = scrollY;
                    firstScroll = true;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Example: down at 200 and a drag to 350 reports UP, ending at 120 would
                    // report DOWN, and ending at 200 reports STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
