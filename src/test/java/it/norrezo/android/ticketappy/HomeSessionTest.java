package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.BASE;
import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.support.AppHelper;
import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The home's session: logout from the drawer, offline mode entered on a lost connection and left
 * by the ping test, push messages and the push token.
 */
public class HomeSessionTest extends HomeRig {

    @Test
    public void logoutAsksThenEndsTheSession() throws Exception {
        // A Facebook token valid for one more hour (3,600,000 ms), so the test can show that the
        // logout clears it.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "fb-user", "ada@example.com", Set.of(),
                new Date(System.currentTimeMillis() + 3_600_000)));
        SGMHomeActivity home = loggedInHome();
        // The token is read before logging out, because the logout removes it; it is used again at
        // the end to ask the server about the session.
        String token = PrefsHelper.INSTANCE.read(app, "user_data", "LOGIN_TOKEN", "");

        // Drawer row 10, counted after the header rows, is expected to be the logout row; the
        // confirmation dialog is read after 300 ms of looper time.
        click(home, 10);
        idle(Duration.ofMillis(300));
        assertEquals(home.getString(R.string.logout_request), dialogMessage(home));
        assertEquals(home.getString(R.string.no), home.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Answering no leaves the home open; the same row is tapped again to answer yes.
        press(home, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());

        click(home, 10);
        idle(Duration.ofMillis(300));
        assertEquals(home.getString(R.string.yes), home.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(home, DialogInterface.BUTTON_POSITIVE);
        assertEquals(".LoginActivity", started(home));
        assertTrue(home.isFinishing());
        // Every trace of the session must be gone: the stored token, the request header, the
        // logged user and the Facebook token.
        assertNull(PrefsHelper.INSTANCE.read(app, "user_data", "LOGIN_TOKEN", null));
        assertFalse(AppHelper.INSTANCE.getHeaders().containsKey("XAO-TOKEN"));
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        assertNull(AccessToken.getCurrentAccessToken());
        // the logout call went out with the session's token, which the server has closed
        waitFor(() -> !APIClient.INSTANCE.isPerformingAction("logout"));
        // U007 is the code the server gives for a closed session, so this token no longer works.
        assertEquals("U007", call("GET", "appyservices/postLogin", token, device()).getString("code"));
    }

    @Test
    public void offlineModeIsEnteredOnALostConnectionAndLeftByThePing() throws Exception {
        SGMHomeActivity home = offlineAfterAFailedPing();

        // the next time in the foreground the server answers the ping: online again
        backend.state().unreachable = false;
        // A background then foreground pair makes the home ping again; 60 s of looper time covers
        // any delay before the ping.
        Broadcaster.INSTANCE.send("Notification_ApplicationIsInBackground", null);
        Broadcaster.INSTANCE.send("Notification_ApplicationIsInForeground", null);
        idle(Duration.ofSeconds(60));
        waitFor(() -> !AppHelper.INSTANCE.isOffline());
        assertNull(home.loadingDialog);
    }

    /**
     * With no new foreground notification, advancing the looper a minute is enough for the failed
     * ping to be sent again and succeed.
     */
    @Test
    public void aFailedPingIsTriedAgainAMinuteLater() throws Exception {
        SGMHomeActivity home = offlineAfterAFailedPing();
        backend.state().unreachable = false;
        idle(Duration.ofSeconds(60));
        waitFor(() -> !AppHelper.INSTANCE.isOffline());
        assertNull(home.loadingDialog);
    }

    /** the home, offline since the connection was lost, after a ping the server did not answer */
    private SGMHomeActivity offlineAfterAFailedPing() throws Exception {
        SGMHomeActivity home = loggedInHome();
        // the process is in the foreground (Robolectric keeps ProcessLifecycleOwner from test to test)
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(Lifecycle.State.RESUMED);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The connected network is kept so it can be restored after the loss.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The connectivity broadcast is how the home learns that the network is gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
        assertTrue(AppHelper.INSTANCE.isOffline());

        // back from the background, the network is there but the server is not: the ping fails
        Broadcaster.INSTANCE.send("Notification_ApplicationIsInBackground", null);
        // The order matters: the network comes back and the server is made unreachable before the
        // foreground notification, so the ping it starts fails.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        backend.state().unreachable = true;
        Broadcaster.INSTANCE.send("Notification_ApplicationIsInForeground", null);
        idle(Duration.ofSeconds(60));
        waitFor(() -> !APIClient.INSTANCE.isPerformingAction("pingCheck"));
        // 15 more seconds, well under the minute before a retry, and the app is still offline.
        idle(Duration.ofSeconds(15));
        assertTrue(AppHelper.INSTANCE.isOffline());
        return home;
    }

    @Test
    public void pushMessagesBecomeADialogAPostLoginOrACancelAndTheTokenIsSaved() throws Exception {
        SGMHomeActivity home = loggedInHome();
        // Robolectric builds and creates the service, and onMessageReceived is then called on it
        // directly.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        listen("Notification_CancelChangeDevice");

        // A message with a notification and a url shows the body in a dialog; answering yes opens
        // the url with ACTION_VIEW.
        messaging.onMessageReceived(new RemoteMessage(Map.of("url", BASE + "ticketappy-web/pages/info"),
                new RemoteMessage.Notification("Avviso", "Linea chiusa")));
        waitFor(() -> dialogShown(home));
        assertEquals("Linea chiusa", dialogMessage(home));
        press(home, DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals(BASE + "ticketappy-web/pages/info", details.getDataString());

        // Data-only messages are routed by their action value: post_login starts a postLogin call.
        messaging.onMessageReceived(new RemoteMessage(Map.of("action", "post_login"), null));
        assertTrue(APIClient.INSTANCE.isPerformingAction("postLogin"));

        // cancel_change_device_request sends Notification_CancelChangeDevice; the dialog message
        // is checked after 700 ms of looper time.
        messaging.onMessageReceived(new RemoteMessage(Map.of("action", "cancel_change_device_request"), null));
        assertTrue(broadcasts.containsKey("Notification_CancelChangeDevice"));
        idle(Duration.ofMillis(700));
        assertEquals(home.getString(R.string.change_device_request_canceled_message), dialogMessage(home));

        // the home saves the push token when told to (the Atac home does once logged in to the SDK)
        Broadcaster.INSTANCE.send("Notification_SaveFCMToken", null);
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        // The backend is polled until it stores this device's push token for the user.
        waitFor(() -> pushToken.equals(backend.state().fcmToken("ada@example.com")));
    }
}
