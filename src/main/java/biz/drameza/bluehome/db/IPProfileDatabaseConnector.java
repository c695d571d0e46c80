/*
 * Static helpers that read and write IP connection profiles through the content resolver and
 * DatabaseContentProvider's ip URI, rather than opening the database themselves. Each call builds
 * ContentValues or a query, runs it, and copies the rows into IPProfileEntry objects or strings.
 * Cursors are closed before returning. Because writes go through the provider, cursors observing
 * the ip URI are notified.
 */
package biz.drameza.bluehome.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import biz.drameza.MyApplication;
import biz.drameza.log.Log;

import java.util.ArrayList;

public class IPProfileDatabaseConnector {


    private static String LOGTAG = IPProfileDatabaseConnector.class.getSimpleName();

    /**
     * The URI returned by the insert, which carries the new row's id, is discarded.
     */
    public static void insertIPProfile(String profileName, String deviceIPaddress, String gatewayIPaddress, int gatewayPort) {
        Log.i(LOGTAG, "Inserting item: |"+profileName+"|"+deviceIPaddress+"|"+gatewayIPaddress+"|"+gatewayPort+"|");
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.colProfileName, profileName);
        values.put(DatabaseHelper.colDeviceIP, deviceIPaddress);
        values.put(DatabaseHelper.colGatewayIP, gatewayIPaddress);
        values.put(DatabaseHelper.colGatewayPort, gatewayPort);
        MyApplication.getAppContext().getContentResolver().insert(DatabaseContentProvider.ipProfiles, values);
    }

    public static void clear() {
        // A null selection makes the provider delete every row in the ip table.
        MyApplication.getAppContext().getContentResolver().delete(DatabaseContentProvider.ipProfiles, null, null);
    }

    public static IPProfileEntry getEntry(int id) {
        // The URI "ip/<id>", e.g. ".../ip/3", matches the provider's ELEMENT_ID pattern, so at
        // most one row is returned and the sort order has no effect.
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(Uri.withAppendedPath(DatabaseContentProvider.ipProfiles, "" + id), DatabaseHelper.getIPProfilesColumns(), null,
                null, DatabaseHelper.colProfileName+" ASC");
        // Stays null when no profile has that id.
        IPProfileEntry tempEntry = null;

        if (cursor.moveToFirst()) {
            tempEntry = new IPProfileEntry(
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colProfileName)),
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDeviceIP)),
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colGatewayIP)),
                    cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colGatewayPort)));
        }

        cursor.close();

        return tempEntry;
    }


    public static ArrayList<IPProfileEntry> getProfiles() {

        ArrayList<IPProfileEntry> arrayList = new ArrayList<IPProfileEntry>();

        Uri allProfiles = DatabaseContentProvider.ipProfiles;
        String[] projection = DatabaseHelper.getIPProfilesColumns();
        // Profiles come newest first by _id.
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(allProfiles, projection, null,
                null, DatabaseHelper.colID+" DESC");

        // On an empty cursor, moveToFirst fails and isAfterLast reports true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            IPProfileEntry tempEntry =
                    new IPProfileEntry(
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.colProfileName)),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDeviceIP)),
                            cursor.getString(cursor.getColumnIndex(DatabaseHelper.colGatewayIP)),
                            cursor.getInt(cursor.getColumnIndex(DatabaseHelper.colGatewayPort)));

            arrayList.add(tempEntry);

            cursor.moveToNext();
        }

        cursor.close();

        return arrayList;
    }

    /**
     * Returns only the device IP of each profile, newest first by _id. The full projection is
     * still fetched.
     */
    public static ArrayList<String> getDeviceIPAddresses() {
        ArrayList<String> arrayList = new ArrayList<String>();

        Uri allProfiles = DatabaseContentProvider.ipProfiles;
        String[] projection = DatabaseHelper.getIPProfilesColumns();
        Cursor cursor = MyApplication.getAppContext().getContentResolver().query(allProfiles, projection, null,
                null, DatabaseHelper.colID+" DESC");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String tempEntry =
                    cursor.getString(cursor.getColumnIndex(DatabaseHelper.colDeviceIP));

            arrayList.add(tempEntry);

            cursor.moveToNext();
        }

        cursor.close();

        return arrayList;
    }

    /**
     * Holds one profile's values without its _id, so an entry cannot be traced back to its row.
     */
    public static class IPProfileEntry {
        String mName;
        String mDeviceIP;
        String mGatewayIP;
        int mGatewayPort;


        public IPProfileEntry(String name, String deviceIP, String gatewayIP, int gatewayPort) {
            mName = name;
            mDeviceIP = deviceIP;
            mGatewayIP = gatewayIP;
            mGatewayPort = gatewayPort;
        }


        public String getName() {
            return mName;
        }

        public String getDeviceIP() {
            return mDeviceIP;
        }

        public String getGatewayIP() {
            return mGatewayIP;
        }

        public int getGatewayPort() {
            return mGatewayPort;
        }


    }
}
