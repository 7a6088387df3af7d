/*
 * Binds a list of FeedItem rows to a RecyclerView. A null entry becomes an 8 dp spacer at position
 * 0 or, elsewhere, an ad slot that adHelper fills the first time it is bound; a real item inflates
 * layoutId or, when it has three or more images, layout3ThumbId. Binding reads the feed title from
 * feedsById and the app-wide playing item and state from appContext, and writes the play fields
 * back into the item. The list is held by reference: addItems and removeItem change the caller's
 * list and send matching range notifications, while setItems swaps it and redraws everything.
 */
package app.feed.articles.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.exoplayer2.offline.Download;
import com.living.tarot.R;

import app.feed.common.DensityUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Rows of the article list. A null row is the spacer at position 0 (type -2) or an ad slot (-1);
 * items with three or more images use the three-thumbnail layout (0), the others the row layout (1).
 */
public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ApplicationContext appContext;
    private List<FeedItem> items;
    private final Hashtable<Long, Feed> feedsById;
    private final int layoutId;
    /**
     * -1 means there is no three-thumbnail layout, so every item uses layoutId.
     */
    private final int layout3ThumbId;
    /**
     * This is the gap wanted between neighbouring cells; each cell takes half of it as its margin
     * on every side.
     */
    private final int spacingPx;
    /**
     * In grid mode every cell shows its thumbnail box, whether or not the item has a thumbnail.
     */
    private final boolean isGrid;
    private final boolean showSummary;
    private final AdHelper adHelper;
    private boolean active = true;

    public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutId, int layout3ThumbId, int spacingPx, boolean isGrid, boolean showSummary, String layout, AdHelper adHelper, int adSpan) {
        this.appContext = appContext;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.layout3ThumbId = layout3ThumbId;
        this.spacingPx = spacingPx;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        this.adHelper = adHelper;
    }

    /**
     * summary and thumb2 are null when the inflated layout lacks them. The binder checks summary
     * and takes a non-null thumb2 to mean the three-thumbnail layout; the other views are used
     * without checks, so both item layouts must contain them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, feed, date, summary, star, playing, download;
        final View thumb, thumb2;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.feeditem_title);
            feed = v.findViewById(R.id.feeditem_feed);
            date = v.findViewById(R.id.feeditem_date);
            summary = v.findViewById(R.id.feeditem_summary);
            star = v.findViewById(R.id.feeditem_star);
            playing = v.findViewById(R.id.feeditem_playing);
            download = v.findViewById(R.id.feeditem_download_state);
            thumb = v.findViewById(R.id.feeditem_thumbnail);
            thumb2 = v.findViewById(R.id.feeditem_thumbnail2);
        }
    }

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // Null at position 0 gives -2 (spacer); null at any other position, such as 5, gives
            // -1 (ad slot).
            return position == 0 ? -2 : -1;
        }
        // An item with 4 images gives 0 when layout3ThumbId is set; with layout3ThumbId -1 every
        // item gives 1.
        return layout3ThumbId != -1 && item.getImages().size() >= 3 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        if (viewType == -2) {
            view = new View(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(context, 8)));
        } else if (viewType == -1) {
            view = new FrameLayout(context);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = LayoutInflater.from(context).inflate(viewType == 0 ? layout3ThumbId : layoutId, parent, false);
            // Integer halving: spacingPx 10 gives 5 px per side, so neighbours end up 10 px apart,
            // and 11 also gives 5. The cast holds because inflating with the parent yields
            // RecyclerView.LayoutParams, which are margin params.
            int half = spacingPx / 2;
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(half, half, half, half);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FeedItem item = items.get(position);
        if (item == null) {
            // A recycled ad slot keeps its ad; the spacer has nothing to bind.
            if (viewHolder.getItemViewType() == -1 && ((ViewGroup) viewHolder.itemView).getChildCount() == 0) {
                adHelper.fillAdSlot((ViewGroup) viewHolder.itemView);
            }
            return;
        }
        Holder h = (Holder) viewHolder;
        Context context = h.itemView.getContext();
        h.title.setText(item.getTitle());
        // Read items are drawn at half opacity.
        h.title.setAlpha(item.getIsRead() ? 0.5f : 1f);
        // Looked up by the item's feed id, so a feed missing from the table leaves the name blank;
        // the item's own feed reference must be non-null.
        Feed feed = feedsById.get(item.getFeed().getFeedId());
        h.feed.setText(feed != null ? feed.getTitle() : null);
        // Relative text such as "5 minutes ago" is worked out against the time of binding and
        // stays until the row is bound again; a missing date clears it.
        h.date.setText(item.getPubDate() != null ? DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime()) : null);
        if (h.summary != null) {
            h.summary.setText(item.getSummary());
            h.summary.setVisibility(showSummary && !TextUtils.isEmpty(item.getSummary()) ? View.VISIBLE : View.GONE);
        }
        h.star.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // Objects.equals compares the Long ids by value, which == would not do for values outside
        // the boxed cache. The result is stored on the item, so code holding the item sees the
        // same play state the row shows.
        item.isPlaying = Objects.equals(item.getFeedItemId(), appContext.playingFeedItemId);
        item.playState = appContext.playingState;
        h.playing.setVisibility(item.isPlaying ? View.VISIBLE : View.GONE);

        String state = downloadText(context, item);
        h.download.setText(state);
        // downloadText returns null for any state without a label, and that hides the view.
        h.download.setVisibility(state != null ? View.VISIBLE : View.GONE);

        // Placeholder box only; images are not fetched. Grid cells and 3-thumbnail rows always show it.
        h.thumb.setVisibility(isGrid || h.thumb2 != null || !TextUtils.isEmpty(item.getThumbnail()) ? View.VISIBLE : View.GONE);
    }

    private static String downloadText(Context context, FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_COMPLETED:
                return context.getString(R.string.ui_dl_done);
            case Download.STATE_DOWNLOADING:
                // A negative PercentDownloaded shows the generic downloading text; 42.6 shows
                // "43%".
                return item.PercentDownloaded >= 0 ? Math.round(item.PercentDownloaded) + "%" : context.getString(R.string.downloading);
            case Download.STATE_STOPPED:
                return context.getString(R.string.ui_dl_paused);
            case Download.STATE_QUEUED:
            // Queued and restarting downloads share one label.
            case Download.STATE_RESTARTING:
                return context.getString(R.string.ui_dl_queued);
            case Download.STATE_FAILED:
                return context.getString(R.string.ui_dl_failed);
            default:
                // Any other state value gives null, so no label is shown.
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FeedItem getItem(int position) {
        // Out-of-range positions give null, the same as spacer and ad rows, so callers must check
        // for null either way.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
        // The old and new lists share no known positions, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    public void addItems(List<FeedItem> newItems) {
        int start = items.size();
        // Needs a mutable list. With 20 items and 10 new ones, start is 20 and rows 20 to 29 are
        // announced as inserted.
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public void updateItem(FeedItem item) {
        // indexOf goes by equals and finds only the first match; an item not in the list is
        // ignored, as in removeItem.
        int index = items.indexOf(item);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    public void removeItem(FeedItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            // Removed by index so that the notified position is exactly the one that left the
            // list.
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /** Stored only: the list keeps binding while inactive. */
    public void setActive(boolean active) {
        this.active = active;
    }
}
