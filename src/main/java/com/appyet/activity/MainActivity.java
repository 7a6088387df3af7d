/*
 * Hosts the article list. On first creation it builds a FeedArticleListFragment from the launching
 * intent, or a search list for a search intent, and later searches and openModule calls replace it
 * through showList. Back presses go first to the active fragment's ContentCallbacks and then fall
 * through to normal handling. The activity also keeps the toolbar and orientation-lock state and
 * refreshes the unread count in the subtitle in the background.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.ads.AdHelper;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.provider.SuggestionProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.living.tarot.R;

import java.util.List;

import app.feed.articles.FeedArticleListFragment;
import app.feed.common.BackgroundTask;
import app.feed.content.type.DisplayType;
import app.feed.ui.ContentCallbacks;
import app.feed.util.Logger;

/** The launcher activity: toolbar, media bar and the article list in the content frame. */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.ArticleListListener {
    private static final String CONTENT_TAG = "ContentFrameFragment";

    private ApplicationContext appContext;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    /**
     * The fragment whose ContentCallbacks may consume back presses; it stays null until
     * setActiveFragment is called.
     */
    private Fragment activeFragment;
    /**
     * Holds the last state requested through hideToolbar or showToolbar; it is never read back
     * from appBarLayout.
     */
    private boolean toolbarShown = true;
    private boolean locked;
    private final AdHelper adHelper = new AdHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplication();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);

        // The media bar stays hidden while nothing plays.
        View mediaBar = findViewById(R.id.bottom_sheet_frame);
        appContext.mediaManager.setMediaBar(mediaBar);
        BottomSheetBehavior.from(mediaBar).setState(BottomSheetBehavior.STATE_HIDDEN);

        // Registered after the fragment manager's callback, so it is asked first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (activeFragment instanceof ContentCallbacks && ((ContentCallbacks) activeFragment).isHandled())
                    return;
                // Disabling this callback for one dispatch passes the press on to the next
                // callback, such as the fragment back stack, or finishes the activity. Re-enabling
                // it keeps it first in line for the next press.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // On recreation the fragment manager restores the content fragment itself, so building one
        // here too would add a second list.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                openSearch(intent.getStringExtra(SearchManager.QUERY), false);
            } else {
                // The launching extras (DisplayType, ModuleId, SearchTerm, Preview*, HideTabStrip) reach the list.
                showList(intent.getExtras(), false);
            }
        }
        // Runs on every creation, including recreation, so the subtitle is filled again after a
        // configuration change.
        refreshUnreadCounts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent. Only search intents change the content,
        // and they go on the back stack so that back returns to the previous list.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
            openSearch(intent.getStringExtra(SearchManager.QUERY), true);
    }

    private void openSearch(String query, boolean addToBackStack) {
        // The query is saved for the suggestion provider before the list opens, so it appears
        // among the recent suggestions afterwards.
        new SearchRecentSuggestions(this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE).saveRecentQuery(query, null);
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        showList(b, addToBackStack);
    }

    private void showList(Bundle args, boolean addToBackStack) {
        Fragment fragment = new FeedArticleListFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the content frame and tags the new list
        // CONTENT_TAG.
        ft.replace(R.id.main_content_frame, fragment, CONTENT_TAG);
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    /** type is a module type ("Feed", "Media", "FeedQuery", "FeedGroup"), read by the list as its DisplayType. */
    public void openModule(String type, Long id, String guid, boolean addToBackStack, boolean hideTabStrip) {
        Bundle b = new Bundle();
        b.putString("DisplayType", type);
        // putLong unboxes id, so id must not be null.
        b.putLong("ModuleId", id);
        b.putBoolean("HideTabStrip", hideTabStrip);
        showList(b, addToBackStack);
    }

    @Override
    public void openArticle(List<FeedItem> feeds, Module module, DisplayType displayType, String searchTerm, int page, boolean endReached, int feedItemIndex, Long moduleId) {
        // feedItemIndex must be a valid index into feeds. A null entry is ignored; otherwise the
        // item's Link opens in whichever app handles a VIEW intent for it.
        FeedItem item = feeds.get(feedItemIndex);
        if (item == null)
            return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        } catch (ActivityNotFoundException ex) {
            Logger.error(ex);
        }
    }

    /** Counts unread items off the main thread and shows the count as the toolbar subtitle. */
    public void refreshUnreadCounts() {
        new BackgroundTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void... params) {
                return appContext.dbManager.countUnread();
            }

            @Override
            public void onPostExecute(Integer count) {
                // The count fills the placeholder of R.string.unread_count.
                toolbar.setSubtitle(getString(R.string.unread_count, count));
            }
        }.execute();
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void resetToolbar() {
        toolbar.setTitle(R.string.app_name);
        showToolbar(null);
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable endAction) {
        // endAction runs straight away, right after the collapse is requested, and does not wait
        // for any animation to end.
        appBarLayout.setExpanded(false);
        toolbarShown = false;
        if (endAction != null)
            endAction.run();
    }

    public void showToolbar(Runnable endAction) {
        appBarLayout.setExpanded(true);
        toolbarShown = true;
        if (endAction != null)
            endAction.run();
    }

    public void setTabStripVisibility(int visibility) {
        // visibility takes View.VISIBLE, INVISIBLE or GONE and applies to the tab frame of the
        // activity layout.
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void setActiveFragment(Fragment fragment) {
        activeFragment = fragment;
    }

    public void handleContentCallback() {
        refreshUnreadCounts();
    }

    public boolean isLocked() {
        return locked;
    }

    /** Locks the screen orientation (to the given one, or the current one) or unlocks it. */
    public void setLocked(Integer orientation, boolean locked) {
        this.locked = locked;
        // A null orientation locks the screen to its current orientation, and unlocking hands the
        // choice back to the system.
        if (locked)
            setRequestedOrientation(orientation != null ? orientation : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public AdHelper getAdHelper() {
        return adHelper;
    }

    public void updateAds() {
        adHelper.update();
    }
}
