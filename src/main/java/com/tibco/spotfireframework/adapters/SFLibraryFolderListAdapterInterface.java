/*
 * Row callbacks from the folder list: an item was tapped, or its favorite state changed to the
 * given value.
 */
package com.tibco.spotfireframework.adapters;

import com.tibco.spotfireframework.models.SFLibraryItem;

public interface SFLibraryFolderListAdapterInterface {
    void onSelectedItem(SFLibraryItem item);
    void onFavoritedItem(SFLibraryItem item, Boolean isFavorite);
}
