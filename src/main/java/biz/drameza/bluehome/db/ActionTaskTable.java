/*
 * Defines the name and columns of the "actions" SQLite table as constants, plus a CREATE statement
 * for it. Two static hooks, onCreate and onUpgrade, are called from DatabaseHelper's own create
 * and upgrade methods. An upgrade drops the table and creates it again empty, so every stored
 * action is lost.
 */
package biz.drameza.bluehome.db;

import android.database.sqlite.SQLiteDatabase;

import biz.drameza.log.Log;

public class ActionTaskTable {

    // Database table
    public static final String TABLE_ACTIONTASK = "actions";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LABEL = "label";
    public static final String COLUMN_CONTROLUID = "controlUID";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_DATEDUE = "datedue";
    public static final String COLUMN_PARAM = "param";

    private int id;
    private String controlUID;
    private int action;
    private String param;
    private long dateDue;
    private String label;


    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_ACTIONTASK +
            "(" + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_LABEL + " TEXT," +
            COLUMN_CONTROLUID + " TEXT," +
            COLUMN_ACTION + " INTEGER," +
            COLUMN_PARAM + " TEXT," +
            COLUMN_DATEDUE + " DATETIME)";

    /**
     * execSQL throws if "actions" already exists, so this must only run on a database that lacks
     * the table, as in a fresh create or right after the drop in onUpgrade.
     */
    public static void onCreate(SQLiteDatabase database) {
            database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
            Log.w("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the drop from failing when the table was never created, so the
            // onCreate call that follows always starts from a missing table.
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIONTASK);
            onCreate(database);
    }


}
