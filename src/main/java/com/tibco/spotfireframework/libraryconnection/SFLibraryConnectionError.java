/*
 * An exception for library connection failures that records the reporting class and method, an
 * optional server response, an error category defaulting to Unknown, and an optional user-facing
 * message. Its text is built from whatever message and response the chosen constructor receives;
 * errorType and userMessage are only set afterwards through setters.
 */
package com.tibco.spotfireframework.libraryconnection;

import java.io.Serializable;
import java.util.Locale;

public class SFLibraryConnectionError extends Exception implements Serializable {

    private static final String TAG = SFLibraryConnectionError.class.getCanonicalName();

    private String className = null;
    private String methodName = null;
    private SFLibraryConnectionResponse response = null;
    private SFLibraryConnectionErrorType errorType = SFLibraryConnectionErrorType.Unknown;
    private String userMessage = null;

    /**
     * response must not be null, because its status and message are read to build the text, such
     * as response 401 followed by the response's message.
     */
    public SFLibraryConnectionError(String className, String methodName, SFLibraryConnectionResponse response) {
        super(String.format(Locale.US, "response %d - %s", response.getStatus(), response.getMessage()));
        this.className = className;
        this.methodName = methodName;
        this.response = response;
    }

    /**
     * Leaves response null, so callers of getResponse must handle null.
     */
    public SFLibraryConnectionError(String className, String methodName, String message) {
        super(message);
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * Combines both, giving text such as message: login failed : response 500 followed by the
     * response's message; response must not be null.
     */
    public SFLibraryConnectionError(String className, String methodName, String message, SFLibraryConnectionResponse response) {
        super(String.format(Locale.US, "message: %s : response %d - %s", message, response.getStatus(), response.getMessage()));
        this.className = className;
        this.methodName = methodName;
        this.response = response;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public SFLibraryConnectionResponse getResponse() {
        return response;
    }

    public SFLibraryConnectionErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(SFLibraryConnectionErrorType errorType) {
        this.errorType = errorType;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }
}
