/*
 * Shows a scrollable list of feed articles from one source chosen by the fragment arguments: all
 * items, a module, a search, a feed query, a feed group, downloads, media, or a parsed preview
 * link. From the list the user can open, star, mark read, delete and download rows, and change the
 * layout. Loading runs in BackgroundTask subclasses. RefreshTask rebuilds the whole list and the
 * shared feed and module tables, LoadMoreTask appends pages of LOADMORECOUNT rows as the endless
 * scroll listener fires, and ApplyChangesTask updates rows already shown. updateLayout picks row
 * layouts and a GridLayoutManager span count from the module layout and the screen width, and
 * insertBlankItems spaces null rows through the list when the app is not ad-free. onResume
 * registers the refresh receiver, the bottom sheet callback and a one-second poll of visible rows,
 * and onPause removes them again.
 */
package app.feed.articles;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.provider.SuggestionProvider;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.living.tarot.R;

import app.feed.articles.adapter.FeedItemAdapter;
import app.feed.common.BackgroundTask;
import app.feed.common.DensityUtils;
import app.feed.common.MenuTint;
import app.feed.common.TextResolver;
import app.feed.content.type.DisplayType;
import app.feed.content.type.ScreenType;
import app.feed.data.ConfigurationHelper;
import app.feed.model.FeedGroup;
import app.feed.parser.formats.AtomParser;
import app.feed.parser.formats.ParseResult;
import app.feed.parser.formats.RdfParser;
import app.feed.parser.formats.RssParser;
import app.feed.receiver.RefreshHandler;
import app.feed.receiver.RefreshReceiver;
import app.feed.ui.ContentCallbacks;
import app.feed.ui.BottomSheetMenuView;
import app.feed.ui.ThemedBottomSheetDialog;
import app.feed.util.ColorUtils;
import app.feed.util.Logger;
import app.feed.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment implements the search view, swipe refresh, scroll, refresh broadcast and layout
 * dialog callbacks itself, so each of those components calls straight back into this class. The
 * hosting activity must be a MainActivity that also implements ArticleListListener: onCreate and
 * onAttach cast it, and most methods use it through mainActivity or listener.
 */
public class FeedArticleListFragment extends Fragment implements RefreshHandler, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, ContentCallbacks, LayoutSelectDialog.OnLayoutSelectedListener {

    private static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Main-thread handler for short delayed posts: clearing the pull spinner one second after a
     * swipe, and the 500 ms reload after a single-item delete task finishes.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onAttach from the hosting activity; openItem passes a tapped row, the whole list and
     * the paging state to it.
     */
    private ArticleListListener listener;

    private ApplicationContext appContext;
    private MainActivity mainActivity;
    private ObservableRecyclerView recyclerView;
    private FeedItemAdapter adapter;
    private EndlessScrollListener endlessScrollListener;
    /**
     * Layout manager state saved in onPause, onSaveInstanceState, onViewStateRestored or before an
     * orientation change. The next updateLayout that builds a GridLayoutManager restores it once
     * and then sets it back to null.
     */
    Parcelable listState;
    /**
     * Added twice to the 640 dp and 960 dp width thresholds in updateLayout and insertBlankItems.
     * onCreate sets it from DensityUtils.dpToPx(appContext, 0).
     */
    private int baseColumnWidth;
    private SearchView searchView;
    private MultiSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    /**
     * The running ApplyChangesTask. updateItemStatus starts a new one only when this is null or
     * finished, and the task sets it back to null in onPostExecute.
     */
    private ApplyChangesTask updateTask;
    private TabLayout tabLayout;
    private RelativeLayout homeTabFrame;
    /**
     * The running LoadMoreTask. The endless scroll listener starts another only when this one is
     * null, pending or finished, so pages never load twice at once.
     */
    private LoadMoreTask loadTask = null;
    /**
     * Comes from the HideTabStrip argument and is true when the argument is absent. When true,
     * onActivityCreated hides the activity tab strip.
     */
    private boolean hideTabStrip = true;
    /**
     * Number of load-more pages fetched since the last refresh. RefreshTask resets it to 0, and
     * LoadMoreTask increments it before it computes its offset.
     */
    private int page = 0;
    /**
     * Set when a load-more page comes back empty or shorter than LOADMORECOUNT; after that
     * LoadMoreTask queries nothing. RefreshTask and onCreate clear it.
     */
    private boolean endReached = true;
    private RefreshReceiver refreshReceiver;
    /**
     * Rows fetched per load-more page. It is also the smallest first-page size RefreshTask
     * requests.
     */
    private final static int LOADMORECOUNT = 50;
    /**
     * Holds the number of real rows after a refresh, counted before null rows are inserted. After
     * a load-more it holds the adapter count, null rows included.
     */
    private int itemCount;
    /**
     * Feed item id to bring into view on the next layout. onConfigurationChanged sets it from the
     * first fully visible row, and scrollToPendingItem clears it.
     */
    private Long scrollToFeedItemId;
    /**
     * Taken from the ModuleId argument and left null when that argument is absent. RefreshTask
     * resolves it into module through modulesById on every refresh.
     */
    private Long moduleId = null;
    private TextView appBarSearchView;
    private AppBarLayout appBarLayout;
    private MenuItem searchMenuItem = null;
    /**
     * Rows requested for the first page: LOADMORECOUNT, or the number of rows already shown when
     * that is larger, so a refresh does not shorten a list the user has scrolled through.
     * LoadMoreTask starts its offsets right after this many rows.
     */
    private long pageSize;
    /**
     * Saved in onSaveInstanceState and read back from the saved bundle in onActivityCreated.
     */
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    /**
     * Feed table keyed by feed id. RefreshTask rebuilds it and publishes it as
     * appContext.feedRepository.feedsById; GotoChannelTask reads it and updateLayout passes it to
     * each new adapter.
     */
    private Hashtable<Long, Feed> feedsById;
    /**
     * Module table keyed by module id. RefreshTask puts entries by id, replacing existing ones,
     * and clears the table only when the module query returns null.
     */
    private Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * The running RefreshTask. reloadItems does nothing while this task has not finished.
     */
    private RefreshTask refreshTask;
    /**
     * Set from the PreviewImages, PreviewTitle and PreviewLink arguments, and only for the Preview
     * display type. RefreshTask parses the link, and updateTitle uses the title.
     */
    private List<String> previewImages;
    private String previewTitle;
    private String previewLink;
    /**
     * The module shown. It is looked up by moduleId on each refresh and is null when moduleId is
     * null or unknown; Preview instead gets a new empty module. Its layout string drives
     * updateLayout and insertBlankItems.
     */
    private com.appyet.data.Module module;
    private String searchTerm;
    /**
     * Count of started tasks that asked for the swipe spinner; beginRefresh increments it and
     * stopRefreshing resets it.
     */
    private int refreshCount = 0;
    private DisplayType displayType;
    /**
     * Orientation the current layout was built for, -1 until onActivityCreated reads it.
     * onConfigurationChanged and onResume rebuild the layout when the real orientation differs.
     */
    private int orientation = -1;
    /**
     * Set in onPause, so the next onResume runs updateItemStatus once to pick up state changed
     * while the list was not in front.
     */
    private boolean paused = false;
    /**
     * Carries only the one-second poll of visible rows, so onPause can cancel everything on it
     * with removeCallbacksAndMessages(null) without touching the other handler's posts.
     */
    private Handler delayHandler = new Handler();

    /**
     * Runs refreshVisibleItemsNow, which posts this same runnable again, forming a poll loop on
     * delayHandler.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            refreshVisibleItemsNow();
        }
    };

    /**
     * Attached to the activity's bottom sheet in onResume and detached in onPause. Every time the
     * sheet reaches the hidden or collapsed state, the list is reloaded through reloadItems, which
     * ignores the call while a refresh is running.
     */
    BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadItems();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };


    /**
     * No action is taken when a touch starts; only the end of a gesture, handled below, changes
     * the toolbar.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * ScrollState.UP hides the toolbar and collapses the media manager, and DOWN shows and expands
     * both. The isToolbarShown checks make repeated gestures in the same direction do nothing.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);

                appContext.mediaManager.collapse();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.mediaManager.expand();
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Implemented by the hosting activity, as onAttach checks. openArticle receives the list
     * shown, null rows included, the paging state page and endReached, the source (module,
     * displayType, searchTerm, moduleId) and the tapped adapter position as feedItemIndex.
     */
    public static interface ArticleListListener {
        void openArticle(List<FeedItem> feeds, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int page, boolean endReached, int feedItemIndex, Long moduleId);
    }

    /**
     * Reloads the whole list from its source. onPreExecute resets paging on the main thread,
     * doInBackground rebuilds the module and feed tables and fetches the first page, and
     * onPostExecute either builds a new adapter through updateLayout or hands the new list to the
     * existing one. On success the list it produces starts with a null row.
     */
    class RefreshTask extends BackgroundTask<Void, Void, Void> {
        List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            beginRefresh();

            // reset page
            page = 0;
            // Clearing endReached and the scroll listener's state lets scrolling to the bottom
            // trigger load-more again after the reload.
            endReached = false;
            if (endlessScrollListener != null)
                endlessScrollListener.resetState();

            // Example: with 120 rows shown, pageSize becomes 120 and the query below, with page 0,
            // asks for 120 rows. With 30 rows shown it asks for 50.
            if (adapter != null && adapter.getItemCount() > LOADMORECOUNT) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = LOADMORECOUNT;
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // modules by id
                List<com.appyet.data.Module> modules = appContext.dbManager.getModules();
                // The table is created once and kept between refreshes; put replaces any entry
                // with the same id.
                if (modulesById == null)
                    modulesById = new Hashtable<>();
                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // current module
                if (moduleId != null) {
                    // Resolved on every refresh, so module reflects changes stored since the last
                    // refresh, such as a new layout. An id missing from the table gives null.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // feeds
                List<Feed> feeds = appContext.dbManager.getFeeds();
                // The feed list and both lookup tables are published on appContext.feedRepository.
                // DeleteItemTask, DeleteItemsBulkTask, showItemMenu and onCreateContextMenu read
                // metadataFeedsById from there to decide whether a row may be deleted.
                appContext.feedRepository.feeds = feeds;
                if (feedsById == null)
                    feedsById = new Hashtable<>();
                // metadataFeedsById is emptied and rebuilt on each refresh. It maps a feed id to
                // the first metadata entry whose Guid equals the feed's Guid; a feed without a
                // match gets no entry, and every delete check treats a missing entry as deletable.
                if (appContext.feedRepository.metadataFeedsById == null)
                    appContext.feedRepository.metadataFeedsById = new Hashtable<>();
                else
                    appContext.feedRepository.metadataFeedsById.clear();
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (metadataModuleFeed.Guid.equals(feed.getGuid())) {
                                appContext.feedRepository.metadataFeedsById.put(feed.getFeedId(), metadataModuleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    // A null feed list empties the table instead of keeping feeds from the
                    // previous refresh.
                    feedsById.clear();
                }
                appContext.feedRepository.feedsById = feedsById;

                // items
                switch (displayType) {
                    // Each database source is asked for (page + 1) * pageSize rows from offset 0;
                    // page was reset to 0, so the limit is pageSize. Preview has no database
                    // source and parses its link instead.
                    case All:
                        items = appContext.dbManager.getAllFeedItems(pageSize * (page + 1), 0);
                        break;
                    case Module:
                    case Media:
                        items = appContext.dbManager.getFeedItemsByModule(moduleId, (page + 1) * pageSize, 0);
                        break;
                    case Search:
                        items = appContext.dbManager.searchFeedItems(searchTerm, (page + 1) * pageSize, 0);
                        break;
                    case FeedQuery:
                        items = appContext.feedRepository.queryFeedItems(module, (page + 1) * pageSize, 0);
                        break;
                    // The SQL condition and the ids of every download the tracker knows are passed
                    // together to getFeedItemsWhere.
                    case Download:
                        // downloaded files
                        List<Long> downloadedFeedItemIds = collectDownloadedIds();

                        // items
                        items = appContext.dbManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedFeedItemIds, (page + 1) * pageSize, 0);
                        break;
                    // previewLink is parsed as RSS, then as Atom, then as RDF. A later parser runs
                    // only when the previous result is null or Failed, and the feed type is set
                    // from whichever parser succeeded.
                    case Preview:
                        // process
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {
                            ParseResult parseResult = new RssParser(appContext).parse(feed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // Atom
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new AtomParser(appContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            // Rdf
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new RdfParser(appContext).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // A missing result, a Failed status, a missing feed or item list, or a
                            // NoChange status ends the task early. items then stays unset and no
                            // leading null row is added.
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed || parseResult.getFeed() == null || parseResult.getFeed().getFeedItems() == null) {
                                return null;
                            } else if (parseResult.getStatus() == ParseResult.Status.NoChange) {
                                return null;
                            }

                            items = parseResult.getFeed().getFeedItems();

                            // The new module has no layout, so updateLayout and insertBlankItems
                            // fill it from the default layout preference.
                            module = new com.appyet.data.Module();

                            // The parsed items are attached to a feed with id -1 built from the
                            // preview link, the title and the first preview image. That feed is
                            // put in the shared feed table so rows can resolve their feed by id.
                            feed = new Feed();
                            feed.setFeedId(-1L);
                            feed.setLink(previewLink);
                            feed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                feed.setImageLink(previewImages.get(0));
                            }

                            appContext.feedRepository.feedsById.put(feed.getFeedId(), feed);

                            // The parsed items are not stored in the database, so they are
                            // numbered in list order: a three-item feed gets ids 0, 1 and 2.
                            // ApplyChangesTask and refreshVisibleItemsNow skip only negative ids.
                            long index = 0;
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(feed);
                                feedItem.setFeedItemId(index);
                                appContext.syncManager.prepareFeedItem(feed, feedItem);
                                index++;
                            }

                            appContext.syncManager.processFeedItems(items, false);
                        } catch (Exception ex) {
                            Logger.error(ex);
                        }
                        break;
                    case FeedGroup:
                        // The module's JSON data is parsed with Gson as a FeedGroup. A group
                        // without feeds queries nothing and leaves items null, which becomes an
                        // empty list below.
                        FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                        if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0)
                            items = appContext.dbManager.getFeedItemsByFeedGroup(feedGroup, (page + 1) * pageSize, 0);
                        break;
                }

                if (items == null)
                    items = new ArrayList<>();

                // Counted before any null rows are inserted, so it is the number of real items.
                itemCount = items.size();

                // clear flag
                if (items != null) {
                    // Every item's flag is reset to None on each refresh.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // When the app is not ad-free, null rows are spread through the list first; the
                // leading null is added after them so it does not shift their spacing.
                if (!appContext.isAdFree)
                    insertBlankItems(items, false, false);


                // Because of this leading null row, an adapter count of 1 means no real rows,
                // which the empty-view checks here and in other methods rely on.
                items.add(0, null);  // ghost item
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The fragment may have been detached while the query ran. Touching views or
                // resources then would fail, so the result is dropped.
                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                // Inside a ModuleTabsFragment the toolbar title is not set here.
                if (!(getParentFragment() instanceof ModuleTabsFragment)) {
                    updateTitle();
                }

                // When there is no adapter, for instance after showSortDialog cleared it,
                // updateLayout builds a new one around these items; otherwise the existing adapter
                // receives the new list.
                if (adapter == null || recyclerView.getAdapter() == null) {
                    updateLayout(true, items, false, false);
                } else {
                    adapter.setItems(items);
                }

                // A count of 1 is only the leading null row, so the empty view replaces the list.
                // Otherwise the adapter is attached if needed and the list is shown.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }

            // Cleared so that the next reloadItems call can start another refresh.
            refreshTask = null;
        }
    }

    /**
     * Marks the module unsubscribed and runs the database item cleanup on a worker thread, then
     * pops the back stack to leave this list, unless the fragment was detached meanwhile.
     */
    class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // Module
            appContext.dbManager.setModuleSubscribed(moduleId, false);

            // FeedItems
            appContext.dbManager.cleanupFeedItems();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Opens the module that owns the feed of the row at the given position. The row is read on the
     * worker thread, its feed is found in feedsById and the module is loaded from the database; a
     * missing row, feed or module ends the task without navigating.
     */
    class GotoChannelTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private com.appyet.data.Module module;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefresh();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem item = adapter.getItem(position);
                if (item == null || item.getFeed() == null)
                    return null;
                Feed feed = feedsById.get(item.getFeed().getFeedId());
                if (feed == null) {
                    return null;
                }

                module = appContext.dbManager.getModule(feed.getModuleId());
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The spinner is stopped before the module check, so it clears even when nothing
                // is opened.
                stopRefreshing();
                if (module == null)
                    return;

                mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Toggles a media row between played and unplayed by its stored enclosure position, keeps the
     * read flag in step, and writes both to the database. The four branches below are tried in
     * order.
     */
    class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();

            try {
                // The row is read on the main thread, where the adapter is used. The worker thread
                // then changes that same object, and adapter.updateItem redraws it afterwards.
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Played means the position equals a known positive duration. Then the position is
                // reset to 0 and the item marked unread; for example, duration 3600 and position
                // 3600 become position 0 and unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.dbManager.updateRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.dbManager.updateEnclosurePosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    // Any other known non-zero duration jumps the position to the end and marks
                    // the item read. For example, duration 3600 with position 1200 becomes 3600
                    // and read, so the next toggle takes the first branch.
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.dbManager.updateRead(item, true);
                    }
                    appContext.dbManager.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    // Without a usable duration, any positive position counts as played: it is
                    // reset to 0 and the item marked unread.
                    item.setEnclosureCurrentPosition(0);
                    // change read state
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.dbManager.updateRead(item, false);
                    }
                    appContext.dbManager.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else {
                    // No duration and no position: position 1 marks the item played, so the
                    // previous branch resets it on the next toggle.
                    item.setEnclosureCurrentPosition(1);
                    // change read state
                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        appContext.dbManager.updateRead(item, true);
                    }
                    appContext.dbManager.updateEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            // Only this row is redrawn; the activity then refreshes its unread counts.
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Flips the star of one row and stores it. Starring also marks the item unread when the
     * star-marks-unread preference is on; removing a star leaves the read flag unchanged.
     */
    class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();

            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A null row gives the task nothing to toggle; onPostExecute still stops the
                // spinner.
                if (item == null) {
                    return null;
                }

                // toggle star
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.dbManager.updateStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.dbManager.updateStar(item.getFeedItemId(), true);
                    // Only starring is affected by this preference, so unstarring never changes
                    // the read flag.
                    if (appContext.preferences.isStarMarksUnread()) {
                        item.setIsRead(false);
                        appContext.dbManager.updateRead(item, false);
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.updateItem(item);
        }
    }

    /**
     * Flips the read flag of one row, stores it on a worker thread, then redraws the row and
     * refreshes the unread counts.
     */
    class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        private final int position;
        private FeedItem item;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();

            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // toggle read
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.dbManager.updateRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.dbManager.updateRead(item, true);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            stopRefreshing();
            adapter.updateItem(item);
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Deletes one row. notifyOnly true, as deleteItem passes, removes the row from the list at
     * once and shows an undo Snackbar; false reloads the whole list 500 ms after the task ends.
     * The same flag is passed to dbManager.updateDeleted.
     */
    class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        private FeedItem item;
        private final boolean notifyOnly;

        public DeleteItemTask(FeedItem item, boolean notifyOnly) {
            this.item = item;
            this.notifyOnly = notifyOnly;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The feed's metadata entry decides: when it forbids deletion, no database update
                // is made.
                MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());

                // not allow delete
                if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete) {
                } else {
                    appContext.dbManager.updateDeleted(item, notifyOnly);
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            if (notifyOnly) {
                // The row is removed through the adapter and also from the list returned by
                // adapter.getItems.
                adapter.removeItem(item);
                List<FeedItem> itemsList = adapter.getItems();
                if (appContext.feedRepository != null && itemsList != null)
                    itemsList.remove(item);
                final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                // The undo action runs a second DeleteItemTask on the same item with notifyOnly
                // false; when that finishes, the whole list is reloaded.
                snackbar.setAction(R.string.undo, view -> {
                    new DeleteItemTask(item, false).execute();
                });
                snackbar.show();
                mainActivity.updateAds();
            } else {
                // After 500 ms reloadItems is called, which does nothing if a refresh is already
                // running.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }

            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }


    /**
     * Deletes many rows at once. Without a given list it fetches up to 50000 items from the
     * current source and keeps only those allowed to go; with a given list, as the undo action
     * passes, it uses that list as is. updateDeletedItems receives showUndo and returns the count
     * shown in the Snackbar.
     */
    class DeleteItemsBulkTask extends BackgroundTask<Void, Void, Void> {
        private final boolean showUndo;
        private int deletedCount = 0;
        private boolean unreadOnly;
        List<FeedItem> items;
        List<FeedItem> allItems;

        /**
         * True when the constructor received a list; doInBackground then skips both the query and
         * the filtering.
         */
        boolean hasPresetItems;

        public DeleteItemsBulkTask(List<FeedItem> items, boolean showUndo, boolean unreadOnly) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<>();
                this.unreadOnly = unreadOnly;
                hasPresetItems = false;
            } else {
                this.items = items;
                this.unreadOnly = unreadOnly;
                hasPresetItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefresh();
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (!hasPresetItems) {
                    // items
                    switch (displayType) {
                        // The same sources as RefreshTask, each with a 50000-row limit from offset
                        // 0. Preview has no case here, so it also leaves allItems null.
                        case All:
                            allItems = appContext.dbManager.getAllFeedItems(50000, 0);
                            break;
                        case Module:
                        case Media:
                            allItems = appContext.dbManager.getFeedItemsByModule(moduleId, 50000, 0);
                            break;
                        case Search:
                            allItems = appContext.dbManager.searchFeedItems(searchTerm, 50000, 0);
                            break;
                        case FeedQuery:
                            allItems = appContext.feedRepository.queryFeedItems(module, 50000, 0);
                            break;
                        case Download:
                            // downloaded files
                            List<Long> downloadedFeedItemIds = collectDownloadedIds();

                            // items
                            allItems = appContext.dbManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedFeedItemIds, 50000, 0);
                            break;
                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0)
                                allItems = appContext.dbManager.getFeedItemsByFeedGroup(feedGroup, 50000, 0);
                            break;
                    }

                    // A FeedGroup with no feeds leaves allItems null: there is nothing to delete.
                    if (allItems == null)
                        allItems = new ArrayList<>();

                    // Filters in this order: unread items when unreadOnly is set, then starred
                    // items, then items whose feed metadata forbids deletion. For example, with
                    // unreadOnly an unread starred item is skipped at the first check.
                    for (FeedItem item : allItems) {
                        // skip unread items if only read ones are deleted
                        if (unreadOnly && !item.getIsRead())
                            continue;

                        // skip star
                        if (item.getIsStar())
                            continue;

                        // metadata
                        MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());

                        // not allow delete
                        if (metadataModuleFeed != null && !metadataModuleFeed.IsAllowDelete)
                            continue;

                        items.add(item);
                    }
                }

                if (items != null)
                    deletedCount = appContext.dbManager.updateDeletedItems(items, showUndo);
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // showUndo is true only on the dialog path. The undo Snackbar reruns the task with
                // the same items and showUndo false, and that run only reloads. The message is
                // deletedCount, a space and the deleted string, such as "12 deleted".
                if (showUndo) {
                    reloadItems();
                    stopRefreshing();
                    mainActivity.refreshUnreadCounts();
                    final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, view -> {
                        new DeleteItemsBulkTask(items, false, unreadOnly).execute();
                    });
                    snackbar.show();
                    mainActivity.updateAds();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }


    /**
     * Marks items read; nothing is deleted here. The method depends on the module type: the rows
     * on screen when there is no module or the type is not listed, the whole module for Feed,
     * Media and FeedGroup, and the module's configured SQL for FeedQuery.
     */
    class DeleteReadItemsTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module == null) {
                    // All and Search lists have no module: the rows shown are marked.
                    appContext.dbManager.markItemsRead(adapter.getItems());
                } else if (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup")) {
                    appContext.dbManager.markModuleRead(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    // Finds the metadata module whose Guid equals the shown module's Guid and that
                    // is linked to an SQL entry by Id and ModuleId. Only the first match's query
                    // runs; with no match nothing is marked.
                    for (MetadataModuleFeedSql metadataModuleFeedSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == metadataModuleFeedSql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.dbManager.markReadByQuery(metadataModuleFeedSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    appContext.dbManager.markItemsRead(adapter.getItems());
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // The list is reloaded so the rows show their new read state, and the activity
            // refreshes its unread counts.
            reloadItems();
            stopRefreshing();
            mainActivity.refreshUnreadCounts();
        }
    }

    /**
     * Updates the rows already shown without rebuilding the list or moving the scroll position. It
     * reloads them from the database, applies any stored changes to the displayed objects, and
     * redraws only when something changed.
     */
    class ApplyChangesTask extends BackgroundTask<Void, Void, Void> {
        public Hashtable<Long, FeedItem> itemsById;
        List<FeedItem> items;
        boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // itemsById indexes the reloaded rows by id. Displayed rows that are null or have
                // a null or negative id are skipped below.
                items = appContext.dbManager.reloadFeedItems(adapter.getItems());
                itemsById = new Hashtable<>();
                for (FeedItem feedItem : items) {
                    itemsById.put(feedItem.getFeedItemId(), feedItem);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem displayedItem = adapter.getItem(i);
                    if (displayedItem == null || displayedItem.getFeedItemId() == null || displayedItem.getFeedItemId() < 0)
                        continue;

                    FeedItem newItem = itemsById.get(displayedItem.getFeedItemId());
                    // A reloaded row that compares unequal to the displayed one is applied onto
                    // the displayed object and sets changed; rows that match the database are left
                    // alone.
                    if (newItem != null && !newItem.compare(displayedItem, appContext)) {
                        displayedItem.applyChange(newItem);
                        changed = true;
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                stopRefreshing();

                if (!(getParentFragment() instanceof ModuleTabsFragment)) {
                    updateTitle();
                }

                // notifyDataSetChanged runs only when at least one row changed, so an unchanged
                // list is not fully redrawn on every resume.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }

                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // Without a new adapter or a reset, updateLayout builds a layout manager only when
                // the RecyclerView has none, and otherwise only reapplies the background.
                updateLayout(false, null, false, false);

            } catch (Exception ex) {
                Logger.error(ex);
            }

            // Cleared so the next updateItemStatus call can start another task.
            updateTask = null;
        }
    }

    /**
     * Fetches the next LOADMORECOUNT rows after those already shown and appends them. The offset
     * is pageSize + (page - 1) * LOADMORECOUNT, with page incremented first: with pageSize 50, the
     * first load starts at 50 and the second at 100.
     */
    class LoadMoreTask extends BackgroundTask<Void, Void, Void> {

        List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented even when nothing is queried below, so page keeps counting load-more
                // attempts until the next refresh resets it.
                page++;

                // Nothing is queried once the end is reached or while there is no adapter. Preview
                // has no case either. items then stays null, and onPostExecute sets endReached.
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case All:
                            items = appContext.dbManager.getAllFeedItems(LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                        case Module:
                        case Media:
                            items = appContext.dbManager.getFeedItemsByModule(moduleId, LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                        case Search:
                            items = appContext.dbManager.searchFeedItems(searchTerm, LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                        case FeedQuery:
                            items = appContext.feedRepository.queryFeedItems(module, LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                        case Download:
                            // downloaded files
                            List<Long> downloadedFeedItemIds = collectDownloadedIds();
                            // items
                            items = appContext.dbManager.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedFeedItemIds, LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                        case FeedGroup:
                            FeedGroup feedGroup = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
                            if (feedGroup != null && feedGroup.feeds != null && feedGroup.feeds.size() > 0)
                                items = appContext.dbManager.getFeedItemsByFeedGroup(feedGroup, LOADMORECOUNT, pageSize + (page - 1) * LOADMORECOUNT);
                            break;
                    }
                }

                // Null rows are added to the new page so that their spacing continues from the
                // list already shown; see the loadMore branch of insertBlankItems.
                if (!appContext.isAdFree)
                    insertBlankItems(items, false, true);

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // An empty page, or one with fewer than LOADMORECOUNT rows counting any null rows
                // inserted above, ends paging. For example, 37 rows returned means no further page
                // is requested.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    adapter.addItems(items);
                    // itemCount now counts every adapter row, null rows included.
                    itemCount = adapter.getItemCount();
                    if (items.size() < LOADMORECOUNT) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) {
                Logger.error(ex);
            }
        }
    }

    /**
     * Applies a layout chosen in LayoutSelectDialog. The layout is stored on the module, the null
     * rows are respaced for it, and then the adapter and layout manager are dropped so
     * updateLayout builds both again around the same items.
     */
    @Override
    public void onLayoutSelected(String layout) {
        // force refresh layout
        module.setLayout(layout);
        List<FeedItem> items = adapter.getItems();
        // insertBlankItems with removeLast strips every null row, the leading one included, so the
        // leading null is added back afterwards. Ad-free lists keep the nulls they have.
        if (!appContext.isAdFree) {
            insertBlankItems(items, true, false);
            items.add(0, null);
        }
        // Detaching the adapter and the layout manager first makes updateLayout treat the list as
        // new, even though resetLayoutManager is also passed.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        updateLayout(true, items, false, true);
        if (adapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects the ids of every download the ExoPlayer tracker knows, whatever its state, as
     * Longs. downloadItem uses the feed item id as the request id, so these are feed item ids;
     * Long.valueOf throws NumberFormatException for an id that is not a number.
     */
    private List<Long> collectDownloadedIds() {
        List<Long> ids = new ArrayList<>();
        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Map<Uri, Download> downloads = exoDownloadTracker.getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            if (download == null) {
                continue;
            }

            DownloadRequest request = download.request;
            if (request == null) {
                continue;
            }

            ids.add(Long.valueOf(request.id));
        }

        return ids;
    }

    // Re-renders visible rows whose download or playback state has changed, then polls again.
    private void refreshVisibleItemsNow() {
        try {
            DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // The layout manager is always a GridLayoutManager set by updateLayout. Before the
            // first layout it is null, and the method returns before reposting, which ends the
            // poll until the next onResume.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            // Only rows between the first and last visible positions are checked, so each tick
            // costs as many rows as fit on the screen.
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            for (int position = firstPosition; position <= lastPosition; position++) {
                FeedItem item = adapter.getItem(position);
                if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                    continue;
                }

                // download state
                if (item.getEnclosureLink() != null && exoDownloadTracker != null) {
                    // A row is redrawn only when the tracker's state or percentage differs from
                    // the values cached on the item, so an idle screen causes no rebinds.
                    Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
                    if (download != null) {
                        if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(position, item);
                            Logger.debug("row changed: " + position);
                        }
                    } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                        // With no download, DownloadState becomes -1 once. Rows already at -1 or
                        // -2 are left alone, so this redraw happens only the first time a row is
                        // seen without a download.
                        item.DownloadState = -1;
                        adapter.notifyItemChanged(position, item);
                        Logger.debug("row changed: " + position);
                    }
                }

                // playing state
                if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                    // The row is redrawn whenever isPlaying disagrees with
                    // appContext.playingFeedItemId, in either direction. The item is passed as the
                    // change payload.
                    adapter.notifyItemChanged(position, item);
                    Logger.debug("row changed: " + position);
                }

                // For the playing row, a change of appContext.playingState also causes a redraw,
                // even when the playing id is unchanged.
                if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playingState) {
                    adapter.notifyItemChanged(position, item);
                    Logger.debug("row changed: " + position);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        // Posts itself again on delayHandler every 1000 ms while a view exists; the first post
        // comes from onResume and onPause cancels the chain.
        if (getView() != null) {
            delayHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    /**
     * Asks for confirmation, then starts a DeleteItemsBulkTask with no list, so it queries the
     * current source itself and offers undo. unreadOnly true, as the delete-all-read menu entry
     * passes, removes only read items.
     */
    public void showDeleteAllDialog(boolean unreadOnly) {
        try {
            // alert
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // Delete all
                    new DeleteItemsBulkTask(null, true, unreadOnly).execute();

                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The row is flagged deleted on the object first, so a second request for the same row returns
     * early. DeleteItemTask then removes it from the list and offers undo.
     */
    public void deleteItem(int position) {
        FeedItem item = getItemAt(position);
        if (item == null)
            return;
        if (item.getIsDeleted())
            return;

        item.setIsDeleted(true);

        // set isdeleted
        new DeleteItemTask(item, true).execute();
    }

    /**
     * Starts a download only when the tracker has none for this media URL. The feed item id
     * becomes the request id, which collectDownloadedIds parses back. An existing download or a
     * missing download manager does nothing.
     */
    public void downloadItem(int position) {
        FeedItem item = getItemAt(position);
        if (item == null)
            return;

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }

        DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            exoDownloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.updateAds();
        }
    }

    /**
     * Pixel height of the bars above the list, used by onResume to push the swipe spinner below
     * them. It is 56 dp in portrait and 48 dp in landscape, plus 46 dp when the fragment has a
     * parent fragment. Example: portrait with a parent gives 54 + 48 = 102 dp.
     */
    public int getHeaderOffset() {
        int offset = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                offset += ScreenUtils.dpToPx(appContext, 46 + 48);
            } else {
                offset += ScreenUtils.dpToPx(appContext, 46 + 2);
            }
        } else {
            if (getParentFragment() != null) {
                offset += ScreenUtils.dpToPx(appContext, 54 + 48);
            } else {
                offset += ScreenUtils.dpToPx(appContext, 56);
            }
        }
        return offset;
    }

    private FeedItem getItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Starts a RefreshTask unless one is pending or running. A call during a refresh is dropped,
     * not queued.
     */
    public void reloadItems() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Same guard as reloadItems, applied to ApplyChangesTask.
     */
    public void updateItemStatus() {
        try {
            if (updateTask == null || updateTask.getStatus() == BackgroundTask.Status.FINISHED) {
                updateTask = new ApplyChangesTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Sets the toolbar title from the search term first, then the preview title, then the module
     * name through TextResolver; with none of them the title stays as it was. Nothing happens
     * until onResume has found appBarSearchView.
     */
    public void updateTitle() {
        try {
            if (appBarSearchView == null)
                return;

            if (!TextUtils.isEmpty(searchTerm)) {
                mainActivity.setToolbarTitle(searchTerm);
            } else if (!TextUtils.isEmpty(previewTitle)) {
                mainActivity.setToolbarTitle(previewTitle);
            } else {
                if (module != null) {
                    mainActivity.setToolbarTitle(TextResolver.resolve(appContext, module.getName()));
                }
            }
        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null)
                Logger.error(ex);
        }
    }

    private int selectPosition(int position) {
        return position;
    }

    /**
     * Returning false leaves typing to the SearchView's default handling; a search runs only on
     * submit.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        return false;
    }

    /**
     * Saves the query to recent suggestions under the authority made of the package name plus
     * ".suggestion.provider". It then opens a new instance of this fragment in Search mode in the
     * main content frame.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // save keyword
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SuggestionProvider.MODE);
        suggestions.saveRecentQuery(query, null);

        // Begin the transaction
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        Fragment searchFragment = new FeedArticleListFragment();
        // The new fragment receives this module id when one is set, and HideTabStrip true so the
        // tab strip is hidden there.
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        if (moduleId != null)
            b.putLong("ModuleId", moduleId);
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        searchFragment.setArguments(b);
        // setRetainInstance keeps the search fragment, adapter included, across activity
        // recreation; onActivityCreated then reuses the adapter instead of reloading.
        searchFragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, searchFragment, "ContentFrameFragment");
        // Adding the transaction to the back stack makes Back return to this list.
        ft.addToBackStack(null);
        ft.commit();

        // collapse actionview
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void notifyActivity() {
        mainActivity.handleContentCallback();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * setQuery with submit true sends the suggestion text through onQueryTextSubmit, just like a
     * typed query.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String title = getSuggestionText(position);
        searchView.setQuery(title, true);
        return true;
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the suggestion cursor at the clicked position.
     */
    private String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    /**
     * Returning false lets the SearchView clear and collapse as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean isHandled() {
        return false;
    }

    /**
     * Called by RefreshReceiver when the refresh broadcast arrives; a fragment that is not visible
     * skips the reload.
     */
    @Override
    public void onRefreshReceived(Intent intent) {
        try {
            // reload if is showing
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Pull-to-refresh reloads from the database at once and, except in Preview, starts a sync. A
     * Feed module syncs only itself. Otherwise everything syncs, unless a sync is already running,
     * in which case only the toast is shown.
     */
    @Override
    public void onRefresh() {
        // for ui response
        handler.postDelayed(new Runnable() {
            // The pull spinner is cleared after one second whatever the tasks are doing;
            // beginRefresh may show it again.
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        reloadItems();

        // Preview lists have nothing stored to sync, so only the reload above runs.
        if (displayType != DisplayType.Preview) {
            // sync only this feed module
            if (module != null && module.getType().equals("Feed")) {
                syncModule();
            } else if (appContext.getSyncCount() == 0) {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                appContext.syncManager.syncAll(true);
            } else {
                Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void syncModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * Marks the list read through DeleteReadItemsTask, asking first only when the
     * confirm-mark-all-read preference is on.
     */
    public void showMarkAllReadDialog() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new DeleteReadItemsTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // Both dialog buttons share one listener; only the positive button starts the task.
            if (appContext.preferences.isConfirmMarkAllRead()) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener).setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else
                new DeleteReadItemsTask().execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Resets the counter to 0 instead of decrementing it, so the first task to finish clears the
     * request of every running task. The spinner is hidden 500 ms later if it is still showing.
     */
    private void stopRefreshing() {
        refreshCount = 0;

        swipeRefresh.postDelayed(() -> {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }, 500);
    }

    /**
     * The spinner appears only if the request is still open after 500 ms, so fast tasks never
     * flash it. Example: a task that begins at 0 ms and stops at 200 ms sets the count back to 0,
     * and the check at 500 ms shows nothing.
     */
    private void beginRefresh() {
        refreshCount++;

        swipeRefresh.postDelayed(new Runnable() {
            public void run() {
                if (refreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * A tap opens the row and a long press shows the bottom-sheet menu. updateLayout calls this
     * every time it installs a layout manager.
     */
    private void setItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recycler, position, itemView) -> openItem(position));

        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recycler, position, itemView) -> {
            showItemMenu(position);
            return true;
        });
    }

    /**
     * Saves the chosen sort order and discards the adapter. RefreshTask then finds no adapter,
     * requests a 50-row first page, and builds a new adapter through updateLayout.
     */
    public void showSortDialog() {

        try {
            CharSequence[] sortEntries = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setSingleChoiceItems(sortEntries, appContext.preferences.getSortOrder(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.preferences.setSortOrder(which);
                    // Setting adapter to null here is what makes RefreshTask.onPostExecute build a
                    // new adapter instead of reusing the old one.
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Binds the SearchView to the searchable configuration of the hosting activity's component, so
     * suggestions follow that configuration. Submit, suggestion and close events come back to this
     * fragment.
     */
    private void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);

        // Hint
        searchView.setQueryHint(getString(R.string.search));

        // Assumes current activity is the searchable activity
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // getSearchableInfo returns null when the activity declares no searchable
            // configuration; it is passed on as it is.
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Registered in onResume and unregistered in onPause. Each broadcast of
     * appContext.refreshAction reaches onRefreshReceived through RefreshReceiver.
     */
    private void registerRefreshReceiver() {
        // refresh receiver
        this.refreshReceiver = new RefreshReceiver(this);
        IntentFilter intentFilter = new IntentFilter(appContext.refreshAction);
        getActivity().registerReceiver(refreshReceiver, intentFilter);
    }

    /**
     * Must follow registerRefreshReceiver: Android throws IllegalArgumentException when a receiver
     * that is not registered is unregistered.
     */
    private void unregisterRefreshReceiver() {
        // unregister refresh receiver
        getActivity().unregisterReceiver(refreshReceiver);
    }

    /**
     * Passes the adapter's list, null rows included, and the tapped position to the activity,
     * together with page and endReached so the paging state goes with it.
     */
    private void openItem(int position) {
        listener.openArticle(adapter.getItems(), module, displayType, searchTerm, page, endReached, position, moduleId);
    }

    /**
     * Builds a bottom-sheet menu for one row, where hiddenIds collects the menu ids to hide. Nothing
     * is shown in preview mode or without a module.
     */
    private void showItemMenu(int position) {
        if (module == null || displayType == DisplayType.Preview) {
            return;
        }

        // Select post
        selectPosition(position);

        // Get item
        FeedItem feedItem = getItemAt(position);
        if (feedItem == null) {
            return;
        }

        // get Feed
        MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(feedItem.getFeed().getFeedId());

        int bottomSheetDialogTheme = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

        ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), bottomSheetDialogTheme);
        BottomSheetMenuView view = new BottomSheetMenuView(getActivity(), BottomSheetMenuView.Style.LIST, null, new BottomSheetMenuView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet closes before the action runs. The download actions work on feedItem,
                // captured when the menu was built, and redraw its row.
                if (dialog.isShowing())
                    dialog.dismiss();
                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarOf(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadOf(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    gotoChannelOf(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedOf(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                } else if (item.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                } else if (item.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }
                return true;
            }

        }, appContext.themeManager.isDarkTheme());

        // menu items to hide
        List<Integer> hiddenIds = new ArrayList<>();

        // not allow
        if (metadataModuleFeed != null && (!metadataModuleFeed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            // Delete is hidden when either the feed's metadata or the global setting forbids it,
            // but only for feeds that have a metadata entry.
            hiddenIds.add(R.id.feeditem_context_menu_delete);
        }
        // Go to channel stays visible only for FeedQuery and FeedGroup modules; every other module
        // type hides it.
        if (module.getType().equals("FeedQuery") || module.getType().equals("FeedGroup")) {
            // do not show Goto Channel
        } else {
            hiddenIds.add(R.id.feeditem_context_menu_goto_channel);
        }


        // Media actions depend on the tracker's download for this URL. With none, only the
        // download action shows; otherwise download is hidden, and resume and pause are hidden by
        // state. Example: STATE_DOWNLOADING leaves pause and delete, and STATE_COMPLETED leaves
        // only delete.
        if (feedItem.getEnclosureLink() != null) {

            // Without a download manager the method returns and no menu is shown.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();

            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hiddenIds.add(R.id.menu_resume);
                hiddenIds.add(R.id.menu_pause);
                hiddenIds.add(R.id.menu_delete);
            } else {
                hiddenIds.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    hiddenIds.add(R.id.menu_resume);
                }

                switch (download.state) {
                    case Download.STATE_FAILED:
                    case Download.STATE_STOPPED:
                    case Download.STATE_QUEUED:
                        hiddenIds.add(R.id.menu_pause);
                        break;
                }

                if (download.state == Download.STATE_COMPLETED) {
                    hiddenIds.add(R.id.menu_resume);
                    hiddenIds.add(R.id.menu_pause);
                }
            }
        } else {
            // A row without an enclosure hides every media action and the played toggle.
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
            hiddenIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // menu_download stays visible only for a row with an enclosure and no download yet.
        boolean hideDownload = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hideDownload = false;
            }
        }

        if (hideDownload) {
            hiddenIds.add(R.id.menu_download);
        }

        // not allow for module
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            // When the global podcast-download setting is off, resume, pause, delete and media
            // download are hidden as well.
            hiddenIds.add(R.id.menu_resume);
            hiddenIds.add(R.id.menu_pause);
            hiddenIds.add(R.id.menu_delete);
            hiddenIds.add(R.id.menu_media_download);
        }

        // The whole context menu is inflated into the sheet view, minus the ids collected in
        // hiddenIds.
        view.inflateMenu(R.menu.feeditem_context_menu, hiddenIds);

        if (appContext.themeManager.isDarkTheme()) {
            view.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            view.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The sheet opens fully expanded and skips the collapsed state, so dragging it
                // down dismisses it directly.
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
                behaviour.setSkipCollapsed(true);
                behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * Chooses row layouts, span count and background from the module layout and the screen width.
     * loadAdapter builds a new adapter from items. A new GridLayoutManager is built only when none
     * is set or resetLayoutManager is true, and only then are listState, the scroll listener,
     * decorations and click listeners applied. columns is 1, or 2 once the width in dp reaches
     * baseColumnWidth * 2 + 660.
     */
    private void updateLayout(boolean loadAdapter, List<FeedItem> items, boolean restoreListPosition, boolean resetLayoutManager) {
        // get width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = 1;
        boolean stdPortrait = false;
        boolean stdLandscape = false;
        // Filter if more than one fragment is active
        if (getActivity() != null) {
            if (dpWidth >= (baseColumnWidth * 2) + 640 + 20) {
                stdPortrait = true;
            }

            if (dpWidth >= (baseColumnWidth * 2) + 960 + 20) {
                stdLandscape = true;
            }

            if (stdPortrait)
                columns = 2;

            if (stdLandscape)
                columns = 2;
        } else {
            columns = 1;
        }

        // An empty module layout is filled from the default layout preference and stored on the
        // module, so later calls find it set.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // GRID and GRID_COMPACT use three spans per column and TILE two. With 2 columns, GRID
            // gets 6 spans and TILE gets 4.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                // background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                int spanCount = columns * 3;
                int itemId = R.layout.feeditem_grid_item_classic_simple;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemId = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = columns * 2;
                    itemId = R.layout.feeditem_tile_item_classic_simple;
                }

                // Initialize the adapter
                if (loadAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemId, -1, DensityUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getAdHelper(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    final int contentSpan = spanCount;
                    // Rows of view type -2, -1 or 0 take all contentSpan spans and every other row
                    // takes one, so a row of a 6-span grid holds six items.
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            // special item types fill the whole row
                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return contentSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    // The saved scroll state is applied to the new manager once, then cleared so a
                    // later rebuild does not jump back to it.
                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    clearItemDecorations();
                    getHeaderOffset();

                    // Item listeners
                    setItemListeners();

                    if (restoreListPosition) {
                        // Grids pass the span count, so the pending row scrolls into view one grid
                        // row lower than the top.
                        scrollToPendingItem(spanCount);
                    }
                }
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                // background
                if (appContext.themeManager.isDarkTheme()) {
                    // In the light theme the list layouts use the card background color; the other
                    // layouts use the main light background.
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }

                // Initialize the adapter
                if (loadAdapter) {
                    // LIST_RICH uses the rich_ex row layout and LIST the plain rich one. Both pass
                    // the three-thumbnail layout as the second layout id.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, module.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getAdHelper(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int contentSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return contentSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    clearItemDecorations();
                    getHeaderOffset();

                    // Item listeners
                    setItemListeners();

                    if (restoreListPosition) {
                        // Lists pass 0, so the pending row itself scrolls to the top.
                        scrollToPendingItem(0);
                    }
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // background
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Magazine cards: the plain ones take one span per column, X2 and FLAT_X2 two, X3
                // and FLAT_X3 three, and the X3 and flat variants get their own row layouts.
                // Example: CARD_MAGAZINE_FLAT_X3 with 2 columns gives 6 spans.
                int spanCount = columns;
                int itemId = R.layout.feeditem_list_item_classic_mg_card_light;
                if (module.getLayout().contains("FLAT")) {

                    itemId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = columns * 2;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = columns * 3;
                        itemId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanCount = columns * 2;
                    itemId = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanCount = columns * 3;
                    itemId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                }

                // Initialize the adapter
                if (loadAdapter) {
                    // The same row layout id is passed twice, where the list layouts pass a
                    // separate three-thumbnail layout as the second id.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemId, itemId, DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, spanCount);
                    final int contentSpan = spanCount;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return contentSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    clearItemDecorations();
                    getHeaderOffset();

                    // Item listeners
                    setItemListeners();

                    if (restoreListPosition) {
                        scrollToPendingItem(1);
                    }
                }
            } else if (module.getLayout().equals("CARD_FLAT")) {
                // CARD_FLAT uses the stroked flat rows, one span per column.
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Initialize the adapter
                if (loadAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getAdHelper(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int contentSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return contentSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    clearItemDecorations();
                    getHeaderOffset();

                    // Item listeners
                    setItemListeners();

                    if (restoreListPosition) {
                        scrollToPendingItem(1);
                    }
                }
            } else {
                // backgroud
                if (appContext.themeManager.isDarkTheme()) {
                    // Any other layout string falls back to the classic rows, one span per column.
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Initialize the adapter
                if (loadAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdHelper(), columns + 1);
                    adapter.setHasStableIds(false);
                }

                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                    final int contentSpan = columns;
                    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null)
                                return 1;

                            int type = adapter.getItemViewType(position);
                            switch (type) {
                                case -2:
                                case -1:
                                case 0:
                                    return contentSpan;
                                default:
                                    return 1;
                            }
                        }
                    });

                    if (listState != null) {
                        layoutManager.onRestoreInstanceState(listState);
                        listState = null;
                    }

                    recyclerView.setLayoutManager(layoutManager);

                    setupEndlessScroll();
                    clearItemDecorations();
                    getHeaderOffset();

                    // Item listeners
                    setItemListeners();

                    if (restoreListPosition) {
                        scrollToPendingItem(1);
                    }
                }
            }
        } else {
            // background
            if (appContext.themeManager.isDarkTheme()) {
                // Without a module, for example when no ModuleId argument was given, the classic
                // rows are used and the adapter gets LIST as its layout name.
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // Initialize the adapter
            if (loadAdapter) {
                adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DensityUtils.dpToPx(appContext, 4), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getAdHelper(), columns + 1);
                adapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                final GridLayoutManager layoutManager = new GridLayoutManager(appContext, columns);
                final int contentSpan = columns;
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null)
                            return 1;

                        int type = adapter.getItemViewType(position);
                        switch (type) {
                            case -2:
                            case -1:
                            case 0:
                                return contentSpan;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    layoutManager.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(layoutManager);

                setupEndlessScroll();
                clearItemDecorations();
                getHeaderOffset();

                // Item listeners
                setItemListeners();

                if (restoreListPosition) {
                    scrollToPendingItem(1);
                }
            }
        }
    }

    /**
     * Scrolls to the row holding scrollToFeedItemId, minus adapterItems positions. Example: in a
     * 6-span grid a row at index 40 scrolls to position 34. The id is cleared in finally, so the
     * request is used at most once, whether or not a row was found.
     */
    private void scrollToPendingItem(int adapterItems) {
        try {
            if (scrollToFeedItemId == null || adapter == null)
                return;

            for (int i = 0; i < adapter.getItemCount(); i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null)
                    continue;
                if (item.getFeedItemId().equals(scrollToFeedItemId)) {
                    recyclerView.getLayoutManager().scrollToPosition(i - adapterItems);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            scrollToFeedItemId = null;
        }
    }

    /**
     * A new listener is created on every call because it holds the current GridLayoutManager.
     * page and pageSize are recomputed only when a listener existed before.
     */
    private void setupEndlessScroll() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (endlessScrollListener == null) {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // endless scroll
                        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.PENDING || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            // A new LoadMoreTask starts only when the previous one is null,
                            // pending or finished, so a second scroll to the bottom during a load
                            // does nothing.
                            loadTask = new LoadMoreTask();
                            loadTask.execute();
                        }
                    }
                };
            } else {
                endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // endless scroll
                        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.PENDING || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadTask = new LoadMoreTask();
                            loadTask.execute();
                        }
                    }
                };

                // The rows loaded so far, null rows left out, become the first page.
                page = 0;
                // Example: 130 rows of which 10 are null give pageSize 120, so the next load-more
                // starts at offset 120.
                if (adapter != null && adapter.getItemCount() > LOADMORECOUNT) {
                    pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
                } else {
                    pageSize = LOADMORECOUNT;
                }
            }
        }

        // All scroll listeners are removed before this one is added, so each rebuild leaves
        // exactly one.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(endlessScrollListener);
    }

    /**
     * Called on every layout manager rebuild, so no decoration from an earlier layout remains.
     */
    private void clearItemDecorations() {

        // Remove the item decoration
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }

    }

    /**
     * Each of these wrappers starts a task for the position; the task reads the row again on the
     * main thread before working on it.
     */
    private void toggleStarOf(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void toggleReadOf(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void togglePlayedOf(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void gotoChannelOf(int position) {
        new GotoChannelTask(position).execute();
    }

    /**
     * Binds the views and reads the arguments into displayType, moduleId, searchTerm and the
     * preview fields. It then either starts the first RefreshTask or, when this instance still
     * holds its adapter, lays out the existing list again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            View view = getView();

            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            homeTabFrame = getActivity().findViewById(R.id.home_tab_frame);

            // empty view
            emptyView = view.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);
            // The RecyclerView uses appContext.recycledViewPool, a pool shared across the app, so
            // row views can be reused between list instances.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            // swiperefresh
            swipeRefresh = view.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // The pull gesture is accepted on the list and on the empty views, so a list with no
            // rows can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // get arguments
            Bundle bundle = this.getArguments();
            if (bundle != null && bundle.containsKey("DisplayType")) {
                String displayTypeString = bundle.getString("DisplayType");
                // Bundle.getLong would give 0 for a missing key: without one, moduleId stays null.
                if (bundle.containsKey("ModuleId"))
                    moduleId = bundle.getLong("ModuleId");
                // "Feed" and "Module" both map to DisplayType.Module. Only Search and Preview read
                // extra arguments, and a missing DisplayType means All.
                if (displayTypeString.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = bundle.getString("SearchTerm");
                } else if (displayTypeString.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (displayTypeString.equals("Feed")) {
                    displayType = DisplayType.Module;
                } else if (displayTypeString.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (displayTypeString.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = bundle.getString("PreviewLink");
                    previewTitle = bundle.getString("PreviewTitle");
                    previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (displayTypeString.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (displayTypeString.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                // default display all
                displayType = DisplayType.All;
            }

            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                // hide tab strip
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Inside a ModuleTabsFragment the toolbar is not reset here.
            if (getParentFragment() instanceof ModuleTabsFragment) {
            } else {
                // toolbar and drawer
                mainActivity.resetToolbar();
            }

            // Restored only when the saved bundle has the key, so a first start keeps the field
            // defaults, false and true.
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.logScreen("FeedArticleList");

            orientation = getActivity().getResources().getConfiguration().orientation;

            // A retained instance still holds its adapter, so the list is shown again without
            // reloading from the database.
            if (adapter == null) {
                reloadItems();
            } else {
                updateLayout(false, null, false, false);
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * The hosting activity must implement ArticleListListener; otherwise attaching fails with a
     * ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener = (ArticleListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ArticleListListener");
        }
    }

    /**
     * Keeps the first fully visible row in view across a configuration change. On an orientation
     * change the layout manager is dropped and the null rows are respaced for the new column
     * count, so the updateLayout call below builds a new manager with the saved state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ConfigurationHelper.apply(getActivity());
            // remember the first visible item
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                final int index = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem item = adapter.getItem(index);
                if (item != null)
                    scrollToFeedItemId = item.getFeedItemId();
            }

            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                recyclerView.setLayoutManager(null);

                // insertBlankItems with removeLast strips every null row, the leading one
                // included, which is then added back at index 0.
                if (adapter != null) {
                    if (adapter.getItems() != null && !appContext.isAdFree) {
                        insertBlankItems(adapter.getItems(), true, false);
                        adapter.getItems().add(0, null);
                    }
                }
            }

            updateLayout(false, null, false, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Handles the classic context menu with the same star, read, played and delete actions as the
     * bottom-sheet menu; any other item goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        try {
            int position = info.position;

            // Select post
            selectPosition(position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarOf(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadOf(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedOf(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            }

            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            Logger.error(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs before the view exists. It caches the application context and MainActivity, resets the
     * paging fields, turns on the options menu and applies preference defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();

        mainActivity = (MainActivity) getActivity();

        page = 0;
        endReached = false;
        scrollToFeedItemId = null;

        setHasOptionsMenu(true);

        appContext.preferences.applyDefaults();

        // baseColumnWidth feeds the width thresholds that decide between one and two columns.
        baseColumnWidth = DensityUtils.dpToPx(appContext, 0);
    }
    /**
     * Uses the row title as the menu header, and hides delete only when the feed's metadata
     * forbids it; feeds without metadata keep delete visible.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Select post
            int position = info.position;

            selectPosition(position);

            FeedItem item = getItemAt(position);
            if (item == null)
                return;

            if (item.getTitle() != null)
                menu.setHeaderTitle(item.getTitle());

            // get Feed
            MetadataModuleFeed metadataModuleFeed = appContext.feedRepository.metadataFeedsById.get(item.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            // delete only where the feed allows it
            MenuItem itemDelete = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataModuleFeed != null) {
                itemDelete.setVisible(metadataModuleFeed.IsAllowDelete);
            } else {
                itemDelete.setVisible(true);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
    /**
     * Search mode 1 shows the search action in the menu; mode 2 uses the app bar search field set
     * up in onResume instead. The search icon is tinted white when white contrasts with the action
     * bar color, and grey otherwise.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Any other search mode leaves the item with the visibility set in the menu resource.
            if (appContext.uiSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();

            // setup search view
            setupSearchView();

            // change theme
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                // getContrastColor picks the color that stands out on ActionBarBgColor; the icon
                // takes that tint so it stays readable in both themes.
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuTint.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feeditem, null);
    }

    /**
     * Detaches the adapter from the RecyclerView when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Asks the application to release its memory before the framework's own handling runs.
        appContext.releaseMemory();
        super.onLowMemory();
    }

    /**
     * Every item, handled or not, still goes to super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read: {
                showMarkAllReadDialog();
                break;
            }
            case R.id.menu_layout: {
                showLayoutDialog();
                break;
            }
            case R.id.menu_show_read: {
                appContext.preferences.setHideRead(false);
                reloadItems();
                break;
            }
            case R.id.menu_hide_read: {
                appContext.preferences.setHideRead(true);
                reloadItems();
                break;
            }
            case R.id.menu_delete_all: {
                showDeleteAllDialog(false);
                break;
            }
            case R.id.menu_deleteallread: {
                showDeleteAllDialog(true);
                break;
            }
            case R.id.menu_unsubscribe: {
                showUnsubscribeDialog();
                break;
            }
            case R.id.menu_sortby: {
                showSortDialog();
                break;
            }
            case R.id.menu_search: {
                getActivity().onSearchRequested();
                break;
            }
        }

        return super.onOptionsItemSelected(item);


    }

    /**
     * Asks for confirmation, then runs UnsubscribeTask, which leaves the list when done.
     */
    public void showUnsubscribeDialog() {
        try {
            // alert
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    // unsubscribe module
                    new UnsubscribeTask().execute();

                    sDialog.dismiss();
                }
            });
            pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Undoes what onResume set up: the refresh receiver, the poll on delayHandler and the bottom
     * sheet callback. It also saves the scroll state to listState and sets paused so the next
     * onResume refreshes item state.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null)
            adapter.setActive(false);
        unregisterRefreshReceiver();


        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // Saving here lets a later layout rebuild, for example after an orientation change while
        // paused, restore the scroll position.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;

        // Cancels the poll chain that onResume started on delayHandler.
        delayHandler.removeCallbacksAndMessages(null);
        // remove callback
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Preview hides the read, search, mark-read, delete, sort and unsubscribe actions. Elsewhere
     * exactly one of show-read and hide-read is visible, matching the hide-read preference, unless
     * the settings forbid both. Layout is offered only with a module id.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unSubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);

        if (displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unSubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            if (appContext.preferences.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            // show/hide
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }

            unSubscribe.setVisible(false);
            layout.setVisible(moduleId != null);

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up each visit in order: active adapter, toolbar and search field, refresh receiver, a
     * layout rebuild if the orientation changed meanwhile, the title, an item-state refresh after
     * a pause, the bottom sheet callback and the one-second poll. The swipe spinner offset is then
     * taken from getHeaderOffset.
     */
    @Override
    public void onResume() {
        super.onResume();


        mainActivity.setActiveFragment(this);

        if (adapter != null)
            adapter.setActive(true);

        if (appContext.preferences.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        // expand app bar
        appBarLayout.setExpanded(true);

        // unlock
        if (mainActivity.isLocked()) {
            mainActivity.setLocked(null, false);
        }

        // pass toolbar to search card view
        appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
        // The app bar search field is hidden inside HomeFragment and in Preview. Elsewhere search
        // mode 2 shows it, and a tap expands the search action.
        if (getParentFragment() instanceof HomeFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else {
            if (appBarSearchView != null) {
                appBarSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.uiSettings.getSearchMode() == 2) {
                    appBarSearchView.setVisibility(View.VISIBLE);
                } else {
                    appBarSearchView.setVisibility(View.GONE);
                }
            }
        }

        // register refresh receiver
        registerRefreshReceiver();
        appContext.screenTracker.setCurrentScreen(ScreenType.FeedArticleView);

        // An orientation change while the fragment was away rebuilds the layout manager with
        // resetLayoutManager true, after saving the scroll state so the rebuild restores it.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            updateLayout(false, null, false, true);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }


        updateTitle();

        // update item status
        if (paused) {
            updateItemStatus();
            paused = false;
        }

        // bottom sheet
        BottomSheetBehaviorEx behavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        behavior.addBottomSheetCallback(bottomSheetCallback);

        // Starts the poll chain: refreshVisibleItemsNow posts itself again every second until
        // onPause cancels it.
        delayHandler.postDelayed(refreshRunnable, 1000);

        int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int offset = getHeaderOffset();
        // Both spinner positions move down by the header height. Example: with start margin s, end
        // margin e and a 56 dp header, the spinner runs from s plus 56 dp in pixels to e plus the
        // same.
        swipeRefresh.setProgressViewOffset(false, swipeStart + offset, swipeEnd + offset);
        if (!appContext.isAdFree)
            mainActivity.updateAds();
    }

    private final static String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private final static String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Passes the module, its id and this fragment to LayoutSelectDialog; the chosen layout comes
     * back through onLayoutSelected.
     */
    public void showLayoutDialog() {
        LayoutSelectDialog layoutSelectDialog = LayoutSelectDialog.newInstance();
        layoutSelectDialog.moduleId = moduleId;
        layoutSelectDialog.module = module;
        layoutSelectDialog.layoutListener = this;
        layoutSelectDialog.show(getActivity().getSupportFragmentManager(), "LayoutSelectDialog");
        layoutSelectDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * The layout manager state is kept both in listState and in the bundle under
     * KEY_LAYOUT_MANAGER, and onViewStateRestored reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(KEY_LAYOUT_MANAGER, listState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private static final String KEY_LAYOUT_MANAGER = "LIST_STATE_KEY";
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // A restored state is only stored here; the next updateLayout that builds a layout manager
        // applies it.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable(KEY_LAYOUT_MANAGER);
        }
    }

    // Inserts null placeholder rows into the list at regular intervals, depending on the layout.
    private void insertBlankItems(List<FeedItem> items, boolean removeLast, boolean loadMore) {
        // remove existing blank items
        if (removeLast) {
            // removeLast strips every null row first, the leading one included, so that spacing
            // can be redone for a new layout; callers then add the leading null back.
            for (Iterator<FeedItem> iterator = items.iterator(); iterator.hasNext(); ) {
                FeedItem item = iterator.next();
                if (item == null)
                    iterator.remove();
            }
        }

        // get num of columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // ghostCount is the number of real rows between two nulls, and firstIndex is the index of
        // the first null. For list layouts the first null is at 1, or at 2 on wide screens, and
        // then one follows every 10 rows.
        int ghostCount = 10;
        int columns = 1;
        int firstIndex;
        if (getActivity() != null) {
            if (dpWidth >= (baseColumnWidth * 2) + 640 + 20) {
                firstIndex = 2;
                columns = 2;
            } else {
                firstIndex = 1;
            }

            if (dpWidth >= (baseColumnWidth * 2) + 960 + 20) {
                firstIndex = 2;
                columns = 2;
            }
        } else {
            firstIndex = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getDefaultLayout());
            }

            // Grids put the first null after one row of items and then one every five rows.
            // Example: GRID with 1 column gives firstIndex 3 and ghostCount 15; TILE with 1 column
            // gives 2 and 10.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                firstIndex = columns * 3;
                ghostCount = firstIndex * 5;
                if (module.getLayout().equals("TILE")) {
                    columns *= 2;
                    ghostCount = columns * 5;
                    firstIndex = columns;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine X2 and X3 variants space nulls five rows apart, while plain
                // CARD_MAGAZINE and CARD_MAGAZINE_FLAT keep ghostCount 10. Example:
                // CARD_MAGAZINE_X3 with 1 column gives firstIndex 3 and ghostCount 15.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        columns *= 2;
                        ghostCount = columns * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        columns *= 3;
                        ghostCount = columns * 5;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    columns *= 2;
                    ghostCount = columns * 5;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    columns *= 3;
                    ghostCount = columns * 5;
                }

                // Every magazine variant puts the first null after one full row of cards.
                firstIndex = columns;
            }
        }

        if (loadMore && !removeLast) {
            // continue the spacing of the items already shown
            int count = (adapter.getItems().size() - firstIndex - 2) % (ghostCount + 1);
            if (items != null) {
                // count is the number of real rows after the last null already shown, so the new
                // page's first null comes after ghostCount - count more rows. Example: in LIST, 50
                // rows grow to 56 with nulls, count = (56 - 1 - 2) % 11 = 9, so the first null
                // goes at index 1 and the spacing of 10 continues.
                for (int index = ghostCount - count; index <= items.size(); index += ghostCount + 1) {
                    items.add(index, null);
                }
            }
        } else if (items != null) {
            // Example: 20 rows in LIST get nulls at 1 and 12, giving 22 rows: one real row, a
            // null, ten real rows, a null, then nine real rows. Each insertion grows the list, so
            // the bound is checked against the new size.
            for (int index = firstIndex; index <= items.size(); index += ghostCount + 1) {
                items.add(index, null);
            }
        }
    }
}
