/*
 * Stand-in for the device's keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks: a plain
 * in-memory provider of that name with what the app's keystore service uses: KeyStore "AndroidKeyStore"
 * (load(null), containsAlias, getCertificate, getKey, deleteEntry) and KeyPairGenerator "RSA" that takes a
 * KeyGenParameterSpec and keeps the new pair (with a self-signed certificate, the spec's certificate dates)
 * under the spec's alias.
 * Keys stay in memory: a fresh provider is a fresh device. Installed by Host.setUp().
 */
package stubs.host;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.bouncycastle.asn1.DERNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    /** Replaces any earlier provider of this name with an empty one (a fresh device). */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;

        Store(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override public void engineLoad(KeyStore.LoadStoreParameter param) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificateChain() : null; }
        @Override public Certificate engineGetCertificate(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Throws here. Android's keystore instead accepts imported keys and certificates through
         * setEntry with a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;
        private KeyGenParameterSpec spec;

        Generator(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            // The spec's purposes, digests, paddings and user-authentication settings are ignored
            // here. Android's keystore restricts what each key may be used for according to them.
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                Certificate cert = selfSigned(pair, spec.getCertificateNotBefore(), spec.getCertificateNotAfter());
                // The stored private key can be read out here. Android's keystore keys cannot be
                // extracted, and their getEncoded gives null.
                entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private static Certificate selfSigned(KeyPair pair, Date start, Date end) throws Exception {
            AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            // Subject and serial number are fixed here, ignoring the spec's certificate subject
            // and serial number, which Android's keystore writes into the certificate.
            X500Name name = new X500Name("CN=stand-in key");
            V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(BigInteger.ONE));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(start));
            tbs.setEndDate(new Time(end));
            tbs.setSignature(sha256Rsa);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            byte[] body = tbs.generateTBSCertificate().getEncoded();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(body);
            ASN1EncodableVector cert = new ASN1EncodableVector();
            cert.add(tbs.generateTBSCertificate());
            cert.add(sha256Rsa);
            cert.add(new DERBitString(signer.sign()));
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getEncoded()));
        }
    }
}
