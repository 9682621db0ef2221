package it.norrezo.android.appengine.library.common

import java.util.HashMap

interface BroadcasterObserver {

    /**
     * extra may hold null values, and is null when the sender passed none.
     */
    fun onReceiveBroadcast(key: String, extra: HashMap<String, Any?>?)

}
