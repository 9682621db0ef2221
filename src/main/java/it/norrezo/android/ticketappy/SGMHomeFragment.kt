/*
 * Specialises the home screen for SGM. It forces section mode, swaps the header titles and builds
 * the shop URL for purchases. It also drives a loading, failure and ready cycle around SGM
 * initialisation, tracked by sgmPending. An offline-status update in session data starts the
 * cycle: it shows the loader and asks the host to continue login. The cycle ends either in
 * showSgmFailure, which shows the error layout with a message for the reason, or in
 * onSgmInitialized, reached through the broadcast registered in onAttach. Several paths cast the
 * host activity to HomeActivity, so the host must be one.
 */
package it.norrezo.android.ticketappy

import app.model.ApiResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import app.support.ApiViewModel
import app.support.AppHelper
import app.support.DeviceInfo
import it.norrezo.android.appengine.library.common.Broadcaster
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver
import it.norrezo.android.appengine.library.configuration.APIItem
import it.norrezo.android.appengine.library.configuration.ConfigurationManager

class SGMHomeFragment : HomeFragment() {

    /**
     * True from the moment an offline-status update starts the SGM flow until showSgmFailure or
     * onSgmInitialized clears it. It stops repeated updates from starting the loader and
     * continueLogin again.
     */
    var sgmPending: Boolean = false

    /**
     * Optional source of ApiResult values; while it is null, the observer in onViewCreated is not
     * registered.
     */
    private var stateHolder: ApiViewModel? = null

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before calling super, so the flag is already true during the base class's view
        // setup.
        sectionMode = true
        super.onViewCreated(view, savedInstanceState)
        // Each emitted ApiResult with an error opens a dialog. The observer is tied to the view
        // lifecycle, so it stops when the view is destroyed.
        stateHolder?.result?.observe(viewLifecycleOwner, Observer { handleState(this, it) })

        val offlineObserver = object : SessionDataKeyObserver {

            override fun onSessionDataUpdateFailed(key: String, error: Any) {
            }

            // Reacts only to the SD_IsOffline key. When offline without login, it shows the
            // no-connection failure. Otherwise, if no attempt is pending, it marks one pending,
            // shows the loader, hides the other layouts and the buy button, and asks the host to
            // continue login.
            override fun onSessionDataUpdated(key: String) {
                if (key != "SD_IsOffline") return
                if (AppHelper.isOfflineWithoutLogin()) {
                    showSgmFailureFor(this@SGMHomeFragment, "no_connection_no_login")
                    return
                }
                if (!sgmPending) {
                    sgmPending = true
                    startLoader()
                    errorLayout.visibility = View.GONE
                    noTicketsLayout.visibility = View.GONE
                    emptyLayout.visibility = View.GONE
                    buyButton.visibility = View.GONE
                    // activity is null once the fragment is detached, so the login call is skipped
                    // then.
                    if (activity != null) {
                        (activity as HomeActivity).continueLogin()
                    }
                }
            }
        }
        observeOffline(offlineObserver)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers for the SGM-ready broadcast, which onReceiveBroadcast routes to
        // onSgmInitialized.
        Broadcaster.addObserver("Notification_SGMInitialized", this)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so coming back to the screen while offline and not logged in
        // shows the no-connection message.
        if (AppHelper.isOfflineWithoutLogin()) {
            showSgmFailure("no_connection_no_login")
        }
    }

    override fun renderGroupList() {
        super.renderGroupList()
        rootLayout.findViewById<TextView>(R.id.text_active_pass).text =
            getString(R.string.sgm_shop_title)
    }

    override fun renderPasses() {
        super.renderPasses()
        // The pass title is used only in section mode with a group chosen; otherwise the base text
        // stays.
        if (sectionMode && selectedGroup != null) {
            rootLayout.findViewById<TextView>(R.id.text_active_pass).text =
                getString(R.string.sgm_pass_title)
        }
    }

    override fun fetchStoredTickets(): List<Any> {
        return AppHelper.getStoredTickets()
    }

    override fun startPurchase() {
        super.startPurchase()
        val api: Map<String, APIItem>? = ConfigurationManager.model.api
        val item: APIItem? = api?.get("ticketappy-web")
        val shopUrl = item?.endpoints?.get("mainShopURL")
        // The URL is built only when the ticketappy-web entry, its mainShopURL endpoint, a host
        // activity and a current city all exist; otherwise no purchase screen opens.
        if (item != null && shopUrl != null && this.activity != null && (activity as HomeActivity).currentCity != null) {
            // mainShopURL is a format string filled with the city id and a language code: "it" for
            // the it_IT locale and "en" for any other. For example, city id 7 on an it_IT device
            // gives the arguments 7 and "it".
            val baseURL: String = if (DeviceInfo.locale == "it_IT") {
                item.baseURL + String.format(
                    item.endpoints.get("mainShopURL") as String,
                    (activity as HomeActivity).currentCity.id, "it")
            } else {
                item.baseURL + String.format(
                    item.endpoints.get("mainShopURL") as String,
                    (activity as HomeActivity).currentCity.id, "en")
            }
            // With a selected group, its id is appended as a category_id parameter after &, so the
            // shop opens on that category.
            val g = selectedGroup
            if (g != null) {
                openBuyTicket(baseURL + "&category_id=" + g.id)
            } else {
                openBuyTicket(baseURL)
            }
        }
    }

    override fun onReceiveBroadcast(key: String, extra: java.util.HashMap<out Any?, out Any?>?) {
        // The SGM-ready key is handled before the base class, which still receives every key.
        if (key == "Notification_SGMInitialized") {
            onSgmInitialized()
        }
        super.onReceiveBroadcast(key, extra)
    }

    private fun handleState(fragment: SGMHomeFragment, value: ApiResult) {
        // Only results carrying an error react; others are ignored.
        if (value.error != null) {
            val f = fragment
            f.showErrorDialog(value.error)
        }
    }


    private fun showSgmFailure(reason: String) {
        // The pending flag is cleared first, so a later offline update can start a new attempt.
        sgmPending = false
        // While offline without login, nothing more is shown once circlesDrawn is set.
        if (AppHelper.isOfflineWithoutLogin()) {
            if (circlesDrawn) {
                return
            }
        }

        Log.i(TAG, "Failed initializing SGM")
        stopLoader()

        noTicketsLayout.visibility = View.GONE
        emptyLayout.visibility = View.GONE
        // The old listener is dropped and the button shown by default; each branch below then
        // decides its final state.
        retryButton.setOnClickListener(null)
        retryButton.visibility = View.VISIBLE
        messageText.text = reason
        // no_connection_no_login and generic map to string resources and leave the retry button
        // hidden. Any other reason stays as raw text, with a retry button that calls
        // onPendingStart on the host.
        when (reason) {
            "no_connection_no_login" -> {
                messageText.setText(R.string.general_no_internet)
                retryButton.visibility = View.GONE
            }
            "generic" -> {
                messageText.setText(R.string.error_response_generic)
                retryButton.setOnClickListener { view -> ignoreClick(view) }
                retryButton.visibility = View.GONE
            }
            else -> {
                retryButton.setOnClickListener { view -> retryFromActivity(this@SGMHomeFragment, view) }
            }
        }
        errorLayout.visibility = View.VISIBLE
    }

    companion object {

        private fun ignoreClick(view: View) {}

        private fun retryFromActivity(fragment: SGMHomeFragment, view: View) {
            (fragment.activity as HomeActivity).onPendingStart()
        }

        /**
         * Forwards to the given fragment's showSgmFailure; the offline observer calls it.
         */
        private fun showSgmFailureFor(fragment: SGMHomeFragment, reason: String) {
            fragment.showSgmFailure(reason)
        }
    }

    /**
     * Ends a pending attempt successfully. It clears the pending and error flags, unlocks the
     * account on the host and hides the failure and empty layouts. It then asks the host to fetch
     * passes and refresh, and finally reloads this fragment.
     */
    private fun onSgmInitialized() {
        sgmPending = false
        errorShown = false
        (activity as HomeActivity).accountLocked = false
        errorLayout.visibility = View.GONE
        noTicketsLayout.visibility = View.GONE
        emptyLayout.visibility = View.GONE
        (activity as? HomeActivity)?.fetchPasses()
        (activity as? HomeActivity)?.refreshHome()
        reloadFromActivity()
    }

    private fun showErrorDialog(error: Any?) {
        // The error may be a ready message or a string resource id; anything else falls back to
        // the generic error text.
        var message: String? = when (error) {
            is String -> error
            is Int -> resources.getString(error)
            else -> resources.getString(R.string.error_generic)
        }
        val ctx = context
        // Without a context, the fragment is detached and no dialog is shown.
        if (ctx != null) {
            AlertDialog.Builder(ctx).setMessage(message)
                .setCancelable(true)
                .setNegativeButton(R.string.ok) { di, which -> dismissDialog(di, which) }
                .show()
        }
    }

    private fun openBuyTicket(url: String) {
        activity?.let {
            (it as HomeActivity).postLoginPaused = true
        }
        val i = Intent()
        // CLEAR_TOP with SINGLE_TOP reuses a BuyTicketActivity already on the back stack, clearing
        // screens above it and handing it the new intent, instead of stacking a second copy.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Targets the activity by explicit package and class name; the URL travels as the url
        // extra.
        i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.BuyTicketActivity")
        val b = Bundle()
        b.putString("url", url)
        i.putExtras(b)
        startActivity(i)
        buyButton.isEnabled = true
    }

    private fun dismissDialog(di: DialogInterface, which: Int) {}

}
