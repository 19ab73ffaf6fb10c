package it.fas.mytouch;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

public class HttpUtilsExt {
    public static void CreateKeys(String alias) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static PublicKey ReadPublicKey(String alias) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static PrivateKey ReadPrivateKey(String alias) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static String ConvertToPemString(PublicKey key) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static String Sign(String text, String alias) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static String CreateDigestToBase64(String text) { throw new UnsupportedOperationException("TODO"); }
    public static void CallApi(String method, String protocol, String host, int port, String endpoint, String query, String body, Object unused, Map<String, String> headers, AsyncHttpResponseHandler handler) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static void SaveStringPreference(String key, String value) { throw new UnsupportedOperationException("TODO"); }
    public static String ReadStringPreference(String key) { throw new UnsupportedOperationException("TODO"); }
    public static String GetCurretDate() { throw new UnsupportedOperationException("TODO"); }
}
