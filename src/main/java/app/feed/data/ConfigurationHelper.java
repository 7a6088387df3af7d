/*
 * Hook run after a configuration change for app-wide settings; apply leaves the activity as it is.
 */
package app.feed.data;

import android.app.Activity;

/** Applies app-wide configuration after a configuration change. */
public class ConfigurationHelper {
    public static void apply(Activity activity) {
        // Nothing to do: the app sets no locale or font scale of its own, and the activity handles
        // rotation itself (configChanges), so its resources already carry the new configuration.
    }
}
