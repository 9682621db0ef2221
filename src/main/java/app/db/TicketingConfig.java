/*
 * Reads and writes the SDK's configuration through the PreferenceStore singleton, using keys
 * computed once by CryptoUtils.sha1Hex from fixed names. Getters fall back to defaults from app
 * resources when neither preference file holds a value, and URLs come straight from a string
 * resource. The save methods that take a PreferenceStore write to it directly, while the others
 * get the store from a Context and throw SDKNotInitializedException when that Context is null.
 */
package app.db;

import resources.BooleanResources;
import resources.IntegerResources;
import resources.StringResources;

import android.content.Context;

import exceptions.SDKNotInitializedException;

import app.secure.CryptoUtils;

public abstract class TicketingConfig {
   private static final String RESELLER_ID_KEY = CryptoUtils.sha1Hex("reseller_id");
   private static final String RESELLER_KEY_KEY = CryptoUtils.sha1Hex("reseller_key");
   private static final String ONLINE_ACTIVATION_KEY = CryptoUtils.sha1Hex("online_activation");
   private static final String INSTANCE_VALIDITY_TIME_KEY = CryptoUtils.sha1Hex("instance_validity_time");
   private static final String AUTO_LOGOUT_KEY = CryptoUtils.sha1Hex("automatic_client_daily_logout");
   private static final String AUTO_LOGOUT_TIME_KEY = CryptoUtils.sha1Hex("automatic_client_daily_logout_time");

   /**
    * Each putString commits on its own, so the id is saved before the key is written.
    */
   public static void saveCredentials(Context context, String resellerId, String resellerKey) {
      PreferenceStore store = PreferenceStore.getInstance(context);
      store.putString(RESELLER_ID_KEY, resellerId);
      store.putString(RESELLER_KEY_KEY, resellerKey);
   }

   public static void saveLogoutTime(PreferenceStore store, int time) {
      store.putInt(AUTO_LOGOUT_TIME_KEY, time);
   }

   public static void saveAutoLogout(PreferenceStore store, boolean enabled) {
      store.putBoolean(AUTO_LOGOUT_KEY, enabled);
   }

   public static boolean isOnlineActivationDisabled(Context context) {
      // Returns the negation of the stored flag, so with nothing stored a resource default of true
      // yields false. getInstance runs before the resource default is looked up, so a null Context
      // fails with SDKNotInitializedException rather than a NullPointerException.
      return !PreferenceStore.getInstance(context).getBoolean(ONLINE_ACTIVATION_KEY, context.getResources().getBoolean(BooleanResources.defaultOnlineActivation));
   }

   public static int getAutoLogoutTime(Context context) {
      return PreferenceStore.getInstance(context).getInt(AUTO_LOGOUT_TIME_KEY, context.getResources().getInteger(IntegerResources.defaultAutoLogoutTime));
   }

   public static void saveInstanceValidityTime(PreferenceStore store, int time) {
      store.putInt(INSTANCE_VALIDITY_TIME_KEY, time);
   }

   public static void saveOnlineActivation(PreferenceStore store, boolean enabled) {
      store.putBoolean(ONLINE_ACTIVATION_KEY, enabled);
   }

   public static String getServiceUrl(Context context) throws SDKNotInitializedException {
      // The path is appended directly with no separator added, so the base URL string must end
      // with one.
      return getBaseUrl(context) + "MtsService.svc";
   }

   public static String getBaseUrl(Context context) throws SDKNotInitializedException {
      if (context == null) {
         throw new SDKNotInitializedException();
      } else {
         return context.getResources().getString(StringResources.baseUrl);
      }
   }

   public static String getResellerId(Context context) {
      // Yields null when neither preference file holds a reseller id.
      return PreferenceStore.getInstance(context).getStoredString(RESELLER_ID_KEY);
   }

   public static String getResellerKey(Context context) {
      return PreferenceStore.getInstance(context).getStoredString(RESELLER_KEY_KEY);
   }

   /**
    * The explicit null check gives the same exception that getResellerKey would raise through
    * PreferenceStore.getInstance.
    */
   public static String getResellerKeyChecked(Context context) throws SDKNotInitializedException {
      if (context == null) {
         throw new SDKNotInitializedException();
      } else {
         return getResellerKey(context);
      }
   }

   public static int getInstanceValidityTime(Context context) {
      // The resource default applies only when neither file holds the key, because getInt falls
      // back on absence, not on value.
      return PreferenceStore.getInstance(context).getInt(INSTANCE_VALIDITY_TIME_KEY, context.getResources().getInteger(IntegerResources.defaultInstanceValidityTime));
   }

   public static boolean isAutoLogoutEnabled(Context context) {
      return PreferenceStore.getInstance(context).getBoolean(AUTO_LOGOUT_KEY, context.getResources().getBoolean(BooleanResources.defaultAutoLogout));
   }
}
