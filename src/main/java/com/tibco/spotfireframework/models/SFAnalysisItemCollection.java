/*
 * Typed collection of SFAnalysisItem that passes the item class, the collection name and
 * "analysisitem" to SFCollection.
 */
package com.tibco.spotfireframework.models;

public class SFAnalysisItemCollection extends SFCollection<SFAnalysisItem> {

    private static final String TAG = SFAnalysisItemCollection.class.getName();

    public SFAnalysisItemCollection(String collectionName) {
        super(SFAnalysisItem.class, collectionName, "analysisitem");
    }
}
