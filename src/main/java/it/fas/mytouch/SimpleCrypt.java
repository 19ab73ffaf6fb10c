package it.fas.mytouch;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text encryption for the page: AES/CBC/PKCS5Padding with a 256-bit key that is the SHA-256 of the
 * given key (the device id). Encrypt gives Base64 of a random 16-byte IV followed by the cipher
 * text; Decrypt gives the text back, or "" when the text was not encrypted with the same key.
 */
public class SimpleCrypt {
    static final String CIPHER = "AES/CBC/PKCS5Padding";
    SecretKeySpec secretKey;

    public SimpleCrypt(Context context, String key) {
        try {
            byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            secretKey = new SecretKeySpec(k, "AES");
        } catch (Exception e) {
            Uti.Log("SimpleCrypt: " + e.getMessage());
        }
    }

    public String Encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Uti.Log("SimpleCrypt.Encrypt: " + e.getMessage());
            return "";
        }
    }

    public String Decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(in, 0, 16));
            return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Uti.Log("SimpleCrypt.Decrypt: " + e.getMessage());
            return "";
        }
    }
}
