/*
 * Puts one click and one long-click listener on every row view as it attaches to the RecyclerView,
 * and forwards them with the row's adapter position to the listeners the chained setters
 * installed. The instance is kept as a tag on the RecyclerView, so addTo returns the existing one
 * instead of registering a second attach listener. With no listener set, clicks do nothing and
 * long-clicks report not handled.
 */
package app.feed.articles;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.living.tarot.R;

/** Click and long-click listeners for the rows of a RecyclerView. */
public class ItemClickSupport {
    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = v -> {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClicked(recyclerView, position(v), v);
        }
    };

    /**
     * Returning false leaves the long press unconsumed when no listener is set or the listener
     * declines it.
     */
    private final View.OnLongClickListener onLongClickListener = v ->
            onItemLongClickListener != null && onItemLongClickListener.onItemLongClicked(recyclerView, position(v), v);

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Set on every attach, so recycled rows and rows bound before the setters ran all
                // go through the same two listeners, which read the current fields only at click
                // time.
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        return support != null ? support : new ItemClickSupport(view);
    }

    private int position(View v) {
        // This may be RecyclerView.NO_POSITION (-1) while the row is being removed or the adapter
        // has changed since the last layout; that value is passed on unchanged.
        return recyclerView.getChildViewHolder(v).getBindingAdapterPosition();
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
}
