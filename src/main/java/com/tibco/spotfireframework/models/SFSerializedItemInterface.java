/*
 * Contract for items that can write their fields into ContentValues for a database row.
 */
package com.tibco.spotfireframework.models;

import android.content.ContentValues;

public interface SFSerializedItemInterface {
    public ContentValues toContentValues();
}
