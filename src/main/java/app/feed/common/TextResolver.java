/*
 * Turns "@string/title" or "title" into that string resource's text in the app package; when no
 * such resource exists, the name is returned unchanged.
 */
package app.feed.common;

import android.content.Context;

/** Resolves a name that may be a string resource ("@string/x" or "x") to its text. */
public class TextResolver {
    public static String resolve(Context context, String name) {
        // The 8 characters removed are the "@string/" prefix.
        String key = name.startsWith("@string/") ? name.substring(8) : name;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }
}
