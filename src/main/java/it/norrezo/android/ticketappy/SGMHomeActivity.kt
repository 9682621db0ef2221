/*
 * Extends HomeActivity with network and app-lifecycle handling. It copies network state into
 * AppHelper's offline flag and cancels timers when the device goes offline or the app moves to the
 * background. On refresh it decides whether to download purchased tickets or fall back to stored
 * ones. It subscribes to Broadcaster's foreground and background notifications in onCreate and
 * unsubscribes in onDestroy. Fields such as timerHandler, connectionTimerHandler,
 * postLoginDisabled and ticketsDownloadPending are not declared here and come from the superclass,
 * so the two classes share that state.
 */
package it.norrezo.android.ticketappy

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import it.norrezo.android.appengine.library.common.Broadcaster
import app.support.AppHelper
import java.util.HashMap

open class SGMHomeActivity : HomeActivity() {

    override fun setupContent() {
        super.setupContent()
        super.setupToolbarIcon(ResourcesCompat.getDrawable(resources, R.mipmap.ic_inverted_launcher, null))
    }

    override fun onConnectivityChanged(context: Context?) {
        // A null context skips everything, including the super call.
        if (context != null) {
            super.onConnectivityChanged(context)
            val connected = isNetworkConnected(context)
            AppHelper.setOfflineMode(!connected)
            // Going offline removes the pending callback and drops both references, so the timer
            // cannot fire later and a later start begins fresh.
            if (!connected) {
                // stops any timer if offline
                timerHandler?.let {
                    it.removeCallbacks(timerRunnable)
                    timerHandler = null
                    timerRunnable = null
                }
            }
        }
    }

    override fun onHomeRefresh(afterPurchase: Boolean) {
        val connected = isNetworkConnected(null)
        // The download path is taken either after a purchase or when the device is connected and
        // offline mode is off; any other case uses cached tickets.
        if (afterPurchase || (connected && !AppHelper.isOfflineMode())) {
            if (afterPurchase) {
                if (connected) {
                    // fetch purchased tickets
                    ticketsDownloadPending = true
                    Broadcaster.send("Notification_StartedDownloadingTickets")
                    Log.i(TAG, "Downloading purchased tickets")
                    fetchPurchasedTickets()
                } else {
                    // A purchase made offline clears postLoginDisabled and shows an alert instead
                    // of downloading.
                    postLoginDisabled = false
                    val message = resources.getString(R.string.info_connection_purchase)
                    val buttonText = resources.getString(R.string.button_ok)
                    showAlertDialog(null, message, true, buttonText)
                }
            } else {
                Log.i(TAG, "Downloading purchased tickets")
                deviceReady = true
                fetchPurchasedTickets()
            }
        } else {
            // load stored tickets from cache
            Log.i(TAG, "No connection; using stored tickets")
            // No request is made; this notification tells listeners that the stored tickets are
            // what they should show.
            Broadcaster.send("Notification_TicketsDownloaded")
        }
    }

    override fun clearRecycleVisible() {
        super.clearRecycleVisible()
        // After the base cleanup, login is completed before initialization is announced, so
        // observers of that notification see a finished login.
        onLoginCompleted()
        Broadcaster.send("Notification_SGMInitialized")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Broadcaster.addObserver("Notification_ApplicationIsInBackground", this)
        Broadcaster.addObserver("Notification_ApplicationIsInForeground", this)
    }

    override fun onDestroy() {
        Broadcaster.removeObserver(this)
        super.onDestroy()
    }

    override fun onReceiveBroadcast(key: String, extra: HashMap<*, *>?) {

        if (key == "Notification_ApplicationIsInForeground") {
            connectionTestRunning = false
            Log.i(TAG, "RESUMED FROM BACKGROUND")

            if (postLoginDisabled) {
                // While postLoginDisabled is set, the refresh runs 500 ms later on the main looper
                // as onHomeRefresh(true), which is the purchase path.
                Handler(Looper.getMainLooper()).postDelayed({ refreshFromBackground(this) }, 500)
            } else if (AppHelper.isOfflineMode()) {
                startConnectionTimer()
            }

        } else if (key == "Notification_ApplicationIsInBackground") {
            // Going to the background marks the connection test as running and cancels the pending
            // connection-timer callback.
            connectionTestRunning = true
            connectionTimerHandler?.let {
                it.removeCallbacks(connectionTimerRunnable)
                connectionTimerHandler = null
                connectionTimerRunnable = null
            }
        }
        // super receives every key, after the handling above.
        super.onReceiveBroadcast(key, extra)
    }

    companion object {
        private fun refreshFromBackground(activity: SGMHomeActivity) = activity.onHomeRefresh(true)
    }
}
