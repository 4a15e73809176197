/*
 * Recent-search suggestions provider set up under its authority in query mode, so past queries are
 * stored and offered back as suggestions.
 */
package cz.prileno.utils;

import android.content.SearchRecentSuggestionsProvider;

public class QSRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "cz.prileno.QSSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public QSRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
