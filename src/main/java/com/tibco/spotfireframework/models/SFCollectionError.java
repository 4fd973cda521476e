/*
 * Exception raised by collection operations, carrying the message plus the names of the class and
 * method where it arose and, optionally, the exception that caused it.
 */
package com.tibco.spotfireframework.models;

public class SFCollectionError extends Exception {
    private static final String TAG = SFCollectionError.class.getName( );

    //////////////////////////////////////
    // Data
    //////////////////////////////////////
    private Exception underlyingException = null;
    private String className = null;
    private String methodName = null;

    //////////////////////////////////////
    // Methods
    //////////////////////////////////////
    public SFCollectionError(String className, String methodName, String error){
        super(error);
        this.className = className;
        this.methodName = methodName;
    }

    /**
     * The cause is kept in its own field rather than being passed to the Exception superclass.
     */
    public SFCollectionError(String className, String methodName, String error, Exception underlyingException){
        super(error);
        this.className = className;
        this.methodName = methodName;
        this.underlyingException = underlyingException;

    }
}
