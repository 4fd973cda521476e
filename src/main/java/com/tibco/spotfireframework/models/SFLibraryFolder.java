/*
 * Models a library folder whose fields Gson fills from the CurrentFolder and Children JSON keys.
 * Folders compare equal by their current folder and by their children regardless of order.
 */
package com.tibco.spotfireframework.models;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SFLibraryFolder {
    private static final String TAG = SFLibraryFolder.class.getCanonicalName();

    @SerializedName("CurrentFolder")
    private SFLibraryItem currentFolder = null;
    @SerializedName("Children")
    private SFLibraryItem[] children = null;

    public SFLibraryFolder() {
        super();
    }

    public SFLibraryFolder(SFLibraryItem[] children) {
        super();
        this.children = children;
    }

    /**
     * Returns a fixed folder id string held as a constant in code.
     */
    public static String demoServerFolderId() {
        return "0e9143fb-cb2b-4e2f-9596-7895e067b4f1";
    }

    public SFLibraryItem getCurrentFolder() {
        return currentFolder;
    }

    public SFLibraryItem[] getChildren() {
        return children;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != getClass()) {
            return false;
        } else {
            final SFLibraryFolder other = (SFLibraryFolder) obj;

            boolean currentFolderEquality = Objects.equals(this.getCurrentFolder(), other.getCurrentFolder());

            // Children can only match when both arrays are non-null and have the same length. This
            // guard also keeps the loop below from touching a null array.
            boolean childrenEquality = (this.getChildren() != null && other.getChildren() != null
                    && this.getChildren().length == other.getChildren().length);

            // Counts how many of this folder's children appear anywhere in the other array;
            // List.contains uses SFLibraryItem.equals. For example, [a, b] against [b, a] gives a
            // count of 2 with equal lengths, so the children match.
            int numberOfOtherContainedWithinThis = 0;
            if (childrenEquality) {
                List<SFLibraryItem> otherChildren =
                        Arrays.asList(other.getChildren());
                for (SFLibraryItem child : this.getChildren()) {
                    numberOfOtherContainedWithinThis += otherChildren.contains(child) ? 1 : 0;
                }
            }
            // When the earlier check failed, the short-circuit && stops before
            // getChildren().length is read, so a null array does not throw here.
            childrenEquality = childrenEquality && numberOfOtherContainedWithinThis == this.getChildren().length;

            return currentFolderEquality & childrenEquality;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "{folder: %s}", currentFolder);
    }
}
