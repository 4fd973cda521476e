package com.tibco.spotfireframework.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponseContentType;
import com.tibco.spotfireframework.models.SFAnalysisImage;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFAnalysisItemCollection;
import com.tibco.spotfireframework.models.SFBitmap;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFExamples;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFServerItem;
import com.tibco.spotfireframework.models.SFServers;
import com.tibco.spotfireframework.utils.URLHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Adapter for a RecyclerView of analysis items, read from a collection held only weakly. The
 * display flags are fixed at construction; only editing mode can change afterwards.
 */
public class SFAnalysisItemListAdapter extends RecyclerView.Adapter<SFAnalysisItemListAdapter.ItemHolder>
{
	/** Id for logging output */
	@SuppressWarnings("unused")
	private static final String				TAG									= SFAnalysisItemListAdapter.class.getName();

	/** Fixed radius to blur the thumbnail preview images of analyses in edit mode with */
	private static final float				PREVIEW_IMAGE_BLUR_RADIUS			= 15.0f;

	/** Weak reference to collection containing the actual model items to display in the ListView represented by this adapter */
	private WeakReference<SFAnalysisItemCollection>	collection							= new WeakReference<SFAnalysisItemCollection>(null);

	/** Layout resource id of the row to clone to initialize each element of the ListView represented by this adapter */
	private int								itemLayoutResourceId				= 0;

	/** URL to build individual download URLs for each preview image from */
	private String							previewImageDowloadURL				= null;

	/** Interface to notify the hosting component of item selection and favoriting */
	private SFAnalysisItemListAdapterInterface	delegate							= null;

	/** Flag for the display of items in edit mode (Affects the on-touch behavior of cloned rows and the display of selector controls) */
	private boolean							isEditing							= false;

	/** Flag for displaying the modification date in each of the cloned row views */
	private boolean							showDate							= false;

	/** Flag for displaying the originating server name in each of the cloned row views */
	private boolean							showServerName						= false;

	/** Flag for displaying the favorite button in each of the cloned row views */
	private boolean							showFavoriteButton					= false;

	/** Name of the currently attached collection (used for tracking purposes only) */
	private String							collectionName						= null;

	/**
	 * The collection is held through a WeakReference, so the adapter does not keep it alive. Once
	 * it is collected, the list reports zero items and binding does nothing.
	 */
	public SFAnalysisItemListAdapter(final SFAnalysisItemCollection collection, final int itemLayoutResourceId, final String previewImageDowloadURL, final boolean showDate, final boolean showServerName, final boolean showFavoriteButton, final SFAnalysisItemListAdapterInterface delegate)
	{
		this.collection = new WeakReference<SFAnalysisItemCollection>(collection);
		this.itemLayoutResourceId = itemLayoutResourceId;
		this.previewImageDowloadURL = previewImageDowloadURL;
		this.showDate = showDate;
		this.showServerName = showServerName;
		this.showFavoriteButton = showFavoriteButton;
		this.delegate = delegate;
	}

	/**
	 * Only stores the flag. A row already on screen picks up the new mode only when it is bound
	 * again.
	 */
	public void setEditing(final boolean editing)
	{
		isEditing = editing;
	}

	@NonNull
	@Override
	public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		final View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResourceId, parent, false);
		// Expects the weakly held collection to still be reachable and its table name to have at
		// least one character, since substring(0,1) needs it.
		final String _collectionName = collection.get().getCollectionTableName(); 
		// Upper-cases the first letter and lower-cases the rest, e.g. "FAVORITES" or "favorites"
		// both give "Favorites".
		final String _capitalizedCollection = _collectionName.substring(0,1).toUpperCase()+_collectionName.substring(1).toLowerCase();
		return new ItemHolder(itemView, _capitalizedCollection);
	}

	@Override
	public void onBindViewHolder(@NonNull final ItemHolder holder, int position)
	{
		// If the collection has been collected, or the lookup below fails, nothing is bound and
		// the recycled row keeps whatever it showed before.
		final SFAnalysisItemCollection _tempCollection = collection.get();
		SFAnalysisItem analysisItem = null;
		boolean isSelected = false;

		if (_tempCollection != null)
		{
			try
			{
				// getAt takes an array of positions and returns a list, so a one-element array
				// yields exactly the item for this position.
				analysisItem = collection.get().getAt(new long[]
				{
					position
				}).get(0);
				isSelected = collection.get().isSelected(analysisItem.getUid());
			}
			catch (SFCollectionError error)
			{}
		}

		if (analysisItem != null)
		{
			holder.bindItem(analysisItem, collectionName, previewImageDowloadURL, isEditing, isSelected, showDate, showServerName, showFavoriteButton, delegate);
		}
	}

	@Override
	public int getItemCount()
	{
		if (collection.get() != null)
		{
			try
			{
				// count() is converted to int for RecyclerView; a failing count or a cleared
				// reference reports an empty list.
				return (int) collection.get().count();
			}
			catch (SFCollectionError error)
			{}
		}

		return 0;
	}

	/**
	 * Caches one row's subviews. A tap on the row reports selection to the delegate, and a tap on
	 * the star toggles the item's membership in the favorites collection.
	 */
	public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private final static String	TAG						= "com.tibco.spotfireframework.adapters.SFAnalysisItemListAdapter.ItemHolder";

		private final static String	USERDATA_FIELDNAME_PREVIEW	= "preview";
		private final static String	USERDATA_FIELDNAME_PROGRESS	= "progress";
		private final static String	USERDATA_FIELDNAME_ANALYSIS	= "analysis";

		/** Reference to ImageView containing the preview image of the analysis */
		private ImageView						previewImageView			= null;

		/** Reference to TextView containing the title of the analysis */
		private TextView						titleView					= null;

		/** Reference to the selector control shown in multi-selection mode */
		private ImageView						selectorImageView			= null;

		/** Reference to the progress indicator shown while the preview image is pending */
		private ProgressBar						progressBar					= null;

		/** Reference to the TextView containing an additional information elements shown */
		private TextView						additionalInfoView			= null;

		/** Reference to the ImageButton controlling the favorite state of the analysis */
		private ImageButton						favoriteButton				= null;

		/** Reference to the SFAnalysisItem contained in the view */
		private SFAnalysisItem					analysisItem				= null;

		/** Flag indicating whether the cloned view receiving the touch event is in multi-selection mode */
		private boolean							isEditing					= false;

		/** Flag for displaying the selected state of the containing view (false unselected, true selected)*/
		private boolean							isSelected					= false;

		/** Reference to an optional delegate to pass events on selection and favoriting to */
		WeakReference<SFAnalysisItemListAdapterInterface> delegateRef	= new WeakReference<SFAnalysisItemListAdapterInterface>(null);

		/** Name of the collection the adapter is currently working on (used for tracking purposes only) */
		private String							collectionName				= null;

		public ItemHolder(@NonNull final View itemView, final String collectionName)
		{
			super(itemView);

			this.titleView = itemView.findViewById(R.id.analysis_item_title);
			this.previewImageView = itemView.findViewById(R.id.analysis_item_preview);
			this.progressBar = itemView.findViewById(R.id.analysis_item_preview_progress);
			this.selectorImageView = itemView.findViewById(R.id.analysis_item_selected);
			this.additionalInfoView = itemView.findViewById(R.id.analysis_additionalinfo);
			this.favoriteButton = itemView.findViewById(R.id.analysis_favorite_button);
			this.collectionName = collectionName;

			itemView.setOnClickListener(this);
			this.favoriteButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Favorite state is read from storage at click time, not cached, so the toggle
					// follows the stored state even if it changed elsewhere.
					final SFFavorites _favoriteCollection = new SFFavorites();

					try
					{
						// True when the item is not stored yet, i.e. this click makes it a
						// favorite; the flag means "favorite after the click".
						final boolean isFavorite = (_favoriteCollection.get(analysisItem.getUid()) == null);
						if(isFavorite)
						{
							_favoriteCollection.add(analysisItem);
							
							SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(collectionName, "EditCollection", "AddToFavorites", null);
						}
						else
						{
							_favoriteCollection.remove(analysisItem.getUid());
							
							SFApplication.getSharedInstance().getGATracker().sendFeatureUsage(collectionName, "EditCollection", "RemoveFromFavorites", null);
						}

						// The icon shows the new state: a filled star right after adding, a grey
						// one after removing.
						final Drawable favoriteButtonImage = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), isFavorite ? R.drawable.ic_star_filled_blue : R.drawable.ic_star_grey);
						favoriteButton.setImageDrawable(favoriteButtonImage);

						// The delegate is weak; if it is gone, favorites still change but nobody
						// is notified. A collection error skips both the icon and the
						// notification.
						if(delegateRef.get() != null)
						{
							delegateRef.get().onFavoritedItem(analysisItem, isFavorite);
						}
					}
					catch (SFCollectionError e)
					{}
				}
			});
		}

		/**
		 * This method is called to bind an analysis item to the cloned row view created to represent it
		 * 
		 * @param _analysisItem The SFAnalysisItem to bind with the clone row view
		 * @param _previewImageUrl The URL to use for loading the preview image from, if no image has been loaded for the analysis before
		 * @param _isEditing Flag indicating whether the clone row is in editing mode - in which case the touch behavior changes from an action to a selection
		 * @param _isSelected Flag indicating whether the clone row is currently selected - Only presented in editing mode
		 * @param _showDate Flag indicating whether the clone row shows the date
		 * @param _showServerName Flag indicating whether the clone row shows the server name
		 * @param _showFavoriteButton Flag indicating whether the clone row shows the favorite button
		 */
		public void bindItem(@NonNull final SFAnalysisItem _analysisItem, String collectionName, @NonNull final String _previewImageUrl, final boolean _isEditing, final boolean _isSelected, final boolean _showDate, final boolean _showServerName, final boolean _showFavoriteButton, final SFAnalysisItemListAdapterInterface _delegate)
		{
			SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: binding %s to view %s", _analysisItem, previewImageView);

			isEditing = _isEditing;
			// Re-wrapped on every bind so a recycled row reports to the current delegate without
			// keeping it alive.
			this.delegateRef = new WeakReference<SFAnalysisItemListAdapterInterface>(_delegate);
			analysisItem = _analysisItem;
			titleView.setText(_analysisItem.getTitle());

			// INVISIBLE rather than GONE keeps the space reserved, so row layout does not shift
			// when editing mode toggles.
			this.selectorImageView.setVisibility(_isEditing ? View.VISIBLE : View.INVISIBLE);
			final Drawable drawableChecked = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), _isSelected ? R.drawable.ic_check_circle_checked : R.drawable.ic_check_circle_unchecked);
			selectorImageView.setImageDrawable(drawableChecked);

			this.additionalInfoView.setVisibility(_showDate || _showServerName ? View.VISIBLE : View.INVISIBLE);
			this.favoriteButton.setVisibility(_showFavoriteButton ? View.VISIBLE : View.INVISIBLE);
			// In editing mode the star is still shown but does not react to taps.
			this.favoriteButton.setEnabled(!_isEditing);

			// Title lookup order: US public cloud, then EU public cloud, then the title of a
			// stored server with the same URL. If none match, the host name stays.
			String serverTitle = "";
			if (_showServerName)
			{
				serverTitle = _analysisItem.getUrlServer().getHost();

				String knownServer = URLHelper.uniqueIdentifierFor(_analysisItem.getUrlServer());
				
				String knownServer_PublicCloudUS = null,
					knownServer_PublicCloudEU = null;
				try
				{
					// A malformed configured URL just means that cloud is not matched.
					knownServer_PublicCloudUS = URLHelper.uniqueIdentifierFor(new URL(SFApplication.getSharedInstance().getSFResources().getString("public_cloud_server_us_url")));
				}
				catch(MalformedURLException _error)
				{}
				
				if (knownServer_PublicCloudUS != null && knownServer_PublicCloudUS.equalsIgnoreCase(knownServer))
				{
					serverTitle = SFApplication.getSharedInstance().getSFResources().getString("public_cloud_server_us_title");
				}
				else
				{
					try
					{
						knownServer_PublicCloudEU = URLHelper.uniqueIdentifierFor(new URL(SFApplication.getSharedInstance().getSFResources().getString("public_cloud_server_eu_url")));
					}
					catch(MalformedURLException _error)
					{}
					
					if (knownServer_PublicCloudEU != null && knownServer_PublicCloudEU.equalsIgnoreCase(knownServer))
					{
						serverTitle = SFApplication.getSharedInstance().getSFResources().getString("public_cloud_server_eu_title");
					}
					else
					{
						try
						{
							final SFServers serverCollection = new SFServers();
							final ArrayList<SFServerItem> servers = serverCollection.getUrl(_analysisItem.getUrlServer());
							// The first stored server with this URL supplies the title.
							final SFServerItem _serverInfo = ((servers == null) ? null : servers.get(0));
							if (_serverInfo != null)
							{
								serverTitle = _serverInfo.getTitle();
							}
						}
						catch (SFCollectionError e)
						{}
					}
				}
			}

			// The date is always formatted in the device's default locale, long style. The view
			// shows it only when date or server name is enabled.
			final String infoComponents = DateFormat.getDateInstance(DateFormat.LONG).format(_analysisItem.getModificationDate());
			// With no server title the text is just the date. Otherwise it is "title\ndate" on two
			// lines.
			additionalInfoView.setText(String.format(TextUtils.isEmpty(serverTitle) ? "%s%s" : "%s\n%s", serverTitle, infoComponents));

			final SFFavorites favoritesCollection = new SFFavorites();
			try
			{
				// Always reset from stored state, since a recycled row may still show the previous
				// item's star.
				final Drawable favoriteButtonImage = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(), (favoritesCollection.get(_analysisItem.getUid()) == null) ? R.drawable.ic_star_grey : R.drawable.ic_star_filled_blue);
				favoriteButton.setImageDrawable(favoriteButtonImage);
			}
			catch (SFCollectionError e)
			{}

			// GET PREVIEW IMAGE //

			final String imageIdentifier = _analysisItem.getUid();
			// A preview already attached to the item, keyed by its uid, avoids a download.
			final SFAnalysisImage preview = _analysisItem.getImage(imageIdentifier);

			if (preview != null)
			{
				SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: set existing preview image for analysis %s", _analysisItem);

				SFBitmap displayPreview = preview.getImage();

				// Editing mode shows the preview blurred by PREVIEW_IMAGE_BLUR_RADIUS. The blur
				// goes to a new SFBitmap, not the one cached on the item.
				if (_isEditing)
				{
					displayPreview = new SFBitmap(displayPreview.getActualBitmap());
					displayPreview.blur(SFApplication.getSharedInstance().getApplicationContext(), PREVIEW_IMAGE_BLUR_RADIUS);
				}
				previewImageView.setImageBitmap(displayPreview.getActualBitmap());
			}
			else
			{
				URL previewImageURL = null;

				try
				{
					// A malformed base URL is logged and no download starts; the image view keeps
					// its previous content.
					previewImageURL = new URL(_previewImageUrl);
				}
				catch (MalformedURLException _error)
				{
					SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: preview image base url is invalid", _error);
					previewImageURL = null;
				}

				if (previewImageURL == null)
				{
					SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: failed to get preview image for %s", this.analysisItem);
				}
				else
				{
					// Shown here; the callback hides it again on every outcome, as long as the
					// view arrives back in userData.
					progressBar.setVisibility(View.VISIBLE);

					// The callback takes the views and item from this map instead of the holder's
					// fields, because by the time it runs the holder may be bound to another item.
					final HashMap<String, Object> userData = new HashMap<String, Object>();
					userData.put(USERDATA_FIELDNAME_PREVIEW, previewImageView);
					userData.put(USERDATA_FIELDNAME_PROGRESS, progressBar);
					userData.put(USERDATA_FIELDNAME_ANALYSIS, _analysisItem);

					SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: downloading preview image for analysis %s", _analysisItem);

					final SFLibraryConnection loadPreviewImageRequest = new SFLibraryConnection(previewImageURL, null);
					// The file requested under the base URL is "<uid>.png". Locale.US keeps the
					// name independent of the device locale.
					loadPreviewImageRequest.request(String.format(Locale.US, "%s.png", imageIdentifier), userData, new SFLibraryConnectionInterface()
					{
						@Override
						public void onRequestCompletion(final SFLibraryConnectionResponse response, final SFLibraryConnectionError error)
						{
							// A null response leaves userData null, so only the failure is logged.
							HashMap<String, Object> userData = ((response != null) ? (HashMap<String, Object>) response.getUserData() : null);
							SFAnalysisItem userAnalysisItem = null;
							ImageView previewImageView = null;
							ProgressBar progressView = null;

							if (userData == null)
							{
								SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid or missing userdata passed - unable to set preview image");
							}
							else
							{
								userAnalysisItem = (SFAnalysisItem) userData.get(USERDATA_FIELDNAME_ANALYSIS);
								if (userAnalysisItem == null)
								{
									SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid analysis item passed - unable to update analysis in collection");
								}

								previewImageView = (ImageView) userData.get(USERDATA_FIELDNAME_PREVIEW);
								if (previewImageView == null)
								{
									SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid preview view passed - unable to set preview");
								}

								progressView = (ProgressBar) userData.get(USERDATA_FIELDNAME_PROGRESS);
								if (progressView == null)
								{
									SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid progress view passed - unable to update progress");
								}
							}

							// Any content type other than an image counts as a failed download.
							if (error != null || (response.getContentType() != SFLibraryConnectionResponseContentType.image))
							{
								SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: failed to download preview image - response %s error %s", response, error);
							}
							else
							{
								final SFBitmap downloadedPreviewImage = (SFBitmap) response.getContent();
								if (downloadedPreviewImage == null)
								{
									SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid preview image downloaded - unable to set preview.");
								}
								else
								{
									// A row rebound to another item meanwhile keeps that item's preview.
									if (previewImageView != null && TextUtils.equals(imageIdentifier, analysisItem.getUid()))
									{
										SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: setting preview image in view %s", previewImageView);

										SFBitmap displayPreview = downloadedPreviewImage;

										// Uses the editing mode captured when the request was
										// made, not the current one.
										if (_isEditing)
										{
											displayPreview = new SFBitmap(displayPreview.getActualBitmap());
											displayPreview.blur(SFApplication.getSharedInstance().getApplicationContext(), PREVIEW_IMAGE_BLUR_RADIUS);
										}
										previewImageView.setImageBitmap(displayPreview.getActualBitmap());
									}

									if (userAnalysisItem != null)
									{
										// Caches the unblurred image on the item so later binds
										// take the existing-preview path. An item of the examples
										// collection is then stored there again; a failure there is
										// only logged.
										userAnalysisItem.addImage(new SFAnalysisImage(userAnalysisItem.getUid(), downloadedPreviewImage));

										final SFExamples exampleCollection = new SFExamples();
										try
										{
											if (exampleCollection.get(userAnalysisItem.getUid()) != null)
											{
												exampleCollection.add(userAnalysisItem);
												SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: updated analysis in examples %s", userAnalysisItem);
											}
										}
										catch (SFCollectionError e)
										{
											SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: failed to update analysis in examples collection", e);
										}
									}
								}
							}

							if (progressView != null)
							{
								progressView.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
			}
		}

		@Override
		public void onClick(View view)
		{
			// Does nothing until an item is bound and while the delegate is gone.
			if (analysisItem != null && delegateRef.get() != null)
			{
				delegateRef.get().onSelectedItem(analysisItem);
			}
		}
	}
}
