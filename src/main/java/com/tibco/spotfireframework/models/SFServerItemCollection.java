/*
 * Base collection of SFServerItem entries, using the same "serveritem" name that SFServers.count
 * queries as a table.
 */
package com.tibco.spotfireframework.models;

public class SFServerItemCollection extends SFCollection<SFServerItem> {
    private static final String TAG = SFServerItemCollection.class.getCanonicalName();

    public SFServerItemCollection(String collectionName) {
        super(SFServerItem.class, collectionName, "serveritem");
    }
}
