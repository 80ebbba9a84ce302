/*
 * Keeps outgoing log strings in an SQLite queue table. insertSql appends, selectSql reads the
 * oldest row and deleteSql drops it once handled. deleteErrorSql counts a failed send and purges
 * rows that have failed three times, and delete1000Sql empties the table once it reaches 1000
 * rows. Every query runs on SolnoLorAPI.dbwconn or dbrconn, which SolnoLorAPI opens from this
 * helper, so its constructor must have run first.
 */
package com.solnolor.analytics.android.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public class MySqlLiteBd extends SQLiteOpenHelper {
    private static final String DB_NAME = "yeefxapplog.db";
    private static final int DB_VERSION = 2;

    public MySqlLiteBd(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建日志表
        String info = "CREATE TABLE logdetails(_id INTEGER PRIMARY KEY AUTOINCREMENT,loginfo TEXT,sendcount INTEGER)";
        db.execSQL(info);
    }

    /**
     * Empty, so a version change keeps the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
    }

    /**
     * Runs on SolnoLorAPI.dbwconn, so SolnoLorAPI must be initialised first. New rows start with
     * sendcount 0.
     */
    public void insertSql(String loginfo) {
        String log_sql = "insert into logdetails(loginfo, sendcount) values (?, '0')";
        SolnoLorAPI.dbwconn.execSQL(log_sql, new Object[] { loginfo });
    }

    /**
     * Returns an empty map when the table has no rows; otherwise "id" holds _id as text and "log"
     * holds the stored string.
     */
    public HashMap<String, String> selectSql() {
        HashMap<String, String> loginfo = new HashMap<String, String>();
        String log_sql = "select _id, loginfo from logdetails order by _id asc limit 1";
        Cursor cursor = SolnoLorAPI.dbrconn.rawQuery(log_sql, null);
        if (cursor.moveToNext()) {
            loginfo.put("id", cursor.getString(cursor.getColumnIndex("_id")));
            loginfo.put("log", cursor.getString(cursor.getColumnIndex("loginfo")));
        }
        cursor.close();

        return loginfo;
    }

    public void deleteSql(String id) {
        // An empty id, as from an empty selectSql result, does nothing; a null id throws.
        if (!id.equals("")) {
            String log_sql = "delete from logdetails where _id = ?";
            SolnoLorAPI.dbwconn.execSQL(log_sql, new Object[] { id });
        }
    }

    public void deleteErrorSql(String id) {
        if (!id.equals("")) {
            // update
            String log_sql = "update logdetails set sendcount = sendcount + 1 where _id = ?";
            SolnoLorAPI.dbwconn.execSQL(log_sql, new Object[] { id });

            // delete
            log_sql = "delete from logdetails where sendcount >= 3";
            SolnoLorAPI.dbwconn.execSQL(log_sql);
        }
    }

    public void delete1000Sql() {
        // 查询总数量
        String log_sql = "select COUNT(_id) as allcount from logdetails";
        Cursor cursor = SolnoLorAPI.dbrconn.rawQuery(log_sql, null);
        // COUNT always yields one row, zero for an empty table.
        if (cursor.moveToNext()) {
            int allcount = cursor.getInt(cursor.getColumnIndex("allcount"));
            if (allcount >= 1000) {
                // delete all
                log_sql = "delete from logdetails where sendcount >= 0";
                SolnoLorAPI.dbwconn.execSQL(log_sql);
            }
        }
        cursor.close();
    }
}
