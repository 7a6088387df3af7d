/*
 * Calls come from the view's scroll and touch handling, so they arrive on the UI thread.
 */
package com.appyet.view.observablescrollview;

/** Receives scroll and touch events from an ObservableRecyclerView. */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
