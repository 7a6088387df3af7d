/*
 * Creates the app-wide managers once when the process starts and exposes them as public fields
 * that activities reach through getApplication(), as MainActivity does. onCreate builds them in
 * dependency order: metadata and preferences come first because UiSettings and DatabaseManager
 * take them. The ExoPlayer download manager is also set up here, so its single instance exists
 * before any screen asks for it.
 */
package com.appyet.context;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.billing.BillingClient;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.DatabaseManager;
import com.appyet.manager.FeedRepository;
import com.appyet.manager.MediaManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.UiSettings;
import com.appyet.metadata.Metadata;

/** The application: builds and holds the app-wide managers. */
public class ApplicationContext extends Application {
    public DatabaseManager dbManager;
    public FeedRepository feedRepository;
    public Metadata metadata;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ThemeManager themeManager;
    public Preferences preferences;
    public UiSettings uiSettings;
    public ScreenTracker screenTracker;
    public Analytics analytics;
    /**
     * A single pool kept for the life of the process; releaseMemory empties it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    public String refreshAction;
    public boolean isAdFree;
    public Long playingFeedItemId = null;
    public int playingState = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // The action is the package name plus ".REFRESH", so it differs for each installed
        // package.
        refreshAction = getPackageName() + ".REFRESH";
        metadata = Metadata.load(this);
        preferences = new Preferences(this);
        uiSettings = new UiSettings(metadata);
        dbManager = new DatabaseManager(this, metadata, preferences);
        feedRepository = new FeedRepository(this);
        themeManager = new ThemeManager(this);
        screenTracker = new ScreenTracker();
        analytics = new Analytics();
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        // Ad-free state is read only once, here, when the process starts.
        isAdFree = BillingClient.isAdFree();
    }

    /** Number of syncs running. */
    public int getSyncCount() {
        return syncManager.getSyncCount();
    }

    public void releaseMemory() {
        recycledViewPool.clear();
    }
}
