package it.norrezo.android.appengine.library.common

import java.util.HashMap

/**
 * In-process notifications by name: send calls, on the sender's thread and in registration order,
 * every observer added for that name.
 */
object Broadcaster {

    private val observers: HashMap<String, ArrayList<BroadcasterObserver>> = hashMapOf()

    fun addObserver(key: String, observer: BroadcasterObserver) {
        val observersForKey = observers.getOrPut(key) { arrayListOf() }
        if (!observersForKey.contains(observer)) {
            observersForKey.add(observer)
        }
    }

    /**
     * Drops the observer from every name.
     */
    fun removeObserver(observer: BroadcasterObserver?) {
        observers.values.forEach { it.remove(observer) }
    }

    @Suppress("UNCHECKED_CAST")
    fun send(key: String, extras: HashMap<String, out Any?>? = null) {
        // A copy, so that an observer may add or remove observers while it is called.
        observers[key]?.toList()?.forEach {
            it.onReceiveBroadcast(key, extras as HashMap<String, Any?>?)
        }
    }
}
