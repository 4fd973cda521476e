/*
 * Defines and maintains the app's local SQLite schema through the SQLiteOpenHelper lifecycle.
 * onCreate builds seven tables on a fresh database, onUpgrade migrates a version-1 database, and
 * onOpen turns on foreign-key enforcement for writable connections. Four list tables (recents,
 * favorites, examples, servers) hold ordered uid references into two item tables, analysisitem and
 * serveritem; a seventh table holds search suggestion text. The helper keeps only a weak reference
 * to the application, which it reads during upgrade to fetch a string resource.
 */
package com.tibco.spotfireframework.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tibco.spotfireframework.R;
import com.tibco.spotfireframework.SFApplication;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Database managing class.
 * <p>Wraps SQLite functionality</p>
 */
public class SFDatastore
        extends SQLiteOpenHelper {

    private static final String TAG = SFDatastore.class.getName();

    /**
     * SQLiteOpenHelper compares this with the stored version and calls onUpgrade with the stored
     * value as oldVersion. onUpgrade acts only when oldVersion is 1.
     */
    private static final int    DATABASE_VERSION = 2;
    private static final String DATABASE_NAME    = "appdata";
    /**
     * Weak, so the helper does not keep the application alive. onUpgrade calls get() on it without
     * a null check, so the application must still be reachable when an upgrade runs.
     */
    private WeakReference<SFApplication> application = null;

    /**
     * Class constructor.
     */
    public SFDatastore(SFApplication app) {
        // The null cursor factory means SQLite's default cursors are used.
        super(app.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        application = new WeakReference<>(app);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Each table is created in its own try, so a failing statement is logged and the rest
        // still run. onCreate never throws, so the helper records the current version even if a
        // table is missing.
        try {
            // The foreign key names analysisitem before that table exists. SQLite accepts this
            // because it checks references when rows are written, not when the table is created.
            database.execSQL("CREATE TABLE recents(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid " +
                                     "TEXT, displayorder INTEGER, timestamp DATETIME, FOREIGN KEY " +
                                     "(uid) REFERENCES analysisitem(uid))");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create recents table", e);
        }

        try {
            database.execSQL("CREATE TABLE favorites(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                                     + "uid " + "TEXT, displayorder INTEGER, timestamp DATETIME, "
                                     + "FOREIGN KEY " +
                                     "(uid) REFERENCES analysisitem(uid))");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create favorites table", e);
        }

        try {
            database.execSQL("CREATE TABLE examples(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid " +
                                     "TEXT, displayorder INTEGER, timestamp DATETIME, FOREIGN KEY" +
                                     " " + "(" + "uid" + ") REFERENCES analysisitem(uid))");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create examples table", e);
        }

        try {
            // Unlike the other three list tables, servers points at serveritem rather than
            // analysisitem.
            database.execSQL("CREATE TABLE servers(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid " +
                                     "TEXT, displayorder INTEGER, timestamp DATETIME, FOREIGN KEY " +
                                     "(uid) REFERENCES serveritem(uid))");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create servers table", e);
        }

        try {
            // The UNIQUE on uid is what lets the list tables use it as a foreign-key parent, since
            // SQLite requires a parent key to be primary or unique. isdemo is an INTEGER used as a
            // flag, because SQLite has no boolean type.
            database.execSQL("CREATE TABLE analysisitem(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid"
                                     + " " + "TEXT UNIQUE, authorname TEXT, createddate DATETIME, "
                                     + "" + "desc TEXT, filesize REAL, images BLOB, librarypath "
                                     + "TEXT, modificationdate DATETIME, modifiedauthorname TEXT, "
                                     + "title TEXT, url TEXT, urlserver TEXT, timestamp DATETIME, "
                                     + "" + "isdemo INTEGER)");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create analysis item table", e);
        }

        try {
            // ispreconfigured and the two icon file names are the columns that onUpgrade resets
            // for the server item it migrates.
            database.execSQL("CREATE TABLE serveritem(_id INTEGER PRIMARY KEY AUTOINCREMENT, uid " +
                                     "TEXT UNIQUE, iconfilename TEXT, iconselectedfilename TEXT, "
                                     + "" + "ispreconfigured INTEGER, loginsupport TEXT, ssourl " +
                                     "TEXT, title TEXT, url TEXT, timestamp DATETIME)");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create analysis item table", e);
        }

        try {
            // Stands alone with no uid or foreign key; each row is just a suggestion string.
            database.execSQL("CREATE TABLE searchsuggestions " +
                                     "(_id INTEGER PRIMARY KEY AUTOINCREMENT, suggestion TEXT)");
        } catch (SQLException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "failed to create the search " +
                    "suggestions table", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs only from version 1. For example, 1→2 enters this block, while a later 2→3 would
        // skip it and change nothing.
        if (oldVersion == 1 && newVersion >= 2) {
            // the old public cloud server item is no longer preconfigured and loses its icons
            String sql = String.format(Locale.US, "SELECT * FROM serveritem WHERE uid = '%s'",
                                       application.get().getString(R.string.old_public_cloud_server_uid));
            // Looks up the row whose uid equals the string resource. The count tells whether the
            // item exists on this install.
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.getCount() > 0) {

                // existing item found
                cursor.moveToFirst();
                // The uid is taken back from the row and then passed as a bound argument in the
                // update below.
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                ContentValues values = new ContentValues();
                values.put("ispreconfigured", 0);
                values.put("iconfilename", "");
                values.put("iconselectedfilename", "");
                // Turns the item from preconfigured into an ordinary entry by clearing its flag
                // and replacing both icon names with empty strings.
                database.update("serveritem", values, "uid = ?", new String[] { uid });
            }

            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // SQLite leaves foreign-key enforcement off by default, and the setting applies per
        // connection. It must therefore be set on every open, and it is skipped for read-only
        // connections, which cannot change rows.
        if (!database.isReadOnly()) {
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
