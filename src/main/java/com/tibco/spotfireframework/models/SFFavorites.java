/*
 * Analysis item collection stored under the name "favorites", adding no behavior of its own.
 */
package com.tibco.spotfireframework.models;

public class SFFavorites extends SFAnalysisItemCollection {
    public SFFavorites() {
        super("favorites");
    }
}
