/*
 * Runs the ATAC ticket session on the home screen. It listens for broadcast notifications from the
 * SDK and the activity, sends backend requests through the shared view model, and handles every
 * reply in handleResponse. The credentials and password fields carry state between these
 * asynchronous steps. A credentials reply registers the user. A wrong-password notice asks for an
 * alternative password and retries the login. A device-change confirmation fetches a new password,
 * logs in on the new device, and confirmPassword posts that password after the login completes.
 * Once the SDK reports it is initialized, stored passes are processed, stations are downloaded,
 * and the buy button is shown only when session and layout conditions all hold.
 */
package it.norrezo.android.ticketappy

import app.model.ApiResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.support.AppHelper
import app.support.DeviceInfo
import response.ApiErrorResponse
import response.ApiResponse
import exceptions.NoStoredTicketsException
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.common.Broadcaster
import it.norrezo.android.appengine.library.common.PrefsHelper
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver
import it.norrezo.android.ticketappy.model.AtacCredentials
import it.norrezo.android.ticketappy.model.User
import it.norrezo.android.ticketappy.model.api.Config
import it.norrezo.android.ticketappy.model.api.ConfirmAtacPassword
import it.norrezo.android.ticketappy.model.api.GetAtacTrainStations
import it.norrezo.android.ticketappy.model.api.NewAtacPassword
import it.norrezo.android.ticketappy.model.api.RequestAlternativeAtacPassword
import it.norrezo.android.ticketappy.model.api.RequestAtacCredentials
import sdk.APIProvider

/**
 * Extends HomeFragment with ATAC-specific flow. It registers itself for its notification keys in
 * onAttach, and every key it receives is also passed on to the base class.
 */
class AtacHomeFragment : HomeFragment() {
    /**
     * Set from the requestAtacCredentials or newAtacPassword replies, and rebuilt with the new
     * password after a confirmAtacPassword reply. The wrong-password branch of onReceiveBroadcast
     * dereferences it with !!, so it is expected to be set by the time that notification arrives.
     */
    private var credentials: AtacCredentials? = null
    /**
     * Pending new device password, taken from the alternative-password or new-password replies. It
     * is cleared only after the confirmAtacPassword reply, so confirmPassword keeps posting it on
     * each login completion until then.
     */
    private var password: String? = null
    /**
     * Set when the ticket upload completes. It stops onAtacSdkInitialized from starting another
     * SDK update and pass fetch.
     */
    private var ticketsUploaded = false

    private fun uploadTickets() {
        // Runs on the SDK-updated notification. The safe casts pass null when the activity is
        // missing or is not an AtacHomeActivity.
        APIProvider.uploadActivatedTickets((activity as AtacHomeActivity?)?.atacSdk)
    }

    private fun requestNewPassword() {
        Log.i(HomeActivity.TAG, "Can change device")
        // The view goes back to its loader state before the request. The reply is handled in the
        // newAtacPassword branch of handleResponse.
        resetViewState()
        viewModel?.request(
            "newAtacPassword",
            NewAtacPassword::class.java, ResponseType.JSON,
            apiSelector = "appyservices"
        )
    }

    /**
     * Runs after every login completion but posts only when a non-empty password is pending, so a
     * plain login sends nothing. The reply is handled in the confirmAtacPassword branch.
     */
    private fun confirmPassword() {
        if (password != null && password!!.isNotEmpty()) {
            val data = HashMap<String, String>()
            data["new_password"] = password!!
            viewModel?.request(
                "confirmAtacPassword",
                ConfirmAtacPassword::class.java, ResponseType.JSON, data, HTTPMethod.POST,
                "appyservices"
            )
        }
    }

    private fun showDeviceAlreadyRegistered() {
        stopLoader()
        emptyLayout.visibility = View.GONE
        noTicketsLayout.visibility = View.GONE
        // The retry listener is cleared and the button hidden, so this state offers no action from
        // the error layout.
        retryButton.setOnClickListener(null)
        messageText.setText(R.string.device_already_registered)
        errorLayout.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    /**
     * A stored value of -1 means the user picked "do not show again", which
     * markActivationMessageShown writes. Any other value, including the default 0, allows the
     * message. It is shown only when the config is loaded, no restart is pending, lineCFlag is
     * TRUE and lineCMessage is non-empty.
     */
    private fun showActivationMetroMessage() {
        if (PrefsHelper.read(
                requireContext(),
                "user_data",
                "c_line_activation_as_metro_message",
                0
            ) != -1
        ) {
            val main = activity as HomeActivity
            val config = SessionData.get("SD_Config") as Config?
            if (main.configLoaded && !main.pendingRestart && config != null && config.lineCFlag != null
                && java.lang.Boolean.TRUE == config.lineCFlag && !config.lineCMessage.isNullOrEmpty()
            ) {
                // pendingRestart is raised before the delay, so further processTickets calls post
                // nothing while it stays true. It is lowered again only when the fragment was
                // detached before the dialog could be shown.
                main.pendingRestart = true
                if (activity != null) {
                    // The dialog is posted 400 ms later. The isAdded check inside the runnable
                    // covers the fragment being removed during that delay.
                    Handler().postDelayed(
                        {
                            if (isAdded) {
                                showMetroActivationDialog(config)
                            } else {
                                main.pendingRestart = false
                            }
                        },
                        400.toLong()
                    )
                }
            }
        } else {
            // Only logs the stored preference when the message was already dismissed for good.
            Log.d(
                RecycleFragment.TAG,
                "PREF FOUND " + PrefsHelper.read(
                    requireContext(),
                    "user_data",
                    "c_line_activation_as_metro_message",
                    0
                )
            )
        }
    }

    private fun showMetroActivationDialog(config: Config) {
        val activity = activity as HomeActivity?
        val title = resources.getString(R.string.title_caution)
        // The "do not show again" label is passed with markActivationMessageShown as its callback.
        // Tapping it writes the -1 that showActivationMetroMessage checks.
        activity!!.showAlertDialog(
            null,
            config.lineCMessage,
            true,
            title,
            null,
            resources.getString(R.string.text_message_do_not_show_again) ,
            { markActivationMessageShown() },
            null,
            null
        )
    }

    private fun markActivationMessageShown() {
        PrefsHelper.write(requireContext(), "user_data", "c_line_activation_as_metro_message", -1)
    }

    /**
     * Dispatches on result.action. Data whose status is "ok" goes to the success branches. Other
     * data goes to the stations and "ko" checks. A result with only an error is shown as a dialog,
     * but only for requestAtacCredentials.
     */
    private fun handleResponse(result: ApiResult) {
        val action = result.action
        if (result.data != null) {
            val apiResponse = result.data as? ApiResponse
            // The nullable String equals returns false for a null status, so data that is not an
            // ApiResponse falls through to the else branch.
            if (apiResponse?.status.equals("ok")) {
                if (action.equals("requestAtacCredentials")) {
                    val response =
                        result.data as? RequestAtacCredentials
                    credentials = response?.credentials
                    val user = SessionData.get("SD_LoggedUser") as? User
                    // The user is registered under the id prefixed with "ta", so a user id "42"
                    // becomes "ta42". A missing user, an empty id or missing credentials shows the
                    // generic error instead.
                    if (credentials != null && user != null && user.id.isNotEmpty()) {
                        val activity = activity as AtacHomeActivity?
                        activity!!.registerAtacUser("ta" + user.id, credentials!!.email, credentials!!.password)
                    }else {
                        showError("generic")
                    }
                }else if (action.equals("requestAlternativeAtacPassword")) {
                    val response =
                        result.data as? RequestAlternativeAtacPassword
                    // The retry needs both the alternative password and the credentials stored
                    // earlier. If either is missing, the reply is dropped with no error shown.
                    password = response?.newPassword
                    Log.d(TAG, "Retrying login with alternative password")
                    if (password != null && credentials != null) {
                        val activity = activity as? AtacHomeActivity
                        if (activity?.atacSdk != null) {
                            // The alternative password replaces the handler's password before
                            // the login is retried with the stored email.
                            activity.atacSdk?.deviceNumber = password!!
                            // Retries with the email stored from the earlier credentials reply and
                            // the alternative password. Completion arrives as
                            // Notification_AtacLoginCompleted.
                            APIProvider.loginUser(
                                credentials!!.email, password!!, activity.atacSdk!!
                            )
                        }
                    }
                }else if (action.equals("confirmAtacPassword")) {
                    // The confirmed password is folded into the credentials in place of the old
                    // one, with name, surname and email kept. Clearing password then stops
                    // confirmPassword from posting it again.
                    if (credentials != null && password != null) {
                        credentials = AtacCredentials(
                            credentials!!.name, credentials!!.surname,
                            password!!, credentials!!.email
                        )
                        password = null
                    }
                }else if (action.equals("newAtacPassword")) {
                    val response =
                        result.data as? NewAtacPassword
                    // Replaces the stored credentials, then logs in on the new device with the old
                    // password and the new one. A reply without credentials is ignored. A reply
                    // without a new password shows the generic error.
                    if (response?.credentials != null) {
                        credentials = response.credentials
                        if (response.newPassword != null) {
                            password = response.newPassword!!
                            val activity = activity as AtacHomeActivity?
                            activity!!.loginWithNewDevice(
                                credentials!!.email,
                                credentials!!.password,
                                password!!
                            )
                        } else {
                            showError("generic")
                        }
                    }
                }
            }else {
                // Reached when the data is not a status-ok ApiResponse. The stations reply is
                // recognised here through the ApiErrorResponse cast having status "ok".
                val errorResponse =
                    result.data as? ApiErrorResponse
                if (errorResponse?.status.equals("ok")) {
                    if (action.equals("getAtacTrainStations")) {
                        val response =
                            result.data as? GetAtacTrainStations
                        val stations = response?.stations
                        if (stations != null) {
                            Log.d(TAG, "STATIONS RETRIEVED")
                            // Stations are saved only while the fragment is resumed. pendingSync
                            // is raised so processTickets does not request them again.
                            if (resumed) {
                                pendingSync = true
                                AppHelper.saveStations(requireContext(), ArrayList(stations))
                            }
                        }
                    }
                } else if (apiResponse?.status.equals("ko") &&
                    action.equals("requestAtacCredentials")
                ) {
                    // A "ko" credentials reply with code "C002" means a device change is pending.
                    // Any other code, or data that is not a RequestAtacCredentials, shows the
                    // generic error.
                    val response = result.data as? RequestAtacCredentials
                    if (response != null) {
                        if (response.code != null && response.code == "C002") {
                            showError("device_change_pending")
                        } else {
                            showError("generic")
                        }
                    } else {
                        showError("generic")
                    }
                }
            }
        } else if (result.error != null && action.equals("requestAtacCredentials")) {
            // Only errors from the credentials request reach the user as a dialog. Errors for
            // other actions are not shown here.
            showErrorDialog(result.error)
        }
    }

    private fun requestCredentials() {
        Log.i(HomeActivity.TAG, "REQUESTING ATAC CREDENTIALS")
        // The reply is handled in the requestAtacCredentials branch of handleResponse. It either
        // registers the user, shows the pending-device-change error or shows the generic error.
        viewModel?.request(
            "requestAtacCredentials",
            RequestAtacCredentials::class.java, ResponseType.JSON,
            apiSelector = "appyservices"
        )
    }

    /**
     * Acts only while AppHelper is not initialized or the circles are not drawn; otherwise the
     * call leaves the screen unchanged. The reason key selects the text and the retry action.
     */
    private fun showError(reason: String) {
        if (!AppHelper.isInitialized() || !circlesDrawn) {
            Log.i(TAG, "Failed initializing SDK")
            stopLoader()
            noTicketsLayout.visibility = View.GONE
            emptyLayout.visibility = View.GONE
            // The old handler is removed before the branch below attaches the one for this reason.
            retryButton.setOnClickListener(null)
            retryButton.visibility = View.VISIBLE
            // Fallback text. Reasons whose branch sets no string resource
            // ("missing_user_credentials", "missing_atac_credentials" and unknown keys) show the
            // raw key itself.
            messageText.text = reason
            when (reason) {
                "device_change_pending" -> {
                    messageText.setText(R.string.device_change_pending)
                    retryButton.setOnClickListener { v: View? -> onDeviceChangeClick(v!!) }
                    // The device-change, wrong-password, generic and uninstall branches attach a
                    // listener but hide the button. Only the missing-credentials, no-connection
                    // and unknown-reason cases leave retry visible.
                    retryButton.visibility = View.GONE
                }
                "wrong_email_or_password" -> {
                    messageText.setText(R.string.wrong_email_or_password)
                    retryButton.setOnClickListener { v: View? -> onWrongPasswordClick(v!!) }
                    retryButton.visibility = View.GONE
                }
                "missing_user_credentials" -> {
                    retryButton.setOnClickListener { v: View? ->
                        onMissingUserCredentialsClick(
                            v!!
                        )
                    }
                }
                "generic" -> {
                    messageText.setText(R.string.error_ACGJ)
                    retryButton.setOnClickListener { v: View? -> onGenericErrorClick(v!!) }
                    retryButton.visibility = View.GONE
                }
                "uninstall_needed" -> {
                    messageText.setText(R.string.uninstall_needed)
                    retryButton.setOnClickListener { v: View? -> onUninstallClick(v!!) }
                    retryButton.visibility = View.GONE
                }
                "missing_atac_credentials" -> {
                    retryButton.setOnClickListener { v: View? ->
                        onMissingAtacCredentialsClick(
                            v!!
                        )
                    }
                }
                "no_connection_no_login" -> {
                    messageText.setText(R.string.no_connection_no_login)
                    retryButton.setOnClickListener { v: View? -> onNoConnectionClick(v!!) }
                }
                else ->
                    retryButton.setOnClickListener { v: View? -> onDefaultErrorClick(v!!) }
            }
            errorLayout.visibility = View.VISIBLE
        }
    }

    private fun onMissingAtacCredentialsClick(v: View) {
        // Unlike the other retry handlers, which restart through onPendingStart, this one
        // refetches the config after resetting the view.
        resetViewState()
        (activity as HomeActivity?)!!.fetchConfig()
    }

    private fun onMissingUserCredentialsClick(v: View) {
        resetViewState()
        (activity as HomeActivity?)!!.onPendingStart()
    }

    private fun onNoConnectionClick(v: View) {
        resetViewState()
        (activity as HomeActivity?)!!.onPendingStart()
    }

    private fun onDeviceChangeClick(v: View) {}
    private fun onWrongPasswordClick(v: View) {}
    private fun onUninstallClick(v: View) {}
    private fun onGenericErrorClick(v: View) {
        resetViewState()
        (activity as HomeActivity?)!!.onPendingStart()
    }

    private fun onDefaultErrorClick(v: View) {
        resetViewState()
        (activity as HomeActivity?)!!.onPendingStart()
    }

    /**
     * Clears the error flags and unlocks the account. It shows the loader until the circles are
     * drawn. If stored passes exist, they are processed and, once per upload, an SDK update and a
     * pass fetch are started. With no passes, it fetches when none are stored and refreshes the
     * home. It always ends with reloadFromActivity.
     */
    private fun onAtacSdkInitialized() {
        Log.d(TAG, "ATAC SDK INITIALIZED!")
        errorShown = false
        // The non-null cast requires an attached AtacHomeActivity when the SDK-initialized
        // notification arrives.
        val activity = activity as AtacHomeActivity
        activity!!.accountLocked = false
        errorLayout.visibility = View.GONE
        noTicketsLayout.visibility = View.GONE
        if (!circlesDrawn) {
            startLoader()
            errorLayout.visibility = View.GONE
            noTicketsLayout.visibility = View.GONE
            emptyLayout.visibility = View.GONE
        } else {
            stopLoader()
        }
        val passes = AppHelper.getStoredPasses(requireContext())
        if (passes != null && !passes.isEmpty()) {
            processTickets()
            val main = activity as HomeActivity?
            if (main!!.isNetworkConnected(null) && !AppHelper.isInitialized() && !ticketsUploaded) {
                if ((activity as AtacHomeActivity?)!!.atacSdk != null) {
                    APIProvider.update((activity as AtacHomeActivity?)!!.atacSdk)
                    (activity as HomeActivity?)!!.fetchPasses()
                }
            }
        }else {
            // A null result means no stored passes could be read, so a fetch is started. An empty
            // list only refreshes the home.
            if (passes == null) {
                (activity as HomeActivity?)!!.fetchPasses()
            }
            (activity as HomeActivity?)!!.refreshHome()
        }
        reloadFromActivity()
    }

    private fun showErrorDialog(error: Any?) {
        var msg: String? = null
        // A String is shown as is, an Int is treated as a string resource id, and anything else,
        // null included, gets the generic error text.
        msg = if (error is String) {
            error
        }else if (error is Int) {
            resources.getString(error)
        }else {
            resources.getString(R.string.text_error_occurred)
        }
        // With no context the dialog is skipped. Its only button dismisses it.
        if (context != null) {
            AlertDialog.Builder(context!!)
                .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton(R.string.button_cancel) { dialog: DialogInterface, id: Int ->
                    onErrorDialogDismissed(
                        dialog,
                        id
                    )
                }
                .show()
        }
    }

    private fun onErrorDialogDismissed(dialog: DialogInterface, id: Int) {}
    private fun openBuyTicketActivity(url: String) {
        // postLoginPaused is set on the home activity before it is left for the purchase screen.
        if (activity != null) {
            (activity as HomeActivity?)!!.postLoginPaused = true
        }

        val purchaseIntent = Intent()
        // With CLEAR_TOP and SINGLE_TOP, an existing BuyTicketActivity in the task is brought
        // forward instead of another one being stacked.
        purchaseIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        purchaseIntent.setClassName(
            "it.norrezo.android.ticketappy",
            "it.norrezo.android.ticketappy.BuyTicketActivity"
        )
        val purchaseBundle = Bundle()
        purchaseBundle.putString("url", url)
        purchaseIntent.putExtras(purchaseBundle)
        startActivity(purchaseIntent)
        // The buy button is enabled again once the purchase screen has been launched.
        buyButton.isEnabled = true
    }

    // The buy button is shown only while the ATAC session is ready and no error is displayed
    private fun updateButtonVisibility() {
        // Every path that hides the button also sets purchase to not allowed, keeping AppHelper's
        // flag in step with the button. If the activity is not an AtacHomeActivity, neither the
        // button nor the flag is touched.
        if (activity != null) {
            if ((activity as? AtacHomeActivity) != null) {
                if (!AppHelper.isInitialized()) {
                    val home = activity as AtacHomeActivity
                    if (home.recycleVisible && !home.accountLocked && home.atacSdk != null
                        && home.atacSdk!!.isInitialized() && circlesDrawn
                        && errorLayout.visibility == View.GONE
                    ) {
                        buyButton.visibility = View.VISIBLE
                        AppHelper.setPurchaseAllowed(true)
                        return
                    }
                    buyButton.visibility = View.GONE
                    AppHelper.setPurchaseAllowed(false)
                    return
                }
                buyButton.visibility = View.GONE
                AppHelper.setPurchaseAllowed(false)
            }
        }
    }

    override fun renderPasses() {
        // Passes are drawn only while an SDK instance exists, the user is logged in and no error
        // is showing; otherwise the current view stays as it is.
        if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn() && !errorShown) {
            super.renderPasses()
            updateButtonVisibility()
        }
    }

    override fun fetchStoredTickets(): List<Any?>? {
        try {
            Log.d(TAG, "GETTING TICKETS:....")
            // Ticket states are refreshed before the stored purchases are read. Any exception,
            // including NoStoredTicketsException, returns null, and that case only adds a log line
            // for the exception class.
            APIProvider.updateTicketStates()
            return APIProvider.getStoredPurchasedTickets()
        } catch (ex: Exception) {
            Log.d(TAG, "ERRORE:.... " + ex.message)
            if (ex is NoStoredTicketsException) {
                Log.d(TAG, "ERRORE:.... " + ex.javaClass.toString())
            }
            return null
        }
    }

    fun resetViewState() {
        // The loader shows only while AppHelper is not initialized. All result layouts and the buy
        // button are hidden so the next state starts from a blank screen.
        if (!AppHelper.isInitialized()) {
            startLoader()
        } else {
            stopLoader()
        }
        errorLayout.visibility = View.GONE
        noTicketsLayout.visibility = View.GONE
        emptyLayout.visibility = View.GONE
        buyButton.visibility = View.GONE
    }

    override fun startPurchase() {
        super.startPurchase()
        if ((activity as AtacHomeActivity?)?.atacSdk != null) {
            // The Italian page is requested only for the exact locale "it_IT", so "it_CH" gets
            // English. The page opens when Notification_AtacShowPurchaseURL delivers a url.
            APIProvider.getPurchaseURL(
                (activity as AtacHomeActivity?)?.atacSdk,
                if (DeviceInfo.locale == "it_IT") APIProvider.Language.ITA else APIProvider.Language.ENG
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registers 14 notification keys. The first event of any of them reaches
        // onReceiveBroadcast only after this attach.
        Broadcaster.addObserver("Notification_AtacInitializeSDKFailed", this)
        Broadcaster.addObserver("Notification_AtacInitializingSDK", this)
        Broadcaster.addObserver("Notification_AtacLoginCompleted", this)
        Broadcaster.addObserver("Notification_AtacSDKInitialized", this)
        Broadcaster.addObserver("Notification_UpdateSDKFailed", this)
        Broadcaster.addObserver("Notification_AtacSDKUpdated", this)
        Broadcaster.addObserver("Notification_LoginDeviceAlreadyRegistered", this)
        Broadcaster.addObserver("Notification_AtacRequestCredentials", this)
        Broadcaster.addObserver("Notification_AtacWrongEmailOrPassword", this)
        Broadcaster.addObserver("Notification_NewDeviceNumberSameAsOld", this)
        Broadcaster.addObserver("Notification_AtacErrorRequestingCredentials", this)
        Broadcaster.addObserver("Notification_AtacShowPurchaseURL", this)
        Broadcaster.addObserver("Notification_AtacConfirmDeviceChange", this)
        Broadcaster.addObserver("Notification_AtacTicketUploadCompleted", this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Each key is handled here first and then always passed to super, so the base class sees every
     * key, including ones not matched below.
     */
    override fun onReceiveBroadcast(key: String, extra: HashMap<*, *>?) {
        when (key) {
            "Notification_AtacInitializeSDKFailed" -> {
                // A non-String reason falls back to the generic error. Other branches of this
                // method send string reasons back into this key.
                val reasonExtra = extra?.get("reason")
                if (reasonExtra is String) {
                    showError(reasonExtra)
                } else {
                    showError("generic")
                }
            }
            "Notification_AtacInitializingSDK" -> resetViewState()
            "Notification_AtacLoginCompleted" -> {
                (activity as AtacHomeActivity?)!!.completeSdkInitialization()
                // Runs after SDK initialization completes. It posts only when a new or alternative
                // password is still pending.
                confirmPassword()
            }
            "Notification_AtacSDKInitialized" -> onAtacSdkInitialized()
            "Notification_AtacSDKUpdated" -> uploadTickets()
            "Notification_UpdateSDKFailed" -> {
                (activity as HomeActivity?)!!.onPendingStart()
            }
            "Notification_AtacShowPurchaseURL" ->
                if (resumed) {
                    // A url that arrives while the fragment is not resumed is dropped.
                    val url = extra?.get("url") as? String
                    if (url != null) {
                        openBuyTicketActivity(url)
                    }
                }
            "Notification_AtacTicketUploadCompleted" -> {
                // Blocks further upload runs from onAtacSdkInitialized and clears the activity's
                // updatingPasses before switching to all passes.
                ticketsUploaded = true
                if (activity != null) {
                    if (activity is AtacHomeActivity) {
                        (activity as AtacHomeActivity?)!!.updatingPasses = false
                    }
                }
                switchToAllPasses()
            }
            "Notification_AtacConfirmDeviceChange" -> {
                (activity as HomeActivity?)!!.loginCompleted = false
                requestNewPassword()
            }
            "Notification_AtacWrongEmailOrPassword" -> if (!errorShown) {
                // On the first wrong-password notice, loginPending is set and an alternative
                // password is requested with the current one. If loginPending is still true, it is
                // rebroadcast as an init failure, which this method turns into the wrong-password
                // error.
                val main =
                    activity as AtacHomeActivity?
                if (main != null && !main.loginPending) {
                    (activity as AtacHomeActivity?)?.loginPending = true
                    val data = HashMap<String, String>()
                    data["password"] = credentials!!.password
                    Log.i(HomeActivity.TAG, "REQUESTING ALTERNATIVE ATAC CREDENTIALS")
                    viewModel?.request(
                        "requestAlternativeAtacPassword",
                        RequestAlternativeAtacPassword::class.java, ResponseType.JSON, data, HTTPMethod.POST,
                        "appyservices"
                    )
                }else {
                    val extraResponse = HashMap<String, Any>()
                    extraResponse["reason"] = "wrong_email_or_password"
                    Broadcaster.send("Notification_AtacInitializeSDKFailed", extraResponse)
                }
            }
            "Notification_NewDeviceNumberSameAsOld" -> {
                // Sent back through the init-failure key, so the uninstall message is shown by
                // showError.
                val extraResponse = HashMap<String, Any>()
                extraResponse["reason"] = "uninstall_needed"
                Broadcaster.send("Notification_AtacInitializeSDKFailed", extraResponse)
            }
            "Notification_AtacRequestCredentials" -> {
                requestCredentials()
            }
            "Notification_AtacErrorRequestingCredentials" ->
                showError("missing_user_credentials")
            "Notification_LoginDeviceAlreadyRegistered" -> showDeviceAlreadyRegistered()
        }
        super.onReceiveBroadcast(key, extra)
    }

    override fun onResume() {
        super.onResume()
        // The buy button conditions may have changed while the fragment was paused, so they are
        // checked again on return.
        updateButtonVisibility()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so replies stop reaching handleResponse once the view is
        // destroyed.
        viewModel?.result?.observe(viewLifecycleOwner) { result ->
            handleResponse(result as ApiResult)
        }
        val offlineObserver = object : SessionDataKeyObserver {
            override fun onSessionDataUpdated(key: String) {
                // Only changes to the offline flag re-run the button check. Failed updates are
                // ignored.
                if (key == "SD_IsOffline") {
                    updateButtonVisibility()
                }
            }

            override fun onSessionDataUpdateFailed(key: String, error: Any) {}
        }
        observeOffline(offlineObserver)
    }

    override fun processTickets() {
        super.processTickets()
        // Stations are requested only until a stations reply has set pendingSync, and only while
        // AppHelper is not initialized. The button and the line C message are then checked on
        // every call.
        if (!pendingSync && !AppHelper.isInitialized()) {
            Log.i(HomeActivity.TAG, "DOWNLOADING ATAC STATIONS")
            viewModel?.request(
                "getAtacTrainStations",
                GetAtacTrainStations::class.java, ResponseType.JSON
            )
        }
        updateButtonVisibility()
        showActivationMetroMessage()
    }
}
