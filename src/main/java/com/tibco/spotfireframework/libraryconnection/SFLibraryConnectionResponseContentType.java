package com.tibco.spotfireframework.libraryconnection;

/**
 * This enumeration represents the different types of data that has been
 * serialized
 */
public enum SFLibraryConnectionResponseContentType
{
    /**
     * none is the default, also used when content cannot be deserialized.
     */
    none, folderinfo, text, manifest, search, json, image, pdf, oauthendpoints
}
