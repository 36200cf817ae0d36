/*
 * Reads a string column by name, returning null when the cursor has no such column instead of
 * failing.
 */
package app.util;

import android.database.Cursor;

public class CursorUtils {
    public static String getStringColumn(Cursor cursor, String name) {
        int columnIndex = cursor.getColumnIndex(name);
        if (columnIndex == -1) return null;
        return cursor.getString(columnIndex);
    }
}
