/*
 * Receives either a success response or an error from an authentication attempt.
 */
package com.tibco.spotfireframework.libraryconnection;

public interface SFLibraryConnectionAuthenticationHelperInterface {
    void onSuccess(SFLibraryConnectionResponse response);
    void onError(SFLibraryConnectionError error);
}
