package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.BASE;
import static it.norrezo.android.ticketappy.Browser.send;
import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.support.AppHelper;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.Map;

/**
 * The home's start-up chain against the backend stand-in (getConfig, consents review,
 * postLogin with its clock check, userData), the drawer built from the configuration's menu, and
 * the branches the chain rests on (account lock, expired session, replaced device, the pending
 * payment checks that follow the login).
 */
public class HomeTest extends HomeRig {

    @Test
    public void startUpChainBuildsTheDrawerAndAsksForConsents() throws Exception {
        // an account whose optional consents were never answered: the review opens
        send("POST", BASE + "appyservices/register", null, "name", "Bea", "surname", "Neri", "email", "bea@example.com",
                "password", "secret", "user_acceptance_requests[1]", "1");
        backend.state().confirm("bea@example.com");
        String token = new JSONObject(send("POST", BASE + "appyservices/login", Map.of("XAO-DEVICE-ID", device()),
                "email", "bea@example.com", "password", "secret")).getString("token");
        SGMHomeActivity home = home(token, null);
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
        waitFor(() -> true);

        assertEquals(device(), AppHelper.INSTANCE.getHeaders().get("XAO-DEVICE-ID"));
        assertEquals("ticketappy", PrefsHelper.INSTANCE.read(app, "user_data", "ATAC_RESELLER_ID", ""));
        Intent review = shadowOf(home).getNextStartedActivity();
        assertEquals("it.norrezo.android.ticketappy.ConsentsSettingsActivity", review.getComponent().getClassName());
        assertEquals("1", review.getStringExtra("review"));

        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals("Bea Neri", ((TextView) home.findViewById(R.id.user_card_user_name)).getText().toString());
        assertEquals("bea@example.com", ((TextView) home.findViewById(R.id.user_card_user_email)).getText().toString());
        // the SGM menu: the Atac-only recycle section is left out
        assertEquals(1 + 11, drawer.getAdapter().getCount());
        assertEquals("Purchase history", ((HomeActivity.SectionItem) drawer.getAdapter().getItem(2)).title);
        assertEquals("Log out", ((HomeActivity.SectionItem) drawer.getAdapter().getItem(11)).title);
        // each row shows the menu icon; the selected one, Home, its "_hover" form
        for (int i = 1; i < drawer.getChildCount(); i++) {
            ImageView icon = drawer.getChildAt(i).findViewById(R.id.drawer_item_icon);
            assertEquals(i == 1 ? R.drawable.ic_menu_home_hover : R.drawable.ic_menu_home, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // the first section, "HomeFragment" of the city
        assertTrue(shown(home) instanceof SGMHomeFragment);
        assertEquals("Home", home.titleView.getText().toString());
    }

    @Test
    public void drawerSectionsOpenWhatTheirTypeSays() throws Exception {
        SGMHomeActivity home = loggedInHome();

        click(home, 1);
        assertTrue(shown(home) instanceof TicketHistoryFragment);
        assertEquals("Purchase history", home.titleView.getText().toString());

        click(home, 4);
        assertTrue(shown(home) instanceof WebViewFragment);
        assertEquals(BASE + "ticketappy-web/pages/info", shown(home).getArguments().getString("url"));

        click(home, 5);
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(BASE + "ticketappy-web/pages/app", link.getDataString());

        click(home, 6);
        assertTrue(shown(home).getArguments().getString("html").contains("<h1>Crediti</h1>"));

        click(home, 7);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(BASE + "ticketappy-web/pages/app", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // the folder opens and closes; the drawer stays open on it
        HomeActivity.SectionItem folder = (HomeActivity.SectionItem) home.drawerItemsHolder.getItems().get(8);
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals(1, folder.collapsed);
        drawer.getChildAt(8 + 1).performClick();
        assertNotNull(drawer.getChildAt(8 + 1).findViewById(R.id.drawer_item_arrow).getAnimation());
        assertEquals(0, folder.collapsed);
        idle(Duration.ofSeconds(1));
        click(home, 8);
        assertEquals(1, folder.collapsed);

        click(home, 9);
        assertEquals(".CitySelectionActivity", started(home));
    }

    @Test
    public void clockCheckOpensTheTimestampErrorUntilTheClockAgrees() throws Exception {
        // the server's clock a minute behind the device's: the time its answer takes only adds to that
        backend.state().clockOffset = -60_000;
        SGMHomeActivity home = home(login(device()), null);
        Intent[] error = new Intent[1];
        waitFor(() -> (error[0] = shadowOf(home).getNextStartedActivity()) != null
                && error[0].getComponent().getShortClassName().equals(".TimestampErrorActivity"));
        TimestampErrorActivity screen = open(TimestampErrorActivity.class, error[0]);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));

        // 10 s either way pass: the next postLogin hides the error and the chain goes on (8 s ahead,
        // which the time its answer takes brings nearer)
        backend.state().clockOffset = 8_000;
        Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
        waitFor(screen::isFinishing);
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null);
    }

    @Test
    public void lockedAccountStopsTheChainBeforeUserData() throws Exception {
        // this device took the account's place from the old one, which locks it for an hour
        String old = login("old");
        String mine = login(device());
        call("POST", "appyservices/requestChangeDevice", mine, device(), "method", "device");
        backend.state().deviceChangeLockout = 3_600_000;
        call("GET", "appyservices/permitChangeDevice", old, "old");
        listen("Notification_AccountLockedOut");

        SGMHomeActivity home = home(mine, null);
        waitFor(() -> broadcasts.containsKey("Notification_AccountLockedOut"));
        waitFor(() -> true);
        assertTrue(home.accountLocked);
        String until = (String) broadcasts.get("Notification_AccountLockedOut").get("message");
        assertTrue(until.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNull(SessionData.INSTANCE.get("SD_LoggedUser"));
        // the home tells that the account is locked, and until when
        String shown = ((HomeFragment) shown(home)).messageText.getText().toString();
        assertTrue(shown, shown.startsWith("Account bloccato fino alle " + until.substring(11)));
    }

    @Test
    public void expiredSessionOrReplacedDeviceEndsInTheLogin() throws Exception {
        // U007: the session was closed elsewhere; stored user data stays
        String token = login(device());
        call("GET", "appyservices/logout", token, device());
        AppHelper.INSTANCE.saveUserId(app, "kept");
        SGMHomeActivity home = home(token, null);
        waitFor(() -> dialogShown(home));
        assertEquals(home.getString(R.string.change_device_token_expired_dialog_message), dialogMessage(home));
        assertNull(PrefsHelper.INSTANCE.read(app, "user_data", "LOGIN_TOKEN", null));
        assertEquals("kept", AppHelper.INSTANCE.getStoredUserId(app));
        press(home, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(".LoginActivity", started(home));
        assertTrue(home.isFinishing());
        controller.destroy();

        // C002: another device took the account's place; the user's data goes too
        String mine = login(device());
        String other = login("new");
        call("POST", "appyservices/requestChangeDevice", other, "new", "method", "device");
        call("GET", "appyservices/permitChangeDevice", mine, device());
        SGMHomeActivity replaced = home(mine, null);
        waitFor(() -> dialogShown(replaced));
        assertEquals(replaced.getString(R.string.change_device_alert_message), dialogMessage(replaced));
        assertNull(AppHelper.INSTANCE.getStoredUserId(app));
        press(replaced, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(".LoginActivity", started(replaced));
    }

    @Test
    public void pendingPaymentsAreCheckedOnceLoggedIn() throws Exception {
        String token = login(device());
        JSONObject satispay = call("POST", "ticketappy/sgm/purchaseTicket", token, device(),
                "dati[ticketId]", "101", "dati[quantity]", "1", "payment_method", "2");
        JSONObject card = call("POST", "ticketappy/sgm/purchaseTicket", token, device(),
                "dati[ticketId]", "101", "dati[quantity]", "1", "payment_method", "1");
        AppHelper.INSTANCE.saveSatispayPayment(app, satispay.getString("payment_id"), satispay.getString("purchased_item"));
        AppHelper.INSTANCE.saveCreditCardPayment(app, card.getString("purchased_item"));
        backend.state().settlePayment(satispay.getString("payment_id"), true);
        listen("Notification_CompletedProcessingPendingSatispayTransaction", "Notification_CompletedProcessingPendingCreditCardTransaction");

        home(token, null);
        waitFor(() -> broadcasts.size() == 2);
        // Satispay accepted (an ok answer); the card payment still pending on its last check (a ko answer)
        assertEquals(app.getString(R.string.purchase_alert_ok_title),
                broadcasts.get("Notification_CompletedProcessingPendingSatispayTransaction").get("message"));
        assertEquals(app.getString(R.string.purchase_alert_ko_title),
                broadcasts.get("Notification_CompletedProcessingPendingCreditCardTransaction").get("message"));
        assertNull(AppHelper.INSTANCE.getPendingSatispayPayment(app));
        assertNull(AppHelper.INSTANCE.getPendingCreditCardPayment(app));
    }
}
