/*
 * Accepts every host name during TLS hostname verification. It logs each host at info level and
 * then approves it.
 */
package com.tibco.spotfireframework.libraryconnection;

import com.tibco.spotfireframework.SFApplication;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 *
 *  Faking host name verification to trust all endpoints when invalid SSL certificates are used
 *
 */

public class SFNullHostNameVerifier implements HostnameVerifier
{
    private static final String TAG = SFNullHostNameVerifier.class.getCanonicalName();

    @Override
    public boolean verify(String hostname, SSLSession session)
    {
        SFApplication.getSharedInstance().getLog().info(SFNullHostNameVerifier.TAG,
                "approving invalid cetificate for: %s",
                hostname);

        // Returning true accepts the connection whatever the session's certificate contains.
        return true;
    }
}
