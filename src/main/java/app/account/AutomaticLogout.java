/*
 * Logs the user out once a day after a configured time of day. checkAutomaticLogout is the only
 * public entry. It requires auto logout to be enabled, a logged-in user, and isLogoutTime, which
 * needs the current minute of the day past the configured value and no logout stored for today.
 * The day of the last logout is kept in the preference store as a yyyy-MM-dd string under a hashed
 * key. It is written after each automatic logout and on the first check ever made.
 */
package app.account;

import android.content.Context;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.TicketingConfig;
import app.secure.CryptoUtils;

import util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class AutomaticLogout {

    /**
     * The preference key is the sha1Hex of a fixed label, computed once when the class loads.
     */
    private final static String lastLoggedOutDayKey = CryptoUtils.sha1Hex("last_logged_out_day");

    /**
     * SimpleDateFormat uses the device's default time zone here, so "today" follows local
     * midnight.
     */
    private static String formatToday() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String dateString = formatter.format(date);
        Logger.e("Automatic Logout", "Current date string " +  dateString);
        return dateString;
    }

    private static void storeLogoutDay(PreferenceStore preferenceStore) {
        String dateString = formatToday();
        preferenceStore.putString(lastLoggedOutDayKey, dateString);
    }

    /**
     * Returns true only when a logout was performed here; the request classes in this package then
     * answer with an AutomaticLogoutException instead of sending their request.
     */
    public static boolean checkAutomaticLogout(Context appContext) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(appContext);

        if(TicketingConfig.isAutoLogoutEnabled(appContext) && UserSession.isLoggedIn(preferenceStore) && isLogoutTime(appContext)) {
            Logger.e("Automatic Logout", "Automatic logout required");
            UserSession.logOut(preferenceStore, DatabaseHelper.getInstance(appContext));
            storeLogoutDay(preferenceStore);
            return true;
        }

        return false;
    }

    private static boolean isLogoutTime(Context appContext) {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);

        // Minute of the day: 18:30 gives 18*60+30 = 1110, which must be strictly greater than the
        // configured logout time for a logout.
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        minutes += calendar.get(Calendar.MINUTE);

        Logger.e("Automatic Logout", "Current total minutes are " + minutes );

        return minutes > TicketingConfig.getAutoLogoutTime(appContext) && !isLoggedOutToday(appContext);
    }

    private static boolean isLoggedOutToday(Context appContext) {
        PreferenceStore preferenceStore = PreferenceStore.getInstance(appContext);

        String lastLoggedOutDay = preferenceStore.getString(lastLoggedOutDayKey, null);
        Logger.e("Automatic Logout", "Last logged out day " +  lastLoggedOutDay);

        // With no stored day, today is recorded and reported as already logged out, so the very
        // first check never logs out; later days compare against this date.
        if(lastLoggedOutDay == null) {
            Logger.e("Automatic Logout", "First run of the app with this device id, skipping automatic logout for current day");
            storeLogoutDay(preferenceStore);
            return true;
        }

        String currentDateString = formatToday();

        return currentDateString.equals(lastLoggedOutDay);
    }
}
