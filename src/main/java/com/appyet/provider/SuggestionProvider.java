/*
 * The framework requires setupSuggestions in the constructor. AUTHORITY must equal the provider
 * authority used by the manifest and by SearchRecentSuggestions, and query-only mode stores one
 * line per entry.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** Stores recent search queries and offers them as search suggestions. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.living.tarot.suggestion.provider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
