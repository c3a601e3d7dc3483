/*
 * Gives subclasses shared SQLite helpers for the one table named by tableName: inserting, updating
 * and deleting rows, checking that a table exists, and reading typed column values from a single
 * current cursor. A subclass calls query to make a raw query's result the current cursor, moves
 * that cursor itself, and reads columns through the get methods. It then releases the cursor with
 * closeCursor before the next query.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import flipboard.toolbox.Format;
import flipboard.util.Log;

import java.util.HashMap;

/**
 * The base class for putting and getting records into a SQLiteDatabase.
 */
public abstract class DatabaseHandler {
    protected SQLiteDatabase database;
    /**
     * The one result set that every get method reads from; query sets it and closeCursor clears
     * it.
     */
    protected Cursor cursor;
    protected String tableName;
    /**
     * Maps column names to their indexes. columnIndex fills it lazily, and it is kept for the
     * handler's lifetime.
     */
    private HashMap<String, Integer> columnIndexCache;

    protected int insertRow(ContentValues values) {
        long rowId = database.insert(tableName, null, values);
        // A negative id means the insert failed. It is logged and still returned, so the caller
        // gets -1 rather than an exception.
        if (rowId < 0) {
            Log.MAIN.error("FAILED TO INSERT ROW: table=%s, values=%s", tableName, values);
        }
        // Ids above Integer.MAX_VALUE cannot fit the int return type, so they raise an exception
        // instead of wrapping to a wrong id.
        if (rowId > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(Format.format("row id too larger for int: %d", rowId));
        } else {
            return (int)rowId;
        }
    }

    protected void query(String statement, String... args) {
        setCursor(database.rawQuery(statement, args));
    }

    /**
     * Confirms the existence of a table within the database.
     */
    protected boolean tableExists(String tableName) {
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] { tableName });
        boolean result;
        if(cursor.getCount()>0)
            result = true;
        else
            result = false;
        cursor.close();
        return result;
    }

    private int columnIndex(String column) {
        if (columnIndexCache == null) {
            columnIndexCache = new HashMap<>(10, 2);
        }
        Integer index = columnIndexCache.get(column);
        if (index == null) {
            // getColumnIndexOrThrow raises for an unknown column, so a misspelled name fails here
            // and is never cached.
            index = cursor.getColumnIndexOrThrow(column);
            columnIndexCache.put(column, index);
        }
        return index;
    }

    public String getString(String column) {
        // A null column gives null rather than a cursor read; the second columnIndex call is
        // served from the cache.
        return !cursor.isNull(columnIndex(column)) ? cursor.getString(columnIndex(column)) : null;
    }

    public int getInt(String column) {
        // Null reads as 0, so a null column looks the same as a stored 0.
        return !cursor.isNull(columnIndex(column)) ? cursor.getInt(columnIndex(column)) : 0;
    }

    public byte[] getBlob(String column) {
        return !cursor.isNull(columnIndex(column)) ? cursor.getBlob(columnIndex(column)) : null;
    }

    public boolean getBoolean(String column) {
        // Only a stored 1 is true: 0, 2 and null (read as 0 by getInt) all give false.
        return getInt(column) == 1;
    }

    protected abstract void createTable();

    protected boolean updateRows(ContentValues values, String selection, String[] selectionArgs) {
        // True only when exactly one row changed. Zero matches, or several matches, both give
        // false, and the changes to several rows still stand.
        return database.update(tableName, values, selection, selectionArgs) == 1;
    }

    protected boolean deleteRow(String where, String[] whereArgs) {
        int rows = database.delete(tableName, where, whereArgs);
        // Any count other than 1 is logged and reported as false. Rows that several matches
        // removed stay deleted.
        if (rows != 1) {
            Log.MAIN.error("FAILED TO DELETE ROW: table=%s, where=%s", tableName, where);
            return false;
        }
        return true;
    }

    protected int deleteRows(String where, String[] whereArgs) {
        return database.delete(tableName, where, whereArgs);
    }

    void closeCursor() {
        if (cursor != null) {
            cursor.close();
            // Passing null through setCursor clears the field without triggering its overwrite
            // warning.
            setCursor(null);
        }
    }

    private void setCursor(Cursor cursor) {
        // Replacing a live cursor with another only logs, then drops the previous cursor without
        // closing it. Calling closeCursor before the next query keeps this from happening.
        if (this.cursor != null && cursor != null) {
            Log.MAIN.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }
}
