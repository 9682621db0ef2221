package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Moving the account to another device (ChangeDeviceActivity with ChangeDeviceFragment),
 * seen from the new device (request, pending with code and timer, approved) and from the old one
 * (approve or decline), against the backend stand-in.
 */
public class ChangeDeviceTest extends HomeRig {

    /** the change-device screen the home launched for its result, started as Android starts it */
    private ChangeDeviceActivity screen(SGMHomeActivity home, ShadowActivity.IntentForResult[] launched) throws Exception {
        waitFor(() -> (launched[0] = shadowOf(home).getNextStartedActivityForResult()) != null
                && launched[0].intent.getComponent().getShortClassName().equals(".ChangeDeviceActivity"));
        return open(ChangeDeviceActivity.class, launched[0].intent);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** what the screen hands back to the home */
    private static void handBack(SGMHomeActivity home, ShadowActivity.IntentForResult launched, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(home).receiveResult(launched.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** the new device's home, told by the splash screen it may show the request, when postLogin answers "permitted" */
    private SGMHomeActivity newDeviceHome() throws Exception {
        login("old");
        // a restart after wiping local databases (Runtime.exit) is not for a test: as after that restart
        PrefsHelper.INSTANCE.write(app, "app_data", "SP_DBJustDeleted", true);
        return home(login(device()), new Intent().putExtra("canShowChangeDeviceRequest", true));
    }

    @Test
    public void newDeviceAsksByMailWaitsWithTheCodeAndIsApproved() throws Exception {
        SGMHomeActivity home = newDeviceHome();
        String old = login("old");
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ChangeDeviceActivity screen = screen(home, launched);
        assertEquals(screen.getString(R.string.fragment_change_device_view_request_title), text(screen, R.id.fragment_change_device_title));

        screen.findViewById(R.id.fragment_change_device_secondary_button).performClick();
        waitFor(() -> backend.state().lastMail("ada@example.com") != null);
        String mail = backend.state().lastMail("ada@example.com").subject();
        String code = mail.substring(mail.lastIndexOf(' ') + 1);
        waitFor(() -> text(screen, R.id.fragment_change_device_message).contains(code));
        assertEquals(screen.getString(R.string.fragment_change_device_view_pending_title), text(screen, R.id.fragment_change_device_title));

        // the old device approves; the pending screen asks again within 5 s and shows the approval
        call("GET", "appyservices/permitChangeDevice", old, "old");
        idle(Duration.ofSeconds(5));
        waitFor(() -> text(screen, R.id.fragment_change_device_message).equals(screen.getString(R.string.fragment_change_device_view_success_text)));
        tap(screen, R.id.fragment_change_device_primary_button);
        handBack(home, launched[0], screen);
        assertFalse(home.changeDeviceShowing);
        // the chain goes on to the user's data
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
    }

    @Test
    public void aRequestMetByAnotherOrLeftToExpireEndsInTheLogin() throws Exception {
        backend.state().changeDeviceTimeout = 3;
        SGMHomeActivity home = newDeviceHome();
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ChangeDeviceActivity screen = screen(home, launched);
        listen("Notification_AtacInitializeSDKFailed");

        // a third device asked first: C002
        String third = login("third");
        call("POST", "appyservices/requestChangeDevice", third, "third", "method", "device");
        tap(screen, R.id.fragment_change_device_primary_button);
        waitFor(() -> broadcasts.containsKey("Notification_AtacInitializeSDKFailed"));
        assertEquals("device_change_pending", broadcasts.get("Notification_AtacInitializeSDKFailed").get("reason"));

        // that request is withdrawn; this one is pending until its timer runs out
        call("GET", "appyservices/clearChangeDevice", third, "third");
        screen.findViewById(R.id.fragment_change_device_primary_button).performClick();
        waitFor(() -> text(screen, R.id.fragment_change_device_title).equals(screen.getString(R.string.fragment_change_device_view_pending_title)));
        // its time runs out on the server's clock and on the screen's
        backend.state().clockOffset = backend.state().changeDeviceTimeout * 1_000L + 1;
        idle(Duration.ofSeconds(3));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("mMustShowLoginView", false));
        handBack(home, launched[0], screen);

        // the next postLogin finds the request gone ("permitted" again): the login opens
        Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        waitFor(home::isFinishing);
        assertEquals(".LoginActivity", started(home));
    }

    @Test
    public void oldDeviceDeclinesThenApproves() throws Exception {
        String mine = login(device());
        String other = login("new");
        call("POST", "appyservices/requestChangeDevice", other, "new", "method", "device");
        SGMHomeActivity home = home(mine, null);
        ShadowActivity.IntentForResult[] launched = new ShadowActivity.IntentForResult[1];
        ChangeDeviceActivity screen = screen(home, launched);
        assertEquals("approve", launched[0].intent.getStringExtra("change_device_view"));
        String code = call("GET", "appyservices/postLogin", other, "new").getJSONObject("change_device").getString("code");
        assertTrue(text(screen, R.id.fragment_change_device_message).contains(code));

        // decline: the request is cleared and the home asks postLogin again
        tap(screen, R.id.fragment_change_device_secondary_button);
        press(screen, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("mClearChangeDevice", false));
        assertFalse(shadowOf(screen).getResultIntent().hasExtra("mMustShowLoginView"));
        handBack(home, launched[0], screen);
        waitFor(() -> !APIClient.INSTANCE.isPerformingAction("clearChangeDevice") && !APIClient.INSTANCE.isPerformingAction("postLogin"));
        assertEquals("permitted", call("GET", "appyservices/postLogin", other, "new").getString("change_device"));

        // asked again, but withdrawn before the approval reaches the server: the request shows again
        call("POST", "appyservices/requestChangeDevice", other, "new", "method", "device");
        Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        ChangeDeviceActivity again = screen(home, launched);
        call("GET", "appyservices/clearChangeDevice", other, "new");
        tap(again, R.id.fragment_change_device_primary_button);
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> again.findViewById(R.id.fragment_change_device_scroll_view).getVisibility() == View.VISIBLE
                && again.findViewById(R.id.loading_view).getVisibility() == View.GONE);

        // asked again, approved: this device hands over the account and goes to the login
        call("POST", "appyservices/requestChangeDevice", other, "new", "method", "device");
        tap(again, R.id.fragment_change_device_primary_button);
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(again, R.id.fragment_change_device_message).equals(again.getString(R.string.fragment_change_device_view_error_text)));
        assertNotNull(call("GET", "appyservices/postLogin", other, "new").getJSONObject("user_data"));
        tap(again, R.id.fragment_change_device_primary_button);
        handBack(home, launched[0], again);
        controller.pause().resume();
        assertEquals(".LoginActivity", started(home));
    }
}
