package com.tibco.spotfireframework.appintegration;

/**
 * The SFAppIntegrationNavigationMode contains the type of navigation modes available on the client.
 */

public enum SFAppIntegrationNavigationMode
{
  /**
   * Gson matches the "navigationMode" JSON value against these constant names exactly.
   */
  None,
  Tabs,
  Links
}
