/*
 * Process-wide key-value store whose observers subscribe per key. When notify is true, set stores
 * a value and calls onSessionDataUpdated on each observer of that key. notifyError passes a
 * failure to the same observers without touching the data. Callbacks run over a copy of the list,
 * so they can add or remove observers without disturbing the loop.
 */
package it.norrezo.android.appengine.library.common

import android.util.Log

import java.util.ArrayList
import java.util.HashMap

object SessionData {

    private var data: HashMap<String, Any?> = hashMapOf()

    private var observers: HashMap<String, ArrayList<SessionDataKeyObserver>> = hashMapOf()

    fun get(key: String): Any? {
        return data[key]
    }

    fun set(key: String, value: Any, notify: Boolean = true) {
        data[key] = value
        if (notify) {
            observers[key]?.toList()?.forEach {
                it.onSessionDataUpdated(key)
            }
        }
    }

    fun notifyError(key: String, error: Any) {
        observers[key]?.toList()?.forEach {
            it.onSessionDataUpdateFailed(key, error)
        }
    }

    /**
     * Removes the value without telling any observer.
     */
    fun remove(key: String) {
        data.remove(key)
    }

    fun removeAll() {
        data = hashMapOf()
        observers = hashMapOf()
    }

    fun addObserver(key: String, observer: SessionDataKeyObserver) {
        var observersForKey = observers[key]
        if (observersForKey == null) {
            observersForKey = arrayListOf()
        }
        // Adding the same observer twice makes it receive two calls per update.
        observersForKey.add(observer)
        observers[key] = observersForKey
    }

    fun removeObserver(observer: SessionDataKeyObserver?) {
        Log.d("SessionData", "removing observer...")
        // ArrayList.remove drops only the first match in each key's list.
        observers.forEach {
            it.value.remove(observer)
        }
    }

    fun removeObserverForKey(key: String, observer: SessionDataKeyObserver?) {
        Log.d("SessionData", "removing observer for key $key...")
        (observers[key])?.remove(observer)
    }

}
