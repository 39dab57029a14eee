/*
 * Reads typed values from the current row of a Cursor by column name. Each getter resolves the
 * column index and checks for SQL NULL before reading: the object getters then give null, and the
 * number getters give 0.
 */
package com.weather.dal;

import android.database.Cursor;

import java.math.BigDecimal;

class CursorHelper {
    private final Cursor cursor;

    CursorHelper(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * The column is read as text and parsed, so its exact decimal form is kept; text that is not a
     * number makes BigDecimal throw NumberFormatException.
     */
    BigDecimal getBigDecimal(String columnName) {
        final BigDecimal ret;
        int index = cursor.getColumnIndex(columnName);
        if(!cursor.isNull(index)) {
            String c = cursor.getString(index);
            ret = new BigDecimal(c);
        }
        else {
            ret = null;
        }
        return ret;
    }

    /**
     * A NULL column and a stored 0 both give 0, so callers cannot tell the two apart.
     */
    int getInt(String columnName) {
        final int ret;
        int index = cursor.getColumnIndex(columnName);
        if(!cursor.isNull(index)) {
            ret = cursor.getInt(index);
        }
        else {
             ret = 0;
        }
        return ret;
    }

    /**
     * As with getInt, NULL gives 0.
     */
    long getLong(String columnName) {
        final long ret;
        int index = cursor.getColumnIndex(columnName);
        if(!cursor.isNull(index)) {
            ret = cursor.getLong(index);
        }
        else {
             ret = 0;
        }
        return ret;
    }

    /**
     * Returns null for NULL, and otherwise the cursor's string form of the column.
     */
    String getString(String columnName) {
        final String ret;
        int index = cursor.getColumnIndex(columnName);
        if(!cursor.isNull(index)) {
            ret = cursor.getString(index);
        }
        else {
            ret = null;
        }
        return ret;
    }
}
