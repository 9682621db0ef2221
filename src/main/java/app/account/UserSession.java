/*
 * Static helpers keep the logged-in user's session in PreferenceStore: identity, password hash,
 * patron details, photo, card flags, account deferral and password-change request state.
 * Preference keys are SHA-1 hex strings of fixed labels. Boolean flags are stored as
 * CryptoUtils.hashBoolean strings, which the readers compare against hashBoolean(true). saveUser
 * writes what the login flow receives, and getUser rebuilds a User from the same keys.
 * clearUserData, logOut and resetSession each undo that state to a different depth.
 */
package app.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.secure.CryptoUtils;
import app.servertime.ServerTime;

import exceptions.AccountDeferredException;
import exceptions.NoUserLoggedException;

import java.util.Calendar;
import java.util.Date;

import lombok.SneakyThrows;

import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;

import sdk.APIProvider;

import ticketing.TicketDao;

import util.DateFormatter;
import util.Logger;

public abstract class UserSession {

    /**
     * Writes the user's credentials and flags first. For a deferred account it then records the
     * deferral and throws AccountDeferredException, so callers that catch it still have a stored
     * user.
     */
    public static void saveUser(Context context, User user) throws AccountDeferredException {

        PreferenceStore preferences = PreferenceStore.getInstance(context);

        // The ticket tables are dropped only when both the email and the password hash differ from
        // the stored ones. Example: stored a@x with hash H, then new b@x with the same hash H,
        // leaves the tables in place.
        if (!preferences.getString(SessionKeys.EMAIL, "").equals(user.getEmail())
                && !preferences.getString(SessionKeys.PASSWORD, "").equals(user.getPassword())
                ) {
            DatabaseHelper.getInstance(APIProvider.getContext()).dropTableIfExists("Purchased_Tickets");
            DatabaseHelper.getInstance(APIProvider.getContext()).dropTableIfExists("Offline_Activated_Tickets");
        }

        preferences.putString(SessionKeys.EMAIL, user.getEmail());
        preferences.putString(SessionKeys.USERNAME, user.getName());
        preferences.putString(SessionKeys.PASSWORD, user.getPassword());
        preferences.putLong(SessionKeys.USER_ID, user.getId());
        preferences.putString(SessionKeys.LOGGED_IN, CryptoUtils.hashBoolean(user.isLoggedIn()));
        preferences.putString(SessionKeys.REGISTERED, CryptoUtils.hashBoolean(user.isPreviouslyRegistered()));

        // A non-deferred save leaves any earlier deferral keys unchanged; clearDeferral is the
        // method that resets them.
        if (!user.isAccountDeferred()) {
            return;
        }

        setAccountDeferred(preferences, user.getDeferredUntil());

        throw new AccountDeferredException(user.getDeferredUntil());
    }

    /**
     * Rebuilds a User from stored keys; a missing user id becomes -1 and missing email, name or
     * password become null. Deferral is copied only while the deferred flag is set, otherwise the
     * builder's deferral is reset. The result passes through validate() before build().
     */
    public static User getUser(PreferenceStore preferences) throws NoUserLoggedException {

        UserBuilder userBuilder = new UserBuilder()
                .setUser(new User())
                .setEmail(preferences.getString(SessionKeys.EMAIL, null))
                .setName(preferences.getString(SessionKeys.USERNAME, null))
                .setPassword(preferences.getString(SessionKeys.PASSWORD, null))
                .setId(preferences.getLongOrDefault(SessionKeys.USER_ID, Long.valueOf(-1L)))
                .setLoggedIn(isLoggedIn(preferences))
                .setPreviouslyRegistered(isRegistered(preferences))
                .setPatronStateId(preferences.getStoredString(SessionKeys.PATRON_STATE_ID))
                .setFirstName(preferences.getStoredString(SessionKeys.PATRON_FIRST_NAME))
                .setLastName(preferences.getStoredString(SessionKeys.PATRON_LAST_NAME))
                .setAddressLine1(preferences.getStoredString(SessionKeys.PATRON_ADDRESS1))
                .setAddressLine2(preferences.getStoredString(SessionKeys.PATRON_ADDRESS2))
                .setAddressLine3(preferences.getStoredString(SessionKeys.PATRON_ADDRESS3))
                .setAddressLine4(preferences.getStoredString(SessionKeys.PATRON_ADDRESS4));

        if (isAccountDeferred(preferences)) {
            userBuilder.setDeferredUntil(getAccountDeferredUntil(preferences));
        } else {
            userBuilder.resetDeferral();
        }

        return userBuilder
                .validate()
                .build();
    }

    /**
     * Patron fields are written separately from saveUser; getUser reads them back and
     * clearUserData removes them.
     */
    public static void savePatronData(PreferenceStore preferences, User user) {
        preferences.putString(SessionKeys.PATRON_STATE_ID, user.getPatronStateId());
        preferences.putString(SessionKeys.PATRON_FIRST_NAME, user.getFirstName());
        preferences.putString(SessionKeys.PATRON_LAST_NAME, user.getLastName());
        preferences.putString(SessionKeys.PATRON_ADDRESS1, user.getAddressLine1());
        preferences.putString(SessionKeys.PATRON_ADDRESS2, user.getAddressLine2());
        preferences.putString(SessionKeys.PATRON_ADDRESS3, user.getAddressLine3());
        preferences.putString(SessionKeys.PATRON_ADDRESS4, user.getAddressLine4());
    }

    /**
     * LOGGED_IN and REGISTERED are overwritten with hashed false rather than removed, and any
     * password-change request is cleared. Card data is wiped only when a card is flagged, and
     * purchased tickets are deleted from the database.
     */
    public static void clearUserData(PreferenceStore preferences, DatabaseHelper databaseHelper) {
        preferences.remove(SessionKeys.EMAIL);
        preferences.remove(SessionKeys.USERNAME);
        preferences.remove(SessionKeys.PASSWORD);
        preferences.remove(SessionKeys.USER_ID);
        preferences.putString(SessionKeys.LOGGED_IN, CryptoUtils.hashBoolean(false));
        preferences.putString(SessionKeys.REGISTERED, CryptoUtils.hashBoolean(false));
        preferences.remove(SessionKeys.PATRON_STATE_ID);
        preferences.remove(SessionKeys.PATRON_FIRST_NAME);
        preferences.remove(SessionKeys.PATRON_LAST_NAME);
        preferences.remove(SessionKeys.PATRON_ADDRESS1);
        preferences.remove(SessionKeys.PATRON_ADDRESS2);
        preferences.remove(SessionKeys.PATRON_ADDRESS3);
        preferences.remove(SessionKeys.PATRON_ADDRESS4);
        preferences.remove(SessionKeys.USER_ACCOUNT_DEFERRED);
        preferences.remove(SessionKeys.USER_ACCOUNT_DEFERRED_UNTIL);
        setLoggedIn(preferences, false);
        setRequestedPasswordChange(preferences, false, null);
        if (hasCard(preferences)) {
            clearCardData(preferences);
        }
        TicketDao.deletePurchasedTickets(databaseHelper);
    }

    public static void setEmail(PreferenceStore preferences, String email) {
        preferences.putString(UserSession.SessionKeys.EMAIL, email);
    }

    public static void setLoggedIn(PreferenceStore preferences, boolean isLoggedIn) {
        preferences.putString(SessionKeys.LOGGED_IN, CryptoUtils.hashBoolean(isLoggedIn));
    }

    /**
     * Defaults to 0 when no time was stored, which isPasswordChangeRequested sees as expired for
     * any current server time.
     */
    public static Long getPasswordChangeRequestTime(PreferenceStore preferenceStore) {
        return preferenceStore.getLongOrDefault(SessionKeys.PASSWORD_CHANGE_REQUEST_TIME, 0L);
    }

    @SneakyThrows
    public static void logOut(PreferenceStore preferences, DatabaseHelper databaseHelper) {
        if (!isLoggedIn(preferences)) {
            throw new NoUserLoggedException();
        }

        UserSession.setLoggedIn(preferences, false);
    }

    public static void clearDeferral(PreferenceStore preferences) {
        preferences.putString(SessionKeys.USER_ACCOUNT_DEFERRED, CryptoUtils.hashBoolean(false));
        preferences.remove(SessionKeys.USER_ACCOUNT_DEFERRED_UNTIL);
    }

    public static void setAccountDeferred(PreferenceStore preferences, long deferredUntil) {
        preferences.putString(SessionKeys.USER_ACCOUNT_DEFERRED, CryptoUtils.hashBoolean(true));
        preferences.putLong(SessionKeys.USER_ACCOUNT_DEFERRED_UNTIL, deferredUntil);
    }

    /**
     * The request time is stored only when requested is true and a time is given. Clearing the
     * flag leaves the old time in place.
     */
    public static void setRequestedPasswordChange(PreferenceStore preferences, boolean requested, Long requestTime) {
        preferences.putString(SessionKeys.REQUESTED_PASSWORD_CHANGE, CryptoUtils.hashBoolean(requested));
        if (requested && requestTime != null) {
            preferences.putLong(SessionKeys.PASSWORD_CHANGE_REQUEST_TIME, requestTime);
        }
    }

    public static void setUsername(PreferenceStore preferences, String username) {
        preferences.putString(SessionKeys.USERNAME, username);
    }

    public static long getAccountDeferredUntil(PreferenceStore preferences) {
        return preferences.getLong(SessionKeys.USER_ACCOUNT_DEFERRED_UNTIL);
    }

    /**
     * Ends the session by deleting purchased tickets and then clearing all user data through
     * clearUserData.
     */
    public static void resetSession(PreferenceStore preferences, DatabaseHelper databaseHelper) {
        TicketDao.deletePurchasedTickets(databaseHelper);
        clearUserData(preferences, databaseHelper);
        setLoggedIn(preferences, false);
    }

    public static void setPassword(PreferenceStore preferences, String password) {
        preferences.putString(SessionKeys.PASSWORD, password);
    }

    public static void setUserPhoto(PreferenceStore preferences, String photoData) {
        preferences.putString(SessionKeys.USER_PHOTO, photoData);
    }

    /**
     * Decodes the Base64 form written by UserPhotoRequest. Returns null when no photo is stored,
     * and BitmapFactory also returns null when the bytes are not a decodable image.
     */
    public static Bitmap getUserPhoto(PreferenceStore preferences) {
        String photo = preferences.getStoredString(SessionKeys.USER_PHOTO);
        if (photo == null) {
            return null;
        }
        byte[] bytes = Base64.decode(photo, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static boolean hasCard(PreferenceStore preferences) {
        return CryptoUtils.hashBoolean(true).equals(preferences.getStoredString(SessionKeys.HAS_CARD));
    }

    /**
     * Reading the flag also expires it: a request stays valid for one calendar day after its
     * stored time, measured against server time. Example: requested at 10:00 on one day, it is
     * valid until 10:00 the next day. At 10:01 the flag is written back as false and false is
     * returned.
     */
    public static boolean isPasswordChangeRequested(PreferenceStore preferences) {
        boolean requested = preferences.getString(SessionKeys.REQUESTED_PASSWORD_CHANGE, "").equals(CryptoUtils.hashBoolean(true));
        if (requested) {
            long requestTime = getPasswordChangeRequestTime(preferences);
            long now = ServerTime.getServerTime(0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(requestTime);
            Logger.debug("requested " + DateFormatter.format(new Date(calendar.getTimeInMillis()), "yyyy/MM/dd HH:mm:ss"));
            // a password change request stays valid for one day
            calendar.add(Calendar.DATE, 1);
            Logger.debug("valid " + DateFormatter.format(new Date(calendar.getTimeInMillis()), "yyyy/MM/dd HH:mm:ss"));
            Logger.debug("actual " + DateFormatter.format(new Date(now), "yyyy/MM/dd HH:mm:ss"));
            if (new Date(now).after(new Date(calendar.getTimeInMillis()))) {
                setRequestedPasswordChange(preferences, false, null);
                requested = false;
            }
        }
        Logger.info("is change requested " + requested);
        return requested;
    }

    public static boolean isLoggedIn(PreferenceStore preferences) {
        return preferences.getString(SessionKeys.LOGGED_IN, "").equals(CryptoUtils.hashBoolean(true));
    }

    public static boolean isRegistered(PreferenceStore preferences) {
        return preferences.getString(SessionKeys.REGISTERED, "").equals(CryptoUtils.hashBoolean(true));
    }

    public static boolean isAccountDeferred(PreferenceStore preferences) {
        // Unlike the other flag readers, a missing key falls back to sha1Hex of "false" rather
        // than an empty string.
        return CryptoUtils.hashBoolean(true).equals(preferences.getString(SessionKeys.USER_ACCOUNT_DEFERRED, CryptoUtils.sha1Hex("false")));
    }

    /**
     * Removes payment id, brand and name, and sets HAS_CARD to hashed false so that hasCard()
     * reports no card.
     */
    public static void clearCardData(PreferenceStore preferences) {
        preferences.remove(SessionKeys.PAYMENT_ID);
        preferences.remove(SessionKeys.CARD_BRAND);
        preferences.remove(SessionKeys.CARD_NAME);
        preferences.putString(SessionKeys.HAS_CARD, CryptoUtils.hashBoolean(false));
    }

    /**
     * Each key is the SHA-1 hex of a fixed label, so renaming a label changes the key and leaves
     * values stored under the old key unreachable. All keys are private, so only UserSession reads
     * or writes them.
     */
    public abstract static class SessionKeys {

        private static final String LOGGED_IN = CryptoUtils.sha1Hex("logged_in");
        private static final String REQUESTED_PASSWORD_CHANGE = CryptoUtils.sha1Hex("requested_pswd_change");
        private static final String PASSWORD_CHANGE_REQUEST_TIME = CryptoUtils.sha1Hex("password_change_request_time");
        private static final String REGISTERED = CryptoUtils.sha1Hex("registered");
        private static final String EMAIL = CryptoUtils.sha1Hex("email");
        private static final String USERNAME = CryptoUtils.sha1Hex("username");
        private static final String PASSWORD = CryptoUtils.sha1Hex("password");
        private static final String USER_ID = CryptoUtils.sha1Hex("user_id");

        private static final String PATRON_STATE_ID = CryptoUtils.sha1Hex("patron_state_id");
        private static final String PATRON_FIRST_NAME = CryptoUtils.sha1Hex("patron_first_name");
        private static final String PATRON_LAST_NAME = CryptoUtils.sha1Hex("patron_last_name");
        private static final String PATRON_ADDRESS1 = CryptoUtils.sha1Hex("patron_address1");
        private static final String PATRON_ADDRESS2 = CryptoUtils.sha1Hex("patron_address2");
        private static final String PATRON_ADDRESS3 = CryptoUtils.sha1Hex("patron_address3");
        private static final String PATRON_ADDRESS4 = CryptoUtils.sha1Hex("patron_address4");
        private static final String USER_PHOTO = CryptoUtils.sha1Hex("user_photo");

        private static final String HAS_CARD = CryptoUtils.sha1Hex("has_card");
        private static final String CARD_BRAND = CryptoUtils.sha1Hex("card_brand");
        private static final String PAYMENT_ID = CryptoUtils.sha1Hex("payment_id");
        private static final String CARD_NAME = CryptoUtils.sha1Hex("card_name");
        private static final String USER_ACCOUNT_DEFERRED = CryptoUtils.sha1Hex("user_account_deferred");
        private static final String USER_ACCOUNT_DEFERRED_UNTIL = CryptoUtils.sha1Hex("user_account_deferred_until");
    }
}
