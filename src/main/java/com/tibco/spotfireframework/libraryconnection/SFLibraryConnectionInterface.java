/*
 * Single callback that receives a request's response together with its error.
 */
package com.tibco.spotfireframework.libraryconnection;

public interface SFLibraryConnectionInterface {
    void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error);
}
