/*
 * Provides, through the ProviGen library, the tables declared by TaskActionContract and
 * TaskContract. They live in a separate file literally named "dbName", not in DatabaseHelper's
 * "bluehomeDB". On first creation it builds one table per contract class. On a version increase it
 * adds any columns missing from each table, and creates the table instead if that step throws.
 */
package biz.drameza.bluehome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.helper.TableBuilder;
import com.tjeannin.provigen.helper.TableUpdater;

public class MyContentProvider extends ProviGenProvider {

    private static final int DATABASE_VERSION = 3;
    /**
     * The same array drives contractClasses and both helper callbacks, so adding a contract here
     * gives it a table on create and on upgrade.
     */
    private static Class[] contracts = {TaskActionContract.class, TaskContract.class};

    @Override
    public Class[] contractClasses() {
        return contracts;
    }

    @Override
    public SQLiteOpenHelper openHelper(final Context context) {
        // The context parameter is ignored and getContext() is used instead. "dbName" is a literal
        // file name here.
        return new SQLiteOpenHelper(getContext(), "dbName", null, DATABASE_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class contract : contracts) {
                    new TableBuilder(contract).createTable(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (newVersion > oldVersion) {
                    for (Class contract : contracts) {
                        try {
                            // Columns missing from an existing table are added and its rows are
                            // kept. An exception, for instance when the table does not exist yet,
                            // falls through to creating it.
                            TableUpdater.addMissingColumns(db, contract);
                        } catch (Exception e) {
                            // Fall back to creating the table
                            new TableBuilder(contract).createTable(db);
                        }
                    }
                }
            }

        };
    }
}
