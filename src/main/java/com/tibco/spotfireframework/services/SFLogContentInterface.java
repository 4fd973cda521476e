/*
 * Callback contract that hands one string of log content to its implementer.
 */
package com.tibco.spotfireframework.services;

public interface SFLogContentInterface {
    void onLogContent(String content);
}
