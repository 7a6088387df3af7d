package app.feed.ui;

/** Contract between MainActivity and the fragment shown in its content frame. */
public interface ContentCallbacks {
    /** Tells the activity that the content changed (e.g. unread counts). */
    void notifyActivity();

    /** Returns true when the fragment consumed the back press. */
    boolean isHandled();
}
