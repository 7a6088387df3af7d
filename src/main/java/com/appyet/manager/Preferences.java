/*
 * Reads and writes the user's list settings in the default SharedPreferences under fixed keys.
 * Each getter falls back to the same value that applyDefaults writes, so reads give the same
 * result whether or not applyDefaults has run. applyDefaults fills only missing keys and never
 * overwrites a stored choice.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** User settings kept in the default SharedPreferences. */
public class Preferences {
    private static final String HIDE_READ = "hide_read", SORT_ORDER = "sort_order", STAR_MARKS_UNREAD = "star_marks_unread",
            CONFIRM_MARK_ALL_READ = "confirm_mark_all_read", DEFAULT_LAYOUT = "default_layout";
    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Writes the default of every key not set yet. */
    public void applyDefaults() {
        // One editor gathers every missing default so the single apply below commits them
        // together.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(HIDE_READ)) editor.putBoolean(HIDE_READ, false);
        if (!prefs.contains(SORT_ORDER)) editor.putInt(SORT_ORDER, 0);
        if (!prefs.contains(STAR_MARKS_UNREAD)) editor.putBoolean(STAR_MARKS_UNREAD, true);
        if (!prefs.contains(CONFIRM_MARK_ALL_READ)) editor.putBoolean(CONFIRM_MARK_ALL_READ, true);
        if (!prefs.contains(DEFAULT_LAYOUT)) editor.putString(DEFAULT_LAYOUT, "LIST");
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // caller never waits on storage.
        editor.apply();
    }

    public boolean isHideRead() { return prefs.getBoolean(HIDE_READ, false); }

    public void setHideRead(boolean value) { prefs.edit().putBoolean(HIDE_READ, value).apply(); }

    /** 0 newest first, 1 oldest first. */
    public int getSortOrder() { return prefs.getInt(SORT_ORDER, 0); }

    /**
     * No range check: any int is stored and returned unchanged.
     */
    public void setSortOrder(int value) { prefs.edit().putInt(SORT_ORDER, value).apply(); }

    public boolean isStarMarksUnread() { return prefs.getBoolean(STAR_MARKS_UNREAD, true); }

    public boolean isConfirmMarkAllRead() { return prefs.getBoolean(CONFIRM_MARK_ALL_READ, true); }

    public String getDefaultLayout() { return prefs.getString(DEFAULT_LAYOUT, "LIST"); }
}
