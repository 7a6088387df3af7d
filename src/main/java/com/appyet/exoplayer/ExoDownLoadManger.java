/*
 * Keeps one process-wide ExoPlayer DownloadManager with its DownloadTracker. init builds them, and
 * getSingle returns the instance, which is null until init has run; ApplicationContext.onCreate
 * calls init at start. Downloads go into a cache folder under the app files directory and are
 * fetched over HTTP by two worker threads.
 */
package com.appyet.exoplayer;

import android.content.Context;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import java.io.File;
import java.util.concurrent.Executors;

/** Holds the app's single ExoPlayer download manager and its tracker. */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final DownloadManager downloadManager;
    private final DownloadTracker exoDownloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in the folder until it is
        // removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        exoDownloadTracker = new DownloadTracker(downloadManager);
        // No DownloadService runs in the app, so nothing else resumes the (initially paused) manager.
        downloadManager.resumeDownloads();
    }

    public static void init(Context context) {
        // Using the application context means the long-lived manager does not hold on to an
        // activity.
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return exoDownloadTracker;
    }
}
