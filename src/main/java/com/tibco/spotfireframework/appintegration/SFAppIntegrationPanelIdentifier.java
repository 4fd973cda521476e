package com.tibco.spotfireframework.appintegration;

/**
 * The SFAppIntegrationPanelIdentifier holds the possible panel identifiers.
 */

public enum SFAppIntegrationPanelIdentifier
{
  /**
   * Fallback for null, empty or unrecognized panel identifier strings.
   */
  NONE,
  BOOKMARKS,
  COLLABORATION,
  DATA,
  DETAILSONDEMAND,
  FILTER,
  LISTS,
  TAG
  
}
