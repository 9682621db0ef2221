/*
 * Receives the results of the SDK's asynchronous API calls on its thread's message queue and turns
 * each one into app-wide broadcast notifications, follow-up API calls, or changes to its own
 * flags. Callers first set credentials, a pending ticket id and mode flags through the setters,
 * then start an APIProvider call with this handler as the callback. handleMessage then chains the
 * next call. Init or update leads to a ticket upload and a server time request, and an
 * in-tolerance server time leads to registration or a correction-factor update. That update leads
 * to registration or a ticket download, and a download result leads to activation. Fields such as
 * loginInProgress, serverTimeSynced, correctionFactorUpdated, pendingTicketId and
 * activationPending carry state from one message to the next, so the setters must be called before
 * the request whose result reads them.
 */
package it.norrezo.android.ticketappy;

import app.support.AppHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import exceptions.AccountDeferredException;
import exceptions.AccountSupersededException;
import exceptions.ConnectionStatusException;
import exceptions.NoFlashPassAnimationsException;
import exceptions.NoPrivateKeyException;
import exceptions.NoTicketsToUploadException;
import exceptions.NoUserLoggedException;
import exceptions.OtherDeviceAlreadyRegisteredException;

import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.api.Config;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.OrderedTicket;

import sdk.APIProvider;
import sdk.APIResponse;

/**
 * The implicit super() is Handler's no-argument constructor, which binds to the Looper of the
 * constructing thread. Every field below is read and written from handleMessage and the delayed
 * runnables on that same thread, without synchronization.
 */
public class ApiResponseHandler extends Handler {

    /**
     * Used as the tag of every Log call here, so filter logcat by this string rather than by the
     * class name.
     */
    private final String logTag = "APIProviderHandler";

    /**
     * username, email and password must all be non-null before registerUser is called from the
     * server-time or correction-factor results. Until then those results ask the UI for
     * credentials instead.
     */
    private String username;
    private String email;
    /**
     * One field serves as both password and device number: getPassword and getDeviceNumber read
     * it, and setPassword and setDeviceNumber write it.
     */
    private String password;
    /**
     * Holds a new password until request 9 succeeds. It is then moved into password.
     */
    private String newPassword = null;
    /**
     * Weak, so a queued message does not keep a Context alive. get() may return null, and in that
     * case the connectivity check assumes online and the stored time offset is not read.
     */
    private final WeakReference<Context> contextRef;

    //Flags
    private boolean loginInProgress = false;
    /**
     * Set from outside through setSdkUpdating. It is cleared when init or update finishes, or when
     * they fail with a connection exception.
     */
    private boolean sdkUpdating = false;
    /**
     * Becomes true only when an init-and-update or update request finishes, and nothing here
     * resets it.
     */
    private boolean initialized = false;
    /**
     * A value of -1 means no ticket is waiting for activation. Any other value is passed to
     * APIProvider.getTicketWithId when activation is retried.
     */
    private long pendingTicketId = -1;
    /**
     * While this is false and a login is in progress, the first in-tolerance server time registers
     * the user. Once it is true, the same result leads to a correction-factor update instead.
     * Finishing init or update sets it, and so does setPendingTicketId.
     */
    private boolean serverTimeSynced = false;
    private boolean offline = false;
    /**
     * When both this and offline are true, a server-time result only reports success or failure
     * and does not compare clocks.
     */
    private boolean useCachedTime = false;
    /**
     * Set by AccountDeferredException. On the next finished init or update, the handler waits 3
     * seconds and requests only the server time, without uploading tickets.
     */
    private boolean retryTimeRequest = false;
    /**
     * Becomes true when an upload of activated tickets finishes while a ticket is pending. The
     * delayed download, and the handling of its result, then announce the activation and clear
     * this flag.
     */
    private boolean activationPending = false;
    /**
     * Set by AccountDeferredException and cleared by any ok init result. While it is true, login
     * results broadcast nothing.
     */
    private boolean accountLocked = false;
    /**
     * Changed only through setCorrectionFactorUpdated. While it is false, each in-tolerance server
     * time that reaches the correction-factor check requests another update.
     */
    private boolean correctionFactorUpdated = false;

    /**
     * Below API 29, a non-finished init or update message arms a 5-second timer that broadcasts
     * Notification_EnableTSL12. A second such message before the timer fires cancels it.
     * sslTimerSet is never reset, so the timer is armed at most once per instance.
     */
    private Handler sslTimerHandler;
    private boolean sslTimerSet = false;
    Runnable sslTimerRunnable;

    /************************************************************
     ********************** Initialization **********************
     ************************************************************/

    ApiResponseHandler(Context context) {
        // Credentials start null, so the registration paths ask for credentials until all three
        // are supplied through the setters.
        contextRef = new WeakReference<>(context);
        username = null;
        email = null;
        password = null;
    }

    /************************************************************
     ********************* Server time request ******************
     ************************************************************/

    private void requestServerTime(ApiResponseHandler handler) {
        // Runs as the delayed callback posted after a finished init or update when
        // retryTimeRequest was set. The handler argument is always this instance.
        Log.i(logTag, "Requesting server time with delay...");
        APIProvider.getServerTime(handler);
    }

    private void onSslTimerFired() {
        Log.d(logTag, "SSL Timer callback fired");
        // Both references are cleared so that a later non-finished init message does not try to
        // cancel a timer that has already run. Because sslTimerSet stays true, no new timer is
        // armed either.
        sslTimerHandler = null;
        sslTimerRunnable = null;
        Broadcaster.INSTANCE.send("Notification_EnableTSL12", null);
    }

    /************************************************************
     ****************** Downloading pending tickets *************
     ************************************************************/

    private void downloadPurchasedTicketsIfPending(ApiResponseHandler handler) {
        // Runs 3 seconds after the upload result set activationPending. If an activate-ticket
        // result cleared the flag in the meantime, no download is made.
        if (activationPending) {
            APIProvider.downloadPurchasedTickets(handler);
        }
    }

    /************************************************************
     *********************** Getters/Setters ********************
     ************************************************************/

    public long getPendingTicketId() { return pendingTicketId; }

    public boolean isLoginInProgress(){
        return loginInProgress;
    }

    public boolean isInitialized() { return initialized; }

    public boolean isSdkUpdating() { return sdkUpdating; }

    public boolean isOffline() { return offline; }

    public boolean isUseCachedTime() { return useCachedTime; }

    public boolean isCorrectionFactorUpdated() { return correctionFactorUpdated; }

    public String getUsername() { return username; }

    public String getEmail() { return email; }

    public String getPassword() { return password; }

    /**
     * Returns the shared password field, so it yields the same value as getPassword.
     */
    public String getDeviceNumber() { return password; }

    public String getNewPassword() { return newPassword; }

    /**
     * Dispatches on response status, then request ID. msg.obj must be an APIResponse or null. In
     * these branches msg.what == APIResponse.TASK_FINISHED is the result that moves the flow on. Branches without a return
     * fall through to the end of the method.
     */
    @Override
    public void handleMessage(Message msg) {
        // The Context is used only for the connectivity check and for reading the stored time
        // offset, and both handle a null Context.
        final Context context = contextRef.get();

        APIResponse res = (APIResponse) msg.obj;

        if (res != null) {
            Log.i(logTag, "---");
            Log.i(logTag, "Server response: " + res.getMessage());
            Log.i(logTag, "Server response status: " + res.getStatus());
            Log.i(logTag, "Server error code: " + res.getErrorCode());
            Log.i(logTag, "Server request ID: " + res.getRequestID());
            // msg.what is logged for every response. Most branches below act only when it equals
            // APIResponse.TASK_FINISHED.
            Log.i(logTag, "Task finished: " + msg.what);

            // A fresh map is built for each message. Branches fill in keys such as reason, ticket,
            // url, price, token, name and message before passing the map to Broadcaster.
            HashMap<String, Object> params = new HashMap<>();

            // Only the ok, error and exception statuses are handled. A response with any other
            // status is only logged.
            if (res.getStatus().equals(APIResponse.Status.ok)) {

                // The init result is handled for every msg.what, not only for TASK_FINISHED.
                if (res.getRequestID() == APIResponse.REQUEST_INIT) {

                    // A successful init ends any earlier lockout, so login results broadcast
                    // completion again.
                    accountLocked = false;

                    // Without a Context the network state is unknown, so the online path is taken.
                    ConnectivityManager cm = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
                    NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
                    // Example: a ConnectivityManager that reports no active network gives
                    // isConnected false and takes the offline path. A null manager, which happens
                    // when the Context is gone, gives true.
                    boolean isConnected = cm == null || (activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting());

                    // The offline flag alone forces the offline path, even when the device has a
                    // connection.
                    if (isConnected && !offline) {

                        if (APIProvider.isLoggedIn()) {

                            // An existing session skips the server-time check entirely. Only the
                            // completion and FCM-token notifications are sent.
                            Log.i(logTag, "--> User already logged in");
                            Broadcaster.INSTANCE.send("Notification_AtacLoginCompleted", null);
                            Broadcaster.INSTANCE.send("Notification_SaveFCMToken", null);

                        } else {

                            Log.i(logTag, "--> User not logged in");

                            Log.i(logTag, "Requesting server time...");

                            // Ticket upload is skipped during a login. The server time is always
                            // requested, and its result drives registration or the
                            // correction-factor update.
                            if (!loginInProgress) {
                                Log.i(logTag, "Uploading activated tickets after update...");
                                APIProvider.uploadActivatedTickets(this);
                            }

                            APIProvider.getServerTime(this);

                        }

                    } else {

                        // Offline mode is recorded both in AppHelper and in this handler, so later
                        // server-time results can use the cached-time path.
                        AppHelper.instance.setOfflineMode(true);
                        setOffline(true);

                        // A logged-in user can continue offline, so the login is marked done.
                        // Without a session, initialization fails with the reason
                        // no_connection_no_login.
                        if (APIProvider.isLoggedIn()) {

                            Log.i(logTag, "IS NOT CONNECTED BUT LOGGED IN");
                            loginInProgress = false;
                            Broadcaster.INSTANCE.send("Notification_AtacLoginCompleted", null);

                        } else {

                            Log.i(logTag, "IS NOT CONNECTED NOR LOGGED IN");

                            params.put("reason", "no_connection_no_login");
                            Broadcaster.INSTANCE.send("Notification_AtacInitializeSDKFailed", params);

                        }

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_INIT_AND_UPDATE ||
                        res.getRequestID() == APIResponse.REQUEST_UPDATE) {

                    // Only the finished message moves the flow on. Every other msg.what for these
                    // requests goes to the SSL timer logic below.
                    if (msg.what == APIResponse.TASK_FINISHED) {

                        // Marking time as synced here means a later in-tolerance server time
                        // during login goes to the correction-factor update rather than to
                        // registration.
                        serverTimeSynced = true;

                        sdkUpdating = false;
                        initialized = true;

                        // After an account deferral, the retry waits 3 seconds and then only
                        // requests the server time; no ticket upload is made.
                        if (retryTimeRequest) {
                            retryTimeRequest = false;
                            new Handler().postDelayed(() -> requestServerTime(this), 3000);
                        } else {

                            Log.i(logTag, "Requesting server time...");
                            if (!loginInProgress) {
                                Log.i(logTag, "Uploading activated tickets after update...");
                                APIProvider.uploadActivatedTickets(this);
                            }

                            APIProvider.getServerTime(this);

                        }

                        return;

                    } else {

                        // On API 29 and above, or once the timer has been armed and has fired,
                        // these messages fall through and do nothing.
                        if (Build.VERSION.SDK_INT < 29) {
                            // A second non-finished message arriving within the 5 seconds cancels
                            // the pending timer, so Notification_EnableTSL12 is never sent.
                            if (sslTimerHandler != null) {
                                Log.d(logTag, "Removing SSL Timer");
                                sslTimerHandler.removeCallbacks(sslTimerRunnable);
                                sslTimerHandler = null;
                                sslTimerRunnable = null;
                                return;
                            }

                            if (!sslTimerSet) {
                                sslTimerSet = true;
                                Log.d(logTag, "Setting SSL Timer");
                                sslTimerHandler = new Handler();
                                sslTimerRunnable = () -> onSslTimerFired();
                                sslTimerHandler.postDelayed(sslTimerRunnable, 5000);
                                return;
                            }
                        }
                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_LOGIN_USER ||
                        res.getRequestID() == APIResponse.REQUEST_LOGIN_USER_WITH_NEW_DEVICE) {

                    // A finished login does nothing while the account is locked.
                    if (msg.what == APIResponse.TASK_FINISHED) {

                        if (!accountLocked) {

                            Log.i(logTag, "User logged in");

                            // Clearing the retry flag lets the next finished init or update
                            // request the server time without the 3-second wait.
                            retryTimeRequest = false;

                            // Only request 9 commits the new password staged by setNewPassword.
                            // Staging is cleared so the same value is not committed twice.
                            if (res.getRequestID() == APIResponse.REQUEST_LOGIN_USER_WITH_NEW_DEVICE) {
                                password = newPassword;
                                newPassword = null;
                            }

                            Broadcaster.INSTANCE.send("Notification_SaveFCMToken", null);
                            loginInProgress = false;

                        }
                    }

                    // This runs for every msg.what of a login request, not only TASK_FINISHED, as
                    // long as the account is not locked. When the account is locked, the method
                    // falls through to its end without broadcasting.
                    if (!accountLocked) {
                        Broadcaster.INSTANCE.send("Notification_AtacLoginCompleted", null);
                        return;
                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Tickets downloaded");

                        // With a ticket pending, the result depends on activationPending. If an
                        // earlier upload set it, the downloaded list confirms the activation and
                        // both markers are cleared. Otherwise the ticket is activated by id, and
                        // that result comes back as REQUEST_ACTIVATE_TICKET_ID.
                        if (pendingTicketId != -1) {
                            if (activationPending) {
                                String ticketID = Long.toString(pendingTicketId);
                                params.put("ticket", ticketID);
                                Broadcaster.INSTANCE.send("Notification_TicketActivated", params);
                                pendingTicketId = -1;
                                activationPending = false;
                            } else {
                                // Looks up the stored ticket id and activates the ticket through
                                // the id carried by the returned ticket.
                                APIProvider.activateTicketWithId(APIProvider.getTicketWithId(pendingTicketId).getTicketId(), this);
                            }
                        } else {
                            Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
                        }

                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_GET_PURCHASE_URL) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Purchase URL received");
                        // Removes a space before the query mark. Example: a message "pay ?x=1"
                        // becomes "pay?x=1".
                        params.put("url", res.getMessage().replace(" ?", "?"));
                        Broadcaster.INSTANCE.send("Notification_AtacShowPurchaseURL", params);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_CHANGE_PASSWORD) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Change password received");
                        Broadcaster.INSTANCE.send("Notification_AtacPasswordChanged", null);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_REGISTER_USER) {

                    // Registration is reported as a completed login. loginInProgress is not
                    // cleared in this branch.
                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "User registered");
                        Broadcaster.INSTANCE.send("Notification_AtacLoginCompleted", null);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_GET_TICKET_TOKEN) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Ticket purchase token received");

                        // The bundle must carry an OrderedTicket under orderedTicket and a String
                        // under ticketToken. The price is sent as its string form.
                        BaseBundle bundle = res.getBundle();
                        OrderedTicket orderedTicket = (OrderedTicket) bundle.get("orderedTicket");

                        params.put("price", String.valueOf(orderedTicket.getPrice()));
                        params.put("token", (String) bundle.get("ticketToken"));
                        params.put("name", orderedTicket.getTicketTypeName());
                        Broadcaster.INSTANCE.send("Notification_AtacTicketTokenReceived", params);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_GET_SERVER_TIME) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        // In offline mode with cached time, success is reported without comparing
                        // the clocks or reading the tolerance.
                        if (offline && useCachedTime) {

                            Broadcaster.INSTANCE.send("Notification_GetAtacTimeSuccess", null);

                        } else {

                            // The tolerance in seconds comes from the session Config first, then
                            // from the ATAC_TIME_OFFSET preference string, and finally falls back
                            // to 5. Example: a preference value of "30" gives 30 seconds, or 30000
                            // ms.
                            Config config = (Config) SessionData.INSTANCE.get("SD_Config");
                            final int deltaInSeconds;

                            if (config != null && config.getTimeOffset() != null) {
                                deltaInSeconds = config.getTimeOffset();
                            } else {

                                String deltaFromPrefs = context != null ? PrefsHelper.INSTANCE.read(context, "user_data",
                                        "ATAC_TIME_OFFSET", "") : "";
                                if (deltaFromPrefs != null && deltaFromPrefs.length() > 0){
                                    // The stored preference must be a decimal integer string for
                                    // parseInt.
                                    deltaInSeconds = Integer.parseInt(deltaFromPrefs);
                                } else {
                                    deltaInSeconds = 5;
                                }

                            }

                            final int deltaInMilliseconds = deltaInSeconds * 1000;

                            Log.i(logTag, "Server time received");

                            // A result without serverTime in its bundle broadcasts nothing and
                            // falls through to the end.
                            if (res.getBundle() != null && res.getBundle().get("serverTime") != null) {

                                Date currentTime = Calendar.getInstance().getTime();
                                long phoneTime = currentTime.getTime();
                                long atacTime = (long) res.getBundle().get("serverTime");

                                Log.i(logTag, "Server date is " + atacTime + "; phone date is " + phoneTime);

                                // Example: phone time 1,000,000 ms and server time 1,004,000 ms,
                                // with the 5-second default, differ by 4000 ms, which is within
                                // 5000, so it succeeds. A 6000 ms difference sends TimestampError
                                // and stops the flow.
                                if (Math.abs(phoneTime - atacTime) > deltaInMilliseconds) {

                                    Broadcaster.INSTANCE.send("Notification_TimestampError", null);
                                    return;

                                } else {

                                    Broadcaster.INSTANCE.send("Notification_AtacServerTimeReceived", null);

                                    if (loginInProgress) {

                                        // The first in-tolerance server time during login either
                                        // ends the login, if the SDK already has a user, or
                                        // registers with stored credentials. If username, email
                                        // or password is null, it asks the UI for credentials
                                        // instead.
                                        if (!serverTimeSynced) {
                                            if (APIProvider.isLoggedIn()) {
                                                loginInProgress = false;
                                            } else {
                                                if (username != null && email != null && password != null) {

                                                    Log.d(logTag, "2. Registering user...");

                                                    APIProvider.registerUser(username, email, password, this);

                                                } else {
                                                    Log.i(logTag, "Requesting credentials");
                                                    Broadcaster.INSTANCE.send("Notification_AtacRequestCredentials", null);
                                                }
                                            }
                                            return;
                                        } else if  (!correctionFactorUpdated) {
                                            // Correction Factor Init - Special case
                                            Log.i(logTag, "Updating correction factor");
                                            APIProvider.updateCorrectionFactor(this);
                                            return;
                                        }

                                    } else if (!correctionFactorUpdated) {
                                        APIProvider.updateCorrectionFactor(this);
                                        return;
                                    }

                                }

                            }

                        }

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_UPDATE_CORRECTION_FACTOR) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Correction factor updated");

                        // Correction Factor Init - Special case
                        if (loginInProgress) {

                            // An existing session ends the login here and reports the SDK as
                            // updated, without registering.
                            if (APIProvider.isLoggedIn()) {
                                Log.i(logTag, "User already logged in");
                                loginInProgress = false;
                                Broadcaster.INSTANCE.send("Notification_AtacSDKUpdated", null);
                            } else {
                                if (username != null && email != null && password != null) {
                                    // The log numbering marks this as the third place registration
                                    // can start, after the offline-free server-time path.
                                    Log.d(logTag, "3. Registering user...");
                                    APIProvider.registerUser(username, email, password, this);
                                } else {
                                    Log.i(logTag, "Requesting credentials");
                                    Broadcaster.INSTANCE.send("Notification_AtacRequestCredentials", null);
                                }
                            }

                            return;

                            // Activating Ticket - Special case
                        } else if (pendingTicketId != -1) {
                            APIProvider.downloadPurchasedTickets(this);
                            return;
                        }

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_ACTIVATE_TICKET_ID ||
                        res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        // Activation is announced either when an activate-by-id request finishes,
                        // or when an upload finishes after an earlier upload has already set
                        // activationPending.
                        if (activationPending || (res.getRequestID() == APIResponse.REQUEST_ACTIVATE_TICKET_ID)) {
                            Log.i(logTag, "Ticket activated");
                            String ticketID = Long.toString(pendingTicketId);
                            params.put("ticket", ticketID);
                            Broadcaster.INSTANCE.send("Notification_TicketActivated", params);
                            pendingTicketId = -1;
                            activationPending = false;
                        } else if (pendingTicketId != -1 && res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS &&
                                !activationPending) {
                            activationPending = true;
                            Log.i(logTag, "Setting timer for activation notification...");
                            new Handler().postDelayed(() -> downloadPurchasedTicketsIfPending(this), 3000);
                        }

                    }

                    // Sent for every msg.what of both request types, including plain
                    // activate-by-id results.
                    Broadcaster.INSTANCE.send("Notification_CompletedOfflineTicketsUpload", null);
                    return;

                } else if (res.getRequestID() == APIResponse.REQUEST_GET_FISCAL_INFORMATION) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Fiscal information retrieved");
                        Broadcaster.INSTANCE.send("Notification_FiscalInfoRetrieved", null);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_SET_FISCAL_INFORMATION) {

                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Fiscal information stored");
                        Broadcaster.INSTANCE.send("Notification_FiscalInfoStored", null);
                        return;

                    }

                } else if (res.getRequestID() == APIResponse.REQUEST_LOG_OUT) {
                    // A finished logout only logs; no notification is sent.
                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Logout completed");
                        return;

                    }
                } else if (res.getRequestID() == APIResponse.REQUEST_CLOSE) {
                    // A finished close only logs, like logout.
                    if (msg.what == APIResponse.TASK_FINISHED) {

                        Log.i(logTag, "Close completed");
                        return;

                    }
                } else if (res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS) {
                    if (msg.what == APIResponse.TASK_FINISHED) {
                        Log.i(logTag, "Tickets uploaded");
                        Broadcaster.INSTANCE.send("Notification_AtacTicketUploadCompleted", null);
                    }
                }

            } else if (res.getStatus().equals(APIResponse.Status.error)) {

                // The listed error codes are handled the same way whatever request produced them.
                // Any other code is dispatched by request id in the default branch.
                switch (res.getErrorCode()) {
                    case APIResponse.ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD:
                        Broadcaster.INSTANCE.send("Notification_AtacWrongEmailOrPassword", null);
                        return;
                    case APIResponse.ERROR_CODE_EMAIL_IS_ALREADY_REGISTERED:
                        // Error 103 retries with loginUser only when email and password are
                        // known. Otherwise break leaves the switch, and the default branch
                        // does not run.
                        if (email != null && password != null) {
                            Log.i(logTag, "Logging in user...");
                            APIProvider.loginUser(email, password, this);
                            return;
                        }
                        break;
                    case APIResponse.ERROR_CODE_DEVICE_ALREADY_REGISTERED:
                        Broadcaster.INSTANCE.send("Notification_LoginDeviceAlreadyRegistered", null);
                        return;
                    // A server-side timestamp rejection is reported with the same notification as
                    // a local clock mismatch.
                    case APIResponse.ERROR_CODE_THE_TIMESTAMP_IS_INVALID_OR_TOO_OLD:
                        Broadcaster.INSTANCE.send("Notification_TimestampError", null);
                        return;
                    case APIResponse.ERROR_CODE_NEW_DEVICE_NUMBER_SAME_AS_OLD:
                        Broadcaster.INSTANCE.send("Notification_NewDeviceNumberSameAsOld", null);
                        return;
                    default:
                        //Errors by API tasks id
                        if (res.getRequestID() == APIResponse.REQUEST_GET_SERVER_TIME) {
                            if (offline && useCachedTime) {
                                Broadcaster.INSTANCE.send("Notification_GetAtacTimeFail", null);
                            } else if (pendingTicketId != -1) {
                                APIProvider.activateTicketWithId(APIProvider.getTicketWithId(pendingTicketId).getTicketId(), this);
                            }
                        } else if (res.getRequestID() == APIResponse.REQUEST_ACTIVATE_TICKET_ID ||
                                res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS) {
                            Broadcaster.INSTANCE.send("Notification_ErrorWhileActivatingTicket", null);
                        } else if (res.getRequestID() == APIResponse.REQUEST_GET_FISCAL_INFORMATION) {
                            Broadcaster.INSTANCE.send("Notification_FiscalInfoNotRetrieved", null);
                        } else if (res.getRequestID() == APIResponse.REQUEST_SET_FISCAL_INFORMATION) {
                            Broadcaster.INSTANCE.send("Notification_FiscalInfoNotStored", null);
                        } else if (res.getRequestID() == APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS) {
                            // A failed download does not stop a pending activation; the ticket is
                            // activated by id instead.
                            if (pendingTicketId != -1) {
                                Log.i(logTag, "Download tickets error / Activating");
                                APIProvider.activateTicketWithId(APIProvider.getTicketWithId(pendingTicketId).getTicketId(), this);
                            }
                        } else if (res.getRequestID() == APIResponse.REQUEST_LOG_OUT) {
                            Log.i(logTag, "Logout error");
                        } else if (res.getRequestID() == APIResponse.REQUEST_CLOSE) {
                            Log.i(logTag, "Close error");
                        }
                }

            } else if (res.getStatus().equals(APIResponse.Status.exception)) {

                // A superseded account logs out if logged in, closes the SDK if an instance
                // exists, leaves offline mode, and then restarts the login process. The same steps
                // run whatever request failed.
                if (res.getException() instanceof AccountSupersededException) {

                    if (APIProvider.isLoggedIn()) {
                        Log.i(logTag, "6. ESEGUO IL LOGOUT!");
                        APIProvider.logOut();
                    }

                    if (APIProvider.doesInstanceExist()) {
                        Log.i(logTag, "6. TERMINO L'SDK!");
                        APIProvider.close();
                    }

                    AppHelper.instance.setOfflineMode(false);
                    setOffline(false);

                    Broadcaster.INSTANCE.send("Notification_AtacSDKStartLoginProcess", null);

                } else if ((res.getRequestID() == APIResponse.REQUEST_LOGIN_USER ||
                        res.getRequestID() == APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS) &&
                        res.getException() instanceof OtherDeviceAlreadyRegisteredException) {

                    if (APIProvider.isLoggedIn()) {
                        Log.i(logTag, "4. ESEGUO IL LOGOUT!");
                        APIProvider.logOut();
                    }

                    Log.i(logTag, "4.1 MI TROVO QUI!");

                    Broadcaster.INSTANCE.send("Notification_AtacConfirmDeviceChange", null);

                } else if (res.getException() instanceof NoUserLoggedException) {
                    Log.i(logTag, "User not logged exception");

                    if (APIProvider.isLoggedIn()) {
                        Log.i(logTag, "5. ESEGUO IL LOGOUT!");
                        APIProvider.logOut();
                    }

                    Broadcaster.INSTANCE.send("Notification_AtacSDKStartLoginProcess", null);

                } else if (res.getRequestID() == APIResponse.REQUEST_LOG_OUT) {
                    Log.i(logTag, "Logout exception");
                } else if (res.getRequestID() == APIResponse.REQUEST_CLOSE) {
                    Log.i(logTag, "Close exception");
                } else if (res.getException() instanceof NoFlashPassAnimationsException ||
                        res.getException() instanceof NoPrivateKeyException) {
                    Log.i(logTag, "Errore! La libreria deve essere aggiornata");
                    Broadcaster.INSTANCE.send("Notification_AtacSDKUpdateNeeded", null);
                } else if (res.getException() instanceof AccountDeferredException) {
                    Log.i(logTag, "Errore! l'account è temporaneamente bloccato");
                    accountLocked = true;
                    retryTimeRequest = true;
                    params.put("message", res.getMessage());
                    Broadcaster.INSTANCE.send("Notification_AccountLockedOut", params);
                } else if (res.getException() instanceof ConnectionStatusException ||
                        res.getMessage().toLowerCase().contains("socket closed")){    // No connection
                    // A download failure with a pending ticket falls back to activating by id.
                    // Without a pending ticket, the failure is reported.
                    if (res.getRequestID() == APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS) {
                        if (pendingTicketId != -1) {
                            Log.i(logTag, "Download tickets error / Activating");
                            APIProvider.activateTicketWithId(APIProvider.getTicketWithId(pendingTicketId).getTicketId(), this);
                        } else {
                            Broadcaster.INSTANCE.send("Notification_ErrorDownloadingTickets", null);
                        }
                    } else if (res.getRequestID() == APIResponse.REQUEST_INIT ||
                            res.getRequestID() == APIResponse.REQUEST_INIT_AND_UPDATE) {
                        params.put("reason", "no_connection_no_login");
                        sdkUpdating = false;
                        Broadcaster.INSTANCE.send("Notification_AtacInitializeSDKFailed", params);
                        return;
                    } else if (res.getRequestID() == APIResponse.REQUEST_UPDATE) {
                        sdkUpdating = false;
                        Broadcaster.INSTANCE.send("Notification_UpdateSDKFailed", null);
                        return;
                    } else if (res.getRequestID() == APIResponse.REQUEST_ACTIVATE_TICKET_ID ||
                            res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS) {
                        // With a pending ticket, a failed upload is still reported as activated,
                        // while a failed activate-by-id is reported as an error. Both clear
                        // pendingTicketId but not activationPending. Without a pending ticket,
                        // nothing is broadcast.
                        if (pendingTicketId != -1) {

                            if (res.getRequestID() == APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS) {
                                Log.i(logTag, "Failed uploading activated ticket / Activation completed");
                                String ticketID = Long.toString(pendingTicketId);
                                params.put("ticket", ticketID);
                                Broadcaster.INSTANCE.send("Notification_TicketActivated", params);
                            } else {
                                Log.i(logTag, "Exception while activating ticket");
                                Broadcaster.INSTANCE.send("Notification_ErrorWhileActivatingTicket", null);
                            }

                            pendingTicketId = -1;
                            return;

                        }
                    } else if (res.getRequestID() == APIResponse.REQUEST_GET_FISCAL_INFORMATION) {
                        Broadcaster.INSTANCE.send("Notification_FiscalInfoNotRetrieved", null);
                    } else if (res.getRequestID() == APIResponse.REQUEST_SET_FISCAL_INFORMATION) {
                        Broadcaster.INSTANCE.send("Notification_FiscalInfoNotStored", null);
                    } else if (res.getRequestID() == APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS) {
                        if (pendingTicketId != -1) {
                            Log.i(logTag, "Download ticket exception / Activating");
                            APIProvider.activateTicketWithId(APIProvider.getTicketWithId(pendingTicketId).getTicketId(), this);
                        }
                    }
                } else if (res.getException() instanceof NoTicketsToUploadException){
                    Log.i(logTag, "No tickets to upload");
                    Broadcaster.INSTANCE.send("Notification_AtacTicketUploadCompleted", null);
                }

            }

        } else {
            // A message without a response object only logs.
            Log.i(logTag, "No response from server");
        }

    }

    /**
     * Writes the same field as setDeviceNumber.
     */
    public void setPassword(String password) { this.password = password; }

    /**
     * While this is true, init and update skip the ticket upload, and server-time and
     * correction-factor results continue into registration or login completion.
     */
    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    public void setOffline(boolean offline) { this.offline = offline; }

    public void setSdkUpdating(boolean sdkUpdating) { this.sdkUpdating = sdkUpdating; }

    /**
     * Stages the value in newPassword, exactly as setNewPassword does. It becomes the password
     * only when a new-device login finishes.
     */
    public void setPendingDeviceNumber(String deviceNumber) {
        this.newPassword = deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) { this.password = deviceNumber; }

    public void setUsername(String username) { this.username = username; }

    public void setEmail(String email) { this.email = email; }

    public void setNewPassword(String newPassword) { this.newPassword = newPassword; }

    /**
     * Also marks the server time as synced, so a later in-tolerance server time during login goes
     * to the correction-factor update instead of to registration. Passing -1 clears the pending
     * ticket but leaves the synced flag set.
     */
    public void setPendingTicketId(long pendingTicketId) {
        this.serverTimeSynced = true;
        this.pendingTicketId = pendingTicketId;
    }

    /**
     * Only has an effect together with offline being true, in the server-time result and
     * server-time error branches.
     */
    public void setUseCachedTime(boolean useCachedTime) { this.useCachedTime = useCachedTime; }

    // Correction Factor Init - Special case
    public void setCorrectionFactorUpdated(boolean updated) { this.correctionFactorUpdated = updated; }
}
