/*
 * Request method kinds; search and folder requests use JSONPOST, previews GET.
 */
package com.tibco.spotfireframework.libraryconnection;

public enum SFLibraryRequestMethodType
{
    GET,

    POST,

    JSONPOST
}
