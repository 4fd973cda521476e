package com.tibco.spotfireframework.libraryconnection;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * Encapsulates a response to a library connection request
 */
public class  SFLibraryConnectionResponse implements Serializable
{
    private static final String TAG = SFLibraryConnectionResponse.class.getName();


    private int status = 0;
    private String message = null;
    /**
     * Stays none unless content is deserialized and its type set.
     */
    private SFLibraryConnectionResponseContentType contentType = SFLibraryConnectionResponseContentType.none;

    private Object content = null;
    private Map<String, String> headers = null;
    private Object userData = null;
    /**
     * Either null or a non-blank string.
     */
    private String xsrfToken = null;

    /**
     *
     * @private
     *
     * Object instantiation requires an HTTP status code from a response
     *
     * @param responseStatus HTTP status code
     */
    public SFLibraryConnectionResponse(int responseStatus)
    {
        status = responseStatus;
    }

    /**
     * get status code
     *
     * @return status code of response
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * get message
     *
     * @return message if one was set for this response
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * set message
     *
     * @param value the message for this response
     */
    public void setMessage(String value)
    {
        message = value;
    }

    public Object getContent()
    {
        return content;
    }

    /**
     * set content
     *
     * @param value the content for this response
     */
    public void setContent(Object value)
    {
        content = value;
    }

    /**
     * get content type
     *
     * @return the response content type
     */
    public SFLibraryConnectionResponseContentType getContentType()
    {
        return contentType;
    }

    /**
     * set content type
     *
     * @param value the content type for this response
     */
    public void setContentType(SFLibraryConnectionResponseContentType value)
    {
        contentType = value;
    }

    /**
     * get headers
     *
     * @return Map of header objects
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    /**
     * set response headers
     *
     * @param responseHeaders the headers for this response
     */
    public void setHeaders(Map<String, String> responseHeaders)
    {
        headers = responseHeaders;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void setUserData(Object value)
    {
        userData = value;
    }

    public String getXSRFToken()
    {
        return xsrfToken;
    }

    public void setXSRFToken(String value)
    {
        // A blank value such as "  " becomes null. A non-blank value is kept untrimmed, so " abc "
        // stays as it is.
        xsrfToken = (null == value || value.trim().length() <= 0) ? null : value;
    }

    /**
     * headers must have been set before calling this, since keySet is read unconditionally.
     * Example: "{response: 200, message: none content: json headers: [...]}".
     */
    @Override
    public String toString()
    {
        String message = this.message == null || this.message.length() == 0 ? "none" : this.message;
        // For 301 or 302 with a Location header, the message becomes "redirected to '<location>'".
        if (this.status == HttpURLConnection.HTTP_MOVED_PERM || this.status == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            if (this.headers.containsKey("Location"))
            {
                String locationHeader = this.headers.get("Location");
                message = String.format(Locale.US, "redirected to '%s'", locationHeader);
            }
        }

        String statusString = String.format(Locale.US, "{response: %d, message: %s content: %s headers: [%s]}",
                this.status,
                message,
                this.contentType.name(),
                this.headers.keySet().toString());

        return statusString;
    }
}
