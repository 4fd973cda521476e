/*
 * Maps a library item type string to an enum value, ignoring case: "spotfire.dxp" gives DXP,
 * "spotfire.folder" gives FOLDER, and null or any other string gives UNKNOWN.
 */
package com.tibco.spotfireframework.models;

public enum SFLibraryItemType {
    UNKNOWN, DXP, FOLDER;

    public static SFLibraryItemType fromString(String str) {
        SFLibraryItemType type = UNKNOWN;
        if (str != null) {
            if (str.equalsIgnoreCase("spotfire.dxp")) {
                type = DXP;
            } else if (str.equalsIgnoreCase("spotfire.folder")) {
                type = FOLDER;
            }
        }
        return type;
    }
}
