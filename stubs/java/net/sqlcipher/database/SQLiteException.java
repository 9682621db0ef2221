/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (see SQLiteDatabase): thrown by
 * the stand-in where android.database.sqlite throws its own SQLiteException.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

    public SQLiteException(String message) {
        super(message);
    }
}
