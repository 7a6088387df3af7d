// Stand-in for the outside analytics service: screen views only go to the log.
package com.appyet.analytics;

import android.util.Log;

/** Records screen views. */
public class Analytics {
    public void logScreen(String screen) {
        Log.i("Analytics", "screen: " + screen);
    }
}
