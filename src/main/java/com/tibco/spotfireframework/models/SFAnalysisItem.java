/*
 * Models a library analysis (DXP) that can sit in the recents, favorites or examples tables. An
 * item is built from a library item plus its connection, or loaded from a Cursor row, and it is
 * written back through toContentValues using the same column names. Preview images live in a map
 * keyed by image uid, and that whole HashMap is stored as one Java-serialized blob. Most setters
 * refresh the inherited timestamp, but setIsDemo does not. getUrl works out the URL at call time
 * and adds applyState=false for demo items.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.libraryconnection.SFLibraryConnection;
import com.tibco.spotfireframework.utils.URLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Analysis item object that provides all analysis items related properties.
 */
public class SFAnalysisItem extends SFCollectionContentItem implements SFSerializedItemInterface, Serializable {

    private static final String TAG = SFAnalysisItem.class.getName();

    private String authorName = null;
    private Date createdDate = null;
    private String desc = null;
    private double fileSize = 0;
    /**
     * Keyed by SFAnalysisImage uid; this may be null until addImage or initWithCursor creates it,
     * so every accessor checks for null.
     */
    private HashMap<String, SFAnalysisImage> images;
    private String libraryPath = null;
    private Date modificationDate = null;
    private String modifiedAuthorName = null;
    private String title = null;
    private URL url = null;
    private URL urlServer = null;
    /**
     * When true, getUrl appends applyState=false; it is loaded from the optional isdemo column.
     */
    private Boolean isDemo = false;

    public SFAnalysisItem() {
        super();
    }

    public SFAnalysisItem(String uid) {
        super(uid);
    }

    /**
     * Create an SFAnalysisItem from a SFLibraryItem and an SFLibraryConnection.
     *
     * @param libraryItem       SFLibraryItem object.
     * @param libraryConnection SFLibraryConnection object.
     * @return SFAnalysisItem object.
     */
    public static SFAnalysisItem analysisItemFromLibraryItemAndConnection(SFLibraryItem libraryItem, SFLibraryConnection libraryConnection) {
        // Check if the arguments are valid.
        if ((libraryItem == null) || (libraryConnection == null)) {
            // Missing arguments, folders and any non-DXP type all give null, so callers must check
            // the result.
            return null;
        }

        // Check if the library item is a folder.
        if (libraryItem.isFolder()) {
            return null;
        }

        // Check if the library item is a Dxp.
        if (libraryItem.getItemType() != SFLibraryItemType.DXP) {
            return null;
        }

        URL analysisItemUrl;
        try {
            Uri analysisItemUri = Uri.parse(libraryConnection.getBaseAddress().toString()).buildUpon().appendPath("wp").appendPath("OpenAnalysis").appendQueryParameter("file", libraryItem.getId()).build();
            analysisItemUrl = new URL(analysisItemUri.toString());
        } catch (NullPointerException | MalformedURLException ex) {
            return null;
        }

        // The item uid is the library id, which is the same value sent in the file parameter.
        SFAnalysisItem analysisItem = new SFAnalysisItem(libraryItem.getId());

        analysisItem.setTitle(libraryItem.getTitle());
        analysisItem.setAuthorName(libraryItem.getCreatedByName());
        analysisItem.setCreatedDate(libraryItem.getCreatedDate());
        analysisItem.setDesc(libraryItem.getDescription());
        analysisItem.setFileSize(libraryItem.getSize());
        analysisItem.setLibraryPath(libraryItem.getPath());
        analysisItem.setModificationDate(libraryItem.getModifiedDate());
        analysisItem.setModifiedAuthorName(libraryItem.getModifiedByName());
        SFBitmap previewImage = libraryItem.getPreviewImage();
        if (previewImage != null) {
            // The preview image takes the item's own uid, so getImage(item.getUid()) finds it.
            SFAnalysisImage analysisImage = new SFAnalysisImage(analysisItem.getUid(), previewImage);
            analysisItem.addImage(analysisImage);
        }
        analysisItem.setUrl(analysisItemUrl);
        // Keeps the server root that URLHelper.urlMinusPath derives from the same base address.
        analysisItem.setUrlServer(URLHelper.urlMinusPath(libraryConnection.getBaseAddress()));

        return analysisItem;
    }

    /**
     * Expects the cursor on a row of a table that has the columns written by toContentValues; the
     * isdemo column alone may be absent.
     */
    @Override
    public void initWithCursor(Cursor cursor) {
        // Check if the cursor is valid.
        if (cursor == null) {
            return;
        }

        // Super class implementation.
        super.initWithCursor(cursor);

        authorName = cursor.getString(cursor.getColumnIndex("authorname"));
        // toContentValues writes a null date as 0, so it reads back here as the epoch Date, not
        // null; the same holds for modificationdate.
        createdDate = new Date(cursor.getLong(cursor.getColumnIndex("createddate")));
        desc = cursor.getString(cursor.getColumnIndex("desc"));
        fileSize = cursor.getDouble(cursor.getColumnIndex("filesize"));

        // The map is reset first, so a missing or empty blob, or a failed deserialization, leaves
        // an empty map and not the earlier contents.
        images = new HashMap<>();
        byte[] data = cursor.getBlob(cursor.getColumnIndex("images"));
        if ((data != null) && (data.length > 0)) {
            ObjectInputStream objectInputStream = null;
            try {
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
                // The blob is the HashMap written by toContentValues; if a null map was
                // serialized, readObject returns null and the empty map is kept.
                final HashMap<String, SFAnalysisImage> hashMap = (HashMap<String, SFAnalysisImage>) objectInputStream.readObject();
                if (hashMap != null) {
                    images = hashMap;
                }
            } catch (IOException | ClassNotFoundException e) {
                // On failure the error is logged and loading goes on with no images.
                SFApplication.getSharedInstance().getLog().error(TAG, String.format("%s() failed to deserialize analysis images", "initWithCursor"), e);
            } finally {
                // The stream is closed in finally so that it is released on both success and
                // failure.
                try {
                    if (objectInputStream != null) {
                        objectInputStream.close();
                    }
                } catch (IOException e) {
                    SFApplication.getSharedInstance().getLog().error(TAG, String.format("%s() failed to close analysis images stream", "initWithCursor"), e);
                }
            }
        }

        libraryPath = cursor.getString(cursor.getColumnIndex("librarypath"));
        modificationDate = new Date(cursor.getLong(cursor.getColumnIndex("modificationdate")));
        modifiedAuthorName = cursor.getString(cursor.getColumnIndex("modifiedauthorname"));
        title = cursor.getString(cursor.getColumnIndex("title"));

        URL tempUrl;
        try {
            // A value that fails to parse gives a null URL instead of ending the whole load.
            tempUrl = new URL(cursor.getString(cursor.getColumnIndex("url")));
        } catch (MalformedURLException ex) {
            tempUrl = null;
        }
        url = tempUrl;

        try {
            tempUrl = new URL(cursor.getString(cursor.getColumnIndex("urlserver")));
        } catch (MalformedURLException ex) {
            tempUrl = null;
        }
        urlServer = tempUrl;

        // getColumnIndex returns -1 when the column is missing, and in that case the current
        // isDemo value (false on a new instance) is kept.
        int isDemoIndex = cursor.getColumnIndex("isdemo");
        if (isDemoIndex >= 0) {
            isDemo = cursor.getInt(isDemoIndex) != 0;
        }
    }

    @Override
    public boolean equals(Object object) {
        // Check for null value passed.
        if (object == null) {
            return false;
        }
        // Check that both objects are of the same class.
        if (object.getClass() != getClass()) {
            return false;
        }

        SFAnalysisItem analysisItem = (SFAnalysisItem) object;
        // The uid is compared ignoring case and the title exactly; two null values count as equal,
        // and all other fields are ignored.
        boolean analysisItemEquals = (getUid() == analysisItem.getUid()) || ((getUid() != null) && (analysisItem.getUid() != null) && (getUid().equalsIgnoreCase(analysisItem.getUid())));
        analysisItemEquals &= (getTitle() == analysisItem.getTitle()) || ((getTitle() != null) && (analysisItem.getTitle() != null) && (getTitle().equals(analysisItem.getTitle())));
        return analysisItemEquals;
    }

    @Override
    public String toString() {
        // This uses getUrl, so a demo item shows its URL with the applyState parameter.
        return String.format(Locale.US, "{analysis: %s, id: %s, url: %s, isDemo: %s, images: %d}", getTitle(), getUid(), getUrl() == null ? "null" : getUrl().toString(), getIsDemo() ? "true" : "false", getAllImages().length);
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
        // This setter and the others below record the change time through the inherited
        // setTimeStamp.
        setTimeStamp(new Date());
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
        setTimeStamp(new Date());
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
        setTimeStamp(new Date());
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
        setTimeStamp(new Date());
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
        setTimeStamp(new Date());
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.modificationDate = modificationDate;
        setTimeStamp(new Date());
    }

    public String getModifiedAuthorName() {
        return modifiedAuthorName;
    }

    public void setModifiedAuthorName(String modifiedAuthorName) {
        this.modifiedAuthorName = modifiedAuthorName;
        setTimeStamp(new Date());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        setTimeStamp(new Date());
    }

    /**
     * The stored url is never changed here; for a demo item, ...?file=abc comes back as
     * ...?file=abc&applyState=false, and if that can't be parsed the stored url is returned.
     */
    public URL getUrl() {
        URL analysisItemUrlToReturn = url;
        if ((url != null) && (isDemo)) {
            try {
                Uri analysisItemUri = Uri.parse(url.toString()).buildUpon().appendQueryParameter("applyState", "false").build();
                analysisItemUrlToReturn = new URL(analysisItemUri.toString());
            } catch (MalformedURLException ex) {
                analysisItemUrlToReturn = url;
            }
        }
        return analysisItemUrlToReturn;
    }

    public void setUrl(URL url) {
        this.url = url;
        setTimeStamp(new Date());
    }

    public URL getUrlServer() {
        return urlServer;
    }

    public void setUrlServer(URL urlServer) {
        this.urlServer = urlServer;
        setTimeStamp(new Date());
    }

    public Boolean getIsDemo() {
        return isDemo;
    }

    public void setIsDemo(Boolean isDemo) {
        // Unlike the other setters, this one leaves the timestamp unchanged.
        this.isDemo = isDemo;
    }

    public void addImage(SFAnalysisImage image) {
        if (image == null) {
            return;
        }
        if (images == null) {
            images = new HashMap<>();
        }
        // An image whose uid is already present replaces the earlier one.
        images.put(image.getUid(), image);
    }

    public SFAnalysisImage getImage(String uid) {
        // Check if the argumement is valid.
        if ((uid == null) || (uid.length() == 0)) {
            return null;
        }

        if ((images != null) && (images.size() != 0)) {
            // An unknown uid gives null.
            return images.get(uid);
        } else {
            return null;
        }
    }

    public SFAnalysisImage[] getAllImages() {
        if (images == null) {
            return new SFAnalysisImage[0];
        } else {
            // A new array is returned each time, in HashMap iteration order, which is not defined.
            return images.values().toArray(new SFAnalysisImage[0]);
        }
    }

    public void removeImage(String uid) {
        // Check if the argumement is valid.
        if ((uid == null) || (uid.length() == 0)) {
            return;
        }

        if ((images != null) && (images.size() != 0)) {
            if (images.containsKey(uid)) {
                images.remove(uid);
            }
        }
    }

    public void removeAllImages() {
        if ((images != null) && (images.size() != 0)) {
            images.clear();
        }
    }

    @Override
    public String[] allowedCollectionTableNames() {
        // These are the collection table names that this item type accepts.
        String[] names = {"recents", "favorites", "examples"};
        return names;
    }

    // SFSerializedItemInterface protocol implementation

    @Override
    public ContentValues toContentValues() {
        // Super class implementation.
        ContentValues contentValues = super.toContentValues();

        contentValues.put("authorname", authorName);
        // A null date is stored as 0.
        contentValues.put("createddate", createdDate == null ? 0 : createdDate.getTime());
        contentValues.put("desc", desc);
        contentValues.put("filesize", fileSize);
        // The whole images map, including a null one, is serialized into a single blob; each
        // SFBitmap writes itself as PNG bytes.
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(images);
            contentValues.put("images", byteArrayOutputStream.toByteArray());
        } catch (IOException ex) {
            SFApplication.getSharedInstance().getLog().error(TAG, String.format("%s() failed to read analysis images", "toContentValues"), ex);
        }
        contentValues.put("librarypath", libraryPath);
        contentValues.put("modificationdate", modificationDate == null ? 0 : modificationDate.getTime());
        contentValues.put("modifiedauthorname", modifiedAuthorName);
        contentValues.put("title", title);
        contentValues.put("url", url == null ? null : url.toString());
        contentValues.put("urlserver", urlServer == null ? null : urlServer.toString());
        // Stored as a boolean, and initWithCursor reads it back as an int that is true when
        // non-zero.
        contentValues.put("isdemo", isDemo);

        return contentValues;
    }
}
