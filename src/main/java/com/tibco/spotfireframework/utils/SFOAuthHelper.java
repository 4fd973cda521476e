package com.tibco.spotfireframework.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Helper class for the OAuth "PKCE" (Proof Key for Code Exchange) specification.
 */
public class SFOAuthHelper {

    private static final String US_ASCII = "US-ASCII";
    private static final String SHA_256 = "SHA-256";

    /**
     * Generates a map of items which are needed in the beginning of the OAuth handshake.
     */
    public HashMap<String, String> generateOAuthFactors() {
        // Holds "verifier", "challenge" and "state". The challenge goes with the authorization
        // request; the verifier is kept for the token request; state is matched against the
        // redirect.
        HashMap<String, String> factors = new HashMap<>();
        String codeVerifier = generateCodeVerifier();
        factors.put("verifier", codeVerifier);
        factors.put("challenge", generateCodeChallenge(codeVerifier));
        factors.put("state", generateState());
        return factors;
    }

    /**
     * Generate a 32 byte secure random state value.
     */
    private String generateState() {
        SecureRandom secureRandom = new SecureRandom();
        final byte[] guid = new byte[32];
        secureRandom.nextBytes(guid);
        // 32 bytes encode to 43 characters without padding.
        return Base64.encodeToString(guid, GetBase64SafeUrlMode());
    }

    /**
     * Generate a 48 byte, high entropy Code Verifier.
     *
     * This is a cryptographically random string, encoded with URL safe Base64.
     */
    private String generateCodeVerifier() {
        SecureRandom secureRandom = new SecureRandom();
        final byte[] verifier = new byte[48];
        secureRandom.nextBytes(verifier);
        // 48 bytes encode to exactly 64 URL-safe characters, inside the 43 to 128 character range
        // PKCE allows for a verifier.
        return Base64.encodeToString(verifier, GetBase64SafeUrlMode());
    }

    /**
     * ASCII encode and hash the verifier to generate a Code Challenge from the Code Verifier.
     */
    private String generateCodeChallenge(String verifier) {
        byte[] codeVerifierASCIIBytes = getASCIIBytes(verifier);
        byte[] signature = getSHA256(codeVerifierASCIIBytes);
        // SHA-256 yields 32 bytes, which encode to a 43 character challenge.
        return getBase64String(signature);
    }

    /**
     * Base 64 encode a Code Challenge (using URL safe encoding).
     */
    private String getBase64String(byte[] input) {
        return Base64.encodeToString(input, GetBase64SafeUrlMode());
    }

    /**
     * Convert a string to a US ASCII byte array.
     */
    private byte[] getASCIIBytes(String s) {
        byte[] b = null;
        try {
            // The verifier holds only base64url characters, so the ASCII conversion loses nothing.
            b = s.getBytes(US_ASCII);
        } catch (UnsupportedEncodingException uee) {
            throw new IllegalStateException("Could not convert string to an ASCII byte array", uee);
        }
        return b;
    }

    /**
     * Generate a hash of byte array input using SHA-256.
     */
    private byte[] getSHA256(byte[] input) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance(SHA_256);
            sha256.update(input, 0, input.length);
            return sha256.digest();
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalStateException("Failed to get SHA-256 signature", nsae);
        }
    }

    /**
     * Returns the Base64 mode: URL safe, without padding and without line wrapping.
     */
    private int GetBase64SafeUrlMode()
    {
        int mode = Base64.URL_SAFE;
        // Dropping '=' padding and line breaks lets these values go into URLs and query parameters
        // unescaped.
        mode |= Base64.NO_PADDING;
        mode |= Base64.NO_WRAP;
        return mode;
    }
}
