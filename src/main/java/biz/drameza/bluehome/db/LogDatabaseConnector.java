/*
 * Static helpers for the traffic log table, which is reached through the provider's log URI.
 * insertLogEntry writes one row. getLogs and getLogsAsString read every row, ordered by descending
 * _id, so insertion order decides what comes first rather than the datetime text. limitSize trims
 * the table to the 100 most recently inserted rows.
 */
package biz.drameza.bluehome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import biz.drameza.MyApplication;
import biz.drameza.log.Log;

import java.util.ArrayList;

public class LogDatabaseConnector {


    private static String LOGTAG = LogDatabaseConnector.class.getSimpleName();


    /**
     * direction is stored as given; readers treat DatabaseHelper.DB_TYPE_RECEIVING (1) as incoming
     * and any other value as outgoing.
     */
    public static void insertLogEntry(String dateTime, String address, String format, String value, String from, int direction) {
        Log.i(LOGTAG, "Inserting item: |"+dateTime+"|"+address+"|"+format+"|"+value+"|"+from+"|"+direction+"|");
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.colDateTime, dateTime);
        values.put(DatabaseHelper.colAddress, address);
        values.put(DatabaseHelper.colDPT, format);
        values.put(DatabaseHelper.colValue, value);
        values.put(DatabaseHelper.colSource, from);
        values.put(DatabaseHelper.colDirection, direction);
        MyApplication.getAppContext().getContentResolver().insert(DatabaseContentProvider.logs, values);
    }

    public static ArrayList<LogEntry> getLogs() {

        ArrayList<LogEntry> arrayList = new ArrayList<LogEntry>();

        Uri allLogs = DatabaseContentProvider.logs;
        String[] projection = DatabaseHelper.getLogColumns();
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(allLogs, projection, null,
                null, DatabaseHelper.colID+" DESC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Joins the columns with spaces in the order datetime, source, address, DPT, value,
            // e.g. "10:15 gw 1/1/1 1.001 1". A null column appears as the text "null".
            String log =
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDateTime)) + " " +
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colSource)) + " " +
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colAddress)) + " " +
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDPT)) + " " +
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colValue));
            int direction = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colDirection));
            LogEntry logEntry = new LogEntry(log, direction);
            arrayList.add(logEntry);

            cursor.moveToNext();
        }

        cursor.close();

        return arrayList;
    }

    /**
     * Each row becomes one line prefixed with "IN " for receiving or "OUT " for any other
     * direction, and ends with "\n". An empty table gives "".
     */
    public static String getLogsAsString() {
        StringBuilder builder = new StringBuilder();

        Uri allLogs = DatabaseContentProvider.logs;
        String[] projection = DatabaseHelper.getLogColumns();
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(allLogs, projection, null,
                null, DatabaseHelper.colID+" DESC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            int direction = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colDirection));
            if (direction == DatabaseHelper.DB_TYPE_RECEIVING) {
                builder.append("IN ");
            } else {
                builder.append("OUT ");
            }

            builder.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDateTime))+ " ");
            builder.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.colSource))+ " ");
            builder.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.colAddress))+ " ");
            builder.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDPT)) + " ");
            builder.append(cursor.getString(cursor.getColumnIndex(DatabaseHelper.colValue)) + "\n");

            cursor.moveToNext();
        }

        cursor.close();

        return builder.toString();
    }


    public static void limitSize() {
        // The provider's LOGS branch passes this text as the WHERE clause, so all rows except the
        // 100 highest _id values are deleted. For example, with ids 1 to 120, rows 1 to 20 are
        // removed.
        MyApplication.getAppContext().getContentResolver().delete(DatabaseContentProvider.logs, "_id NOT IN ( SELECT _id FROM log ORDER BY _id DESC LIMIT 100);", null);
    }


    /**
     * One display line from getLogs together with the direction flag that callers can use to tell
     * incoming from outgoing entries.
     */
    public static class LogEntry {
        String mEntry;
        int mDirection;


        public LogEntry(String entry, int direction) {
            mEntry = entry;
            mDirection = direction;
        }


        public String getEntry() {
            return mEntry;
        }

        public int getDirection() {
            return mDirection;
        }
    }
}
