package it.fas.mytouch;

import org.json.JSONObject;

public class MessagesSaved {
    public static final int MAXREC_DEFAULT = 1000;
    public static int MAXREC = MAXREC_DEFAULT;
    public static int MAXRETRY = 10;
    public static long RETRYTIMEOUTMS = 10000;
    public static boolean Save(String body) { throw new UnsupportedOperationException("TODO"); }
    public static JSONObject ReadOne() throws Exception { throw new UnsupportedOperationException("TODO"); }
    public static void SaveMessageKey(int key) { throw new UnsupportedOperationException("TODO"); }
    public static void SaveMessageUIDForResponse(String uid) { throw new UnsupportedOperationException("TODO"); }
    public static void SaveMessageUIDFromResponse(String uid) { throw new UnsupportedOperationException("TODO"); }
    public static boolean UidsAreEquals() { throw new UnsupportedOperationException("TODO"); }
    public static void Delete() { throw new UnsupportedOperationException("TODO"); }
    public static void SetRetry() { throw new UnsupportedOperationException("TODO"); }
    public static long Count() { throw new UnsupportedOperationException("TODO"); }
    public static void DeleteAll() { throw new UnsupportedOperationException("TODO"); }
}
