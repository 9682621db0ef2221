/*
 * Turns server time into one local calendar day and reads the first FPAnimations row dated within
 * it as a FlashPassAnimation.
 */
package flashpass;

import android.database.Cursor;

import app.db.DatabaseHelper;
import app.servertime.ServerTime;

import exceptions.NoFlashPassAnimationsException;

import java.util.Calendar;

import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;

/**
 * Reads the flash-pass animations that FlashPassAnimationParser stores.
 */
public abstract class FlashPassStore {

    /**
     * @return the animation whose date falls on the current day (server time, local calendar day)
     * @throws NoFlashPassAnimationsException when none is stored for it
     */
    public static FlashPassAnimation getForToday(DatabaseHelper database) throws NoFlashPassAnimationsException {
        // Calendar.getInstance uses the device's default time zone, so the midnight set below is
        // local.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(ServerTime.getServerTime(0));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        // The window is half-open, from start up to but excluding the next midnight; on a normal
        // day the end is start + 86,400,000 ms.
        day.add(Calendar.DAY_OF_YEAR, 1);

        // A missing table ends in the same exception as an empty result, without running the
        // query.
        if (!database.tableExists("FPAnimations")) {
            throw new NoFlashPassAnimationsException();
        }
        Cursor cursor = database.queryColumns("*", "FPAnimations",
                new String[] {"FPAnimations_Date", "FPAnimations_Date"},
                new String[] {Long.toString(start), Long.toString(day.getTimeInMillis())},
                new String[] {" >= ?", " < ?"});
        try {
            // If several rows fall within the day, only the first one the cursor returns is used.
            if (!cursor.moveToFirst()) {
                throw new NoFlashPassAnimationsException();
            }
            return new FlashPassAnimation(
                    cursor.getInt(cursor.getColumnIndex("FPAnimations_ColorCode")),
                    cursor.getInt(cursor.getColumnIndex("FPAnimations_ShapeCode")),
                    cursor.getLong(cursor.getColumnIndex("FPAnimations_Date")));
        } finally {
            // Runs on both the return and the throw paths, so the cursor is always closed.
            cursor.close();
        }
    }
}
