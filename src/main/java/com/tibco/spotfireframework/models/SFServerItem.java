/*
 * Describes one saved server: its title, URL, login settings, icon file names and whether it is
 * preconfigured. It loads its fields from a database cursor and writes them back as ContentValues
 * on top of the parent's values. It belongs only to the "servers" collection. Every setter also
 * refreshes the item's timestamp, so any change marks the item as modified.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

public class SFServerItem extends SFCollectionContentItem
        implements SFSerializedItemInterface, Serializable {
    private static final String TAG = SFServerItem.class.getCanonicalName();

    private String iconFileName = null;
    private String iconSelectedFileName = null;
    private boolean isPreconfigured = false;
    private String loginSupport = null;
    private String ssoURL = null;
    private String title = null;
    private URL url = null;

    public SFServerItem() {
        super();
    }

    public SFServerItem(String uid) {
        super(uid);
    }

    @Override
    public void initWithCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }

        // The parent reads its own columns first; the columns below are this class's additions to
        // the same row.
        super.initWithCursor(cursor);

        this.iconFileName =
                cursor.getString(cursor.getColumnIndex("iconfilename"));
        this.iconSelectedFileName =
                cursor.getString(cursor.getColumnIndex("iconselectedfilename"));
        // The flag is read back as an integer, so any non-zero value counts as preconfigured.
        // toContentValues writes it as a boolean, which SQLite stores as 1 or 0.
        this.isPreconfigured =
                cursor.getInt(cursor.getColumnIndex("ispreconfigured")) != 0;
        this.loginSupport =
                cursor.getString(cursor.getColumnIndex("loginsupport"));
        this.ssoURL = cursor.getString(cursor.getColumnIndex("ssourl"));
        this.title = cursor.getString(cursor.getColumnIndex("title"));
        // A URL string that does not parse leaves url null instead of failing the whole load.
        try {
            this.url = new URL(
                    cursor.getString(cursor.getColumnIndex("url")));
        } catch (MalformedURLException exc) {
            this.url = null;
        }
    }

    /**
     * Equality uses only the uid, compared ignoring case, and the title, compared exactly; two
     * nulls count as matching. URL, icons and login settings are ignored, so two items with the
     * same uid and title but different URLs are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        } else {
            final SFServerItem other = (SFServerItem) obj;

            return (this.getUid() == other.getUid()
                            || (this.getUid() != null
                                    && other.getUid() != null
                                    && this.getUid().equalsIgnoreCase(other.getUid())))
                    & (this.getTitle() == other.getTitle()
                            || (this.getTitle() != null
                                    && other.getTitle() != null
                                    && this.getTitle().equals(other.getTitle())));
        }
    }

    @Override
    public String toString() {
        // Prints "null" for a missing URL instead of calling toString on it.
        return String.format(
                Locale.US, "{server: %s, id: %s, url: %s}", this.getTitle(), this.getUid(),
                this.getUrl() == null ? "null" : this.getUrl().toString());
    }

    /* Class accessors */

    public String getIconFileName() {
        return iconFileName;
    }

    /**
     * Each setter stamps the item with the current time through setTimeStamp, even when the new
     * value equals the old one.
     */
    public void setIconFileName(String iconFileName) {
        this.iconFileName = iconFileName;
        this.setTimeStamp(new Date());
    }

    public String getIconSelectedFileName() {
        return iconSelectedFileName;
    }

    public void setIconSelectedFileName(String iconSelectedFileName) {
        this.iconSelectedFileName = iconSelectedFileName;
        this.setTimeStamp(new Date());
    }

    public boolean isPreconfigured() {
        return isPreconfigured;
    }

    public void setPreconfigured(boolean preconfigured) {
        isPreconfigured = preconfigured;
        this.setTimeStamp(new Date());
    }

    public String getLoginSupport() {
        return loginSupport;
    }

    public void setLoginSupport(String loginSupport) {
        this.loginSupport = loginSupport;
        this.setTimeStamp(new Date());
    }

    public String getSSOURL() {
        return ssoURL;
    }

    public void setSSOURL(String ssoURL) {
        this.ssoURL = ssoURL;
        this.setTimeStamp(new Date());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.setTimeStamp(new Date());
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
        this.setTimeStamp(new Date());
    }

    /**
     * Restricts this item type to the collection named "servers".
     */
    @Override
    public String[] allowedCollectionTableNames() {
        return new String[]{"servers"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();

        // Keys are written in camel case, while initWithCursor reads lower-case column names.
        // SQLite column names ignore case, so both refer to the same columns.
        values.put("iconFileName", this.iconFileName);
        values.put("iconSelectedFileName", this.iconSelectedFileName);
        values.put("isPreconfigured", this.isPreconfigured);
        values.put("loginSupport", this.loginSupport);
        values.put("ssoURL", this.ssoURL);
        values.put("title", this.title);
        // A null URL is stored as null instead of the text "null".
        values.put("url",
                this.url == null ? null : this.url.toString());

        return values;
    }
}
