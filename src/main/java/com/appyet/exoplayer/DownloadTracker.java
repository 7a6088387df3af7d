/*
 * Mirrors the ExoPlayer DownloadManager's downloads in a map keyed by request URI, so callers can
 * look up an item's download by its media URI. The constructor first adds a listener that stores
 * each changed download and drops removed ones, then copies every download already in the download
 * index. A failure while reading the index is logged, and the map keeps whatever had been read.
 */
package com.appyet.exoplayer;

import android.net.Uri;
import androidx.fragment.app.FragmentManager;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;
import app.feed.util.Logger;
import java.util.HashMap;
import java.util.Map;

/** Keeps the current ExoPlayer downloads by media URI and starts new ones. */
public class DownloadTracker {

    private final DownloadManager downloadManager;
    /**
     * Keyed by request URI, so requests with the same URI share one entry and the latest change
     * wins.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map itself, which keeps changing as the listener runs.
        return downloads;
    }

    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** Adds a progressive download; fm, extension and renderersFactory are unused for a single file. */
    public void download(FragmentManager fm, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // id becomes the download id, and title is kept as the request's UTF-8 data bytes.
        DownloadRequest request = new DownloadRequest.Builder(id, uri).setData(Util.getUtf8Bytes(title)).build();
        downloadManager.addDownload(request);
    }
}
