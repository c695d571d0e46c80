/*
 * Serves two tables of the shared DatabaseHelper database, "log" and "ip", through one
 * content-provider authority. Each operation matches the incoming URI against three patterns to
 * choose a table and, for "ip/<number>", adds an _id condition taken from the last path segment.
 * Any URI outside those patterns throws IllegalArgumentException. query registers the returned
 * cursor for notifications on the URI it was asked for, and insert, delete and update call
 * notifyChange on the URI they were given. Cursors opened on a URI therefore hear about later
 * writes made through that same URI.
 */
package biz.drameza.bluehome.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class DatabaseContentProvider extends ContentProvider {

    /**
     * Set in onCreate from the process-wide DatabaseHelper singleton, so this provider and the
     * connector classes share one open helper and one database file.
     */
    private DatabaseHelper database;
    private static final String AUTHORITY = "biz.drameza.bluehome.provider";

    // used for the UriMatcher
    private static final int LOGS = 200;
    /**
     * These codes equal DatabaseHelper.logCode and ipProfilesCode. ELEMENTS addresses the whole ip
     * table and ELEMENT_ID a single ip row.
     */
    private static final int ELEMENTS = 300;
    private static final int ELEMENT_ID = 301;

    // content URI
    public static final Uri logs = Uri.parse("content://" + AUTHORITY
            + "/log");
    /**
     * Appending "/<id>" to this URI gives one that matches ELEMENT_ID;
     * IPProfileDatabaseConnector.getEntry builds its URIs that way.
     */
    public static final Uri ipProfiles = Uri.parse("content://" + AUTHORITY
            + "/ip");

    /**
     * match() returns NO_MATCH for any path not added below, and every operation sends that value
     * to its default branch, which throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "ip", ELEMENTS);
        sURIMatcher.addURI(AUTHORITY, "log", LOGS);
        // "#" matches only a segment made of digits, so in the ELEMENT_ID branches
        // getLastPathSegment() is always a number such as "5".
        sURIMatcher.addURI(AUTHORITY, "ip/#", ELEMENT_ID);
    }

    @Override
    public boolean onCreate() {
        database = DatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Uisng UriMatcher
        switch (sURIMatcher.match(uri)) {
            case LOGS:
                queryBuilder.setTables(DatabaseHelper.logTable);
                break;
            case ELEMENTS:
                queryBuilder.setTables(DatabaseHelper.ipProfilesTable);
                break;
            case ELEMENT_ID:
                queryBuilder.setTables(DatabaseHelper.ipProfilesTable);
                // The builder combines this fragment with the caller's selection using AND. For
                // example, "ip/5" with selection "name=?" becomes "_id=5" AND "name=?", so at most
                // one row comes back.
                queryBuilder.appendWhere(DatabaseHelper.colID + "="
                        + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }


        // getWritableDatabase opens the file and, when needed, creates or upgrades it through
        // DatabaseHelper.onCreate or onUpgrade. Reads use the same call as writes.
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // The cursor watches exactly this URI. Writes made through insert, delete or update on the
        // same URI mark it as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection URIs accept inserts, so inserting to "ip/<id>" throws.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case ELEMENTS:
                // db.insert returns the new row id, or -1 if the row could not be written.
                id = db.insert(DatabaseHelper.ipProfilesTable, null, values);
                break;
            case LOGS:
                id = db.insert(DatabaseHelper.logTable, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On the LOGS and ELEMENTS branches the selection goes to SQLiteDatabase.delete unchanged,
        // so a null selection removes every row of the table. IPProfileDatabaseConnector.clear
        // relies on this.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case LOGS:
                rowsDeleted = db.delete(DatabaseHelper.logTable, selection,
                        selectionArgs);
                break;
            case ELEMENTS:
                rowsDeleted = db.delete(DatabaseHelper.ipProfilesTable, selection,
                        selectionArgs);
                break;
            case ELEMENT_ID:
                String id = uri.getLastPathSegment();
                // With no caller selection, only the id condition is used and the args are null
                // because the clause has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(DatabaseHelper.ipProfilesTable,
                            DatabaseHelper.colID + "=" + id,
                            null);
                } else {
                    // The caller's selection is wrapped in parentheses so that an OR inside it
                    // cannot widen the match. For example, "ip/7" with "a=1 or b=2" becomes "_id=7
                    // and (a=1 or b=2)".
                    rowsDeleted = db.delete(DatabaseHelper.ipProfilesTable,
                            DatabaseHelper.colID + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // Follows the same per-URI shape as delete: a plain pass-through for the collections, and
        // an id condition ANDed with the caller's selection for "ip/<id>".
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case LOGS:
                rowsUpdated = db.update(DatabaseHelper.logTable,
                        values,
                        selection,
                        selectionArgs);
                break;
            case ELEMENTS:
                rowsUpdated = db.update(DatabaseHelper.ipProfilesTable,
                        values,
                        selection,
                        selectionArgs);
                break;
            case ELEMENT_ID:
                String id = uri.getLastPathSegment();
                // With an empty selection the id alone picks the row, and null args are passed
                // because "_id=<id>" has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(DatabaseHelper.ipProfilesTable,
                            values,
                            DatabaseHelper.colID + "=" + id,
                            null);
                } else {
                    rowsUpdated = db.update(DatabaseHelper.ipProfilesTable,
                            values,
                            DatabaseHelper.colID + "=" + id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of this URI are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI, so a resolver asked for a type gets null.
        return null;
    }
}
