/*
 * Keeps recently opened analysis items in the "recents" collection, newest first, trimmed to a
 * configured size on each addition.
 */
package com.tibco.spotfireframework.models;

import com.tibco.spotfireframework.SFApplication;

public class SFRecents extends SFAnalysisItemCollection {
    public SFRecents() {
        super("recents");
    }

    public void addToRecents(SFAnalysisItem item) throws SFCollectionError {
        if (item == null) {
            return;
        }

        // Inserting at index 0 puts the newest item first, so trimming from the end below discards
        // the oldest items.
        this.insertAt(0, item);

        // Check count and limit collection to the configured maximum item count (ignored if not positive)
        long count = this.count();
        long maxCount = SFApplication.getSharedInstance()
                                  .getSFSettings()
                                  .getLong("recents_max_items");
        if (maxCount > 0 && count > maxCount) {
            // Removes every index from maxCount up to count - 1. With maxCount 10 and count 12,
            // the indices are 10 and 11.
            int numberToRemove = (int) (count - maxCount);
            long[] indiciesToRemoveList = new long[numberToRemove];
            for (int i = 0; i < numberToRemove; ++i) {
                indiciesToRemoveList[i] = i + maxCount;
            }

            this.removeAt(indiciesToRemoveList);
        }
    }
}
