package it.fas.mytouch;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * The file messages waiting for the cloud's confirmation, kept in the myfiles table ([key], value, retry).
 * FasWebSocket sends the oldest one (ReadOne), waits RETRYTIMEOUTMS for "messagesaved" with its uid, then
 * deletes it (Delete) or counts a retry (SetRetry); past MAXRETRY retries it is dropped. MAXREC 0 stops saving.
 */
public class MessagesSaved {
    public static final int MAXREC_DEFAULT = 1000;
    public static int MAXREC = MAXREC_DEFAULT;
    public static int MAXRETRY = 3;
    public static long RETRYTIMEOUTMS = 3000;

    static int messageKey = -1;
    static volatile String uidForResponse = "";
    static volatile String uidFromResponse = "";

    static SQLiteDatabase Db() {
        return Glo.dbHelper.getWritableDatabase();
    }

    public static boolean Save(String body) {
        if (Count() >= MAXREC) return false;
        Db().execSQL("INSERT INTO myfiles (value) VALUES (?)", new Object[]{body});
        return true;
    }

    public static JSONObject ReadOne() throws Exception {
        return Glo.dbHelper.ReturnDbData("messages", "SELECT [key], value, retry FROM myfiles ORDER BY [key] LIMIT 1");
    }

    public static void SaveMessageKey(int key) {
        messageKey = key;
    }

    public static void SaveMessageUIDForResponse(String uid) {
        uidForResponse = uid;
    }

    public static void SaveMessageUIDFromResponse(String uid) {
        uidFromResponse = uid;
    }

    public static boolean UidsAreEquals() {
        return uidForResponse.equals(uidFromResponse);
    }

    public static void Delete() {
        Db().execSQL("DELETE FROM myfiles WHERE [key] = ?", new Object[]{messageKey});
    }

    public static void SetRetry() {
        Db().execSQL("UPDATE myfiles SET retry = retry + 1 WHERE [key] = ?", new Object[]{messageKey});
    }

    public static long Count() {
        return Glo.dbHelper.CountRows("myfiles");
    }

    public static void DeleteAll() {
        Db().execSQL("DELETE FROM myfiles");
    }
}
