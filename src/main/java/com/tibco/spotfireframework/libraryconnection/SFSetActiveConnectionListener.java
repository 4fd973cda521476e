/*
 * Callback notified with the connection that has just become active.
 */
package com.tibco.spotfireframework.libraryconnection;

/**
 *
 *  Callback for when a library connection is set as the active one
 */

public interface SFSetActiveConnectionListener
{
    void onSetActiveConnection(SFLibraryConnection connection);
}
