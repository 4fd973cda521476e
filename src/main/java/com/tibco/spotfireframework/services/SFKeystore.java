/*
 * Keeps string values encrypted in a private SharedPreferences file, using an RSA key pair held in
 * the Android Keystore under the app's package name as alias. Before each read or write,
 * regenerateKey checks a configured age in seconds; once that age is reached it decrypts every
 * stored value, replaces the key pair and re-encrypts. Values are encrypted with the public key
 * from the alias's certificate and decrypted with the private key, and the ciphertext is stored
 * Base64-encoded. initializeKeyStore creates keys lazily and replaces an entry that is missing,
 * lacks a certificate, or is expired or not yet valid. It uses the OAEP-restricted generator on
 * API 23+ and the older spec on 18–22.
 */
package com.tibco.spotfireframework.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.tibco.spotfireframework.SFApplication;
import com.tibco.spotfireframework.utils.SFExceptionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class SFKeystore {

    private static final String TAG = SFKeystore.class.getName();

    /**
     * The preferences file holds the ciphertexts and, in the same file, the key-write timestamp.
     */
    private static final String KEYSTORE_SETTINGS_NAME             = "kstr";
    /**
     * Stored as epoch milliseconds next to the user values, so regenerateKey has to skip this key
     * when it walks the file.
     */
    private static final String KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN = "lstk";

    /**
     * Validity span of a newly generated key's certificate, counted from the moment it is created.
     */
    private static final int CERTIFICATE_MAX_YEARS                 = 100;

    private String alias = null;
    /**
     * Stays null until initializeKeyStore loads it; encryptString, decryptString and regenerateKey
     * trigger that load lazily.
     */
    private KeyStore keyStore                                      = null;
    private WeakReference<SFApplication> applicationRef            = null;
    /**
     * Chosen to match how the key was generated: OAEP padding on API 23+ (keys are restricted to
     * OAEP there) and PKCS1 padding on 18–22. It is left unset on older releases.
     */
    private String transformationName                              = null;

    public SFKeystore(SFApplication application) {
        applicationRef = new WeakReference<>(application);
        alias = application.getApplicationContext().getPackageName();

        // Logs every security provider and every algorithm it offers at info level. This is
        // diagnostic only and changes no state.
        for (Provider provider : Security.getProviders()) {
            applicationRef.get().getLog().info(TAG, "CRYPTO - Provider: %s", provider.getName());
            for (Provider.Service service : provider.getServices()) {
                applicationRef.get().getLog().info(TAG, "CRYPTO - Algorithm: %s", service.getAlgorithm());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            transformationName = "RSA/ECB/OAEPPadding";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            transformationName = "RSA/ECB/PKCS1Padding";
        }

    }

    /**
     * Returns the decrypted value, or null when nothing is stored under the key. It may rotate the
     * key pair first, so a read can rewrite the whole preferences file.
     */
    public String valueForKey(String key) throws SFKeystoreError {
        SharedPreferences preferences = applicationRef.get().getApplicationContext()
                .getSharedPreferences(KEYSTORE_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new SFKeystoreError(TAG, "valueForKey", "failed to get reference to shared preferences");
        }

        if (key == null || key.length() == 0) {
            throw new SFKeystoreError(TAG, "valueForKey", "empty or null key specified");
        }

        // Rotation runs before the read, so the ciphertext fetched next is the one encrypted with
        // the current key.
        regenerateKey(preferences);

        String encryptedString = preferences.getString(key, null);

        // A missing key returns null without touching the keystore.
        if (encryptedString == null) {
            return null;
        }

        String value = decryptString(encryptedString);
        return value;
    }

    /**
     * Encrypts value under the current key, rotating first if the interval has passed, then writes
     * it synchronously.
     */
    public void storeKeyAndValue(String key, String value) throws SFKeystoreError {
        SharedPreferences preferences = applicationRef.get().getApplicationContext()
                .getSharedPreferences(KEYSTORE_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new SFKeystoreError(TAG, "storeKeyAndValue", "failed to get reference to shared preferences");
        }

        if (key == null || key.length() == 0) {
            throw new SFKeystoreError(TAG, "storeKeyAndValue", "empty or null key specified");
        }

        regenerateKey(preferences);

        // A null or empty value encrypts to null. SharedPreferences treats putString with null as
        // a removal, so storing "" deletes the entry and a later valueForKey returns null.
        String encryptedValue = encryptString(value);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encryptedValue);
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    /**
     * Deletes one entry without rotating the key or touching the keystore.
     */
    public void removeValueForKey(String key) throws SFKeystoreError {
        SharedPreferences preferences = applicationRef.get().getApplicationContext()
                .getSharedPreferences(KEYSTORE_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new SFKeystoreError(TAG, "removeValueForKey", "failed to get reference to shared preferences");
        }

        if (key == null || key.length() == 0) {
            throw new SFKeystoreError(TAG, "removeValueForKey", "empty or null key specified");
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void removeAllValues() throws SFKeystoreError {
        SharedPreferences preferences = applicationRef.get().getApplicationContext()
                .getSharedPreferences(KEYSTORE_SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            throw new SFKeystoreError(TAG, "removeAllValues", "failed to get reference to shared preferences");
        }

        SharedPreferences.Editor editor = preferences.edit();
        // This also erases the key-write timestamp, so the next read or write counts as a first
        // run and restarts the rotation interval. The keystore entry itself is kept.
        editor.clear();
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initializeKeyStore() throws SFKeystoreError {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new SFKeystoreError(TAG, "initializeKeyStore", "requires API 18 or higher");
        }

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before any alias can be
            // queried.
            keyStore.load(null);
        } catch (KeyStoreException e) {
            throw new SFKeystoreError(TAG, "initializeKeyStore", "key store exception", e);
        } catch (NoSuchAlgorithmException e) {
            throw new SFKeystoreError(TAG, "initializeKeyStore", "algorithm not found", e);
        } catch (CertificateException e) {
            throw new SFKeystoreError(TAG, "initializeKeyStore", "certificate exception", e);
        } catch (IOException e) {
            throw new SFKeystoreError(TAG, "initializeKeyStore", "io exception", e);
        }

        if (keyStore != null) {
            try {
                // Despite its name, this flag means "a new key pair is needed", whether the old
                // one is missing or invalid.
                boolean keyExpired = false;
                if (keyStore.containsAlias(alias)) {
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    // An entry without a certificate gives no public key for encryption, so it is
                    // deleted and rebuilt.
                    if (certificate == null) {
                        //Invalid or old keystore, start over
                        keyStore.deleteEntry(alias);
                        keyExpired = true;
                    } else {
                        try {
                            // Checks the certificate against the current time. Both failure cases
                            // delete the entry so that a fresh pair can take the alias.
                            certificate.checkValidity();
                        } catch (CertificateExpiredException e) {
                            keyStore.deleteEntry(alias);
                            keyExpired = true;
                        } catch (CertificateNotYetValidException e) {
                            keyStore.deleteEntry(alias);
                            keyExpired = true;
                        }
                    }
                } else {
                    keyExpired = true;
                }

                // API levels below 18 have already thrown at the top, so one of these branches
                // always runs.
                if (keyExpired) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        createNewKey23(keyStore);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        createNewKey18(keyStore);
                    }

                }


            } catch (KeyStoreException e) {
                throw new SFKeystoreError(TAG, "initializeKeyStore", "key store exception", e);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    private void createNewKey23(KeyStore keystore) throws SFKeystoreError {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new SFKeystoreError(TAG, "createNewKey23", "requires API 23 or higher");
        }

        Calendar startCal = Calendar.getInstance();  //current date/time
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.YEAR, CERTIFICATE_MAX_YEARS);

        // These restrictions are enforced by the keystore. The OAEPParameterSpec built in
        // encryptString and decryptString uses SHA-256 as its main digest to match them.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT).setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setKeyValidityStart(startCal.getTime())
                .setKeyValidityEnd(endCal.getTime())
                .build();

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            kpg.initialize(spec);
            // The provider stores the generated pair under alias. The returned KeyPair is not
            // needed, because later lookups go through keyStore.
            kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new SFKeystoreError(TAG, "createNewKey23", "algorithm not found", e);
        } catch (NoSuchProviderException e) {
            throw new SFKeystoreError(TAG, "createNewKey23", "provider not found", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SFKeystoreError(TAG, "createNewKey23", "invalid algorithm parameter", e);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void createNewKey18(KeyStore keystore) throws SFKeystoreError {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new SFKeystoreError(TAG, "createNewKey18", "requires API 18 or higher");
        }

        try {
            Calendar startCal = Calendar.getInstance();  //current date/time
            Calendar endCal = Calendar.getInstance();
            endCal.add(Calendar.YEAR, CERTIFICATE_MAX_YEARS);

            // Generate a keyPair
            KeyPairGeneratorSpec spec =
                    new KeyPairGeneratorSpec.Builder(
                            applicationRef.get().getApplicationContext())
                            .setAlias(alias)
                            .setSerialNumber(BigInteger.valueOf(1))
                            .setSubject(new X500Principal("CN=Spotfire App, O=Android Authority"))
                            .setStartDate(startCal.getTime())
                            .setEndDate(endCal.getTime())
                            .build();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();

        } catch (NoSuchAlgorithmException e) {
            throw new SFKeystoreError(TAG, "createNewKey18", "algorithm not found", e);
        } catch (NoSuchProviderException e) {
            throw new SFKeystoreError(TAG, "createNewKey18", "provider not found", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SFKeystoreError(TAG, "createNewKey18", "invalid algorithm parameter", e);
        }

    }

    /**
     * Returns Base64 ciphertext of the UTF-8 bytes of initialString, or null for null or empty
     * input. It loads the keystore first if needed.
     */
    private String encryptString(String initialString) throws SFKeystoreError {
        if (initialString == null || initialString.length() == 0) {
            return null;
        }

        if (keyStore == null) {
            initializeKeyStore();
        }

        PublicKey publicKey = null;

        try {
            // Only the public half is needed to encrypt, and it is read from the alias's
            // certificate.
            publicKey = keyStore.getCertificate(alias).getPublicKey();
        } catch (KeyStoreException e) {
            String stackTrace = new SFExceptionHelper().stackTraceToString(e);
            throw new SFKeystoreError(TAG, "encryptString", "keystore not initialized. Stack trace:\r\n" + stackTrace, e);
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(transformationName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Explicit OAEP parameters: SHA-256 for the main digest and SHA-1 inside MGF1.
                // decryptString builds the same spec, and both sides must agree or decryption
                // fails.
                OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1",
                        new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.ENCRYPT_MODE, publicKey, spec);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SFKeystoreError(TAG, "encryptString", "invalid or missing transformation name", e);
        } catch (NoSuchPaddingException e) {
            throw new SFKeystoreError(TAG, "encryptString", "padding specified in transformation name is not available", e);
        } catch (InvalidKeyException e) {
            throw new SFKeystoreError(TAG, "encryptString", "key is invalid for requested cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SFKeystoreError(TAG, "encryptString", "invalid algorithm parameter for requested cipher", e);
        }

        if (cipher == null) {
            return null;
        }

        byte[] valueAsBytes = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The cipher is finished only when the stream is closed, so the byte array is read
            // after close().
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(initialString.getBytes("UTF-8"));
            cipherOutputStream.close();
            valueAsBytes = outputStream.toByteArray();
        } catch (UnsupportedEncodingException e) {
            throw new SFKeystoreError(TAG, "encryptString", "string encoding not supported", e);
        } catch (IOException e) {
            throw new SFKeystoreError(TAG, "encryptString", "io exception", e);
        }

        if (valueAsBytes == null) {
            return null;
        }

        // DEFAULT flags insert line breaks. decryptString decodes with the same flag, so the two
        // always match.
        return Base64.encodeToString(valueAsBytes, Base64.DEFAULT);

    }

    /**
     * Reverses encryptString: Base64-decodes, decrypts with the alias's private key and decodes
     * the bytes as UTF-8. It returns null for null or empty input.
     */
    private String decryptString(String encryptedString) throws SFKeystoreError {
        if (encryptedString == null || encryptedString.length() == 0) {
            return null;
        }

        if (keyStore == null) {
            initializeKeyStore();
        }

        PrivateKey privateKey = null;

        try {
            // Keys in the Android Keystore take no password, so null is passed.
            privateKey = (PrivateKey) keyStore.getKey(alias, null);
        } catch (KeyStoreException e) {
            String stackTrace = new SFExceptionHelper().stackTraceToString(e);
            throw new SFKeystoreError(TAG, "decryptString", "keystore not initialized. Stack trace:\r\n" + stackTrace, e);
        } catch (NoSuchAlgorithmException e) {
            String stackTrace = new SFExceptionHelper().stackTraceToString(e);
            throw new SFKeystoreError(TAG, "decryptString", "algorithm to get entry cannot be found. Stack trace:\r\n" + stackTrace, e);
        } catch (UnrecoverableEntryException e) {
            String stackTrace = new SFExceptionHelper().stackTraceToString(e);
            throw new SFKeystoreError(TAG, "decryptString", "invalid information provided to get entry. Stack trace:\r\n" + stackTrace, e);
        }

        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance(transformationName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1",
                        new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                cipher.init(Cipher.DECRYPT_MODE, privateKey, spec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new SFKeystoreError(TAG, "decryptString", "invalid or missing transformation name", e);
        } catch (NoSuchPaddingException e) {
            throw new SFKeystoreError(TAG, "decryptString", "padding specified in transformation name is not available", e);
        } catch (InvalidKeyException e) {
            throw new SFKeystoreError(TAG, "decryptString", "key is invalid for requested cipher", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SFKeystoreError(TAG, "decryptString", "algorithm parameter invalid for requested cipher", e);
        }

        if (cipher == null) {
            return null;
        }

        int index = 0;
        byte[] array = null;
        try {
            // Reads the plaintext one byte at a time into a list, then copies it into an array of
            // exactly that length.
            CipherInputStream inputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedString, Base64.DEFAULT)), cipher);
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            while ((nextByte = inputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            inputStream.close();
            index = values.size();
            array = new byte[index];
            for (int i = 0; i < index; i++) {
                array[i] = values.get(i).byteValue();
            }

        } catch (IOException e) {
            throw new SFKeystoreError(TAG, "decryptString", "io exception", e);
        }

        try {
            // UTF-8 matches the encoding used in encryptString.
            String row = new String(array, 0, index, "UTF-8");
            return row;
        } catch (UnsupportedEncodingException e1) {
            throw new SFKeystoreError(TAG, "decryptString", "string encoding not supported", e1);
        }

    }

    /**
     * Rotates the key pair once the configured number of seconds has passed since the last key
     * write. For example, with a setting of 3600 and a last write at T, a call at T+1800 s gives
     * 1800 < 3600 and returns; a call at T+3600 s rotates.
     */
    private void regenerateKey(SharedPreferences preferences) throws SFKeystoreError {
        long millisecondsNow = new Date().getTime();
        long lastKeyWritten = preferences.getLong(KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN, 0);
        // A stored value of 0 means no timestamp yet. The first call records the current time and
        // never rotates.
        if (lastKeyWritten == 0) {
            //first time run, store first key write
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN, millisecondsNow);
            editor.commit();
        } else {

            // Read on every call, so a changed setting takes effect at the next read or write.
            int numberOfSecondsToRegenerateKey = applicationRef.get().getSFSettings().getInt("keystore_certificate_expire_seconds");

            // toSeconds truncates, so 3599.9 s of age counts as 3599.
            long timeInCache = TimeUnit.MILLISECONDS.toSeconds(millisecondsNow - lastKeyWritten);
            if (timeInCache < numberOfSecondsToRegenerateKey) {
                return;
            } else {
                //We need to recreate the key here then re write out the data
                SharedPreferences.Editor editor = preferences.edit();
                // The timestamp is written before re-encryption starts.
                editor.putLong(KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN, millisecondsNow);
                editor.commit();

                //Read all the settings out casting as String
                HashMap<String, String> settingsMap = new HashMap<String, String>();
                // getAll also returns the Long timestamp entry, which the check below skips before
                // getString is called.
                Map<String, ?> allPrefs = preferences.getAll();
                Iterator it = allPrefs.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key.equals(KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN)) {
                        continue;
                    }

                    // Every value is decrypted with the old key and kept in memory, because the
                    // old key is deleted next.
                    String value = decryptString(preferences.getString(key, null));
                    settingsMap.put(key, value);
                }

                if (keyStore == null) {
                    initializeKeyStore();
                }

                //Remove existing alias info from keystore
                try {
                    if (keyStore.containsAlias(alias)) {
                        // Removing the alias makes the following initializeKeyStore see it as
                        // absent and generate a new pair.
                        keyStore.deleteEntry(alias);
                    }
                } catch (KeyStoreException e) {
                    throw new SFKeystoreError(TAG, "initializeKeyStore", "key store exception", e);
                }

                //Recreate keystore alias entry, then re-encrypt the settings with the new key
                initializeKeyStore();

                Iterator itWite = settingsMap.keySet().iterator();
                while (itWite.hasNext()) {
                    String key = (String) itWite.next();
                    if (key.equals(KEYSTORE_SETTINGS_KEY_LASTKEYWRITTEN)) {
                        continue;
                    }

                    // Each value is encrypted with the new key and committed on its own. A null
                    // value encrypts to null, which removes that entry.
                    String encryptedString = encryptString(settingsMap.get(key));
                    SharedPreferences.Editor editorWrite = preferences.edit();
                    editorWrite.putString(key, encryptedString);
                    editorWrite.commit();
                }

            }
        }
    }
}
