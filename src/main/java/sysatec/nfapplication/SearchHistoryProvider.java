/*
 * Provides recent-search suggestions under AUTHORITY, storing only each query line in
 * DATABASE_MODE_QUERIES mode.
 */
package sysatec.nfapplication;

import android.content.SearchRecentSuggestionsProvider;

public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "sysatec.nfapplication.SearchHistoryProvider";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchHistoryProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
