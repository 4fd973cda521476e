/*
 * Keeps an ordered collection of items in SQLite using two tables: a collection table holding each
 * member's uid, timestamp and displayorder, and a content table holding each item's serialized
 * fields keyed by uid. Reads look up or join both tables and build each item by reflective
 * instantiation of the item class followed by initWithCursor. Writes run in one transaction on the
 * writable database from the shared application datastore, and most of them end by renumbering
 * displayorder to 0..n-1 so positional indices stay dense. Selection is an in-memory set of uids
 * that removal keeps in step with the table.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFDatastore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;


/**
 * Provides the base class of a collection object using content and reference tables
 * of serialized data items.  Supports selection of content items.
 *
 */
public class SFCollection< T extends SFCollectionContentItem> {
    private final static String TAG = SFCollection.class.getName();

    //////////////////////////////////////
    // Data
    //////////////////////////////////////
    private Class<T> tClass;
    /**
     * Collection table whose rows carry uid, timestamp and displayorder; count() and every
     * positional lookup read it.
     */
    private String tableName = null;
    /**
     * Content table with one row per uid holding the item's serialized fields; a content row can
     * remain after its membership row is deleted, see removeFromCollection.
     */
    private String contentTableName = null;
    /**
     * Uids currently selected, held only in memory and never written to the database; being a set,
     * repeated selection of a uid has no effect.
     */
    private TreeSet<String> selectionList = null;

    //////////////////////////////////////
    // Methods
    //////////////////////////////////////
    protected SFCollection( Class<T> klass, String tableName, String contentTableName) {
        super();

        // klass needs an accessible no-argument constructor, since reads and removals create
        // instances of it with newInstance.
        this.tClass = klass;
        this.tableName = tableName;
        this.contentTableName = contentTableName;
        this.selectionList = new TreeSet< String>();
    }

    /**
     * Collection table name
     */
    public String getCollectionTableName() {
        return this.tableName;
    }

    //////////////////////////////////////
    // Collection Retrievals
    //////////////////////////////////////
    /**
     * Get all items ordered by displayOrder
     *
     * @exception SFCollectionError invalid database, item could not be instantiated
     */
    public ArrayList< T> getAll() throws SFCollectionError {

        SQLiteDatabase db = this.getReadableDatabase();

        // The inner join returns only uids present in both tables, in position order, so
        // membership rows without content and content rows outside this collection are both left
        // out.
        String cmd = String.format(Locale.US,"SELECT * FROM %s INNER JOIN %s ON %s.uid=%s.uid ORDER BY %s.displayorder ASC",
                this.contentTableName,
                this.tableName,
                this.contentTableName,
                this.tableName,
                this.tableName);

        Cursor cursor = db.rawQuery(cmd,null);
        ArrayList< T> result = new ArrayList< T>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                T item = null;
                try {
                    // Each row gets a fresh item that reads its own fields from the joined cursor;
                    // a reflection failure closes the cursor and aborts the whole read.
                    item = this.tClass.newInstance();
                    item.initWithCursor(cursor);
                } catch (InstantiationException e) {
                    cursor.close();
                    throw new SFCollectionError(TAG,
                            "getAll",
                            "failed to instantiate new item in collection",
                            e);
                } catch (IllegalAccessException e) {
                    cursor.close();
                    throw new SFCollectionError(TAG,
                            "getAll",
                            "failed to instantiate new item in collection",
                            e);

                }
                if (result == null)
                    result = new ArrayList< T>();
                result.add(item);

            } while (cursor.moveToNext());
        }

        cursor.close();

        // An empty collection yields an empty list rather than null.
        return result;
    }

    /**
     * Get specific item by uid
     *
     * @return T the item, or null if the uid is not in the collection
     * @param uid
     * @exception SFCollectionError invalid uid
     */
    public T get(String uid) throws SFCollectionError {
        this.validateUid(uid, "get");

        SQLiteDatabase db = this.getReadableDatabase();
        // Membership is checked in the collection table first, so content stored under this uid
        // but not in this collection still returns null.
        SFCollectionItem colItem = getFromCollection(uid, db);
        if (colItem == null)
            return null;

        String content = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                contentTableName);

        Cursor contentCursor = db.rawQuery(content,new String[]{uid});

        T item = null;
        // A membership row with no matching content row also gives null.
        if (contentCursor.getCount() > 0) {
            contentCursor.moveToFirst();

            try {
                item = this.tClass.newInstance();
                item.initWithCursor(contentCursor);
            } catch (InstantiationException e) {
                contentCursor.close();
                throw new SFCollectionError(TAG,
                        "getAll",
                        "failed to instantiate new item in collection",
                        e);
            } catch (IllegalAccessException e) {
                contentCursor.close();
                throw new SFCollectionError(TAG,
                        "getAll",
                        "failed to instantiate new item in collection",
                        e);
            }
        }

        contentCursor.close();

        return item;
    }

    /**
     * Get specific items by indicies
     *
     * @return ArrayList items found
     * @param indicies
     * @exception SFCollectionError no valid indices specified
     */
    public ArrayList< T> getAt(long[] indicies) throws SFCollectionError {
        if (indicies == null || indicies.length == 0) {
            throw new SFCollectionError(TAG,
                    "getAt",
                    "no valid indices specified");
        }

        // Duplicates and out-of-range indices are dropped, leaving valid positions in ascending
        // order; e.g. [2, 0, 2, 9] on three items becomes [0, 2].
        ArrayList< Long> validVals = filterIndicies(indicies, true);
        if (validVals.size() == 0) {
            throw new SFCollectionError(TAG,
                    "getAt",
                    "no valid indices specified");
        }

        ArrayList< T> result = new ArrayList< T>();

        SQLiteDatabase db = this.getReadableDatabase();
        for (int i = 0; i < validVals.size(); i++) {
            // Each position is matched against the stored displayorder, which equals the list
            // position only because writes renumber it.
            SFCollectionItem colItem = getFromCollectionAt(validVals.get(i), db);
            if (colItem != null) {
                String content = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                        contentTableName);

                Cursor cursor = db.rawQuery(content,new String[]{colItem.getUid()});

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    T item = null;
                    // Unlike getAll, an item whose class cannot be instantiated is skipped and the
                    // remaining items are still returned.
                    try {
                        item = this.tClass.newInstance();
                        item.initWithCursor(cursor);
                        result.add(item);
                    } catch (InstantiationException e) {

                    } catch (IllegalAccessException e) {

                    }
                }
                cursor.close();
            }
        }

        return result;
    }

    //////////////////////////////////////
    // Collection Manipulation
    //////////////////////////////////////
    /**
     * Add item to the collection.  If an item with the same uid exists, it will be replaced.
     *
     * @param item the item to add
     * @exception SFCollectionError invalid item
     */
    public void add(T item) throws SFCollectionError {
        String uid = validateItem(item, "add");

        SQLiteDatabase db = this.getWritableDatabase();
        // The content write and the membership change commit together in one transaction.
        db.beginTransaction();
        String content = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                contentTableName);
        Cursor cursor = db.rawQuery(content, new String[]{uid});

        // An existing content row for the uid is overwritten in place; otherwise a new one is
        // inserted.
        if (cursor.getCount() > 0)
            db.update(contentTableName, item.toContentValues(), "uid = ?", new String[]{uid});
        else
            db.insert(contentTableName, null, item.toContentValues());

        cursor.close();
        // A new member is appended at displayorder equal to the current row count and an existing
        // member keeps its position, so positions stay dense without renumbering.
        addToCollection(uid, db);

        db.setTransactionSuccessful();
        db.endTransaction();
    }


/**
 * Add item to the collection at specified index.  The item will be inserted before
 * the current item at that index, or appended if appending to the end.  If an item
 * with the same uid exists, it will be relocated to the insertion point.
 *
 * @param index the position index to inset the item
 * @param item the item to add
 * @exception SFCollectionError invalid item
 */
    public void insertAt(long index, T item) throws SFCollectionError {
        String uid = validateItem(item, "insertAt");

        // Valid insertion points run from 0 to count inclusive, where count means append.
        validateInsertIndex(index, "insertAt");

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String content = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                contentTableName);
        Cursor cursor = db.rawQuery(content, new String[]{uid});

        if (cursor.getCount() > 0)
            db.update(contentTableName, item.toContentValues(), "uid = ?", new String[]{uid});
        else
            db.insert(contentTableName, null, item.toContentValues());

        cursor.close();

        // The item takes displayorder = index with a fresh timestamp, so it ties with the item
        // already at that position, or is relocated there if it was already a member.
        insertAtCollection(index, uid, db);
        // Renumbering sorts ties newest first, which puts the inserted item ahead; e.g. A0 B1 C2
        // with X inserted at 1 sorts A, X, B, C and becomes 0..3.
        updateDisplayOrder(db);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

/**
 * Remove an item from the collection.  If no allowed collection table still references
 * the item, the item contents are removed.
 *
 * @param item remove the item from the collection
 * @exception SFCollectionError invalid item
 */
    public void remove(T item) throws SFCollectionError {
        String uid = validateItem(item, "remove");

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Deletes the membership row and, when no allowed table still refers to the uid, its
        // content; renumbering then closes the gap left in displayorder.
        removeFromCollection(uid, db);
        updateDisplayOrder(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

/**
 * Remove an item from the collection.  If no allowed collection table still references
 * the item, the item contents are removed.
 *
 * @param uid remove the item from the collection
 * @exception SFCollectionError invalid uid
 */
    public void remove(String uid) throws SFCollectionError {
        // Takes the same path as remove(T) but needs only the uid, not an item instance.
        validateUid(uid, "remove");

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        removeFromCollection(uid, db);
        updateDisplayOrder(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Remove items by indicies
     *
     * @param indices
     * @exception SFCollectionError no valid indices specified
     */
    public void removeAt(long[] indices) throws SFCollectionError {
        if (indices == null || indices.length == 0) {
            throw new SFCollectionError(TAG,
                    "removeAt",
                    "no valid indices specified");
        }

        ArrayList<Long> validVals = filterIndicies(indices, true);
        if (validVals.size() == 0) {
            throw new SFCollectionError(TAG,
                    "removeAt",
                    "no valid indices specified");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Rows are not renumbered until the loop ends, so each index still names its original
        // position even after earlier deletions.
        for (int i = 0; i < validVals.size(); i++) {
            SFCollectionItem colItem = getFromCollectionAt(validVals.get(i), db);
            removeFromCollection(colItem.getUid(), db);
        }
        // One renumbering closes all gaps at once; e.g. removing 0 and 2 from A B C D leaves B1
        // D3, renumbered to B0 D1.
        updateDisplayOrder(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Removes all items from the collection
     *
     * @exception SFCollectionError invalid database
     */
    public void removeAll() throws SFCollectionError {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Removal goes uid by uid so each content row gets the same reference check as a single
        // removal and each uid leaves the selection set.
        ArrayList<SFCollectionItem> colItems = getAllCollectionItems(db);
        if (colItems.size() > 0) {
            for (SFCollectionItem item : colItems) {
                removeFromCollection(item.getUid(), db);
            }
        }
        // No renumbering is needed because the collection table ends up empty.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Count of items in the collection
     *
     * @return long count
     * @exception SFCollectionError invalid database
     */
    public long count() throws SFCollectionError {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows of the collection table, not the content table.
        long result = DatabaseUtils.queryNumEntries(db, this.tableName);

        return result;
    }

    /**
     * Move an existing item to new index
     *
     * @param fromIndex
     * @param toIndex
     * @exception SFCollectionError invalid index or database
     */
    public void move(long fromIndex, long toIndex) throws SFCollectionError {
        // fromIndex must name an existing position (0..count-1) while toIndex may range over
        // 0..count.
        validateRemovalOrGetIndex(fromIndex, "move");
        validateInsertIndex(toIndex, "move");
        if (fromIndex == toIndex)
            return;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        String cmd = String.format(Locale.US,"SELECT * FROM %s WHERE displayorder = %d",
                this.tableName,
                fromIndex);
        Cursor cursor = db.rawQuery(cmd, null);
        // If no row holds fromIndex, the table is only renumbered.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            SFCollectionItem item = new SFCollectionItem(cursor);

            // setDisplayOrder also gives the row a fresh timestamp, so at renumbering it sorts
            // ahead of the row already at toIndex; e.g. A0 B1 C2 D3 moving 3 to 1 sorts A, D, B,
            // C.
            item.setDisplayOrder(toIndex);
            db.update(this.tableName, item.toContentValues(), "uid = ?", new String[]{item.getUid()});

        }
        cursor.close();

        updateDisplayOrder(db);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Get writable database
     *
     * @exception SFCollectionError invalid database
     */
    public SQLiteDatabase getWritableDatabase()  throws SFCollectionError {
        // Both database getters resolve the datastore through the shared application on each call
        // and turn a missing datastore into an SFCollectionError rather than a null database.
        SFApplication app = SFApplication.getSharedInstance();
        SFDatastore ds = app.getDatastore();
        if (ds == null)
            throw new SFCollectionError(TAG,
                    "getWritableDatabase",
                    "failed to get datastore");
        return ds.getWritableDatabase();
    }

    /**
     * Get readable database
     *
     * @exception SFCollectionError invalid database
     */
    public SQLiteDatabase getReadableDatabase()  throws SFCollectionError {
        SFApplication app = SFApplication.getSharedInstance();
        SFDatastore ds = app.getDatastore();
        if (ds == null)
            throw new SFCollectionError(TAG,
                    "getWritableDatabase",
                    "failed to get datastore");
        return ds.getReadableDatabase();
    }

    //////////////////////////////////////
    // Collection and Selection
    //////////////////////////////////////
    /**
     * Determine if an item is selected.
     *
     * @param uid
     */
    public boolean isSelected(String uid) {
        // Checks only the in-memory set, not whether the uid is still a member.
        return selectionList.contains(uid);
    }

    /**
     * Set an item as selected.
     *
     * @param uid
     * @param selVal selected true of false
     */
    public void setSelected(String uid, boolean selVal) {
        // Any uid is accepted, member or not; getSelectionIndecies ignores uids it cannot find in
        // the collection.
        if (selVal)
            selectionList.add(uid);
        else
            selectionList.remove(uid);
    }

    /**
     * Select all items.
     */
    public void selectAll() {
        ArrayList<T> result = null;
        try {
            result = getAll();
        } catch (SFCollectionError e) {
            // NOP
        }

        // If the read fails or the collection is empty, the existing selection is left unchanged
        // rather than cleared.
        if (result != null && result.size() > 0) {
            // Clearing first drops selected uids that are no longer members.
            selectionList.clear();
            for (T item : result) {
                selectionList.add(item.getUid());
            }
        }
    }

    /**
     * Get indices of selected items
     *
     * @return long[] array of indices
     */
    public long[] getSelectionIndecies() {
        // Stays empty when nothing is selected or the collection cannot be read.
        long[] result = new long[]{};

        ArrayList<T> allResult = null;
        try {
            allResult = getAll();
        } catch (SFCollectionError e) {
            // NOP
        }

        if (allResult != null && allResult.size() > 0) {
            if (this.selectionList.size() > 0) {
                // Sized to the selection as an upper bound; selected uids that are not members
                // produce no index, so the array is trimmed to j afterwards.
                result = new long[this.selectionList.size()];

                long counter = 0;
                int j = 0;
                // counter is the item's position in display order, matching the indices getAt and
                // removeAt take; e.g. items A B C with B and C selected give [1, 2].
                for (int i = 0; i < allResult.size(); i++) {
                    T item = allResult.get(i);
                    if (this.selectionList.contains(item.getUid())) {
                        result[j] = counter;
                        j++;
                    }
                    counter++;
                }
                result = Arrays.copyOf(result, j);
            }
        }

        return result;
    }

    /**
     * Clear all selections.
     */
    public void clearSelections() {
        selectionList.clear();
    }

    //////////////////////////////////////
    // Collection Table Support
    //////////////////////////////////////
    private SFCollectionItem getFromCollection(String uid, SQLiteDatabase db) {
        String cmd = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                this.tableName);

        Cursor cursor = db.rawQuery(cmd,new String[]{uid});

        SFCollectionItem item = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new SFCollectionItem(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Finds the membership row whose displayorder equals index, or null if none holds it.
     */
    private SFCollectionItem getFromCollectionAt(long index, SQLiteDatabase db) {
        String cmd = String.format(Locale.US,"SELECT * FROM %s WHERE displayorder = %d",
                this.tableName,
                index);

        Cursor cursor = db.rawQuery(cmd,null);

        SFCollectionItem item = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = new SFCollectionItem(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Reads every membership row in position order without touching the content table.
     */
    private ArrayList<SFCollectionItem> getAllCollectionItems(SQLiteDatabase db) {
        String cmd = String.format(Locale.US,"SELECT * FROM %s ORDER BY displayorder ASC",
                this.tableName);

        Cursor cursor = db.rawQuery(cmd,null);
        ArrayList<SFCollectionItem> colItems = new ArrayList<SFCollectionItem>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            do {
                SFCollectionItem item = new SFCollectionItem(cursor);
                if (colItems == null)
                    colItems = new ArrayList<SFCollectionItem>();
                colItems.add(item);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return colItems;
    }

    private void addToCollection(String uid, SQLiteDatabase db) {
        String cmd = String.format(Locale.US, "SELECT * FROM %s WHERE uid = ?",
                this.tableName);
        Cursor cursor = db.rawQuery(cmd, new String[]{uid});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // setDisplayOrder refreshes the timestamp, so re-adding an existing member marks its
            // row as newest while keeping its position.
            SFCollectionItem item = new SFCollectionItem(uid);
            long displayOrder = cursor.getLong(cursor.getColumnIndex("displayorder"));
            item.setDisplayOrder(displayOrder);
            db.update(this.tableName, item.toContentValues(), "uid = ?", new String[]{uid});
        } else {
            SFCollectionItem item = new SFCollectionItem(uid);
            // Counting before the insert gives the next free position, e.g. 3 when positions 0..2
            // exist.
            long displayOrder = DatabaseUtils.queryNumEntries(db, this.tableName);
            item.setDisplayOrder(displayOrder);
            db.insert(this.tableName, null, item.toContentValues());
        }
        cursor.close();
    }

    /**
     * Sets displayorder to index whether the uid is new or already a member; the caller's
     * renumbering settles the final order.
     */
    private void insertAtCollection(long index, String uid, SQLiteDatabase db) {
        SFCollectionItem item = new SFCollectionItem(uid);
        item.setDisplayOrder(index);

        String cmd = String.format(Locale.US,"SELECT * FROM %s WHERE uid = ?",
                this.tableName);
        Cursor cursor = db.rawQuery(cmd, new String[]{uid});

        if (cursor.getCount() > 0)
            db.update(this.tableName, item.toContentValues(), "uid = ?", new String[]{uid});
        else
            db.insert(this.tableName, null, item.toContentValues());
        cursor.close();
    }

    private void removeFromCollection(String uid, SQLiteDatabase db) {
        // Dropping the uid from the selection keeps selection indices in step with the table.
        selectionList.remove(uid);
        db.delete(this.tableName, "uid = ?", new String[]{uid});

        String[] tableNames = null;
        try {
            // An instance is created only to ask which tables may reference this item type; if
            // creation fails or the list is empty, the content row is kept.
            T lItem = this.tClass.newInstance();
            tableNames = lItem.allowedCollectionTableNames();
        } catch (InstantiationException e) {

        } catch (IllegalAccessException e) {
        }
        // Content rows are only deleted once no allowed collection table references the uid
        if (tableNames != null && tableNames.length > 0) {
            long totalRefs = 0;
            for (String tableName : tableNames) {
                long refCount = DatabaseUtils.queryNumEntries(db,
                        tableName,
                        "uid = ?",
                        new String[]{uid});
                totalRefs = totalRefs + refCount;
            }
            if (totalRefs == 0) {
                db.delete(this.contentTableName, "uid = ?", new String[]{uid});
            }
        }
    }

    /**
     * Rewrites displayorder as 0, 1, 2, ... in current order, breaking ties by newest timestamp
     * first, which is how insertAt and move place an item before the one already at the target.
     */
    private void updateDisplayOrder(SQLiteDatabase db) {
        String cmd = String.format(Locale.US,"SELECT * FROM %s ORDER BY displayorder ASC, timeStamp DESC",
                this.tableName);

        Cursor cursor = db.rawQuery(cmd,null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            long counter = 0;
            do {
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                ContentValues cv = new ContentValues();
                // SQLite matches column names case-insensitively, so this key updates the
                // displayorder column.
                cv.put("displayOrder", counter);
                db.update(this.tableName,cv,"uid = ?",new String[]{uid});

                counter += 1;

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * The TreeSet removes duplicates and sorts ascending; each value is then checked against the
     * current count and failing ones are skipped, not reported. The flag picks the get/remove
     * range 0..count-1 or the insert range 0..count.
     */
    private ArrayList<Long> filterIndicies(long[] indicies, boolean validateForRemoveOrGet) {
        int i, len = indicies.length;

        // Add to tree set
        TreeSet<Long> validVals = new TreeSet<Long>();
        for (i = 0; i < len; i++) {
            validVals.add(indicies[i]);
        }

        ArrayList<Long> result = new ArrayList<Long>();

        for (Long val : validVals) {
            try {
                if (validateForRemoveOrGet) {
                    this.validateRemovalOrGetIndex(val, null);
                } else {
                    this.validateInsertIndex(val, null);
                }
                result.add(val);
            } catch (SFCollectionError e) {
                continue;
            }
        }

        return result;
    }

    //////////////////////////////////////
    // Validation
    //////////////////////////////////////
    private void validateUid(String uid, String methodName) throws SFCollectionError {
        // Rejects null or empty uids before any query runs.
        if (uid == null || uid.length() == 0)
            throw new SFCollectionError(TAG,
                    methodName,
                    "invalid or null uid");
    }

    /**
     * Returns the item's uid once both the item and its uid are non-null and the uid is non-empty.
     */
    private String validateItem(T item, String methodName) throws SFCollectionError {
        if (item == null)
            throw new SFCollectionError(TAG,
                    methodName,
                    "invalid or null item");
        String uid = item.getUid();
        validateUid(uid, methodName);
        return uid;
    }

    /**
     * Accepts 0..count, where count means append, so on an empty collection only 0 passes; each
     * call runs a count query.
     */
    private void validateInsertIndex(long index, String methodName) throws SFCollectionError {
        long count = this.count();
        if ((index < 0) || (count==0 && index>0) || (count!=0 && index>count))
            throw new SFCollectionError(TAG,
                    methodName,
                    "index is out of bounds");
    }

    /**
     * Accepts 0..count-1, so an empty collection rejects every index.
     */
    private void validateRemovalOrGetIndex(long index, String methodName) throws SFCollectionError {
        long count = this.count();
        if ((index < 0) || (index >= count))
            throw new SFCollectionError(TAG,
                    methodName,
                    "index is out of bounds");
    }

}
