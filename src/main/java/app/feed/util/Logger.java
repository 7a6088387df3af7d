/*
 * Static logcat helpers under one shared tag; error logs the throwable's message, or "null" if it
 * has none, with its stack trace.
 */
package app.feed.util;

import android.util.Log;

/** App-wide logging to logcat. */
public class Logger {
    private static final String TAG = "FeedApp";

    public static void error(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
