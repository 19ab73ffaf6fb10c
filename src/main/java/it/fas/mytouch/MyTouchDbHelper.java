/*
 * Manages MyTouch.db version 5 with two tables: mytouchini, holding text key/value pairs, and
 * myfiles, with an auto-incremented key, a text value and a retry count defaulting to 0. The
 * constructor opens the writable database into the static _db, which every query method uses. An
 * instance must therefore be constructed first, and the latest construction decides the shared
 * handle. Any upgrade drops both tables and recreates them, so stored rows are lost.
 */
package it.fas.mytouch;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTouchDbHelper extends SQLiteOpenHelper {

    private static SQLiteDatabase _db;

    public static final int  DATABASE_VERSION = 5;
    public static final String  DATABASE_NAME = "MyTouch.db";
    private static final String SQL_CREATE_MYTOUCHINI =
            "CREATE TABLE mytouchini ([key] text PRIMARY KEY, value text )";

    private static final String SQL_DELETE_MYTOUCHINI =
            "DROP TABLE IF EXISTS mytouchini";


    private static final String SQL_CREATE_MYFILE =
            "CREATE TABLE myfiles ([key] INTEGER PRIMARY KEY AUTOINCREMENT, value text, retry INTEGER DEFAULT 0  )";

    private static final String SQL_DELETE_MYFILE =
            "DROP TABLE IF EXISTS myfiles";


    public MyTouchDbHelper(Context context) {
        super(context,
                DATABASE_NAME,
                null,
                DATABASE_VERSION);

        _db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Uti.Log("MyTouchDbHelper onCreate");
        db.execSQL( SQL_CREATE_MYFILE);
        db.execSQL( SQL_CREATE_MYTOUCHINI);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Uti.Log("MyTouchDbHelper onUpgrade");
        db.execSQL( SQL_DELETE_MYTOUCHINI);
        db.execSQL( SQL_DELETE_MYFILE);
        onCreate( db);
    }



    /**
     * Runs sql only when the table holds fewer than maxrec rows, e.g. maxrec 100 with 100 rows
     * returns false and executes nothing; true means the statement was executed.
     */
    public boolean ExecuteQueryIfRowsLessThen(String sql, String tablename, long maxrec )
    {
        long count = CountRows(tablename);

        if (count >= maxrec)
        {
            return false;
        }

        ExecuteQuery(sql);

        return true;

    }

    public long CountRows(String tablename)
    {
        return DatabaseUtils.queryNumEntries(_db, tablename);
    }

    public void ExecuteQuery(String sql) throws SQLException
    {
        _db.execSQL(sql);
    }


    /**
     * Wraps all result rows as {resutlName: [ {column: value, ...}, ... ]}; an empty result gives
     * an empty array.
     */
    public JSONObject ReturnDbData(String resutlName, String sql) throws JSONException {

        JSONObject root = new JSONObject();
        JSONArray rows = new JSONArray();

        Cursor cur = _db.rawQuery(sql, null);
        JSONObject row;
        int i, columnCount;
        columnCount = cur.getColumnCount();

        if  (cur.moveToFirst())
        {
            do {
                row = new JSONObject();

                for (i = 0; i < columnCount; ++i) {
                    // Every column is read as a string; a null column value makes JSONObject.put
                    // drop that key from the row instead of storing null.
                    row.put(cur.getColumnName(i), cur.getString(i));
                }

                //gli passo un JSONOBJECT!
                rows.put(row);
            } while (cur.moveToNext() );
        }

        cur.close();

        root.put(resutlName, rows);

        return root;
    }


}
