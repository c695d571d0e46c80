/*
 * Converts query results into a Gson array for export, one JSON object per cursor row, whose
 * members follow the column type SQLite reports for each cell.
 */
package biz.drameza;

import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * JSON helpers for exporting database tables.
 */
public final class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * Turns the rows of the cursor into a JSON array, one object per row keyed by column name.
	 * Integer and float columns become numbers, null columns JSON null, everything else strings.
	 * The cursor is read from its current position to the end and is not closed.
	 */
	public static JsonArray exportCursorToJSON(Cursor c) {
		JsonArray array = new JsonArray();
		// moveToNext advances before each row is read, so a fresh cursor, positioned before the
		// first row, yields every row, while a cursor already on a row starts with the row after
		// it.
		while (c.moveToNext()) {
			JsonObject row = new JsonObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				String name = c.getColumnName(i);
				// The type is checked per cell, so one column may give a number in one row and a
				// string in another; id=3 with price=null gives {"id":3,"price":null}.
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					row.add(name, JsonNull.INSTANCE);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row.addProperty(name, c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row.addProperty(name, c.getDouble(i));
					break;
				default:
					row.addProperty(name, c.getString(i));
				}
			}
			array.add(row);
		}
		return array;
	}
}
