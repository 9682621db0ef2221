/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library does not load
 * on the JVM): the called members only, handing on to android.database.sqlite, which does the
 * storing. It does NOT encrypt: pass phrases are accepted and not used, "PRAGMA key/rekey" reach
 * SQLite, which ignores unknown pragmas, and ATTACH ... KEY '...' attaches a plain database.
 * SELECT sqlcipher_export('name') copies the main database's tables and rows into the attached one.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern ATTACH_KEY = Pattern.compile("(?i)(ATTACH\\s+DATABASE\\s+.+?\\s+AS\\s+\\w+)\\s+KEY\\s+'[^']*'");
    private static final Pattern EXPORT = Pattern.compile("(?i)SELECT\\s+sqlcipher_export\\('(\\w+)'\\)");

    public interface CursorFactory {
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; nothing to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.find()) {
            exportTo(export.group(1));
            return;
        }
        execSQL(ATTACH_KEY.matcher(sql).replaceAll("$1"));
    }

    private void exportTo(String attached) {
        List<String[]> tables = new ArrayList<>();
        try (Cursor c = rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (c.moveToNext()) tables.add(new String[] {c.getString(0), c.getString(1)});
        }
        for (String[] table : tables) {
            execSQL(table[1].replaceFirst("(?i)CREATE TABLE\\s+\"?" + table[0] + "\"?", "CREATE TABLE " + attached + "." + table[0]));
            execSQL("INSERT INTO " + attached + "." + table[0] + " SELECT * FROM main." + table[0]);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selectionArgs);
            // runs the query here, so that its errors (a table dropped since the statement was
            // cached) come as this class's exception too
            cursor.getCount();
            return cursor;
        } catch (android.database.sqlite.SQLiteException e) {
            if (cursor != null) cursor.close();
            throw new SQLiteException(e.getMessage());
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {
        try {
            return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
