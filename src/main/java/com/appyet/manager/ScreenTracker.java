/*
 * Keeps the ScreenType last passed to setCurrentScreen, each call replacing the one before.
 */
package com.appyet.manager;

import app.feed.content.type.ScreenType;

/** Remembers which screen is shown. */
public class ScreenTracker {
    private ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }
}
