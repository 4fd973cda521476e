/*
 * Categories of library connection failure that can be recorded on an error.
 */
package com.tibco.spotfireframework.libraryconnection;

public enum SFLibraryConnectionErrorType {
    ErrorResponse,
    Timeout,
    NotResponding,
    NetworkError,
    Unknown,
    OAuthRequest,
    InvalidCertificate,
}
