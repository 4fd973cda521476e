// Stand-in for the app's server (part 3): integrated (NTLM) and OAuth2 sign-in, and the certificate of a
// server the device does not trust. NTLM: the server side of the NTLMv2 handshake; the client's response
// is checked against the user's password. OAuth2: an authorization page (form sign-in, redirect to the
// app's scheme with code and state), a token endpoint (code + PKCE S256 code_verifier -> access token)
// and Bearer tokens that the library service accepts.
package stubs.server;

import com.google.gson.JsonObject;

import org.bouncycastle.crypto.digests.MD4Digest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StubAuth {
    static final String INTEGRATED = "integrated-authentication", OAUTH2 = "sf-oauth2";
    private static final String TARGET = "STUB";
    private static final Path UNTRUSTED = Paths.get("target/stub-untrusted.p12");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** NTLM challenges per client connection (remote address), OAuth2 codes and access tokens. */
    private static final Map<String, byte[]> CHALLENGES = new ConcurrentHashMap<>();
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private StubAuth() {}

    /** Manifest lines inside server-info for the given modes. */
    static String serverInfo(java.util.List<String> modes, String root) {
        return modes.contains(OAUTH2) ? "<oauth2-authorization-endpoint>/" + root + "/oauth2/authorize</oauth2-authorization-endpoint>"
                + "<oauth2-token-endpoint>/" + root + "/oauth2/token</oauth2-token-endpoint>" : "";
    }

    /** The user a Bearer token was issued to, or null. */
    static String bearerUser(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? TOKENS.get(authorization.substring(7)) : null;
    }

    /** Answers the sign-in requests of the modes this server offers; false when the request is not one. */
    static boolean handle(StubServer.Call call, java.util.List<String> modes, StubLibrary library) throws IOException {
        if (modes.contains(INTEGRATED) && call.sub.isEmpty() && call.method.equals("GET")) {
            ntlm(call, library);
        } else if (modes.contains(OAUTH2) && call.is("GET", "oauth2/authorize")) {
            Map<String, String> q = query(call);
            StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"/" + call.root + "/oauth2/authorize\">");
            for (String k : new String[] {"client_id", "redirect_uri", "state", "code_challenge", "code_challenge_method"}) {
                html.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(q.getOrDefault(k, "").replaceAll("[<>&\"]", "")).append("\">");
            }
            html.append("<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form></body></html>");
            call.send(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
        } else if (modes.contains(OAUTH2) && call.is("POST", "oauth2/authorize")) {
            Map<String, String> f = call.form();
            String redirect = f.getOrDefault("redirect_uri", "") + "?state=" + URLEncoder.encode(f.getOrDefault("state", ""), StandardCharsets.UTF_8);
            // PKCE also defines a plain method, but this stub accepts only S256 and answers
            // anything else with error=access_denied, where RFC 7636 has a server that does not
            // support the requested method answer invalid_request.
            if (library.checkPassword(f.getOrDefault("username", ""), f.getOrDefault("password", "")) && "S256".equals(f.get("code_challenge_method"))) {
                String code = HexFormat.of().formatHex(random(16));
                CODES.put(code, new String[] {f.get("username"), f.get("code_challenge"), f.get("redirect_uri"), f.get("client_id")});
                redirect += "&code=" + code;
            } else {
                redirect += "&error=access_denied";
            }
            call.exchange.getResponseHeaders().set("Location", redirect);
            call.send(302, "text/plain", new byte[0]);
        } else if (modes.contains(OAUTH2) && call.is("POST", "oauth2/token")) {
            Map<String, String> f = call.form();
            String[] grant = CODES.remove(f.getOrDefault("code", ""));
            JsonObject answer = new JsonObject();
            if (grant == null || !"authorization_code".equals(f.get("grant_type")) || !grant[1].equals(s256(f.getOrDefault("code_verifier", "")))
                    || !grant[2].equals(f.get("redirect_uri")) || !grant[3].equals(f.get("client_id"))) {
                answer.addProperty("error", "invalid_grant");
                call.json(400, answer);
            } else {
                String token = HexFormat.of().formatHex(random(24));
                TOKENS.put(token, grant[0]);
                answer.addProperty("access_token", token);
                answer.addProperty("token_type", "Bearer");
                // Under RFC 6749, expires_in tells the client the token lasts 3600 seconds, but
                // this stub never removes a token from TOKENS, so bearerUser keeps accepting it
                // for as long as the process runs.
                answer.addProperty("expires_in", 3600);
                call.json(200, answer);
            }
        } else {
            return false;
        }
        return true;
    }

    /** GET ROOT[/]: signed in -> 200; else the NTLM handshake (Type 1 -> Type 2 challenge, Type 3 checked -> 200 + session). */
    private static void ntlm(StubServer.Call call, StubLibrary library) throws IOException {
        String auth = call.header("Authorization"), client = call.exchange.getRemoteAddress().toString();
        byte[] message = auth != null && auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5).trim()) : null;
        if (call.user() != null && message == null) {
            call.send(200, "text/html; charset=utf-8", "<html><body>Signed in</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String challenge = "NTLM";
        if (message != null && message.length > 12 && message[8] == 1) {
            byte[] nonce = random(8);
            CHALLENGES.put(client, nonce);
            challenge = "NTLM " + Base64.getEncoder().encodeToString(type2(nonce));
        } else if (message != null && message.length > 64 && message[8] == 3) {
            String user = verifiedUser(message, CHALLENGES.remove(client), library);
            if (user != null) {
                call.login(user);
                call.send(200, "text/html; charset=utf-8", "<html><body>Signed in</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        call.exchange.getResponseHeaders().set("WWW-Authenticate", challenge);
        call.send(401, "text/plain", "sign-in required".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(StubServer.Call call) {
        Map<String, String> q = new java.util.HashMap<>();
        String raw = call.exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static byte[] type2(byte[] nonce) {
        byte[] target = TARGET.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer info = ByteBuffer.allocate(4 + target.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        info.putShort((short) 2).putShort((short) target.length).put(target).putInt(0); // NetBIOS domain name, end of list
        ByteBuffer b = ByteBuffer.allocate(48 + target.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        b.putShort((short) target.length).putShort((short) target.length).putInt(48);
        b.putInt(0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00010000 | 0x00080000 | 0x00800000); // unicode, target, NTLM, sign, domain, ESS, target info
        b.put(nonce).putLong(0);
        b.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(48 + target.length);
        return b.put(target).put(info.array()).array();
    }

    /** The user of a Type 3 message whose NTLMv2 response matches the one computed from that user's password, or null. */
    private static String verifiedUser(byte[] m, byte[] nonce, StubLibrary library) {
        ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
        byte[] nt = field(b, 20), domain = field(b, 28), user = field(b, 36);
        String name = new String(user, StandardCharsets.UTF_16LE), password = library.password(name);
        if (nonce == null || password == null || nt.length <= 16) return null;
        MD4Digest md4 = new MD4Digest();
        byte[] pw = password.getBytes(StandardCharsets.UTF_16LE), ntHash = new byte[16];
        md4.update(pw, 0, pw.length);
        md4.doFinal(ntHash, 0);
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        for (String dom : new String[] {new String(domain, StandardCharsets.UTF_16LE), TARGET}) {
            byte[] v2 = hmac(ntHash, (name.toUpperCase(Locale.ROOT) + dom).getBytes(StandardCharsets.UTF_16LE));
            byte[] proof = hmac(v2, ByteBuffer.allocate(8 + blob.length).put(nonce).put(blob).array());
            if (MessageDigest.isEqual(proof, Arrays.copyOf(nt, 16))) return name;
        }
        return null;
    }

    private static byte[] field(ByteBuffer b, int at) {
        int length = b.getShort(at) & 0xffff, offset = b.getInt(at + 4);
        return offset + length <= b.capacity() ? Arrays.copyOfRange(b.array(), offset, offset + length) : new byte[0];
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** TLS of a server whose own self-signed certificate (made by keytool) is in no trust store. */
    static synchronized SSLContext untrustedContext() {
        try {
            if (!Files.exists(UNTRUSTED)) {
                Files.createDirectories(UNTRUSTED.toAbsolutePath().getParent());
                Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "untrusted", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1, O=Untrusted stub server", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", UNTRUSTED.toString(), "-storepass", "changeit", "-keypass", "changeit")
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (p.waitFor() != 0) throw new IOException("keytool failed to make " + UNTRUSTED);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(UNTRUSTED)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
