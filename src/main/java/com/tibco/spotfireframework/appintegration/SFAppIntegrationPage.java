package com.tibco.spotfireframework.appintegration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * The SFAppIntegrationPage holds the Page data provided by the server.
 */

public class SFAppIntegrationPage  implements Serializable
{
  private static final String TAG = SFAppIntegrationPage.class.getName();
  @SerializedName("title")
  private String title = null;
  @SerializedName("id")
  private String id = null;
  @SerializedName("index")
  private long index = 0;
  @SerializedName("active")
  private boolean active = false;
  @SerializedName("showActiveVisualMaximized")
  private boolean showActiveVisualMaximized = false;
  @SerializedName("visualsCount")
  private long visualsCount = 0;
  /**
   * With no annotation, Gson maps this field by its own name. The value is 0 until set.
   */
  private long activeVisualIndex = 0;
  /**
   * Returns the page title.
   */
  public String getTitle()
  {
    return title;
  }
  /**
   * Returns the page id.
   */
  public String getId()
  {
    return id;
  }
  /**
   * Returns the page index.
   */
  public long getIndex()
  {
    return index;
  }
  /**
   * Returns the page active state.  Always only one page is active at a time.
   */
  public boolean isActive()
  {
    return active;
  }
  /**
   * Returns the page active visual show mode.  If true the active visual will show maximized.
   */
  public boolean isShowActiveVisualMaximized()
  {
    return showActiveVisualMaximized;
  }
  /**
   * This property can only be set after the metadata has been received from the server.  This is best done in the 'onMetadata' event handler.
   * This will change the page visualizations to maximized.
   */
  public void setShowActiveVisualMaximized(boolean show)
  {
    // Changes only this object and sends nothing by itself.
    showActiveVisualMaximized = show;
  }
  /**
   * Returns the page visuals count.
   */
  public long getVisualsCount()
  {
    return visualsCount;
  }
  /**
   * Returns the active visual index.  This property is valid only when the page property 'isShowActiveVisualMaximized' is set to true.
   */
  public long getActiveVisualIndex()
  {
    return activeVisualIndex;
  }
  /**
   * This property can only be set after the metadata has been received from the server.  This is best done in the 'onMetadata' event handler.
   * This will change the page active visualization.
   */
  public void setActiveVisualIndex(long index)
  {
    // No range check is made against visualsCount.
    activeVisualIndex = index;
  }
  /**
   * Compares the page with another page.  The title, id and index are compared.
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
    final SFAppIntegrationPage inCompare = (SFAppIntegrationPage) obj;
    
    // The id ignores case but the title does not. Active state, visual count, maximized mode and
    // active visual index are not compared.
    boolean idEquals = getId() == inCompare.getId() || (getId() != null && inCompare.getId() != null && getId().equalsIgnoreCase(inCompare.getId()));
    boolean titleEquals = getTitle() == inCompare.getTitle() || (getTitle() != null && inCompare.getTitle() != null && getTitle().equals(inCompare.getTitle()));
    boolean pageIndexEquals = getIndex() == inCompare.getIndex();
    
    return idEquals & titleEquals & pageIndexEquals;
  }
  /**
   * Returns a text representation of this class.
   */
  @Override
  public String toString()
  {
    return String.format(Locale.US, "{page: %s (%s), index: %d%s}", title, id, index, isActive() ? ", active" : "");
  }
}
