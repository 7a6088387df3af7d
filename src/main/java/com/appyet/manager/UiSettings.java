/*
 * Reads SearchMode from the given Metadata on each call, so it follows the current
 * MetadataSetting; a null MetadataSetting throws NullPointerException.
 */
package com.appyet.manager;

import com.appyet.metadata.Metadata;

/** UI options taken from the metadata settings. */
public class UiSettings {
    private final Metadata metadata;

    public UiSettings(Metadata metadata) {
        this.metadata = metadata;
    }

    /** 1 menu icon, 2 app-bar field. */
    public int getSearchMode() {
        return metadata.MetadataSetting.SearchMode;
    }
}
