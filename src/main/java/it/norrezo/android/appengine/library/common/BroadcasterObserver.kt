package it.norrezo.android.appengine.library.common

import java.util.HashMap

interface BroadcasterObserver {

    /**
     * extra may hold null values.
     */
    fun onReceiveBroadcast(key: String, extra: HashMap<String, Any?>)

}
