/*
 * Shows the children of one library folder as RecyclerView rows, with folders and analyses laid
 * out differently. The adapter holds the folder, the delegate and a weak reference to the
 * connection, and hands each child to an ItemHolder at bind time. The holder remembers the item it
 * last bound and uses it for row taps, for the favorite toggle, and to check whether a late
 * preview reply still belongs to it. A preview comes either from the image cached on the item or
 * from a connection request whose reply caches the image on the item, so later binds of that item
 * reuse it. Favorites are read and written through a new SFFavorites each time.
 */
package com.tibco.spotfireframework.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionError;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionInterface;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponse;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnectionResponseContentType;
import com.tibco.spotfireframework.libraryconnection.SFLibraryRequest;
import com.tibco.spotfireframework.models.SFAnalysisItem;
import com.tibco.spotfireframework.models.SFBitmap;
import com.tibco.spotfireframework.models.SFCollectionError;
import com.tibco.spotfireframework.models.SFFavorites;
import com.tibco.spotfireframework.models.SFLibraryFolder;
import com.tibco.spotfireframework.models.SFLibraryItem;
import com.tibco.spotfireframework.models.SFLibraryItemType;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.HashMap;

public class SFLibraryFolderListAdapter
    extends RecyclerView.Adapter<SFLibraryFolderListAdapter.ItemHolder>
{
    private static final String TAG = "com.tibco.spotfireframework.adapters.SFLibraryFolderListAdapter";

    /**
     * Held weakly; once it is collected, get() returns null, that null is passed to each bind, and
     * rows then show only cached previews or the placeholder.
     */
    private WeakReference<SFLibraryConnection> connectionRef = new WeakReference<SFLibraryConnection>(null);

    private SFLibraryFolder libraryFolder = null;
    private SFLibraryFolderListAdapterInterface delegate = null;

    /**
     * The single layout inflated for every row; it must contain all seven view ids that ItemHolder
     * looks up, because bindItem and the favorite listener use those views without null checks.
     */
    private int itemLayoutResourceId = 0;


    public SFLibraryFolderListAdapter(SFLibraryConnection connection,
                                      SFLibraryFolder folder,
                                      int resourceId,
                                      SFLibraryFolderListAdapterInterface del) {
        super();

        this.connectionRef = new WeakReference<>(connection);
        this.libraryFolder = folder;
        this.itemLayoutResourceId = resourceId;
        this.delegate = del;
    }

    /**
     * Every row uses the same layout whatever the viewType; parent is given only for its layout
     * params, with attachToRoot false because RecyclerView attaches the row itself.
     */
    @Override
    public SFLibraryFolderListAdapter.ItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // inflate the item view from the resource layout
        View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutResourceId, parent, false);

        SFLibraryFolderListAdapter.ItemHolder holder = new SFLibraryFolderListAdapter.ItemHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(SFLibraryFolderListAdapter.ItemHolder holder, int position) {
        // Binds only when the position indexes a real child, so a position outside the array
        // leaves the holder showing its previous content. For example, with 3 children positions 0
        // to 2 bind, and position 3 would be skipped.
        if (this.libraryFolder != null &&
                this.libraryFolder.getChildren() != null &&
                this.libraryFolder.getChildren().length > 0 &&
                this.libraryFolder.getChildren().length > position) {
            // The connection is read from the weak reference at each bind, so it may be null here.
            holder.bindItem(this.libraryFolder.getChildren()[position], this.connectionRef.get(), this.delegate);
        }
    }

    @Override
    public int getItemCount() {
        // Zero when there is no folder or no children array, so the list then shows empty.
        int numItems = 0;

        if (this.libraryFolder != null && this.libraryFolder.getChildren() != null) {
            numItems = this.libraryFolder.getChildren().length;
        }

        return numItems;
    }



    /**
     * One row's views; RecyclerView reuses a holder for different items while scrolling, so
     * bindItem resets every per-item view and field.
     */
    public static class ItemHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private static final String TAG = "com.tibco.spotfireframework.adapters.SFLibraryFolderListAdapter.ItemHolder";

        private ImageView previewImage = null;
        private ImageView folderIconView = null;
        private TextView titleView = null;
        private TextView folderTitleView = null;
        private TextView additionalInfoView = null;
        private ImageButton favoriteButton = null;
        private ProgressBar progressBar = null;

        /**
         * The item last bound; the click handlers and the preview callback read this field when
         * they run, not when they were created.
         */
        private SFLibraryItem libraryItem = null;

        /**
         * Replaced on each bind; unlike the adapter, the holder keeps the delegate only weakly.
         */
        WeakReference<SFLibraryConnection> connectionRef = new WeakReference<>(null);
        WeakReference<SFLibraryFolderListAdapterInterface> delegateRef = new WeakReference<>(null);

        public ItemHolder(View itemView) {
            super(itemView);

            this.folderTitleView = itemView.findViewById(R.id.folder_title);
            this.titleView = itemView.findViewById(R.id.analysis_title);
            this.additionalInfoView = itemView.findViewById(R.id.analysis_additionalinfo);
            this.favoriteButton = itemView.findViewById(R.id.analysis_favorite_button);
            this.previewImage = itemView.findViewById(R.id.analysis_preview);
            this.folderIconView = itemView.findViewById(R.id.folder_icon);
            this.progressBar = itemView.findViewById(R.id.analysis_preview_progress);

            SFApplication.getSharedInstance().getLog().info(TAG, "creating new item holder for view %s", this.previewImage);

            // A tap on the row goes to onClick, which reports the bound item to the delegate.
            itemView.setOnClickListener(this);

            // Toggles by looking up the item's id at click time: if absent, an analysis item built
            // from the item and connection is added; if present, it is removed. The icon and the
            // delegate then get the new state. Any SFCollectionError ends the handler silently,
            // leaving the icon and delegate untouched if a step before them fails.
            this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SFFavorites favorites = new SFFavorites();

                    try {
                        // True means the item is being added, so this flag is also the new
                        // favorite state passed on below.
                        boolean isAddToFavorites = (favorites.get(libraryItem.getId()) == null);

                        if (isAddToFavorites) {
                            SFAnalysisItem analysisItem = SFAnalysisItem.analysisItemFromLibraryItemAndConnection(libraryItem, connectionRef.get());

                            favorites.add(analysisItem);
							
							// The usage event is sent only once the add has returned without
							// throwing.
							SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "EditCollection", "AddToFavorites", null);
                        } else {
                            favorites.remove(libraryItem.getId());
							
							SFApplication.getSharedInstance().getGATracker().sendFeatureUsage("Library", "EditCollection", "RemoveFromFavorites", null);
                        }

                        Drawable favIcon = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(),
                                isAddToFavorites ? R.drawable.ic_star_filled_blue : R.drawable.ic_star_grey);
                        favoriteButton.setImageDrawable(favIcon);

                        if (delegateRef.get() != null) {
                            delegateRef.get().onFavoritedItem(libraryItem, isAddToFavorites);
                        }
                    } catch (SFCollectionError err) {

                    }
                }
            });
        }

        /**
         * Expects a non-null item. Folders show the folder title and icon; analyses show title,
         * preview, date and favorite star. The date and star become INVISIBLE and keep their
         * space, while the other swapped views become GONE and are removed from the layout.
         */
        public void bindItem(SFLibraryItem item,
                             SFLibraryConnection connection,
                             SFLibraryFolderListAdapterInterface delegate) {
            SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: binding %s to view %s", item, this.previewImage);

            this.libraryItem = item;
            // Replaced on every bind so the handlers act with the current row's connection and
            // delegate.
            this.connectionRef = new WeakReference<>(connection);
            this.delegateRef = new WeakReference<>(delegate);

            boolean isFolder = (item.getItemType() == SFLibraryItemType.FOLDER);
            this.additionalInfoView.setVisibility(isFolder ? View.INVISIBLE : View.VISIBLE);
            this.favoriteButton.setVisibility(isFolder ? View.INVISIBLE : View.VISIBLE);
            this.titleView.setVisibility(isFolder ? View.GONE : View.VISIBLE);
            this.folderTitleView.setVisibility(isFolder ? View.VISIBLE : View.GONE);
            this.previewImage.setVisibility(isFolder ? View.GONE : View.VISIBLE);
            this.folderIconView.setVisibility(isFolder ? View.VISIBLE : View.GONE);

            // Both titles get the text; only the one made visible above is shown.
            this.titleView.setText(item.getTitle());
            this.folderTitleView.setText(item.getTitle());

            if (!isFolder) {
                // The placeholder is set first so a reused holder does not keep the previous
                // item's preview while this item's is missing or loading.
                SFBitmap emptyPreviewImage = SFApplication.getSharedInstance().getSFResources().getImage("library_empty_icon");

                this.previewImage.setImageBitmap(emptyPreviewImage.getActualBitmap());
                String formattedDate = DateFormat.getDateInstance(DateFormat.LONG).format(item.getModifiedDate());
                this.additionalInfoView.setText(formattedDate);

                // If the lookup throws SFCollectionError, the star keeps whatever icon the
                // holder's previous binding left.
                SFFavorites favorites = new SFFavorites();

                try {
                    boolean isFavorite = (favorites.get(this.libraryItem.getId()) != null);

                    Drawable favIcon = ContextCompat.getDrawable(SFApplication.getSharedInstance().getApplicationContext(),
                            isFavorite ? R.drawable.ic_star_filled_blue : R.drawable.ic_star_grey);
                    this.favoriteButton.setImageDrawable(favIcon);
                } catch (SFCollectionError err) {

                }
            }

            // Preview already cached on the item by an earlier request.
            SFBitmap previewImage = item.getPreviewImage();
            // A spinner left from the holder's previous item shows again only for a new request.
            this.progressBar.setVisibility(View.INVISIBLE);

            // A cached preview is shown with no request; for a folder it goes into the hidden
            // preview view.
            if (previewImage != null) {
                this.previewImage.setImageBitmap(previewImage.getActualBitmap());
            } else {
                // Fetches only for analyses while a connection is alive; otherwise the placeholder
                // stays. The views travel with the request as user data, and the callback reads
                // them back from the response.
                if (!isFolder && connection != null) {
                    this.progressBar.setVisibility(View.VISIBLE);

                    HashMap<String, View> views = new HashMap<>();
                    views.put("preview", this.previewImage);
                    views.put("progress", this.progressBar);

                    connection.request(new SFLibraryRequest().previewImage(item.getId()), views, new SFLibraryConnectionInterface() {
                        @Override
                        public void onRequestCompletion(SFLibraryConnectionResponse response, SFLibraryConnectionError error) {
                            // Success requires no error and image content; anything else takes the
                            // failure branch below.
                            if (error == null &&
                                    response.getContentType() == SFLibraryConnectionResponseContentType.image) {
                                SFBitmap bitmap = (SFBitmap) response.getContent();

                                // Only a bitmap with real content is cached, so an empty reply
                                // leaves the item uncached and the next bind requests it again.
                                if (bitmap != null && bitmap.getActualBitmap() != null) {
                                    // The image is cached on the item even if the holder has moved
                                    // on, so a later bind of this item shows it without a request.
                                    item.setPreviewImage(bitmap);
                                }

                                HashMap<String, View> views = (HashMap<String, View>) response.getUserData();

                                if (views == null) {
                                    SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid views map passed - unable to set preview.");
                                } else {
                                    ProgressBar pb = (ProgressBar) views.get("progress");
                                    // A holder rebound to another item meanwhile is left to that
                                    // item's own bind and request.
                                    if (pb != null && libraryItem == item) {
                                        pb.setVisibility(View.INVISIBLE);
                                    }

                                    ImageView view = (ImageView) views.get("preview");

                                    if (view == null) {
                                        SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid preview view passed - unable to set preview.");
                                    } else {
                                        if (item.getPreviewImage() == null) {
                                            SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: invalid preview image found - unable to set preview.");
                                        } else if (libraryItem == item) {
                                            SFApplication.getSharedInstance().getLog().info(TAG, "bindItem: setting preview image in view %s", view);
                                            view.setImageBitmap(item.getPreviewImage().getActualBitmap());
                                        }
                                    }
                                }
                            } else {
                                // On failure it hides the holder's own progress bar, not the one
                                // from the map, and the placeholder stays.
                                SFApplication.getSharedInstance().getLog().error(TAG, "bindItem: failed to get preview image - response = %s, error = %s", response, error);
                                if (libraryItem == item) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        }


        /**
         * Does nothing before the first bind or after the delegate has been collected.
         */
        @Override
        public void onClick(View view) {
            if (this.libraryItem != null && this.delegateRef.get() != null) {
                this.delegateRef.get().onSelectedItem(this.libraryItem);
            }
        }
    }
}
