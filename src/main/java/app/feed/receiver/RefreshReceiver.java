/*
 * Adapts a BroadcastReceiver to the RefreshHandler interface: every broadcast it receives goes
 * unchanged to the handler fixed at construction, which decides how to reload.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the sync-ended broadcast and hands it to its RefreshHandler. */
public class RefreshReceiver extends BroadcastReceiver {
    private final RefreshHandler handler;

    public RefreshReceiver(RefreshHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler.onRefreshReceived(intent);
    }
}
