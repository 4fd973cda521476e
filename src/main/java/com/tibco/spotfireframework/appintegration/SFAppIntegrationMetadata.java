package com.tibco.spotfireframework.appintegration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.tibco.spotfireframework.utils.SFDotNetDateDeserializer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The SFAppIntegrationMetadata contains Page data, Panel data, the document title, path, background color, foreground color, navigation mode and other properties that can be monitored and also changed from the client.
 */

public class SFAppIntegrationMetadata implements Serializable
{
  private static final String TAG = SFAppIntegrationMetadata.class.getName();
  /**
   * Gson maps each field by its serialized name. Keys absent from the JSON keep the initial values
   * given here.
   */
  @SerializedName("totalComments")
  private long totalComments = 0;
  @SerializedName("backgroundColor")
  private String backgroundColor = null;
  @SerializedName("foregroundColor")
  private String foregroundColor = null;
  @SerializedName("commentsVisible")
  private boolean commentsVisible = false;
  @SerializedName("pages")
  private SFAppIntegrationPage[] pages = null;
  /**
   * Defaults to Tabs when the key is missing. Gson sets null for a value that matches no constant
   * name.
   */
  @SerializedName("navigationMode")
  private SFAppIntegrationNavigationMode navigationMode = SFAppIntegrationNavigationMode.Tabs;
  @SerializedName("modifiedDate")
  private Date modifiedDate = new Date();
  @SerializedName("title")
  private String title = null;
  @SerializedName("authoring")
  private boolean authoring = false;
  @SerializedName("panels")
  private SFAppIntegrationPanel[] panels = null;
  @SerializedName("description")
  private String description = null;
  @SerializedName("lastModifiedBy")
  private String lastModifiedBy = null;
  @SerializedName("path")
  private String path = null;
  @SerializedName("showManualRefresh")
  private boolean showManualRefresh = false;
  @SerializedName("historyForward")
  private boolean historyForward = false;
  @SerializedName("historyBack")
  private boolean historyBack = false;
  /**
   * Builds a metadata object from a set of Json metadata key/value strings.
   */
  public static SFAppIntegrationMetadata fromJson(String metaData)
  {
    // Null input returns null instead of reaching Gson.
    if (metaData == null)
      return null;
    
    // Date fields are read by SFDotNetDateDeserializer instead of Gson's default date parsing.
    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new SFDotNetDateDeserializer()).create();
    
    return gson.fromJson(metaData, SFAppIntegrationMetadata.class);
  }
  /**
   * Returns the total number of comments in the document.
   */
  public long getTotalComments()
  {
    return totalComments;
  }
  /**
   * Returns the document background color.
   */
  public String getBackgroundColor()
  {
    return backgroundColor;
  }
  /**
   * Returns the document foreground color.
   */
  public String getForegroundColor()
  {
    return foregroundColor;
  }
  /**
   * Returns true if the document comments are visible.
   */
  public boolean isCommentsVisible()
  {
    return commentsVisible;
  }
  /**
   * Returns the document pages.
   */
  public SFAppIntegrationPage[] getPages()
  {
    return pages;
  }
  /**
   * Returns the document navigation mode.
   */
  public SFAppIntegrationNavigationMode getNavigationMode()
  {
    return navigationMode;
  }
  /**
   * Returns the document last modification date.
   */
  public Date getModifiedDate()
  {
    return modifiedDate;
  }
  /**
   * Returns the document title.
   */
  public String getTitle()
  {
    return title;
  }
  /**
   * Returns true if the document is in authoring mode for the active user.
   */
  public boolean isAuthoring()
  {
    return authoring;
  }
  /**
   * Returns the document panels.
   */
  public SFAppIntegrationPanel[] getPanels()
  {
    return panels;
  }
  /**
   * Returns the document description.
   */
  public String getDescription()
  {
    return description;
  }
  /**
   * Returns the document's last modified by information.
   */
  public String getLastModifiedBy()
  {
    return lastModifiedBy;
  }
  /**
   * Returns the document path.
   */
  public String getPath()
  {
    return path;
  }
  /**
   * Returns true if the manual refresh button should be visible.
   */
  public boolean shouldShowManualRefresh()
  {
    return showManualRefresh;
  }
  /**
   * Sets true if the manual refresh button should be visible or false if the manual refresh button should be hidden.
   */
  public void setShouldShowManualRefresh(boolean show)
  {
    showManualRefresh = show;
  }
  /**
   * Returns true if the document interface has a history forward state.
   */
  public boolean hasHistoryForward()
  {
    return historyForward;
  }
  /**
   * Returns true if the document interface has a history back state.
   */
  public boolean hasHistoryBack()
  {
    return historyBack;
  }
  /**
   * Returns the active page in the document.
   */
  public SFAppIntegrationPage getActivePage()
  {
    // Returns the first page flagged active. Returns null when no page is flagged.
    if (pages == null || pages.length <= 0)
      return null;
    
    for (SFAppIntegrationPage page : pages)
    {
      if (page.isActive())
        return page;
    }
    
    return null;
  }
  /**
   * Returns true if the panel with the panelIdentifier is visible.
   */
  public boolean panelVisibilityForIdentifier(SFAppIntegrationPanelIdentifier panelIdentifier)
  {
    if (panels == null || panels.length <= 0)
      return false;
    
    for (SFAppIntegrationPanel panel : panels)
    {
      // Panels with an unrecognized identifier map to NONE, so a query for NONE can match them.
      // The first matching panel decides the result.
      if (panel.getPanelIdentifier() == panelIdentifier)
        return panel.isVisible();
    }
    
    return false;
  }
  /**
   * Compares the metadata with another metadata.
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
    final SFAppIntegrationMetadata inCompare = (SFAppIntegrationMetadata) obj;
    
    // Only title, description, path, panels and pages are compared. Colors, comment state, dates,
    // history and refresh flags are ignored.
    boolean titleEquals = getTitle() == inCompare.getTitle() || (getTitle() != null && inCompare.getTitle() != null && getTitle().equals(inCompare.getTitle()));
    boolean descriptionEquals = getDescription() == inCompare.getDescription() || (getDescription() != null && inCompare.getDescription() != null && getDescription().equals(inCompare.getDescription()));
    boolean pathEquals = getPath() == inCompare.getPath() || (getPath() != null && inCompare.getPath() != null && getPath().equals(inCompare.getPath()));
    boolean panelsEqual = comparePanelsWith(inCompare);
    boolean pagesEqual = comparePagesWith(inCompare);
    
    return pagesEqual & pathEquals & titleEquals & descriptionEquals & panelsEqual;
  }
  /**
   * Returns a text representation of this class.
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "{metadata: %s (%s), path: %s, pages: %s, panels: %s}", title, modifiedDate, path, Arrays.toString(pages), Arrays.toString(panels));
  }
  /**
   * Order-insensitive membership test. SFAppIntegrationPanel.equals ignores visibility, so a
   * change in visibility alone leaves metadata equal.
   */
  private boolean comparePanelsWith(final SFAppIntegrationMetadata metaInfo)
  {
    if (metaInfo == null)
      return false;
    
    // Null equals only null, and an empty array is not equal to a null one.
    if (metaInfo.getPanels() == null || getPanels() == null)
      return metaInfo.getPanels() == getPanels();
    
    if (metaInfo.getPanels().length != getPanels().length)
      return false;
    
    int count = 0;
    for (SFAppIntegrationPanel panel : getPanels())
    {
      count += Arrays.asList(metaInfo.getPanels()).contains(panel) ? 1 : 0;
    }
    
    return count == getPanels().length ? true : false;
  }
  
  /**
   * Page equality uses id, title and index, so changes in active state or maximized mode alone
   * keep pages equal.
   */
  private boolean comparePagesWith(final SFAppIntegrationMetadata metaInfo)
  {
    if (metaInfo == null)
      return false;
    
    if (metaInfo.getPages() == null || getPages() == null)
      return metaInfo.getPages() == getPages();
    
    if (metaInfo.getPages().length != getPages().length)
      return false;
    
    int count = 0;
    for (SFAppIntegrationPage page : getPages())
    {
      count += Arrays.asList(metaInfo.getPages()).contains(page) ? 1 : 0;
    }
    
    return count == getPages().length ? true : false;
  }
}
