/*
 * Turns a Throwable into the exact text printStackTrace would print, by writing it into a
 * StringWriter in memory; SFLog uses it to append traces to log lines.
 */
package com.tibco.spotfireframework.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class for providing helper methods for working with exceptions
 */
public class SFExceptionHelper {

    private static final String TAG = SFExceptionHelper.class.getCanonicalName();

    /**
     * @param throwable the exception to describe; null gives an empty string.
     * @return the exception's stack trace as printStackTrace writes it, causes included.
     */
    public String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // printStackTrace also writes the chain of causes and any suppressed exceptions.
        throwable.printStackTrace(printWriter);
        // Flushed before reading so no text is left buffered in the PrintWriter.
        printWriter.flush();
        return stringWriter.toString();
    }
}
