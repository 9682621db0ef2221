package app.secure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.DatabaseHelper;
import app.servertime.ServerTime;
import exceptions.IncorrectDeviceIDException;

/**
 * Class responsible for managing (get/verify etc.) device id
 */
public abstract class DeviceIdManager {

    /*
     * Returns device id from db
     */
    public static String getDeviceId(Context context) throws IncorrectDeviceIDException {
        // Only the first row of the table is read.
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor cursor = db.queryTable("DeviceID");
        String deviceId;

        if (cursor != null && cursor.moveToFirst()) {
            String columnName = "DeviceID_CustomDeviceID";

            deviceId = cursor.getString(cursor.getColumnIndex(columnName));

        } else {
            // Thrown when the cursor is null or the table has no rows.
            if (cursor != null) {
                cursor.close();
            }
            throw new IncorrectDeviceIDException();
        }
        cursor.close();
        return deviceId;


    }

    /**
     * Checks if the device id in DB corresponds to the one calculated here
     */
    private static boolean checkDeviceId(Context context, DatabaseHelper db) {
        String deviceId;

        Cursor cursor = db.queryTable("DeviceID");

        // Recomputes the hash from the current Android id and the stored extra. A changed Android
        // id or an altered row gives a mismatch.
        if (cursor != null && cursor.moveToFirst()) {

            String extra = cursor.getString(cursor.getColumnIndex("DeviceID_Extra"));

            String columnName = "DeviceID_CustomDeviceID";

            deviceId = cursor.getString(cursor.getColumnIndex(columnName));

            cursor.close();
            return CryptoUtils.getHashedAndroidId(context, extra).equals(deviceId);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Creates the device id table and stores a device id calculated from the
     * Android id and a time based value. For all further application starts
     * it is obtained from db
     */
    private static void insertDeviceId(Context context, DatabaseHelper db) {

        // Creating the table fails if it already exists, so this must only run after tableExists
        // returned false.
        db.execute("CREATE TABLE DeviceID (DeviceID_CustomDeviceID TEXT PRIMARY KEY, DeviceID_Extra TEXT UNIQUE );");

        ContentValues cv = new ContentValues();

        // The extra is the SHA-256 hex of the server time, so the id depends on when it was
        // created, not only on the Android id.
        String extra = CryptoUtils.sha256Hex(Long.toString(ServerTime.getServerTime(1)));
        String columnName = "DeviceID_CustomDeviceID";
        cv.put(columnName, CryptoUtils.getHashedAndroidId(context, extra));
        columnName = "DeviceID_Extra";
        cv.put(columnName, extra);

        db.insert("DeviceID", cv);
    }

    /**
     * Verifies if the device id stored in db has the same
     * value as the one generated in run-time.
     */
    public static boolean verifyDeviceId(Context context) throws IncorrectDeviceIDException {
        boolean result = false;
        DatabaseHelper db = DatabaseHelper.getInstance(context);

        // Start transaction
        db.beginTransaction();

        // We can continue to check the device id, if the DeviceID table exists
        // in our DB, otherwise, if the table does not exist, we will create it
        // and insert the device id in the table
        if (db.tableExists("DeviceID")) {
            // The transaction is ended before throwing, so a mismatch does not leave it open. This
            // branch only reads and never marks it successful.
            result = checkDeviceId(context, db);

            db.endTransaction();

            if (!result) {
                throw new IncorrectDeviceIDException();
            }
        } else {
            // The table creation and the insert are marked successful only after both steps have
            // run.
            insertDeviceId(context, db);

            // We end transaction after id is inserted in DB
            db.markTransactionSuccessful();
            db.endTransaction();
            return true;
        }
        return result;
    }
}
