/*
 * Calls onLoadMore with pages 1, 2, 3 and so on each time a downward scroll brings the last
 * visible row within THRESHOLD rows of the end. After each call it waits until the item count
 * grows before asking again, so a page that adds nothing stops further calls until resetState,
 * which callers use when the list is replaced.
 */
package app.feed.articles;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Asks for the next page once the list is scrolled down near its end. */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private static final int THRESHOLD = 5;
    private final GridLayoutManager layoutManager;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy <= 0) {
            return;
        }
        int total = layoutManager.getItemCount();
        // A grown list means the requested page has arrived.
        if (loading && total > previousTotal) {
            loading = false;
        }
        // With 40 items the call fires once position 35 is visible, since 35 + 5 >= 40.
        if (!loading && layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true;
            previousTotal = total;
            onLoadMore(++currentPage);
        }
    }

    public void resetState() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }

    public abstract void onLoadMore(int page);
}
