/*
 * Gson-filled switches; any key missing from metadata.json leaves false, and SearchMode stays 0.
 */
package com.appyet.metadata;

/** App-wide switches; SearchMode 1 = menu icon, 2 = app-bar field. */
public class MetadataSetting {
    public boolean IsAllowDelete, IsAllowPodcastDownload, IsAllowHideRead, IsAllowSwitchLayout;
    public int SearchMode;
}
