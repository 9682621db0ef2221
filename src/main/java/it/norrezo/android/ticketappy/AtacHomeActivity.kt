/*
 * Drives the ATAC ticketing SDK from the home screen. It builds an ApiResponseHandler, then
 * initializes or updates the SDK through APIProvider using the reseller id and connection key
 * stored in the "user_data" prefs, and it reacts to app-wide Broadcaster notifications. Login
 * starts are gated on window focus: without focus, startAtacLoginProcess and onPendingStart record
 * one of three pending flags, and setFocusReady replays that start once focus arrives.
 * Connectivity changes, returns to the foreground and home refreshes trigger SDK updates, ticket
 * downloads and pass fetches, and passes come back through handleApiResponse to be stored and
 * announced. The shared atacSdk handler's isLoginInProgress, isSdkUpdating and isOffline flags
 * decide whether a new update may start.
 */
package it.norrezo.android.ticketappy

import app.model.ApiResult
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import response.ApiErrorResponse
import app.support.AppHelper
import it.norrezo.android.appengine.library.apiclient.HTTPMethod
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.common.Broadcaster
import it.norrezo.android.appengine.library.common.PrefsHelper
import it.norrezo.android.appengine.library.common.SessionData
import it.norrezo.android.ticketappy.model.User
import it.norrezo.android.ticketappy.model.api.GetAtacPasses
import org.json.JSONException
import sdk.APIProvider
import java.util.Locale

/**
 * Displays the ATAC flavor home screen.
 */
class AtacHomeActivity : HomeActivity() {
    /**
     * Handler passed to the SDK calls made here. It is replaced on every focused login start and
     * nulled by onDestroy or clearAtacSdk, so methods check it or recreate it before use.
     */
    var atacSdk: ApiResponseHandler? = null
        private set
    /**
     * Only cleared in this class, when a focused login start actually runs.
     */
    var loginPending = false
    /**
     * Set by Notification_AtacSDKUpdateNeeded and reset by startAtacLoginProcess, either when
     * initAndUpdate starts or when it reports that no connection allows the update. It also picks
     * the mode for Notification_AtacSDKStartLoginProcess.
     */
    protected var updateNeeded = false

    /**
     * Limits setFiscalInformationForUser to one call per activity instance, even if
     * Notification_FiscalInfoRetrieved arrives repeatedly.
     */
    private var fiscalInfoSent = false
    /**
     * Makes requestFiscalInfo fire at most once per instance, although both onHomeInitialized and
     * the delayed onResume call reach it.
     */
    private var fiscalInfoRequested = false
    /**
     * Once true, onConnectivityChanged no longer fetches passes after starting an update.
     */
    private var passesReceived = false
    /**
     * This flag, pendingLoginStart and the inherited pendingStart are kept mutually exclusive:
     * whenever one is set, the other two are cleared.
     */
    private var pendingUpdateStart = false
    private var pendingLoginStart = false

    /**
     * True while an update started by onConnectivityChanged is outstanding. It is cleared on
     * disconnect or when the offline ticket upload completes, and it blocks a second
     * connectivity-driven update meanwhile.
     */
    var updatingPasses = false
    private var mTempPassword: String? = null

    /**
     * Requests fiscal data only when the activity is resumed, no connection test is running, an
     * SDK instance exists, a user is in the session and the SDK reports a login. The flag is set
     * before the call, so any later trigger does nothing even if this request fails.
     */
    private fun requestFiscalInfo()
    {
        if (!fiscalInfoRequested && resumed && !connectionTestRunning && APIProvider.doesInstanceExist() && SessionData.get("SD_LoggedUser") != null && APIProvider.isLoggedIn()) {
            fiscalInfoRequested = true
            Log.i(TAG, "Get fiscal information...")
            APIProvider.getFiscalInformationForUser(atacSdk)
        }
    }

    /**
     * Starts the ATAC login process, or defers it until the activity is ready.
     *
     * @param update `true` to initialize and update the SDK when online.
     */
    private fun startAtacLoginProcess(update: Boolean) {

        // Without focus, the request is stored in a pending flag, and setFocusReady replays it
        // later.
        if (hasFocus) {
            Log.i(TAG, "Start atac login process...")
            loginPending = false
            // A fresh handler is created for each login start and marked as logging in, so
            // onConnectivityChanged and the foreground handler don't start an update on top of it.
            atacSdk = ApiResponseHandler(applicationContext)
            atacSdk!!.isLoginInProgress = true
            atacSdk!!.isOffline = AppHelper.isOfflineMode()
            val prefsHelper = PrefsHelper
            // An empty value marks a first run. The flag is written immediately, so the database
            // clearing below is attempted only while the pref is unset.
            val atacSdkUpdated = prefsHelper.read(this, "user_data", "ATAC_SDK_UPDATED", "")

            if (atacSdkUpdated == "") {
                Log.d(TAG, "STARTING FROM SCRATCH")
                prefsHelper.write(this, "user_data", "ATAC_SDK_UPDATED", "true")
                // If app databases exist and clearing them succeeds, the launcher task is
                // restarted and the process exits, so nothing after this runs. If clearing fails,
                // the start continues normally.
                if (hasAppDatabases()) {
                    if (clearAtacDatabases()) {
                        Log.d(TAG, "FORZO IL RIAVVIO")
                        val appContext = applicationContext
                        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
                        appContext.startActivity(Intent.makeRestartActivityTask(launchIntent.component))
                        Runtime.getRuntime().exit(0)
                        return
                    }
                }
            }
            else {
                Log.d(TAG, "NO NEED TO START FROM SCRATCH")
            }

            // Both the reseller id and the connection key must be non-null and non-empty.
            // Otherwise Notification_AtacInitializeSDKFailed is sent with reason
            // "missing_atac_credentials".
            if (null != prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", "") && prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", "")!!.isNotEmpty() && null != prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", "") && prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", "")!!.isNotEmpty()) {

                // Case by case: update requested and online gives initAndUpdate. If the update
                // isn't requested or the app is offline, an outstanding updateNeeded is reset and
                // reported as "no_connection_no_login"; otherwise a plain init runs. For example,
                // update=true in offline mode with updateNeeded set gives a failure broadcast and
                // no init.
                if (update && !AppHelper.isOfflineMode()) {
                    Log.i(TAG, "INIT AND UPDATE")
                    if (updateNeeded) {
                        updateNeeded = false
                    }

                    // Marked before the call so that connectivity and foreground events don't
                    // issue a parallel update.
                    atacSdk!!.isSdkUpdating = true
                    APIProvider.initAndUpdate(applicationContext, prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", ""), prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", ""), atacSdk)

                } else {
                    if (updateNeeded) {
                        updateNeeded = false
                        Log.i(TAG, "UPDATE NEEDED BUT THERE IS NO CONNECTION")
                        val extra = HashMap<String, Any>()
                        extra["reason"] = "no_connection_no_login"
                        Broadcaster.send("Notification_AtacInitializeSDKFailed", extra)

                    } else {
                        Log.i(TAG, "INIT")
                        APIProvider.init(applicationContext, prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", ""), prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", ""), atacSdk)
                    }
                }
            }
            else {
                Log.i(TAG, "MISSING ATAC CREDENTIALS")
                val extra = HashMap<String, Any>()
                extra["reason"] = "missing_atac_credentials"
                Broadcaster.send("Notification_AtacInitializeSDKFailed", extra)
            }
        }
        else {
            // Only the latest deferred request survives, because each branch clears the other two
            // flags.
            if (update) {
                pendingStart = false
                pendingLoginStart = false
                pendingUpdateStart = true
            }
            else {
                pendingStart = false
                pendingUpdateStart = false
                pendingLoginStart = true
            }
        }
    }

    /**
     * Sets up the content and the home toolbar icon.
     */
    override fun setupContent() {
        super.setupContent()
        super.setupToolbarIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_menu_home, null))
    }

    /**
     * Losing the network clears updatingPasses, so the next reconnection may start an update. An
     * update runs only when connected and resumed, with a handler that is not logging in, not
     * initialized and not updating. A pass fetch follows unless passes were already received.
     */
    override fun onConnectivityChanged(context: Context?) {
        if (context != null) {
            super.onConnectivityChanged(context)
            val isConnected = isNetworkConnected(context)

            if (!isConnected) {
                updatingPasses = false
            }

            if ((!updatingPasses ) && isConnected && (atacSdk != null) && !atacSdk!!.isLoginInProgress && !atacSdk!!.isInitialized && !atacSdk!!.isSdkUpdating) {
                if (resumed) {
                    Log.i(TAG, "Updating....")
                    updatingPasses = true
                    atacSdk!!.isSdkUpdating = true
                    APIProvider.update(atacSdk)

                    if (!passesReceived) {
                        fetchPasses()
                    }
                }
            }
        }
    }

    /**
     * Uses its own handler with isUseCachedTime set, separate from atacSdk. The server time is
     * asked only when no connection test is running and an SDK instance exists, but timeRequests
     * counts the attempt even when no instance exists.
     */
    override fun onConnectionTestStarted() {
        super.onConnectionTestStarted()
        val atacSdkHandler = ApiResponseHandler(applicationContext)
        atacSdkHandler.isOffline = AppHelper.isOfflineMode()
        atacSdkHandler.isUseCachedTime = true

        if (!connectionTestRunning) {
            if (APIProvider.doesInstanceExist()) {
                APIProvider.getServerTime(atacSdkHandler)
            }
            timeRequests++
        }
    }

    /**
     * A passed connection test clears the offline flag on the shared handler, if there is one.
     */
    override fun onConnectionOk() {
        super.onConnectionOk()
        atacSdk?.isOffline = false
    }

    /**
     * Null results and results without data are dropped. Only replies whose data reads as status
     * "ok" through the ApiErrorResponse cast and whose request name is "getPasses" are handled
     * here; all other replies go to super.
     */
    override fun handleApiResponse(result: ApiResult?) {
        result ?: return
        if (result.data != null) {
            if ((result.data as? ApiErrorResponse)?.status.equals("ok") && result.requestName.equals("getPasses")) {
                // An "ok" getPasses reply whose data has no passes list is neither stored nor
                // broadcast.
                if ((result.data as? GetAtacPasses)?.passes != null) {
                    passesReceived = true

                    // Stored passes are read before the new ones are stored, so the two lists can
                    // be compared.
                    val currentPasses = AppHelper.getStoredPasses(this)
                    val rawPasses = (result.data as? GetAtacPasses)?.passes

                    if (rawPasses != null) {
                        // An empty list leaves stored passes untouched, yet it still counts as
                        // received and is still broadcast.
                        if (rawPasses.isNotEmpty()) {
                            AppHelper.storePasses(this, ArrayList(rawPasses))
                        }
                    }

                    val extra = HashMap<String, Any>()

                    // The lists are compared as sets, so order and duplicates don't matter. For
                    // example, stored [A,B] against new [B,A] gives false. The key is omitted when
                    // nothing was stored.
                    if (currentPasses != null && rawPasses != null) {
                        extra["home_needs_redraw"] = HashSet(currentPasses) != HashSet(rawPasses)
                    }

                    Broadcaster.send("Notification_PassesDownloaded", extra)
                }
            }
            else {
                super.handleApiResponse(result)
            }
        }
    }

    /**
     * Reports the handler's login-in-progress flag, or false when no handler exists.
     */
    override fun isSessionRestored(): Boolean {
        return if (atacSdk != null) {
            atacSdk!!.isLoginInProgress
        } else false
    }

    /**
     * Pending starts are replayed in priority order: pendingStart, then update, then login. Only
     * one runs, and all three flags are cleared afterwards, so each deferral replays once.
     */
    override fun setFocusReady(readyForFocus: Boolean) {
        hasFocus = readyForFocus
        if (hasFocus) {
            if (pendingStart) {
                onPendingStart()
            } else if (pendingUpdateStart) {
                startAtacLoginProcess(true)
            } else if (pendingLoginStart) {
                startAtacLoginProcess(false)
            }
            pendingStart = false
            pendingUpdateStart = false
            pendingLoginStart = false
        }
    }

    /**
     * Issues the request only when a view model exists and the current city has a non-empty
     * apiController. The request name "getPasses" is the one handleApiResponse matches.
     */
    override fun fetchPasses() {
        mViewModel ?: return
        if ((null != currentCity) && currentCity!!.apiController.isNotEmpty()) {
            mViewModel!!.request("getPasses", GetAtacPasses::class.java, ResponseType.JSON, null, HTTPMethod.GET,
                    "ticketappy", false, null, currentCity!!.apiController)
        }
    }

    /**
     * Acts only when an SDK instance is logged in, creating a non-logging-in handler if none
     * exists. A normal refresh offline or in offline mode only announances stored tickets; a
     * normal refresh online sets deviceReady and downloads. After a purchase, a live network
     * downloads even in offline mode, and no network shows an alert and resets postLoginDisabled.
     */
    override fun onHomeRefresh(afterPurchase: Boolean) {
        if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
            if (atacSdk == null) {
                atacSdk = ApiResponseHandler(applicationContext)
                atacSdk!!.isLoginInProgress = false
            }

            val isConnected = isNetworkConnected(null)

            if (!afterPurchase && (!isConnected || AppHelper.isOfflineMode())) {
                Log.i(TAG, "No connection; using stored tickets")
                Broadcaster.send("Notification_TicketsDownloaded")
            }
            else {
                if (afterPurchase) {
                    if (isConnected) {
                        Broadcaster.send("Notification_StartedDownloadingTickets")
                        Log.i(TAG, "Downloading purchased tickets with handler / 1")
                        APIProvider.downloadPurchasedTickets(atacSdk)
                    } else {
                        postLoginDisabled = false
                        val msg = resources.getString(R.string.alert_checkout_done_offline)
                        val buttonText = resources.getString(R.string.btn_close)
                        showAlertDialog(null, msg, true, buttonText)
                    }
                } else {
                    Log.i(TAG, "Downloading purchased tickets with handler / 2")
                    deviceReady = true
                    APIProvider.downloadPurchasedTickets(atacSdk)
                }
            }
        }
    }

    /**
     * With focus: a logged-in SDK instance reports login completed, an instance without a login
     * asks for credentials, and no instance starts a login without an update. Without focus, the
     * start is deferred through pendingStart.
     */
    override fun onPendingStart() {
        if (hasFocus) {
            Log.i(TAG, "STARTING PROCESS")
            if (APIProvider.doesInstanceExist()) {
                Log.i(TAG, "SDK already instantiated")
                if (APIProvider.isLoggedIn()) {
                    Log.i(TAG, "User already logged in")
                    Broadcaster.send("Notification_AtacLoginCompleted")
                } else {
                    Log.i(TAG, "Requesting credentials")
                    Broadcaster.send("Notification_AtacRequestCredentials")
                }

            } else {
                Log.i(TAG, "Instantiating SDK")
                startAtacLoginProcess(false)
            }
        } else {
            pendingUpdateStart = false
            pendingLoginStart = false
            pendingStart = true
        }
    }


    /**
     * Each key subscribed here is handled in onReceiveBroadcast, and onDestroy removes all of them
     * at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Broadcaster.addObserver("Notification_AtacCheckServerTime", this)
        Broadcaster.addObserver("Notification_AtacServerTimeReceived", this)
        Broadcaster.addObserver("Notification_AtacSDKUpdateNeeded", this)
        Broadcaster.addObserver("Notification_AtacSDKStartLoginProcess", this)
        Broadcaster.addObserver("Notification_AtacPasswordChanged", this)
        Broadcaster.addObserver("Notification_GetAtacTimeSuccess", this)
        Broadcaster.addObserver("Notification_GetAtacTimeFail", this)
        Broadcaster.addObserver("Notification_CompletedOfflineTicketsUpload", this)
        Broadcaster.addObserver("Notification_ApplicationIsInBackground", this)
        Broadcaster.addObserver("Notification_ApplicationIsInForeground", this)
        Broadcaster.addObserver("Notification_PingActivationTimeout", this)
        Broadcaster.addObserver("Notification_FiscalInfoRetrieved", this)
        Broadcaster.addObserver("Notification_ConfigError", this)
        Broadcaster.addObserver("Notification_EnableTSL12", this)
    }

    /**
     * Logs out of the ATAC SDK and stops observing broadcasts.
     */
    override fun onDestroy() {
        // Logout and close happen only for an existing, logged-in instance, while the broadcaster
        // subscription is removed in every case.
        if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
            Log.i(TAG, "ESEGUO IL LOGOUT su Atac")
            atacSdk = null
            APIProvider.logOut()
            APIProvider.close()
        }
        Broadcaster.removeObserver(this)
        super.onDestroy()
    }

    /**
     * Every key, handled or not, is also passed on to super after the when block.
     */
    override fun onReceiveBroadcast(key: String, extra: HashMap<*, *>?) {
        when (key) {
            "Notification_EnableTSL12" -> {
                // Runs only while the SSL provider is not yet installed. After installing it, the
                // SDK is logged out and closed, and clearRecycleVisible restarts the flow through
                // onPendingStart.
                if ((BootstrapApplication.getInstance() != null) && !BootstrapApplication.getInstance()!!.isSslProviderInstalled()) {
                    BootstrapApplication.getInstance()!!.installSslProvider()

                    if (APIProvider.isLoggedIn()) {
                        APIProvider.logOut()
                    }

                    if (APIProvider.doesInstanceExist()) {
                        APIProvider.close()
                    }

                    clearRecycleVisible()
                }
            }

            "Notification_FiscalInfoRetrieved" -> {
                if (!fiscalInfoSent) {
                    Log.i(TAG, "Get user account...")
                    if (APIProvider.doesInstanceExist()) {
                        val userAccount = APIProvider.getUserAccount()

                        // send fiscal info
                        if ((null == userAccount.firstName) || (userAccount.firstName.lowercase(
                                Locale.getDefault()
                            ) == "null") || userAccount.firstName.isEmpty()
                        ) {
                            try {

                                fiscalInfoSent = true
                                Log.i(TAG, "Set fiscal information...")
                                val loggedUser =
                                    SessionData.get("SD_LoggedUser") as User

                                APIProvider.setFiscalInformationForUser(
                                    null, loggedUser.name, loggedUser.surname,
                                    null, null, null, null, atacSdk
                                )
                            } catch (e: JSONException) {
                            }
                        }
                    }
                }
            }

            "Notification_CompletedOfflineTicketsUpload" -> {
                updatingPasses = false
            }

            "Notification_ConfigError" -> {
                // A stored non-empty login token retries the SDK login without an update. Without
                // a token, failure is broadcast with reason "no_connection_no_login".
                var authToken: String? = PrefsHelper.read(this, "user_data", "LOGIN_TOKEN", null)
                if (!authToken.isNullOrEmpty())
                {
                    startAtacLoginProcess(false)
                }
                else {
                    val extra = HashMap<String, Any>()
                    extra["reason"] = "no_connection_no_login"
                    Broadcaster.send("Notification_AtacInitializeSDKFailed", extra)
                }
            }

            "Notification_AtacPasswordChanged" -> {
                if (!mTempPassword.isNullOrEmpty()) {
                    mTempPassword = null
                }
            }

            "Notification_AtacCheckServerTime" -> if (APIProvider.doesInstanceExist()) {
                // Falls back to a new handler when atacSdk is null.
                APIProvider.getServerTime(atacSdk ?: ApiResponseHandler(applicationContext))
            }

            "Notification_AtacServerTimeReceived" -> {
                timestampErrorShown = false
            }

            "Notification_AtacSDKUpdateNeeded" -> {
                // Recording the need first lets an offline attempt report failure instead of
                // falling back to a plain init.
                updateNeeded = true
                startAtacLoginProcess(true)
            }

            "Notification_AtacSDKStartLoginProcess" -> startAtacLoginProcess(updateNeeded)

            "Notification_ApplicationIsInBackground" -> {
                // Marking a connection test as running while in background blocks
                // requestFiscalInfo and new server-time checks. The connection timer is also
                // cancelled and dropped.
                connectionTestRunning = true
                atacSdk?.isCorrectionFactorUpdated = connectionTestRunning
                if (null != connectionTimerHandler) {
                    connectionTimerHandler!!.removeCallbacks(connectionTimerRunnable)
                    connectionTimerHandler = null
                    connectionTimerRunnable = null
                }
            }

            "Notification_ApplicationIsInForeground" -> {
                connectionTestRunning = false
                atacSdk?.isCorrectionFactorUpdated = connectionTestRunning

                Log.i(TAG, "RESUMED FROM BACKGROUND")

                // When postLoginDisabled is set, coming back reruns onHomeRefresh as an
                // after-purchase refresh 500 ms later instead of updating.
                if (postLoginDisabled) {
                    val homeActivity = this
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        homeActivity.onHomeRefresh(true)
                    }, 500L)
                } else {
                    // The update runs 2000 ms later and reads atacSdk at that moment, not now.
                    // Offline mode is cleared first, so the timer below starts only when the
                    // update conditions failed and offline mode was still on.
                    if (!postLoginPaused && isNetworkConnected(null) && (null != atacSdk) && !atacSdk!!.isLoginInProgress && !atacSdk!!.isSdkUpdating) {
                        Log.i(TAG, "Updating....")
                        atacSdk!!.isSdkUpdating = true
                        atacSdk!!.isOffline = false
                        AppHelper.setOfflineMode(false)
                        val mainActivity = this
                        val handler = Handler(mainLooper)
                        handler.postDelayed({ APIProvider.update(mainActivity.atacSdk) }, 2000L)
                    }

                    if (AppHelper.isOfflineMode()) {
                        startConnectionTimer()
                    }
                }

            }

            "Notification_PingActivationTimeout" -> {
                // A ping timeout marks the shared handler offline.
                atacSdk?.isOffline = true
            }

            "Notification_GetAtacTimeFail" -> {
                // Each time result is counted, then evaluateConnection judges the connection from
                // the accumulated counts.
                timeFailures++

                evaluateConnection()
            }

            "Notification_GetAtacTimeSuccess" -> {
                timeSuccesses++
                evaluateConnection()
            }
        }

        super.onReceiveBroadcast(key, extra)

    }


    override fun onHomeInitialized() {
        requestFiscalInfo()
    }

    public override fun onResume() {
        // requestFiscalInfo runs FISCAL_INFO_DELAY ms after each resume, and its flag turns repeat
        // resumes into no-ops.
        super.onResume()
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ activity.requestFiscalInfo() }, FISCAL_INFO_DELAY.toLong())
    }

    fun completeSdkInitialization() {
        // The shared login-completed handling runs before initialization is announced.
        onLoginCompleted()
        Broadcaster.send("Notification_AtacSDKInitialized")
    }

    fun clearAtacSdk()
    {
        atacSdk = null
    }

    override fun clearRecycleVisible() {
        // Every clear restarts the start flow through onPendingStart.
        super.clearRecycleVisible()
        onPendingStart()
    }

    /**
     * Reuses the existing handler or creates one, and stores the credentials on it. With an SDK
     * instance, the user is registered directly. Without one, the SDK is only initialized with the
     * stored reseller credentials, and a missing or empty value broadcasts
     * "missing_atac_credentials".
     */
    fun registerAtacUser(username: String?, email: String?, password: String?) {
        Log.i(TAG, "Initialize atac sdk...")
        if (atacSdk == null) {
            atacSdk = ApiResponseHandler(applicationContext)
            atacSdk!!.isLoginInProgress = true
        }

        atacSdk!!.username = username
        atacSdk!!.email = email
        atacSdk!!.password = password

        if (APIProvider.doesInstanceExist()) {
            Log.d(TAG, "1. Registering user...")
           APIProvider.registerUser(username, email, password, atacSdk)
        } else {
            val prefsHelper = PrefsHelper
            val user: String?
            val pass: String?

            if ((null != prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", "")) && (null != prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", ""))) {
                user = prefsHelper.read(this, "user_data", "ATAC_RESELLER_ID", "")!!
                pass = prefsHelper.read(this, "user_data", "ATAC_CONNECTION_KEY", "")!!

                if (user.isNotEmpty() && pass.isNotEmpty())
                {
                    APIProvider.init(applicationContext, user, pass, atacSdk)
                }
                else {
                    val extra = HashMap<String, Any>()
                    extra["reason"] = "missing_atac_credentials"
                    Broadcaster.send("Notification_AtacInitializeSDKFailed", extra)
                }
            }
            else {
                val extra = HashMap<String, Any>()
                extra["reason"] = "missing_atac_credentials"
                Broadcaster.send("Notification_AtacInitializeSDKFailed", extra)
            }
        }
    }

    fun loginWithNewDevice(email: String, password: String, newPassword: String) {
        // Does nothing without an SDK instance. Email and password are set only on a handler
        // created here, while newPassword is set on whichever handler is used.
        if (APIProvider.doesInstanceExist()) {
            if (atacSdk === null) {
                atacSdk = ApiResponseHandler(applicationContext)
                atacSdk!!.isLoginInProgress = false
                atacSdk!!.email = email
                atacSdk!!.password = password
            }
            Log.i(TAG, "LOGIN WITH NEW DEVICE")
            atacSdk!!.newPassword = newPassword

            Log.i(TAG, "EMAIL $email")
            APIProvider.loginUserWithNewDevice(email, password, newPassword, atacSdk)

        }
    }

    companion object {
        /**
         * Delay in milliseconds before onResume asks for fiscal info.
         */
        private const val FISCAL_INFO_DELAY = 1000
    }
}
