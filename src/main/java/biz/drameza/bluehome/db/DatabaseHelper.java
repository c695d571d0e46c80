/*
 * SQLiteOpenHelper for the "bluehomeDB" file that holds the datapoints, log and ip tables, plus
 * the actions table whose SQL comes from ActionTaskTable. Its public constants name the tables and
 * columns that the provider and connector classes build queries from. The getXColumns methods
 * return the projections those classes read. getInstance lazily creates one shared helper. Raising
 * the version, or calling reset, drops all four tables and recreates them empty.
 */
package biz.drameza.bluehome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import biz.drameza.MyApplication;
import biz.drameza.log.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call. Later calls return this same object and ignore their
     * context argument.
     */
    private static DatabaseHelper instance = null;

    public static final String dbName = "bluehomeDB";
    /**
     * Raising this number makes the next open run onUpgrade, which deletes all stored data.
     */
    public static final int DATABASE_VERSION = 3;

    public static final String logTable = "log";
    public static final String ipProfilesTable = "ip";

    public static final String colID = "_id";
    public static final String colAddress = "address";
    public static final String colDPT = "dpt";
    /**
     * colSending exists only in the datapoints table. colAddress and colDPT appear in both the
     * datapoints and the log tables.
     */
    public static final String colSending = "sending";

    public static final String colDateTime = "datetime";
    public static final String colValue = "value";
    public static final String colDirection = "direction";
    public static final String colSource = "source";

    public static final String colProfileName = "name";
    public static final String colDeviceIP = "device_ip";
    public static final String colGatewayIP = "gateway_ip";
    public static final String colGatewayPort = "gateway_port";


    /**
     * Same value as the provider's LOGS match code, as ipProfilesCode below is for ELEMENTS.
     */
    public static final int logCode = 200;

    public static final int ipProfilesCode = 300;

    /**
     * Stored in the log table's direction column. getLogsAsString prints "IN" for 1 and "OUT" for
     * any other value.
     */
    public static final int DB_TYPE_SENDING = 0;
    public static final int DB_TYPE_RECEIVING = 1;

    /**
     * The port column is declared TINYINT, but SQLite gives any type name containing "INT" integer
     * affinity, so ports above 255 are stored whole.
     */
    public static final String createIPProfilesTable =
            "CREATE TABLE " + ipProfilesTable + " ("

                    + colID + " "
                    + "integer primary key autoincrement, "

                    + colProfileName + " TEXT, "
                    + colDeviceIP + " TEXT, "
                    + colGatewayIP + " TEXT, "
                    + colGatewayPort + " TINYINT"
                    + ")";

    public static final String createLogTable =
            "CREATE TABLE " + logTable + " ("

                    + colID + " "
                    + "integer primary key autoincrement, "

                    + colDateTime + " TEXT, "
                    + colAddress + " TEXT, "
                    + colDPT + " TEXT, "
                    + colValue + " TEXT, "
                    + colSource + " TEXT, "
                    + colDirection + " TINYINT"
                    + ")";

    /**
     * The qualified name reaches datapointsTable before its declaration below, and it resolves to
     * "datapoints" because it is a compile-time constant. Address is the primary key, so
     * DatapointDatabaseConnector.replaceAddress overwrites the existing row for an address.
     */
    public static final String createDatapointTable =
            "CREATE TABLE " + DatabaseHelper.datapointsTable + " ("

                    + colAddress + " TEXT PRIMARY KEY, "
                    + colDPT + " TEXT, "
                    + colSending + " TINYINT"
                    + ")";

    /**
     * Keeps the 100 rows with the highest _id. For example, with ids 1 to 150 the subquery returns
     * 51 to 150, and rows 1 to 50 are deleted.
     */
    public static final String limitRows = " DELETE FROM log " +
                                            "WHERE _id NOT IN " +
                                            "      ( SELECT _id FROM log ORDER BY _id DESC LIMIT 100);";

    /**
     * This projection includes _id; the log projection below does not.
     */
    public static String[] getIPProfilesColumns() {
        return new String[] {colID, DatabaseHelper.colProfileName, DatabaseHelper.colDeviceIP, DatabaseHelper.colGatewayIP, DatabaseHelper.colGatewayPort};
    }

    public static String[] getLogColumns() {
        return new String[] {DatabaseHelper.colDateTime, DatabaseHelper.colAddress, DatabaseHelper.colDPT, DatabaseHelper.colValue, DatabaseHelper.colSource, DatabaseHelper.colDirection};
    }

    public static String[] getDatapointColumns() {
        return new String[] {DatabaseHelper.colAddress, DatabaseHelper.colDPT, DatabaseHelper.colSending};
    }

    public static final String datapointsTable = "datapoints";
    public static final int datapointsCode = 100;


    /**
     * Used when getInstance receives a null context, as DatapointDatabaseConnector does, and falls
     * back to the application context.
     */
    private DatabaseHelper() {
        super(MyApplication.getAppContext(), dbName, null, DATABASE_VERSION);
    }

    private DatabaseHelper(Context context) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            if (context == null)
                instance = new DatabaseHelper();
            else
                instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs inside the first getWritableDatabase call when the database file has no schema yet.
        // All four tables are created in one pass.
        Log.i("DatabaseHelper", "Created new databases");
        database.execSQL(createDatapointTable);
        database.execSQL(createLogTable);
        database.execSQL(createIPProfilesTable);
        ActionTaskTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        Log.i("DatabaseHelper", "Upgraded databases. All data has been removed.");
        db.execSQL("DROP TABLE IF EXISTS " + datapointsTable);
        db.execSQL("DROP TABLE IF EXISTS " + logTable);
        db.execSQL("DROP TABLE IF EXISTS " + ipProfilesTable);
        db.execSQL("DROP TABLE IF EXISTS " + ActionTaskTable.TABLE_ACTIONTASK);
        // Recreates all four tables, including actions. The ActionTaskTable.onUpgrade call after
        // it drops that fresh actions table and creates it once more, so the end state is the same
        // empty schema.
        onCreate(db);
        ActionTaskTable.onUpgrade(db, oldVersion, newVersion);
    }

    public void reset() {
        // Runs the drop-and-recreate path on the open database without changing its stored
        // version. The 1, 1 arguments affect only the log message.
        onUpgrade(getWritableDatabase(), 1, 1);
    }
}
