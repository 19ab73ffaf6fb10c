package it.fas.mytouch;

import android.content.Context;

public class SimpleCrypt {
    public SimpleCrypt(Context context, String key) { }
    public String Encrypt(String text) { throw new UnsupportedOperationException("TODO"); }
    public String Decrypt(String text) { throw new UnsupportedOperationException("TODO"); }
}
