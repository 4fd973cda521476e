/*
 * Callback contract that asks its implementer, with no arguments, for one header string.
 */
package com.tibco.spotfireframework.services;

public interface SFLogHeaderInterface {
    String onLogHeader();
}
