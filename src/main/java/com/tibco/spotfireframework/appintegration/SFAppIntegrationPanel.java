/*
 * Holds one panel entry that Gson fills from server JSON, keeping the identifier as the raw server
 * string and converting it to an enum constant on every read through identifierForString. Equality
 * and hashing both use the converted identifier plus the exact title and ignore visibility, so
 * "FilterPanel" and "filterpanel" entries with the same title compare equal, as do any two
 * unrecognized identifiers. stringForIdentifier maps constants back to server-style names, while
 * toString shows the raw string as received.
 */
package com.tibco.spotfireframework.appintegration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * The SFAppIntegrationPanel holds the Panel data provided by the server.
 */

public class SFAppIntegrationPanel   implements Serializable
{
  private static final String TAG = SFAppIntegrationPanel.class.getName();
  @SerializedName("panelIdentifier")
  private String panelIdentifier = null;
  @SerializedName("title")
  private String title = null;
  @SerializedName("visible")
  private boolean visible = false;
  /**
   * Return the panel identifier converted into a SFAppIntegrationPanelIdentifier enum constant.
   */
  public SFAppIntegrationPanelIdentifier getPanelIdentifier()
  {
    return identifierForString(panelIdentifier);
  }
  /**
   * Return the panel title.
   */
  public String getTitle()
  {
    return title;
  }
  /**
   * Return TRUE if the panel is visible.
   */
  public boolean isVisible()
  {
    return visible;
  }
  /**
   * Compares a panel with another panel.  The panel identifier and title are compared.
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (obj == null)
    {
      return false;
    }
    if (obj.getClass() != getClass())
    {
      return false;
    }
    final SFAppIntegrationPanel inCompare = (SFAppIntegrationPanel) obj;
    
    // The non-short-circuit & evaluates both sides. Identifiers are compared as enum constants,
    // and titles case-sensitively, with null equal only to null.
    return (getPanelIdentifier() == inCompare.getPanelIdentifier()) & (getTitle() == inCompare.getTitle() || (getTitle() != null && inCompare.getTitle() != null && getTitle().equals(inCompare.getTitle())));
  }
  /**
   * Hashes what equals compares.
   */
  @Override
  public int hashCode()
  {
    // Uses the converted identifier rather than the raw string, matching equals so identifiers
    // differing only in case hash alike; Objects.hash accepts a null title.
    return Objects.hash(getPanelIdentifier(), title);
  }
  /**
   * Returns a text representation of this class.
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "{panel: %s (%s), %s}", title, panelIdentifier, isVisible() ? "visible" : "hidden");
  }
  /**
   * Return the panel identifier string converted into a SFAppIntegrationPanelIdentifier enum constant.
   */
  public static SFAppIntegrationPanelIdentifier identifierForString(String panelIdentifier)
  {
    SFAppIntegrationPanelIdentifier identifier = SFAppIntegrationPanelIdentifier.NONE;
    
    // Null or empty input stays NONE. Matching ignores case, e.g. "DataPanel" gives DATA, and any
    // name not listed below also stays NONE.
    if (panelIdentifier != null && panelIdentifier.length() > 0)
    {
      if (panelIdentifier.equalsIgnoreCase("bookmarkpanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.BOOKMARKS;
      }
      else if (panelIdentifier.equalsIgnoreCase("collaborationpanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.COLLABORATION;
      }
      else if (panelIdentifier.equalsIgnoreCase("datapanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.DATA;
      }
      else if (panelIdentifier.equalsIgnoreCase("detailsondemandpanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.DETAILSONDEMAND;
      }
      else if (panelIdentifier.equalsIgnoreCase("filterpanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.FILTER;
      }
      else if (panelIdentifier.equalsIgnoreCase("listspanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.LISTS;
      }
      else if (panelIdentifier.equalsIgnoreCase("tagpanel"))
      {
        identifier = SFAppIntegrationPanelIdentifier.TAG;
      }
    }
    
    return identifier;
  }
  /**
   * Return panel identifier converted into a string.
   */
  public static String stringForIdentifier(SFAppIntegrationPanelIdentifier panelIdentifier)
  {
    String identifier = "None";
    
    // The argument must be non-null, since switching on a null enum throws NullPointerException.
    switch (panelIdentifier)
    {
      // Each name is a case variant of one identifierForString accepts, so a round trip returns
      // the same constant, e.g. FILTER to "FilterPanel" to FILTER.
      case BOOKMARKS:
        identifier = "BookmarkPanel";
        break;
      case COLLABORATION:
        identifier = "CollaborationPanel";
        break;
      case DATA:
        identifier = "DataPanel";
        break;
      case DETAILSONDEMAND:
        identifier = "DetailsOnDemandPanel";
        break;
      case FILTER:
        identifier = "FilterPanel";
        break;
      case LISTS:
        identifier = "ListsPanel";
        break;
      case TAG:
        identifier = "TagPanel";
        break;
      case NONE:
      default:
        identifier = "None";
        break;
    }
    
    return identifier;
  }
}
