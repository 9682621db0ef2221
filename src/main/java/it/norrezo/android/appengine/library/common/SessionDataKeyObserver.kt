/*
 * Per-key callbacks that SessionData invokes after a notifying set or on notifyError.
 */
package it.norrezo.android.appengine.library.common

interface SessionDataKeyObserver {

    fun onSessionDataUpdated(key: String)

    fun onSessionDataUpdateFailed(key: String, error: Any)

}
