/*
 * Holds one database row as a ContentValues map keyed by column name, filled either directly or by
 * copying the current row of a Cursor, with each column read by the getter that the subclass's
 * getColumnType code picks. The typed getters share one pattern: an absent key gives the caller's
 * default, and an exception is logged and also turns into the default. Static helpers reach the
 * app-wide SQLiteDatabase for simple queries such as counting a table's rows.
 */
package org.syrivan.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.syrivan.AviationTools;

public abstract class DatabaseRecord {

    /**
     * Public so subclasses and callers can fill or read the row directly; every getter below reads
     * only this map.
     */
    public ContentValues values = new ContentValues();
    private static final String LOG_TAG = "DatabaseRecord";

    public DatabaseRecord() {
    }

    /**
     * Copies the cursor's current row without moving the cursor, so the caller must position it
     * first. getColumnType runs here, before any subclass constructor body, so an implementation
     * cannot rely on the subclass's own instance fields.
     */
    public DatabaseRecord(Cursor cursor) {
        for (int index = 0; index < cursor.getColumnCount(); index++) {
            String columnName = cursor.getColumnName(index);
            // type codes as returned by getColumnType()
            switch (getColumnType(columnName)) {
                case 0:
                    values.put(columnName, cursor.getInt(index));     break;
                case 2:
                    values.put(columnName, cursor.getDouble(index));  break;
                case 3:
                    values.put(columnName, cursor.getFloat(index));   break;
                case 4:
                    values.put(columnName, cursor.getBlob(index));    break;
                case 6:
                    values.put(columnName, cursor.getLong(index));    break;
                // Codes not listed, such as 1 or 5, store the column as a String.
                default:
                    values.put(columnName, cursor.getString(index));
            }
        }
    }

    /**
     * A key stored with a null value still counts as present, so this tells whether the column was
     * loaded, not whether it holds data.
     */
    public boolean hasValue(String field) {
        return field != null && field.length() > 0 && values.containsKey(field);
    }

    public boolean isNullOrEmpty(String field) {
        try {
            if (!hasValue(field)) return true;
            if (values.get(field) == null) return true;
            // Whitespace-only text counts as empty, e.g. "  " gives true, while a number such as 0
            // becomes "0" and gives false.
            return values.getAsString(field).trim().length() == 0;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "isNullOrEmpty()", ex);
            return true;
        }
    }

    public boolean isNull(String field) {
        try {
            if (!hasValue(field)) return true;
            return values.get(field) == null;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "isNull()", ex);
            return false;
        }
    }

    public String getString(String field, String defVal) {
        try {
            if (!hasValue(field)) return defVal;
            // A present key holding null returns null here, not defVal.
            return values.getAsString(field);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "getString()", ex);
            return defVal;
        }
    }

    public abstract int getColumnType(String columnName);

    public Integer getInt(String field, Integer defVal) {
        try {
            if (!hasValue(field)) return defVal;
            return values.getAsInteger(field);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "getInt()", ex);
            return defVal;
        }
    }

    public Double getDouble(String field, Double defVal) {
        try {
            if (!hasValue(field)) return defVal;
            return values.getAsDouble(field);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "getDouble()", ex);
            return defVal;
        }
    }

    public Long getLong(String field, Long defVal) {
        try {
            if (!hasValue(field)) return defVal;
            return values.getAsLong(field);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(LOG_TAG, "getLong()", ex);
            return defVal;
        }
    }

    public Boolean getBoolean(String field, Boolean defVal) {
        try {
            if (!hasValue(field)) return defVal;
            // Any nonzero integer is true, e.g. 2 gives true. A stored null makes getAsInteger
            // return null, whose unboxing throws, so the catch returns defVal.
            return values.getAsInteger(field) != 0;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getBoolean()", ex);
            return defVal;
        }
    }

    public static SQLiteDatabase getDatabase() {
        return AviationTools.getInstance().getDatabase().getDatabase();
    }

    public static int countRows(String tableName) {
        int count = 0;
        Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM " + tableName, null);
        if (c != null) {
            // Stays 0 when the query gives no cursor or no row.
            if (c.moveToFirst()) count = c.getInt(0);
            if (c != null && !c.isClosed()) c.close();
        }
        return count;
    }
}
