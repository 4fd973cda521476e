/*
 * Called when the suggestion list builds its first row.
 */
package com.tibco.spotfireframework.adapters;

public interface SFSearchSuggestionsCursorAdapterInterface {
    void onSuggestionsDropListOpened();
}
