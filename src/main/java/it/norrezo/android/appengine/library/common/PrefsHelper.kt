package it.norrezo.android.appengine.library.common

import android.content.Context
import android.content.SharedPreferences

/**
 * Values in the named SharedPreferences files of the app.
 */
object PrefsHelper {

    private fun prefs(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * The stored value, or default when the key is unset. The value has the type it was written
     * with, which is the type of default.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> read(context: Context, name: String, key: String, default: T): T =
        (prefs(context, name).all[key] as T?) ?: default

    /**
     * Stores a String, Int, Long, Float or Boolean; null removes the key.
     */
    fun write(context: Context, name: String, key: String, value: Any?) {
        val editor = prefs(context, name).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type: ${value.javaClass}")
        }
        editor.apply()
    }

    fun remove(context: Context, name: String, key: String) {
        prefs(context, name).edit().remove(key).apply()
    }
}
