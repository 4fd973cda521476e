/*
 * Wraps an SSLSocketFactory so that every socket it creates has only TLSv1.2 enabled, and builds
 * TLSv1.2 factories for it through a static helper. getSocketFactory makes the inner factory from
 * a fresh SSLContext, optionally with a trust manager that accepts any certificate chain, and the
 * constructor takes that factory. Every cipher-suite query and createSocket overload then
 * delegates to the inner factory and restricts the resulting socket's protocols. The wrapper holds
 * no state besides the inner factory.
 */
package com.tibco.spotfireframework.libraryconnection;

import com.tibco.spotfireframework.SFApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SFCustomSSLSocketFactory extends SSLSocketFactory {

    private static final String TAG = SFCustomSSLSocketFactory.class.getCanonicalName();

    /**
     * Inner factory that does the real work; every override dereferences it, so a null here makes
     * each call throw NullPointerException, and a null returned by getSocketFactory must not be
     * passed to the constructor.
     */
    private SSLSocketFactory sslSocketFactory;

    public SFCustomSSLSocketFactory(SSLSocketFactory sfSocketFactory) {
        this.sslSocketFactory = sfSocketFactory;
    }

    /**
     * Returns a TLSv1.2 factory, or null when the context cannot be created or initialised; the
     * failure is only logged, not thrown, so callers must check for null.
     */
    public static SSLSocketFactory getSocketFactory(boolean trustAllCert) {

        // Its two check methods return without throwing, so any chain passes them; this array is
        // only installed when trustAllCert is true.
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) {
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }
        };

        SSLSocketFactory sslSocketFactory = null;
        SSLContext sslContext;
        try {

            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null trust-manager
            // array makes the context use the platform's default trust managers, so trustAllCert
            // false keeps the default certificate validation.
            sslContext.init(null, trustAllCert ? trustAllCerts : null, new java.security.SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "getSocketFactory", "failed to create SSL connection", e);
        } catch (KeyManagementException e) {
            SFApplication.getSharedInstance().getLog().error(TAG, "getSocketFactory", "failed to create SSL connection", e);
        }
        return sslSocketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return sslSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public SSLSocket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The cast holds because the inner factory is an SSLSocketFactory; setting the enabled
        // protocols afterwards limits the handshake to TLSv1.2 even if the platform enables others
        // by default.
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // These overloads connect before the protocol list is set, which still takes effect
        // because the TLS handshake only starts on the first read, write or startHandshake call.
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port, localHost, localPort);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        return socket;
    }
}
