package it.fas.mytouch;

public class Cryptography {
    public static void SetPublicKey(String pem) throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static boolean GetCryptoEnabled() { throw new UnsupportedOperationException("TODO"); }
    public static void GenerateAesPassword() throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static String GetPasswordAesEncripted() throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static String CryptTextAes(String text) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
