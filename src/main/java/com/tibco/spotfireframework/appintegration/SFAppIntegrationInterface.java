package com.tibco.spotfireframework.appintegration;

/**
 * The SFAppIntegration is the interface to the SFAppIntegration events.
 */

public interface SFAppIntegrationInterface
{
  /**
   * Called when an error occurs.
   */
  public void onError(SFAppIntegrationError error);
  /**
   * Called when a connection fails.
   */
  public void onConnectFailed(SFAppIntegrationError error);
  /**
   * Called whenever an exported pdf has been received.
   */
  public void onExportedPDFReceived(byte[] bytes, SFAppIntegrationError error, long generationNumber);
  /**
   * Called whenever the visibility of the comments panel has changed.
   */
  public void onCommentsVisibilityChanged(boolean visible, SFAppIntegrationError error);
  /**
   * Called whenever the comments have changed in the document.
   */
  public void onCommentsChanged();
  /**
   * Called whenever the style of the document has changed.
   */
  public void onStyleChanged();
  /**
   * Called whenever the document has been saved.
   */
  public void onDocumentSaved();
  /**
   * Called whenever the visibility of any of the panels has changed.
   */
  public void onPanelVisibilityChanged(SFAppIntegrationMetadata metaData);
  /**
   * Called whenever a page has been added/removed/renamed/deleted.
   */
  public void onPageCollectionChanged(SFAppIntegrationMetadata metaData);
  /**
   * Called whenever a visual has been added/renamed/deleted.
   */
  public void onVisualCollectionChanged(SFAppIntegrationMetadata metaData);
  /**
   * Called whenever the active visual has been changed.
   */
  public void onActiveVisualChanged();
  /**
   * Called when a document property has been changed.
   */
  public void onDocumentPropertyChanged();
  /**
   * Called when the document properties have changed.  The caller will need to display the new update document properties.
   */
  public void onDocumentProperties(SFAppIntegrationDocumentProperties docProperties);
  /**
   * Called whenever metadata has been changed.
   */
  public void onMetadata(SFAppIntegrationMetadata metaData);
  /**
   * Called whenever the document needs to updated.
   */
  public void onUpdateRequired(SFAppIntegrationMetadata metaData);
  /**
   * Called whenever the manual refresh enable status is changed.
   */
  public void onManualRefreshEnabledChanged(boolean enabled, SFAppIntegrationError error);
  /**
   * Called whenever the ActiveVisual show mode is changed.
   */
  public void onShowActiveVisualMaximizedChanged(boolean maximized, SFAppIntegrationError error);
}
