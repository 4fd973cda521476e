/*
 * Stores search suggestion strings in the searchsuggestions table of the app's datastore and looks
 * them up by prefix. The writable database handle is opened once in the constructor and reused by
 * both methods.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.services.SFDatastore;

import java.util.Locale;

public class SFSearchSuggestions {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_SUGGESTION = "suggestion";
    private static final String TAG = SFDatastore.class.getCanonicalName();
    private static final String TABLE_SEARCHSUGGESTIONS = "searchsuggestions";
    private SQLiteDatabase db = null;

    public SFSearchSuggestions() {
        this.db =
                SFApplication.getSharedInstance().getDatastore().getWritableDatabase();
    }

    /**
     * Inserts the suggestion only when no row matches it ignoring case, and returns the new row
     * id. A suggestion already present in any letter case returns -1. A null suggestion throws
     * NullPointerException at toLowerCase.
     */
    public long insertSuggestion(String suggestion) {
        String queryString = String.format(Locale.US, "SELECT * FROM %s WHERE lower(%s) = ?",
                TABLE_SEARCHSUGGESTIONS, FIELD_SUGGESTION);

        Cursor cursor = this.db.rawQuery(queryString, new String[]{suggestion.toLowerCase()});
        if (cursor.getCount() == 0) {
            cursor.close();

            ContentValues values = new ContentValues();
            values.put(FIELD_SUGGESTION, suggestion);

            return this.db.insert(TABLE_SEARCHSUGGESTIONS, null, values);
        } else {
            cursor.close();
        }

        return -1;
    }

    /**
     * Matches rows whose suggestion begins with text, using SQLite LIKE, which ignores case for
     * ASCII letters by default. A % or _ inside text acts as a wildcard. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor getSuggestionsForText(String text) {
        String[] columns = new String[]{FIELD_ID, FIELD_SUGGESTION};

        String whereClause = String.format(Locale.US, "%s LIKE ?", FIELD_SUGGESTION);

        Cursor cursor = this.db.query(TABLE_SEARCHSUGGESTIONS, columns, whereClause,
                new String[]{text + "%"}, null, null, null);

        return cursor;
    }
}
