/*
 * Analysis item collection stored under the name "examples", adding no behavior of its own.
 */
package com.tibco.spotfireframework.models;

public class SFExamples extends SFAnalysisItemCollection {
    public SFExamples() {
        super("examples");
    }
}
