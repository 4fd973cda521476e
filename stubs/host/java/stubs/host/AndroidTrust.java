/*
 * Stand-in for Android's default trust manager: the JVM's own (PKIX, SunJSSE) wrapped so that a server
 * certificate without a trusted anchor fails with Android's words, "java.security.cert.CertPathValidatorException:
 * Trust anchor for certification path not found.", which the app looks for (the JVM says "PKIX path building
 * failed ..."). Installed by Host.setUp() as the first provider of TrustManagerFactory "PKIX".
 */
package stubs.host;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509ExtendedTrustManager;

public final class AndroidTrust extends Provider {
    private AndroidTrust() {
        super("AndroidTrust", "1.0", "Stand-in for Android's default trust manager");
        putService(new Service(this, "TrustManagerFactory", "PKIX", Factory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                return new Factory();
            }
        });
    }

    public static void install() {
        Security.removeProvider("AndroidTrust");
        Security.insertProviderAt(new AndroidTrust(), 1);
    }

    static final class Factory extends TrustManagerFactorySpi {
        private final TrustManagerFactory jvm;

        Factory() throws NoSuchAlgorithmException {
            try {
                // Initialised with no key store, this trusts the JVM's default anchors, not the
                // device's system and user certificates that Android's trust manager uses.
                jvm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            } catch (java.security.NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override
        protected void engineInit(KeyStore ks) throws KeyStoreException {
            jvm.init(ks);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws java.security.InvalidAlgorithmParameterException {
            jvm.init(spec);
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            TrustManager[] managers = jvm.getTrustManagers().clone();
            for (int i = 0; i < managers.length; i++) {
                if (managers[i] instanceof X509ExtendedTrustManager) managers[i] = new Manager((X509ExtendedTrustManager) managers[i]);
            }
            return managers;
        }
    }

    static final class Manager extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager jvm;

        Manager(X509ExtendedTrustManager jvm) {
            this.jvm = jvm;
        }

        /** Android's failure for a chain without a trusted anchor; other failures pass unchanged. */
        private static CertificateException android(CertificateException e) {
            return e.getMessage() != null && e.getMessage().startsWith("PKIX path building failed")
                    ? new CertificateException(new CertPathValidatorException("Trust anchor for certification path not found.")) : e;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                jvm.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                throw android(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            try {
                jvm.checkServerTrusted(chain, authType, socket);
            } catch (CertificateException e) {
                throw android(e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            try {
                jvm.checkServerTrusted(chain, authType, engine);
            } catch (CertificateException e) {
                throw android(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            jvm.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            jvm.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            jvm.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return jvm.getAcceptedIssuers();
        }
    }
}
