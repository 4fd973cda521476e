/*
 * Gson model of one library entry: the listing JSON fills the fields by their capitalized keys,
 * with two dates read through SFDotNetDateDeserializer, and the getters return them unchanged. The
 * type string is only mapped to SFLibraryItemType when asked, and isFolder builds on that mapping.
 * Equality and hashing rest on id and title alone, so two listings of the same item compare equal.
 * A preview bitmap can be attached after download but is never serialized.
 */
package com.tibco.spotfireframework.models;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.tibco.spotfireframework.utils.SFDotNetDateDeserializer;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

/**
 * Gson model of one library item (a folder or an analysis) as the library service lists it.
 * Serializable, because the folder stack is kept in the activity's saved state.
 */
public class SFLibraryItem implements Serializable {
    private static final String TAG = SFLibraryItem.class.getCanonicalName();

    /**
     * JSON keys are capitalized, as in SFLibraryFolder. Dates are .NET JSON dates
     * ("/Date(ms)/"); the plain Gson used for listings needs the adapter named on the field.
     */
    @SerializedName("Id")
    private String id = null;
    @SerializedName("Title")
    private String title = null;
    @SerializedName("Description")
    private String description = null;
    @SerializedName("Path")
    private String path = null;
    @SerializedName("ItemType")
    private String itemType = null;
    @SerializedName("Size")
    private long size = 0;
    @SerializedName("CreatedByName")
    private String createdByName = null;
    @SerializedName("CreatedDate")
    @JsonAdapter(SFDotNetDateDeserializer.class)
    private Date createdDate = null;
    @SerializedName("ModifiedByName")
    private String modifiedByName = null;
    @SerializedName("ModifiedDate")
    @JsonAdapter(SFDotNetDateDeserializer.class)
    private Date modifiedDate = null;

    /**
     * Preview cache set after download; not part of the JSON nor of the saved state.
     */
    private transient SFBitmap previewImage = null;

    public SFLibraryItem() {
        super();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the type named by the item's type string; unknown strings give UNKNOWN.
     */
    public SFLibraryItemType getItemType() {
        // The raw string is kept and mapped on every call, so an unknown type in the JSON never
        // fails parsing and only shows up here.
        return SFLibraryItemType.fromString(itemType);
    }

    public boolean isFolder() {
        // Relies on the same mapping, so an item with a missing or unknown type string counts as
        // not a folder.
        return getItemType() == SFLibraryItemType.FOLDER;
    }

    /**
     * @return the size in bytes (0 for folders).
     */
    public long getSize() {
        return size;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public String getModifiedByName() {
        return modifiedByName;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public SFBitmap getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(SFBitmap previewImage) {
        this.previewImage = previewImage;
    }

    /**
     * Equality uses only id (ignoring case, null-safe) and title (exact, null-safe), as the other
     * models do.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes rather than instanceof, so a subclass instance is never equal to
        // a plain SFLibraryItem.
        if (obj.getClass() != getClass()) {
            return false;
        }
        final SFLibraryItem other = (SFLibraryItem) obj;
        // Two null ids count as equal; one null and one non-null never do, because the
        // equalsIgnoreCase branch needs both sides set.
        boolean itemEquals = (id == other.id) || ((id != null) && (other.id != null) && id.equalsIgnoreCase(other.id));
        itemEquals &= (title == other.title) || ((title != null) && (other.title != null) && title.equals(other.title));
        return itemEquals;
    }

    @Override
    public int hashCode() {
        // The id is lowercased with Locale.US so ids differing only in case, such as "Ab" and
        // "ab", give the same hash, as equals needs; a null field adds 0, so id "ab" with a null
        // title hashes to "ab".hashCode() * 31.
        return (id == null ? 0 : id.toLowerCase(Locale.US).hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    @Override
    public String toString() {
        // Prints the lowercased enum name, for example {folder: Sales, id: 42} for a FOLDER item
        // titled Sales with id 42.
        return String.format(Locale.US, "{%s: %s, id: %s}", getItemType().name().toLowerCase(Locale.US), title, id);
    }
}
