/*
 * Supplies a fixed light theme. The constructor reads the action bar colour from resources once
 * into a single Theme that getTheme always returns, so all callers share it and see any change to
 * its field. isDarkTheme is always false, and styleSnackbar sets only the action text colour.
 */
package com.appyet.manager;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;
import com.google.android.material.snackbar.Snackbar;
import com.living.tarot.R;

/** The app's theme: a light theme with a coloured action bar. */
public class ThemeManager {
    /** Light blue: readable on the dark snackbar background. */
    private static final int SNACKBAR_ACTION_COLOR = 0xFF90CAF9;

    public static class Theme {
        public int ActionBarBgColor;
    }

    private final Theme theme = new Theme();

    public ThemeManager(ApplicationContext appContext) {
        theme.ActionBarBgColor = ContextCompat.getColor(appContext, R.color.action_bar_bg);
    }

    public boolean isDarkTheme() {
        return false;
    }

    public Theme getTheme() {
        return theme;
    }

    public void styleSnackbar(Snackbar snackbar) {
        snackbar.setActionTextColor(SNACKBAR_ACTION_COLOR);
    }
}
