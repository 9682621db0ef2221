/*
 * Persists simple key/value settings in two private SharedPreferences files whose names are
 * computed once, at class load, by CryptoUtils.sha1Hex from fixed strings. A single process-wide
 * instance, created by getInstance on the first call with a non-null Context, serves all reads and
 * writes. Every put and remove goes through one shared editor on the primary file and is committed
 * at once. Reads look in the primary file first and consult the secondary one under rules that
 * differ by type.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import exceptions.SDKNotInitializedException;

import app.secure.CryptoUtils;

// Writes go to the primary preferences; reads fall back to the secondary ones.
public class PreferenceStore {
   private static final String primaryPrefsName;
   private static final String secondaryPrefsName;
   private static PreferenceStore instance;
   private SharedPreferences primaryPrefs;
   private SharedPreferences secondaryPrefs;
   private SharedPreferences.Editor editor;

   static {
      primaryPrefsName = CryptoUtils.sha1Hex("TicketingSDK" + PreferenceStore.class.getSimpleName());
      secondaryPrefsName = CryptoUtils.sha1Hex("TicketingSDKa");
   }

   private PreferenceStore(Context context) {
      // A single editor is created once and reused for every write.
      this.primaryPrefs = context.getSharedPreferences(primaryPrefsName, Context.MODE_PRIVATE);
      this.secondaryPrefs = context.getSharedPreferences(secondaryPrefsName, Context.MODE_PRIVATE);
      this.editor = this.primaryPrefs.edit();
   }

   /**
    * Only the first non-null Context builds the instance, and later Contexts are ignored. A null
    * Context raises SDKNotInitializedException even if an instance already exists, and the catch
    * passes it on unchanged through sneakyThrow.
    */
   public static PreferenceStore getInstance(Context context) {
      try {
         if (context == null) {
            throw new SDKNotInitializedException();
         } else {
            if (instance == null) {
               instance = new PreferenceStore(context);
            }

            return instance;
         }
      } catch (Throwable thrown) {
         // Writing throw before the call lets the compiler treat this line as ending the method,
         // even though sneakyThrow itself always throws.
         throw sneakyThrow(thrown);
      }
   }

   public int getInt(String key, int defaultValue) {
      int value = this.primaryPrefs.getInt(key, defaultValue);
      // Falls back only when the primary file holds no value for the key.
      if (!this.primaryPrefs.contains(key)) {
         value = this.secondaryPrefs.getInt(key, defaultValue);
      }

      return value;
   }

   /**
    * Falls back whenever the primary value equals defaultValue, so a stored value that matches the
    * default is also replaced by the secondary one. defaultValue is unboxed for the comparison, so
    * it must not be null.
    */
   public long getLongOrDefault(String key, Long defaultValue) {
      long primaryValue = this.primaryPrefs.getLong(key, defaultValue);
      long value = primaryValue;
      if (primaryValue == defaultValue) {
         value = this.secondaryPrefs.getLong(key, defaultValue);
      }

      return value;
   }

   public String getString(String key, String defaultValue) {
      String primaryValue = this.primaryPrefs.getString(key, defaultValue);
      String value = primaryValue;
      // A stored value equal to defaultValue counts as missing here, unlike getInt and getBoolean,
      // which check whether the key is present.
      if (primaryValue == null || primaryValue.equals(defaultValue)) {
         value = this.secondaryPrefs.getString(key, defaultValue);
      }

      return value;
   }

   public void putLong(String key, long value) {
      this.editor.putLong(key, value);
      // commit writes synchronously, and its boolean result is not checked.
      this.editor.commit();
   }

   public boolean contains(String key) {
      boolean inPrimary = this.primaryPrefs.contains(key);
      boolean found = inPrimary;
      if (!inPrimary) {
         found = this.secondaryPrefs.contains(key);
      }

      return found;
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      boolean primaryValue = this.primaryPrefs.getBoolean(key, defaultValue);
      boolean value = primaryValue;
      if (!this.primaryPrefs.contains(key)) {
         value = this.secondaryPrefs.getBoolean(key, defaultValue);
      }

      return value;
   }

   /**
    * Zero stands for missing: a primary value of 0 falls back to the secondary file, and 0 is
    * returned if neither file holds the key.
    */
   public long getLong(String key) {
      long primaryValue = this.primaryPrefs.getLong(key, 0L);
      long value = primaryValue;
      if (primaryValue == 0L) {
         value = this.secondaryPrefs.getLong(key, 0L);
      }

      return value;
   }

   public void putInt(String key, int value) {
      this.editor.putInt(key, value);
      this.editor.commit();
   }

   public void putString(String key, String value) {
      this.editor.putString(key, value);
      this.editor.commit();
   }

   public void putBoolean(String key, boolean value) {
      this.editor.putBoolean(key, value);
      this.editor.commit();
   }

   /**
    * Returns null when neither file holds the key, since the primary value is checked only for
    * null.
    */
   public String getStoredString(String key) {
      String primaryValue = this.primaryPrefs.getString(key, null);
      String value = primaryValue;
      if (primaryValue == null) {
         value = this.secondaryPrefs.getString(key, null);
      }

      return value;
   }

   /**
    * Only the primary file loses the key, so a copy in the secondary file stays visible to
    * contains and to the getters.
    */
   public void remove(String key) {
      this.editor.remove(key);
      this.editor.commit();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original Throwable is thrown as it is, checked
      // or not.
      throw (T) thrown;
   }
}
