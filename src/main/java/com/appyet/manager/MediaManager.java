/*
 * Slides the media bar off and on screen and stops, restarts or removes an item's ExoPlayer
 * download. The bar must be given through setMediaBar first; until then collapse and expand do
 * nothing. Each download action keys the download by the item's FeedItemId as text.
 */
package com.appyet.manager;

import android.view.View;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/** Slides the media bar in and out and acts on an item's media download. */
public class MediaManager {

    private View mediaBar;

    public MediaManager(ApplicationContext appContext) {
    }

    public void setMediaBar(View bottomSheetFrame) {
        mediaBar = bottomSheetFrame;
    }

    public void collapse() {
        if (mediaBar != null) {
            // Moving down by its own height puts the bar just below its laid-out place; expand
            // returns it to offset 0.
            mediaBar.animate().translationY(mediaBar.getHeight());
        }
    }

    public void expand() {
        if (mediaBar != null) {
            mediaBar.animate().translationY(0);
        }
    }

    public void deleteDownload(FeedItem item) {
        downloadManager().removeDownload(item.getFeedItemId().toString());
    }

    public void pauseDownload(FeedItem item) {
        // Any stop reason other than STOP_REASON_NONE halts the download without removing it;
        // resumeDownload clears the reason so it continues.
        downloadManager().setStopReason(item.getFeedItemId().toString(), 1);
    }

    public void resumeDownload(FeedItem item) {
        downloadManager().setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    private DownloadManager downloadManager() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloadManager();
    }
}
