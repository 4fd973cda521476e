/*
 * Exception type for bridge failures that keeps the raising class and method names beside the
 * message, an optional cause handed to Exception, and an optional map set afterwards through
 * setAdditionalInfo; toString joins all four into one brace-delimited line for logs.
 */
package com.tibco.spotfireframework.appintegration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

/**
 * Error reported by the AppIntegration bridge. It records the class tag and method where the
 * failure was raised, the cause when there is one, and any error object sent by the web page.
 */
public class SFAppIntegrationError extends Exception implements Serializable {

    private static final String TAG = SFAppIntegrationError.class.getCanonicalName();

    private String className = null;
    private String methodName = null;
    /**
     * Stays null unless setAdditionalInfo is called, in which case toString prints the word null
     * for it.
     */
    private HashMap<String, Object> additionalInfo = null;

    public SFAppIntegrationError(String className, String methodName, String message) {
        super(message);
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * The cause is passed to super, so a logged stack trace shows it ("Caused by").
     */
    public SFAppIntegrationError(String className, String methodName, String message, Exception underlyingException) {
        super(message, underlyingException);
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * @param additionalInfo the error object sent by the web page, kept unchanged.
     */
    public void setAdditionalInfo(HashMap<String, Object> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        // Locale.US keeps the text the same on every device locale; a null class or method name
        // prints as null rather than failing.
        return String.format(Locale.US, "{appintegration error: %s, class: %s, method: %s, info: %s}",
                getMessage(), className, methodName, additionalInfo);
    }
}
