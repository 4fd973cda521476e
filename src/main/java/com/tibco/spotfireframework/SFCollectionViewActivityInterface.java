/*
 * Callbacks a collection view activity implements: refresh, navigation menu and item selection,
 * and the outcome of a library connection (an error with its response, a retry, or success).
 */
package com.tibco.spotfireframework;

import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;

public interface SFCollectionViewActivityInterface {

    void onRefresh();
    boolean onNavigationItemSelected(int itemId);
    boolean onNavigationMenuClicked();

    void onConnectionError(SFLibraryConnectionResponse response, SFLibraryConnectionError error);
    void onConnectionRetry();
    void onConnectionSuccess();
}
