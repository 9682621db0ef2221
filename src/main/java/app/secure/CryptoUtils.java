package app.secure;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.TicketingConfig;
import app.servertime.ServerTime;
import util.Logger;
import exceptions.IncorrectDeviceIDException;
import exceptions.NoPrivateKeyException;
import exceptions.SDKNotInitializedException;
import resources.StringResources;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for various utility functions for cryptography.
 */
public abstract class CryptoUtils {

    /**
     * Preference keys for the db pass phrase.
     */
    public abstract static class Keys {
        // Key for storing db pass phrase in preference store.
        public final static String dbPassPhraseKeyName = sha1Hex("db_pass_phrase");
        /* Key for encrypted pass phrase */
        public final static String encryptedDbPassPhraseKeyName = sha1Hex("encrypted_db_pass_phrase");
    }

    /**
     * Checks if pass phrase key migration is required, i.e. the plain pass phrase is stored but the encrypted one is not.
     *
     * @param pref preference store where all the relevant values are gathered.
     * @return true if update is required.
     */
    public static Boolean isPassPhraseMigrationNeeded(PreferenceStore pref) {

        // True only when the plain pass phrase is stored and the encrypted one is not.
        return pref.contains(Keys.dbPassPhraseKeyName) && !pref.contains(Keys.encryptedDbPassPhraseKeyName);
    }

    private static String generateEncryptedPassPhrase(Context context) throws SDKNotInitializedException {

        // Only the encrypted form of the plain pass phrase is returned.
        return (new KeyStoreCipher()).encrypt(generateRandomHash(context), context);
    }

    /**
     * Returns the SHA-1 hash of the Android id combined with the given extra value.
     *
     * @param context App context
     * @param extra   String value appended to the Android id
     * @return the hashed value
     */
    protected static String getHashedAndroidId(Context context, String extra) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null Android id is concatenated as the text "null".
        String androidId = sha1Hex(deviceId + extra);

        Logger.info("Android id is " + androidId);

        return androidId;
    }

    /**
     * Gets db pass phrase. It is stored encrypted using a key from the Android KeyStore
     * and generated first if it is not stored yet.
     *
     * @param pref    preference store where all the relevant values are gathered.
     * @param context
     * @return decrypted pass phrase.
     */
    public static String getEncryptedPassPhrase(PreferenceStore pref, Context context) throws SDKNotInitializedException {

        String key = Keys.encryptedDbPassPhraseKeyName;

        // Generated and stored only once; nothing is stored if generation fails. Later calls only
        // decrypt the stored value.
        if (!pref.contains(key)) {
            String encryptedValue;
            try {
                encryptedValue = generateEncryptedPassPhrase(context);
                pref.putString(key, encryptedValue);
            } catch (Exception e) {
                throw  new SDKNotInitializedException();
            }

        }

        // Returns the decrypted pass phrase, not the stored ciphertext.
        return decryptStoredPassPhrase(pref, context);
    }

    public static String sha1Hex(String val) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            byte[] bytes = digest.digest(val.getBytes("UTF-8"));
            // The width is twice the byte count (40 for SHA-1), so leading zeros are kept, e.g. a
            // first byte of 0x0A starts the string with "0A". Letters are uppercase.
            return String.format("%0" + (bytes.length << 1) + "X", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        // Reached only if the first attempt threw. Its output is lowercase with no padding per
        // byte, so 0x0A becomes "a" and the result differs from the first form.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(val.getBytes());
            byte[] bytes = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                hexString.append(Integer.toHexString(0xFF & bytes[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If no digest is available, the input is returned unchanged.
        return val;
    }

    public static String hashBoolean(boolean value) {
        return CryptoUtils.sha1Hex(Boolean.toString(value));
    }

    public static void putRequestHeader(Context context, JSONObject requestObject) throws IncorrectDeviceIDException, SDKNotInitializedException, JSONException {
        // A null context is rejected before any lookup.
        if (context == null) {
            throw new SDKNotInitializedException();
        }

        final int PlatformIdentifier = 1;

        // request header part:
        JSONObject header = new JSONObject();
        long timestamp = ServerTime.getServerTime(1);

        // The same timestamp is written to the header and used in the key, so it is read only
        // once.
        header.put("Timestamp", timestamp);

        String resellerId = TicketingConfig.getResellerId(context);
        header.put("ResellerIdentifier", resellerId);

        String resellerKey = TicketingConfig.getResellerKeyChecked(context);

        String saltedTimestamp = String.valueOf(timestamp) + resellerKey;
        // SHA-256 hex of the timestamp text followed by the reseller key, e.g. timestamp 1000 and
        // key "k" hash "1000k".
        String connectionKey = CryptoUtils.sha256Hex(saltedTimestamp);
        header.put("ConnectionKey", connectionKey);

        // Throws IncorrectDeviceIDException when the device id table has no row.
        String deviceId = DeviceIdManager.getDeviceId(context);
        header.put("DeviceNumber", deviceId);

        String requesterVersion = context.getResources().getString(StringResources.requester_version);
        header.put("RequesterVersion", requesterVersion);

        header.put("PlatformId", PlatformIdentifier);

        requestObject.put("Header", header);
    }

    /**
     * The plain pass phrase, stored as it is or encrypted: the SHA-1 hex of 160 random bits.
     */
    private static String generateRandomHash(Context context) {
        return sha1Hex(new BigInteger(160, new SecureRandom()).toString(16));
    }

    /**
     * Gets database pass phrase, generating it and storing it into the preference store if needed.
     *
     * @param pref preference store where the pass phrase is kept.
     * @return the pass phrase.
     */
    public static String getDbPassPhrase(PreferenceStore pref, Context context) throws SDKNotInitializedException {


        String key = Keys.dbPassPhraseKeyName;

        // Stored once; later calls return the stored value unchanged.
        if (!pref.contains(key)) {

            try {
                pref.putString(key, generateRandomHash(context));
            } catch (Exception e) {
                throw new SDKNotInitializedException();
            }
        }
        return pref.getString(key, null);
    }


    /**
     * Same scheme as sha1Hex, giving 64 hex digits on the first path.
     */
    public static String sha256Hex(String val) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            byte[] bytes = digest.digest(val.getBytes("UTF-8"));
            return String.format("%0" + (bytes.length << 1) + "X", new BigInteger(1, bytes));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(val.getBytes());
            byte[] bytes = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                hexString.append(Integer.toHexString(0xFF & bytes[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return val;
    }

    private static String decryptStoredPassPhrase(PreferenceStore pref, Context context) throws SDKNotInitializedException {

        String encryptedValue = pref.getString(Keys.encryptedDbPassPhraseKeyName, null);

        // With no encrypted value stored, this value is null, and decrypt throws
        // SDKNotInitializedException.
        return (new KeyStoreCipher()).decrypt(encryptedValue, context);
    }

    /**
     * The client's private key that the update stored (PrivateKeyParser): Base64 of its PKCS#8
     * encoding.
     *
     * @throws NoPrivateKeyException when none is stored
     */
    public static String readPrivateKeyData(DatabaseHelper database) throws NoPrivateKeyException {
        if (!database.tableExists("PrivateKey")) {
            throw new NoPrivateKeyException();
        }
        Cursor cursor = database.queryTable("PrivateKey");
        try {
            if (!cursor.moveToFirst()) {
                throw new NoPrivateKeyException();
            }
            return cursor.getString(cursor.getColumnIndex("PrivateKey_ClientPrivateKey"));
        } finally {
            cursor.close();
        }
    }
}
