/*
 * Represents one row of a collection table: a member's uid, a timestamp and its displayorder
 * position, built from a cursor or from values and written back through toContentValues.
 * SFCollection uses it for lookups, appends, inserts and moves, and relies on its timestamp to
 * break displayorder ties.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.Locale;

class SFCollectionItem implements SFSerializedItemInterface {
    private final static String TAG = SFCollectionItem.class.getName( );

    //////////////////////////////////////
    // Data
    //////////////////////////////////////
    private String uid = null;
    private Date timeStamp = null;
    /**
     * -1 marks a position that has not been set or read.
     */
    private long displayOrder = -1;

    //////////////////////////////////////
    // Methods
    //////////////////////////////////////
    protected SFCollectionItem(String uid) {
        super();
        this.uid = uid;
        this.timeStamp = new Date();
    }

    /**
     * A null cursor leaves uid and timestamp null and displayOrder at -1.
     */
    protected SFCollectionItem(Cursor cursor) {
        super();

        if (cursor == null)
            return;

        this.uid = cursor.getString(cursor.getColumnIndex("uid"));
        long ticks = cursor.getLong(cursor.getColumnIndex("timestamp"));
        this.timeStamp = new Date(ticks);
        this.displayOrder = cursor.getLong(cursor.getColumnIndex("displayorder"));
    }

    protected SFCollectionItem(String uid, Date timeStamp, long displayOrder) {
        super();
        this.uid = uid;
        this.timeStamp = timeStamp;
        this.displayOrder = displayOrder;
    }

    protected String getUid() {
        return this.uid;
    }

    protected Date getTimeStamp() {
        return this.timeStamp;
    }

    protected void setTimeStamp(Date value) {
        this.timeStamp = value;
    }

    protected long getDisplayOrder() {
        return this.displayOrder;
    }

    /**
     * Refreshing the timestamp here makes a repositioned row sort first among rows sharing its
     * displayorder when SFCollection renumbers.
     */
    protected void setDisplayOrder(long value) {
        this.displayOrder = value;
        this.timeStamp = new Date();
    }

    //////////////////////////////////////
    // Utility
    //////////////////////////////////////
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (obj.getClass() != this.getClass())
            return false;

        final SFCollectionItem other = (SFCollectionItem) obj;
        // Uids compare case-insensitively, and two null uids count as equal.
        return this.getUid() == other.getUid() ||
                (this.getUid() != null && other.getUid() != null && this.getUid().equalsIgnoreCase(other.getUid()));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{collectionitem: %s, index: %d}", this.getUid(), this.getDisplayOrder());
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uid", this.uid);
        cv.put("timestamp", this.timeStamp.getTime());
        cv.put("displayorder", this.displayOrder);
        return cv;
    }
}
