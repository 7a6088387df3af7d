/*
 * Callback that a RefreshReceiver hands each received sync-ended broadcast intent to.
 */
package app.feed.receiver;

import android.content.Intent;

/** Told when a sync has ended and the shown list should reload. */
public interface RefreshHandler {
    void onRefreshReceived(Intent intent);
}
