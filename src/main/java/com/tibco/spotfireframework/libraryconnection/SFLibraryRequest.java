/*
 * Describes a library REST call as a relative path, a method type and a parameter map. Each
 * builder method overwrites path and method, refills the parameter map and returns this, so the
 * last builder call wins. Search, folder-listing and preview requests are built here. Each one
 * checks ids by trying UUID.fromString, and searchForAnalysis and the one-argument search both
 * feed their defaults into the four-argument searchForPattern.
 */
package com.tibco.spotfireframework.libraryconnection;

import com.tibco.spotfireframework.SFApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class SFLibraryRequest
{
    /**
     * Used as the source tag for log entries written by searchForAnalysis.
     */
    private static final String TAG = SFLibraryRequest.class.getCanonicalName();

    /**
     * Stays null until a builder method runs, so isValid is false on a fresh instance.
     */
    private String path = null;
    private SFLibraryRequestMethodType method = SFLibraryRequestMethodType.GET;
    /**
     * Created on first use by a search or folderInfo call. previewImage leaves it untouched, so
     * values from an earlier call remain in it.
     */
    private HashMap<String, Object> parameters = null;

    public boolean isValid() {
        // A path made only of whitespace also counts as invalid.
        return (this.path != null && !this.path.trim().isEmpty());
    }

    public String getPath() {
        return this.path;
    }

    public SFLibraryRequestMethodType getMethod() {
        return this.method;
    }

    /**
     * Returns the live map, whose contents the next builder call clears and refills.
     */
    public HashMap<String, Object> getParameters() {
        return this.parameters;
    }

    /**
     * builds a library search request; a query that is a valid uuid is turned into an id search
     *
     * @param searchQuery
     * @return
     */
    public SFLibraryRequest searchForPattern(String searchQuery, String pathId, String[] types, int maxResults) {

        // Surrounding whitespace is dropped before the UUID check, so a padded id still qualifies.
        if (searchQuery != null) {
            searchQuery = searchQuery.trim();
        }

        this.path = "rest/library/search";
        this.method = SFLibraryRequestMethodType.JSONPOST;

        // A query that parses as a UUID is rewritten as "id::" plus the UUID. Any other query
        // stays as it is, and a null query is stored as null.
        if (searchQuery != null) {
            try {
                UUID.fromString(searchQuery);
                searchQuery = "id::" + searchQuery;
            } catch (IllegalArgumentException exception) { }
        }

        // A null pathId, or one that is not a valid UUID, ends up as an empty string.
        String pathIdToSet = (pathId == null) ? "" : pathId.trim();

        if (pathIdToSet.length() > 0) {
            try {
                UUID.fromString(pathIdToSet);
            } catch (IllegalArgumentException exception) {
                pathIdToSet = "";
            }
        }

        if (this.parameters == null) {
            this.parameters = new HashMap<String, Object>();
        }

        // Clearing stops keys from an earlier call, such as folderId, from leaking into this
        // request.
        this.parameters.clear();
        this.parameters.put("pathId", pathIdToSet);
        this.parameters.put("searchQuery", searchQuery);
        // The value is clamped to at least 1, so 0 or -5 becomes 1. There is no upper bound.
        this.parameters.put("maxResults", maxResults < 1 ? 1 : maxResults);
        // Stored as given, which may be null.
        this.parameters.put("types", types);

        return this;
    }

    /**
     * performs a general full-text search on the server for the pattern
     * passed in searchQuery
     *
     * @param searchQuery
     * @return
     */
    public SFLibraryRequest searchForPattern(String searchQuery) {

        /*
         * resorting to passing all three criteria provided by
         * searchForPattern, to allow full configuration, while providing
         * valid default values for all the parameters
         */
        String pathId = null;
        // The defaults are analyses and folders, at most 50 results, and no path restriction.
        String[] types = new String[]{"spotfire.dxp", "spotfire.folder"};
        int maxResults = 50;

        return this.searchForPattern(searchQuery, pathId, types, maxResults);
    }

    /*
     * Builds a title search expression restricted to analysis (dxp) documents
     */
    public String searchExpressionForAnalysisTitle(String analysisfileName) {

        // Returns null for a null or blank name, so no expression is built.
        if (analysisfileName == null) {
            return null;
        }

        analysisfileName = analysisfileName.trim();

        if (analysisfileName.length() == 0) {
            return null;
        }

        /* escape quotes inside the title */
        analysisfileName = analysisfileName.replace("\"", "\"\"");

        // Embedded quotes are doubled first, so the name My "Q1" produces title:"My ""Q1""" AND
        // type:dxp.
        return String.format(Locale.US,
                "title:\"%s\" AND type:dxp",
                analysisfileName);
    }

    /**
     * this special search method will attempt to locate a analysis either by id or by path,
     *   and sets the maxResults to 1000
     *
     *   first, we check if the document is a valid uuid. if it is, we perform the special search id::pattern
     *   second, we perform a title search for the file name only
     * @param analysisQuery
     * @return
     */
    public SFLibraryRequest searchForAnalysis(String analysisQuery) {

        if (analysisQuery != null) {
            analysisQuery = analysisQuery.trim();
        }

        boolean validCandidateId = false;

        // validCandidateId becomes true only when the trimmed query parses as a UUID.
        try {
            if (analysisQuery != null) {
                UUID.fromString(analysisQuery);
                validCandidateId = true;
            }

        } catch (IllegalArgumentException exception) { }

        /*
         * Step I - checking for a universally unique identifier
         */
        if (validCandidateId) {

            // The expression no longer parses as a UUID, so searchForPattern does not add a second
            // "id::" prefix.
            analysisQuery = String.format(Locale.US, "id::%s AND type:dxp", analysisQuery);
        }

        /*
         * Step II - search by the title taken from the last node of the decoded path
         */
        else if (analysisQuery != null) {

            try {
                // Plus signs become "%2b" before decoding so they survive as literal "+".
                // Otherwise URLDecoder would turn "Sales+Q1" into "Sales Q1".
                String decodedQuery = URLDecoder.decode(analysisQuery.replaceAll("\\+", "%2b"), "UTF-8");

                String analysisPath = decodedQuery;

                if (!analysisPath.startsWith("/")) {
                    analysisPath = "/" + analysisPath;
                }

                // A leading slash is added before splitting, so "Sales/Report" splits into "",
                // "Sales" and "Report", and the last element "Report" becomes the title. A lone
                // "/" splits into an empty array, which takes the error branch.
                String[] paths = analysisPath.split("/");

                if (paths.length > 0) {
                    // This may set analysisQuery to null when the last node is blank.
                    analysisQuery = this.searchExpressionForAnalysisTitle(paths[paths.length-1]);

                } else {
                    SFApplication.getSharedInstance().getLog().error(SFLibraryRequest.TAG,
                            "searchForAnalysis: query is not a valid document path");
                }

            } catch (UnsupportedEncodingException unsupportedEncondingException) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                // If it does, the query is searched unchanged.
                SFApplication.getSharedInstance().getLog().error(SFLibraryRequest.TAG,
                        "searchForAnalysis: query is not URL encoded",
                        unsupportedEncondingException);
            }
        }

        // Analysis searches are limited to dxp items, allow up to 1000 results and have no path
        // restriction.
        return searchForPattern(analysisQuery, null, new String[]{"spotfire.dxp"}, 1000);
    }

    /**
     * @param folderId - folder to list, "root" when null or empty
     * @return
     */
    public SFLibraryRequest folderInfo(String folderId) {

        this.path = "rest/library/folderInfo";
        this.method = SFLibraryRequestMethodType.JSONPOST;

        // A null id becomes "root". Any other id is trimmed, and a blank one also becomes "root"
        // below.
        folderId = (folderId == null) ? "root" : folderId.trim();

        if (folderId.length() > 0) {

            try {

                // The result of this parse does not change folderId, so an id that is not a UUID
                // is still sent unchanged.
                UUID.fromString(folderId);

            } catch (IllegalArgumentException exception) { }

        } else {

            folderId = "root";
        }

        if (this.parameters == null) {
            this.parameters = new HashMap<String, Object>();
        }

        this.parameters.clear();
        this.parameters.put("folderId", folderId);
        // The item types are always analyses and folders and cannot be set by callers.
        this.parameters.put("types", new String[]{"spotfire.dxp", "spotfire.folder"});

        return this;
    }

    /**
     * @param itemId - id of the item to render; appended to the path only if it is a valid uuid
     * @return
     */
    public SFLibraryRequest previewImage(String itemId) {

        this.path = "rest/library/renderPreview";
        this.method = SFLibraryRequestMethodType.GET;

        // The id is appended only when it parses as a UUID, giving "rest/library/renderPreview/"
        // plus the id. A null or invalid id leaves the bare path.
        if (itemId != null) {

            itemId = itemId.trim();

            try {

                UUID.fromString(itemId);
                this.path = String.format("%s/%s", this.path, itemId);

            } catch (IllegalArgumentException exception) { }
        }

        return this;
    }
}
