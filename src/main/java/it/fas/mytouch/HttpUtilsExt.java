/*
 * Gathers what the page needs to call REST services. CreateKeys makes an RSA pair, wraps the
 * public key in a self-signed certificate built byte by byte with Der and SelfSignedCertificate,
 * and stores both in the PKCS12 file; ReadPublicKey, ReadPrivateKey and Sign load that file again
 * on every call. CallApi builds the URL, copies the headers into a new AsyncHttpClient and hands
 * the answer to the caller's handler. The preference helpers read and write one private
 * SharedPreferences file.
 */
package it.fas.mytouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * What the page needs to call REST services: RSA keys kept by alias, signature, digest, the HTTP
 * date, the request itself (loopj AsyncHttpClient) and the app's string preferences.
 * The keys live in a PKCS12 key-store file in the app's private files folder: the tablet and
 * Robolectric both open it (Robolectric has no AndroidKeyStore).
 */
public class HttpUtilsExt {
    static final String KEYSTOREFILENAME = "mykeys.p12";
    static final char[] KEYSTOREPASSWORD = "mytouch".toCharArray();
    static final String PREFERENCESNAME = "mytouch";

    /**
     * Glo.application must be set before any key call; MyApplication.onCreate does that.
     */
    static File KeyStoreFile() {
        return new File(Glo.application.getFilesDir(), KEYSTOREFILENAME);
    }

    static KeyStore LoadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File f = KeyStoreFile();
        // A missing file gives an empty key store, so the first CreateKeys starts a new file.
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                ks.load(in, KEYSTOREPASSWORD);
            }
        } else ks.load(null, null);
        return ks;
    }

    /** A new RSA 2048 key pair under the alias (replacing any old one), with the self-signed certificate the key store asks for. */
    public static void CreateKeys(String alias) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // The whole store is loaded, the alias's entry replaced and the file rewritten, so other
        // aliases stay in it.
        KeyStore ks = LoadKeyStore();
        ks.setKeyEntry(alias, kp.getPrivate(), KEYSTOREPASSWORD, new Certificate[]{SelfSignedCertificate(alias, kp)});
        try (OutputStream out = new FileOutputStream(KeyStoreFile())) {
            ks.store(out, KEYSTOREPASSWORD);
        }
        Uti.Log("HttpUtilsExt keys created: " + alias);
    }

    public static PublicKey ReadPublicKey(String alias) throws Exception {
        Certificate cert = LoadKeyStore().getCertificate(alias);
        // A null result means the alias has never been created.
        return cert == null ? null : cert.getPublicKey();
    }

    public static PrivateKey ReadPrivateKey(String alias) throws Exception {
        // Null when the alias is absent; Sign then fails in initSign.
        return (PrivateKey) LoadKeyStore().getKey(alias, KEYSTOREPASSWORD);
    }

    public static String ConvertToPemString(PublicKey key) throws Exception {
        String b64 = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // A 392-character Base64 string gives six lines of 64 and one of 8, each ending in a
        // newline.
        for (int i = 0; i < b64.length(); i += 64) sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        return sb.append("-----END PUBLIC KEY-----\n").toString();
    }

    /** SHA256withRSA signature of the text with the alias's private key, Base64. */
    public static String Sign(String text, String alias) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(ReadPrivateKey(alias));
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    public static String CreateDigestToBase64(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /** Sends method protocol://host[:port]endpoint[?query] with the body and headers; the handler gets the answer. */
    public static void CallApi(String method, String protocol, String host, int port, String endpoint, String query, String body, Object unused, Map<String, String> headers, AsyncHttpResponseHandler handler) throws Exception {
        String url = protocol + "://" + host + (port > 0 ? ":" + port : "") + (endpoint == null ? "" : endpoint)
                + (query == null || query.equals("") ? "" : "?" + query);
        Uti.Log("CallApi " + method + " " + url);
        // A new client per call, so headers set here never leak into other requests.
        AsyncHttpClient client = new AsyncHttpClient();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) client.addHeader(h.getKey(), h.getValue());
        }
        // A null body sends no entity.
        StringEntity entity = body == null ? null : new StringEntity(body, "UTF-8");
        // The method name is matched in any case, upper-cased with Locale.ROOT so the device
        // language cannot change the letters.
        switch (method.toUpperCase(Locale.ROOT)) {
            case "GET":
                client.get(Glo.application, url, entity, null, handler);
                break;
            case "POST":
                client.post(Glo.application, url, entity, null, handler);
                break;
            case "PUT":
                client.put(Glo.application, url, entity, null, handler);
                break;
            case "DELETE":
                client.delete(Glo.application, url, entity, null, handler);
                break;
            default:
                throw new Exception("method not supported: " + method);
        }
    }

    static SharedPreferences Preferences() {
        return Glo.application.getSharedPreferences(PREFERENCESNAME, Context.MODE_PRIVATE);
    }

    public static void SaveStringPreference(String key, String value) {
        Preferences().edit().putString(key, value).apply();
    }

    public static String ReadStringPreference(String key) {
        // A key never saved reads as "".
        return Preferences().getString(key, "");
    }

    /** The current date as an HTTP date, e.g. "Tue, 03 Jun 2025 08:05:09 GMT". */
    public static String GetCurretDate() {
        // Locale.ENGLISH keeps day and month names in English whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    /** DER of a minimal X.509 v1 certificate, CN=alias, signed with the pair's own private key. */
    static Certificate SelfSignedCertificate(String alias, KeyPair kp) throws Exception {
        // The algorithm identifier: a SEQUENCE (0x30) of an OBJECT IDENTIFIER (0x06) and a DER
        // NULL (0x05).
        byte[] sha256WithRsa = Der(0x30, Der(0x06, new byte[]{0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 11}), Der(0x05));
        // The name is a SEQUENCE of a SET (0x31) of a SEQUENCE holding an OBJECT IDENTIFIER and
        // the alias as a UTF8String (0x0c); the same bytes serve as issuer and subject.
        byte[] name = Der(0x30, Der(0x31, Der(0x30, Der(0x06, new byte[]{0x55, 0x04, 0x03}), Der(0x0c, alias.getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Both ends of the validity are UTCTime values (tag 0x17) in the yyMMddHHmmss'Z' form, the
        // start taken as now in GMT.
        byte[] validity = Der(0x30, Der(0x17, utc.format(new Date()).getBytes(StandardCharsets.US_ASCII)), Der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
        // With no version field the certificate is v1; the serial is the current time as a
        // positive INTEGER, and getEncoded of an RSA public key is already the
        // SubjectPublicKeyInfo DER the slot takes.
        byte[] tbs = Der(0x30, Der(0x02, BigInteger.valueOf(System.currentTimeMillis()).toByteArray()), sha256WithRsa, name, validity, name, kp.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1]; // BIT STRING: a leading 0 (no unused bits)
        System.arraycopy(sig, 0, bits, 1, sig.length);
        // Signed body, algorithm and signature BIT STRING make up the outer SEQUENCE.
        byte[] cert = Der(0x30, tbs, sha256WithRsa, Der(0x03, bits));
        // Parsing the bytes back gives the Certificate object that setKeyEntry accepts.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    /**
     * Writes tag, DER length and the parts joined: under 128 bytes one length byte, 128 to 255
     * bytes 0x81 and the length, larger 0x82 and two bytes, e.g. 300 bytes give 0x82 0x01 0x2C.
     */
    static byte[] Der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts) content.write(p, 0, p.length);
        int len = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (len < 0x80) out.write(len);
        else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xff);
        }
        out.write(content.toByteArray(), 0, len);
        return out.toByteArray();
    }
}
