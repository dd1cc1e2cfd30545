/*
 * Reads a typed column value from an Android Cursor. It falls back to the caller's default when
 * the index is -1, the value getColumnIndex returns for a missing column, or when the column holds
 * SQL NULL. Each getter applies the same two checks.
 */
package app.util;

import android.database.Cursor;

public abstract class CursorUtil {

    public static String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue) {
        if (columnIndex != -1 && cursor.isNull(columnIndex) == false) {
            return cursor.getString(columnIndex);
        }
        return defaultValue;
    }

    /**
     * Returns a boxed Integer, so a null default lets callers tell a missing value from 0.
     */
    public static Integer getIntegerOrDefault(Cursor cursor, int columnIndex, Integer defaultValue) {
        if (columnIndex != -1 && cursor.isNull(columnIndex) == false) {
            return cursor.getInt(columnIndex);
        }
        return defaultValue;
    }

    public static int getIntOrDefault(Cursor cursor, int columnIndex, int defaultValue) {
        if (columnIndex != -1 && cursor.isNull(columnIndex) == false) {
            return cursor.getInt(columnIndex);
        }
        return defaultValue;
    }

    public static Long getLongOrDefault(Cursor cursor, int columnIndex, Long defaultValue) {
        if (columnIndex != -1 && cursor.isNull(columnIndex) == false) {
            return cursor.getLong(columnIndex);
        }
        return defaultValue;
    }
}
