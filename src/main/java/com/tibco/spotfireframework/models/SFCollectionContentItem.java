/*
 * Holds the uid and timestamp that every stored content item has, converts them to and from a
 * content table row, and reports which allowed collection tables currently hold the uid.
 * Subclasses name those tables through allowedCollectionTableNames, which SFCollection also
 * consults before deleting a content row.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFDatastore;

import java.io.Serializable;
import java.util.Date;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Provides the base class of a serialized data collection item.
 *
 */
public class SFCollectionContentItem implements SFSerializedItemInterface, Serializable {
    private final static String TAG = SFCollectionContentItem.class.getName();

    //////////////////////////////////////
    // Data
    //////////////////////////////////////
    private String uid = null;
    private Date timeStamp = null;

    //////////////////////////////////////
    // Methods
    //////////////////////////////////////
    public SFCollectionContentItem() {
        super();
        // A new item gets a random UUID string as uid, so separately created items get distinct
        // uids.
        this.uid = UUID.randomUUID().toString();
        this.timeStamp = new Date();
    }

    public SFCollectionContentItem(String uid) {
        super();
        this.uid = uid;
        this.timeStamp = new Date();
    }

    public void initWithCursor(Cursor cursor) {
        if (cursor == null)
            return;

        // Overwrites both fields from the cursor's current row; a null cursor leaves the item as
        // constructed.
        this.uid = cursor.getString(cursor.getColumnIndex("uid"));
        long ticks = cursor.getLong(cursor.getColumnIndex("timestamp"));
        this.timeStamp = new Date(ticks);
    }

    /**
     * Queries each allowed table for rows with this uid and returns the matching names in sorted
     * order; the result is empty when no tables are allowed or when the datastore is missing,
     * which is logged.
     */
    public String[] memberOfCollectionTableNames() {
        TreeSet<String> collectionList = new TreeSet<String>();

        String[] sourceTables = this.allowedCollectionTableNames();
        if (sourceTables != null && sourceTables.length > 0) {
            SFApplication app = SFApplication.getSharedInstance();
            SFDatastore ds = app.getDatastore();
            if (ds == null) {
                app.getLog().error(TAG,"memberOfCollectionTableNames: datastore could not be retrieved.");
            }
            else {
                SQLiteDatabase db = ds.getReadableDatabase();

                for (String tableName : sourceTables) {
                    long rows = DatabaseUtils.queryNumEntries(db, tableName, "uid = ?", new String[]{this.uid});
                    if (rows > 0)
                        collectionList.add(tableName);
                }

            }
        }

        return collectionList.toArray(new String[0]);
    }

    /**
     * @return UID string value 
     */
    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
        // Changing the uid also refreshes the timestamp.
        this.timeStamp = new Date();
    }

    public Date getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(Date value) {
        this.timeStamp = value;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uid", this.uid);
        // Stored as milliseconds since the epoch, the value initWithCursor turns back into a Date.
        cv.put("timestamp", this.timeStamp.getTime());
        return cv;
    }

    /**
     * Returns no tables here, so unless an override lists some, removing the item from a
     * collection leaves its content row in place.
     */
    public String[] allowedCollectionTableNames() {
        return new String[0];
    }
}
