/*
 * Checked exception thrown by the keystore wrapper. Besides the message, it carries the names of
 * the class and method where the failure arose and, optionally, the exception that caused it.
 */
package com.tibco.spotfireframework.services;

public class SFKeystoreError extends Exception {

    private static final String TAG = SFKeystoreError.class.getName();

    private String className       = null;
    private String methodName       = null;
    /**
     * Kept in its own field instead of being passed to super, so getCause() stays null; callers
     * read it through getUnderlyingException.
     */
    private Exception underlyingException = null;

    /**
     * With this constructor, underlyingException stays null.
     */
    public SFKeystoreError(String className, String methodName, String reason)  {
        super(reason);
        this.className = className;
        this.methodName = methodName;
    }

    public SFKeystoreError(String className, String methodName, String reason, Exception underlyingException)  {
        super(reason);
        this.className = className;
        this.methodName = methodName;
        this.underlyingException = underlyingException;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Exception getUnderlyingException() {
        return underlyingException;
    }

}
