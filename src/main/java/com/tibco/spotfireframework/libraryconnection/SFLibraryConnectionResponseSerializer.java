/*
 * Turns one HTTP response into a typed value, chosen in the constructor from the MIME type, status
 * code and request path, and records the kind chosen in contentType. A 200 XML manifest becomes an
 * SFManifest; JSON becomes a folder, a search item array or a generic JSONObject; a 200 image
 * becomes an SFBitmap; a PDF becomes raw bytes. The helper that runs reads the stream and closes
 * it. When no branch yields content, the constructor falls back to reading the body as text.
 */
package com.tibco.spotfireframework.libraryconnection;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tibco.spotfireframework.models.SFBitmap;
import com.tibco.spotfireframework.models.SFLibraryFolder;
import com.tibco.spotfireframework.models.SFLibraryItem;
import com.tibco.spotfireframework.models.SFManifest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class SFLibraryConnectionResponseSerializer
{
    /**
     * Passed as the source of every SFLibraryConnectionError raised in this class.
     */
    private static final String TAG = SFLibraryConnectionResponseSerializer.class.getCanonicalName();

    /**
     * Stays none when no branch matches and the fallback text is empty.
     */
    private SFLibraryConnectionResponseContentType contentType;
    /**
     * Holds an SFManifest, SFLibraryFolder, SFLibraryItem[], JSONObject, SFBitmap, byte[] or
     * String, matching contentType.
     */
    private Object responseContent;

    /**
     * Callers cast the result according to getContentType.
     */
    public Object getResponseContent() {
        return this.responseContent;
    }

    public SFLibraryConnectionResponseContentType getContentType() {
        return this.contentType;
    }

    /**
     * SFLibraryConnectionResponseSerializer constructor
     *
     * @param statusCode
     * @param mimeType
     * @param requestUrl
     * @param inputStream
     * @throws SFLibraryConnectionError
     */
    public SFLibraryConnectionResponseSerializer(int statusCode, String mimeType, URL requestUrl, InputStream inputStream) throws SFLibraryConnectionError {

        // These defaults are set first so that a branch that does not match leaves content null,
        // which sends control to the text fallback below.
        this.contentType = SFLibraryConnectionResponseContentType.none;
        this.responseContent = null;

        // A null or empty MIME type skips all typed parsing and goes straight to the text
        // fallback.
        if (mimeType != null && mimeType.length() > 0) {

            // The checks test for a case-insensitive substring, so both "application/xml" and
            // "text/xml; charset=utf-8" match, and the first matching check wins.
            if (mimeType.toLowerCase().contains("xml")) {

                // Only a 200 response on a path containing "/manifest" is parsed. Other XML falls
                // through to the text fallback. requestUrl must be non-null on this path.
                if (statusCode == HttpURLConnection.HTTP_OK && requestUrl.getPath().toLowerCase().contains("/manifest")) {

                    this.contentType = SFLibraryConnectionResponseContentType.manifest;
                    this.responseContent = this.manifestFromStream(inputStream);

                }

            } else if (mimeType.toLowerCase().contains("json")) {

                // JSON on a non-200 status is still parsed as a generic JSONObject (see the else
                // branch), so error bodies stay structured.
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    // The path is lower-cased first, so "rest/library/folderInfo" as built by
                    // SFLibraryRequest matches "/folderinfo".
                    if (requestUrl.getPath().toLowerCase().contains("/folderinfo")) {

                        this.contentType = SFLibraryConnectionResponseContentType.folderinfo;
                        this.responseContent = this.libraryFolderFromStream(inputStream);

                    } else if (requestUrl.getPath().toLowerCase().contains("/search")) {

                        // Search responses are read as an array of library items.
                        this.contentType = SFLibraryConnectionResponseContentType.search;
                        this.responseContent = this.librarySearchFromStream(inputStream);

                    } else {

                        // JSON from any other 200 endpoint is kept as a generic JSONObject.
                        this.contentType = SFLibraryConnectionResponseContentType.json;
                        this.responseContent = this.jsonFromStream(inputStream);

                    }

                } else {

                    this.contentType = SFLibraryConnectionResponseContentType.json;
                    this.responseContent = this.jsonFromStream(inputStream);

                }

            } else if (mimeType.toLowerCase().contains("image")) {

                // An image on a non-200 status is not decoded and falls through to the text
                // fallback.
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    this.contentType = SFLibraryConnectionResponseContentType.image;
                    this.responseContent = new SFBitmap(inputStream);
                }

            } else if (mimeType.toLowerCase().contains("/pdf")) {

                // A PDF is taken whatever the status code, and the body is kept as bytes.
                this.contentType = SFLibraryConnectionResponseContentType.pdf;
                this.responseContent = bytesFromStream(inputStream);
            }
        }

        // This runs when no branch matched, or when a JSON helper returned null because the body
        // was empty.
        if (this.responseContent == null) {

            String text = this.textFromStream(inputStream);
            this.responseContent = text;

            // An empty body leaves contentType at none, with an empty string as the content.
            if (text != null && text.length() > 0) {
                this.contentType = SFLibraryConnectionResponseContentType.text;
            }
        }
    }

    /**
     * Parse manifest XML input stream into manifest object
     *
     * @param inputStream
     * @return
     * @throws SFLibraryConnectionError
     */
    private SFManifest manifestFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        // Each parser failure type maps to an SFLibraryConnectionError with its own message
        // prefix, so callers only ever catch that one exception type.
        SFManifest result;

        try {

            result = new SFManifest(inputStream);

        } catch (ParserConfigurationException parserConfigurationException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "manifestFromStream",
                    String.format(Locale.US,
                            "failed to parse manifest: %s",
                            parserConfigurationException.getMessage()));

        } catch (SAXException saxException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "manifestFromStream",
                    String.format(Locale.US,
                            "malformed manifest: %s",
                            saxException.getMessage()));

        } catch (IOException ioException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "manifestFromStream",
                    String.format(Locale.US,
                            "failed to read manifest: %s",
                            ioException.getMessage()));

        } finally {

            // The stream is closed on both success and failure. An error thrown while closing
            // replaces any parse error already propagating.
            try {

                inputStream.close();

            } catch (IOException ioException) {

                throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                        "manifestFromStream",
                        String.format(Locale.US,
                                "failed to close input stream: %s",
                                ioException.getMessage()));
            }
        }

        return result;
    }

    /**
     * Read bytes from stream, and store it in buffer
     * @param inputStream
     * @return
     * @throws SFLibraryConnectionError
     */
    private byte[] bytesFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        // The whole body is buffered in memory before it is returned.
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        /* read response body from input stream */
        byte[] buffer = new byte[1024];
        int bytesRead;

        try {

            // Reads 1024-byte chunks until read returns -1 and writes only the bytes read. For
            // example, a 2500-byte body is written as 1024, 1024 and then 452 bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, bytesRead);
            }

        } catch (IOException ioException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "bytesFromStream",
                    String.format(Locale.US,
                            "failed to read response body from stream: %s",
                            ioException.getMessage()));

        } finally {

            try {
                inputStream.close();
            } catch (IOException ioException) {

                throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                        "bytesFromStream",
                        String.format(Locale.US,
                                "failed to close input stream, %s",
                                ioException.getMessage()));

            }
        }

        // An empty body yields a zero-length array rather than null, so a PDF response always
        // keeps contentType pdf.
        return result.toByteArray();
    }

    /**
     * Read text from stream and return the text
     * @param inputStream
     * @return
     * @throws SFLibraryConnectionError
     */
    private String textFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        // After a normal return this is never null, because the only path that skips the
        // assignment throws.
        String result = null;

        try {

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            /* read lines of text from input stream and concatenate on result string builder */
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // readLine strips line terminators and lines are joined with no separator, so "a\nb"
            // comes back as "ab". InputStreamReader here decodes using the platform default
            // charset.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            // Closing the reader also closes inputStream. The second close in the finally block
            // then has no effect, per the Closeable contract.
            bufferedReader.close();

            result = stringBuilder.toString();

        } catch (IOException ioException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "textFromStream",
                    String.format(Locale.US,
                            "failed to read response body from stream: %s",
                            ioException.getMessage()));

        } finally {

            try {

                inputStream.close();

            } catch (IOException ioException) {

                throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                        "textFromStream",
                        String.format(Locale.US,
                                "failed to close input stream: %s",
                                ioException.getMessage()));

            }
        }

        return result;
    }

    private SFLibraryFolder libraryFolderFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        // Stays null for an empty body, which sends the constructor to its text fallback.
        SFLibraryFolder result = null;
        Gson gson;

        try {

            String text = this.textFromStream(inputStream);

            if (text != null && text.length() > 0) {

                gson = new Gson();
                // Gson maps the JSON fields onto SFLibraryFolder by field name. Malformed input
                // surfaces as JsonSyntaxException, which is caught below.
                result = gson.fromJson(text, SFLibraryFolder.class);
            }

        } catch (JsonSyntaxException jsonSyntaxException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "libraryFolderFromStream",
                    String.format(Locale.US,
                            "malformed JSON found: %s",
                            jsonSyntaxException.getMessage()));

        }

        return result;
    }

    private SFLibraryItem[] librarySearchFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        // Starts as an empty array, so an empty body yields zero items instead of null.
        SFLibraryItem[] result = new SFLibraryItem[0];
        Gson gson;

        try {

            String text = this.textFromStream(inputStream);

            if (text != null && text.length() > 0) {

                gson = new Gson();
                // The body must be a top-level JSON array.
                result = gson.fromJson(text, SFLibraryItem[].class);
            }

        } catch (JsonSyntaxException jsonSyntaxException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "librarySearchFromStream",
                    String.format(Locale.US,
                            "malformed JSON found: %s",
                            jsonSyntaxException.getMessage()));

        }

        return result;
    }

    /**
     * This method is public, unlike the other helpers, and returns null for an empty body.
     */
    public JSONObject jsonFromStream(InputStream inputStream) throws SFLibraryConnectionError {

        JSONObject result = null;

        try {

            String text = this.textFromStream(inputStream);

            if (text != null && text.length() > 0) {
                // The body must be a JSON object. A top-level array raises JSONException, which
                // becomes an SFLibraryConnectionError.
                result = new JSONObject(text);
            }

        } catch (JSONException jsonException) {

            throw new SFLibraryConnectionError(SFLibraryConnectionResponseSerializer.TAG,
                    "jsonFromStream",
                    String.format(Locale.US,
                            "malformed JSON found: %s",
                            jsonException.getMessage()));

        }

        return result;
    }
}
