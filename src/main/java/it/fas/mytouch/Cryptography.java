package it.fas.mytouch;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts the file messages for the cloud when www/public.pem (an RSA public key, PEM "BEGIN PUBLIC KEY") exists:
 * each message gets a new AES-256 key; the text is encrypted with AES/ECB/PKCS5Padding and the key with
 * RSA/ECB/PKCS1Padding under the public key, both sent Base64 encoded.
 */
public class Cryptography {
    static PublicKey publicKey = null;
    // the key of the message being encrypted: each thread that sends files has its own
    static final ThreadLocal<SecretKey> aesKey = new ThreadLocal<>();

    public static void SetPublicKey(String pem) throws Exception {
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        byte[] der = Base64.decode(base64, Base64.DEFAULT);
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static boolean GetCryptoEnabled() {
        return publicKey != null;
    }

    public static void GenerateAesPassword() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        aesKey.set(generator.generateKey());
    }

    public static String GetPasswordAesEncripted() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(aesKey.get().getEncoded()), Base64.NO_WRAP);
    }

    public static String CryptTextAes(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey.get());
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
