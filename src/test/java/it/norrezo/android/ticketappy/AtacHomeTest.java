package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.account.UserSession;
import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.User;
import sdk.APIProvider;
import sdk.APIResponse;
import sdkserver.SdkServerRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Atac home, and the ticketing SDK as it drives it, against the backend and SDK server
 * stand-ins: the home starts the ticketing SDK with the reseller that getConfig hands it, registers
 * or logs in with the credentials the backend gives (alternative password, new device), sets the
 * fiscal data, stores the train stations, shows the line-C message, buys a pass chosen on the SDK's
 * purchase page with its token through the payment panel (the Atac path of a purchase), shows it,
 * logs out when left, and stops at a clock off from the server's.
 */
@RunWith(RobolectricTestRunner.class)
public class AtacHomeTest {
    static final City ATAC = new City("1", "Atac", "Atac", "atac", 0);

    @Rule
    public BackendRule backend = new BackendRule();
    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();

    private Application app;
    private ActivityController<AtacHomeActivity> controller;

    @Before
    public void start() throws Exception {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        Browser.loggedIn(backend, app, ATAC);
        sdkServer.server.reseller(backend.state().atacResellerId, backend.state().atacConnectionKey);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private boolean fiscalInfoRetrieved;
    private final BroadcasterObserver fiscalInfo = (key, data) -> fiscalInfoRetrieved = true;

    AtacHomeActivity home() throws InterruptedException {
        fiscalInfoRetrieved = false;
        Broadcaster.INSTANCE.addObserver("Notification_FiscalInfoRetrieved", fiscalInfo);
        controller = Robolectric.buildActivity(AtacHomeActivity.class).setup();
        AtacHomeActivity home = controller.get();
        // logged in, done with the fiscal data the SDK account lacked (set from the app's user),
        // and with its line-C message shown; the fiscal data it asked for have come, so that no
        // reply of this home's is left for the next one once it is left
        sdkServer.waitFor(() -> APIProvider.doesInstanceExist() && APIProvider.isLoggedIn() && home.loginCompleted && fiscalInfoRetrieved
                && "Rossi".equals(APIProvider.getUserAccount().getLastName()) && lineCMessageShown(home));
        return home;
    }

    /**
     * whether the home has shown its line-C message, unless the user silenced it: the home posts it
     * 400 ms after the tickets, and it is skipped once the home is left (or shows another section)
     * before, which a user could also do (AtacHomeFragment.showMetroActivationDialog)
     */
    static boolean lineCMessageShown(AtacHomeActivity home) {
        return (int) PrefsHelper.INSTANCE.read(home, "user_data", "c_line_activation_as_metro_message", 0) == -1
                || home.isShowingAlertDialog();
    }

    /** leaves the home as the user does: the SDK logs out and closes */
    void leave() {
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(APIProvider.doesInstanceExist());
    }

    /** the Atac SDK password the backend hands the logged-in user now */
    static String backendPassword() {
        try {
            return new JSONObject(Browser.send("GET", Browser.BASE + "appyservices/requestAtacCredentials",
                    AppHelper.INSTANCE.getHeaders())).getJSONObject("credentials").getString("password");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeStartsTheSdkRegistersWithTheBackendsCredentialsAndLogsInAgainAfterLeaving() throws Exception {
        home();
        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        assertEquals("ta" + user.getId(), APIProvider.getUserAccount().getName());
        assertEquals("ada@example.com", APIProvider.getUserAccount().getEmail());
        assertEquals("Ada", APIProvider.getUserAccount().getFirstName());

        leave();
        assertFalse(UserSession.isLoggedIn(PreferenceStore.getInstance(app)));
        // the account exists: registering again fails and the home logs in with the same credentials
        home();
        assertTrue(APIProvider.verifyPassword(backendPassword()));
    }

    @Test
    public void wrongPasswordRetriesWithTheAlternativeOneAndANewDeviceGetsANewPassword() throws Exception {
        home();
        // a new password was handed out and taken by the SDK account, but the app stopped before
        // confirming it to the backend
        String first = backendPassword();
        String second = new JSONObject(Browser.send("GET", Browser.BASE + "appyservices/newAtacPassword",
                AppHelper.INSTANCE.getHeaders())).getString("new_password");
        APIProvider.changePassword(second, first, sdkServer.handler);
        assertEquals(APIResponse.Status.ok, sdkServer.await(14).getStatus());
        leave();

        home();
        assertTrue(APIProvider.verifyPassword(second));
        sdkServer.waitFor(() -> second.equals(backendPassword()));
        leave();

        // the same account on a new device: its SDK login moves it there with a new password
        DatabaseHelper.getInstance(app).dropTableIfExists("DeviceID");
        home();
        sdkServer.waitFor(() -> !second.equals(backendPassword()));
        assertTrue(APIProvider.verifyPassword(backendPassword()));
    }

    /** whether the app has started an activity of this class (the others it started are passed over) */
    boolean started(Class<?> activity) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                startedIntent = next;
                return true;
            }
        }
        return false;
    }

    private Intent startedIntent;

    @Test
    public void stationsAreStoredAndTheLineCMessageCanBeSilenced() throws Exception {
        AtacHomeActivity home = home();
        sdkServer.waitFor(() -> PrefsHelper.INSTANCE.read(app, "ticketappy_cache", "STATIONS", "").contains("Roma Termini"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(home.isShowingAlertDialog());
        AlertDialog dialog = home.getAlertDialog();
        assertEquals(backend.state().lineCMessage, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        leave();

        home = home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(home.isShowingAlertDialog());
    }

    @Test
    public void passBoughtWithTheSdksTokenIsPaidAndShownAtHomeAndInItsList() throws Exception {
        Map<String, Object>[] purchase = new Map[1];
        Broadcaster.INSTANCE.addObserver("Notification_TicketPurchased", (key, data) -> purchase[0] = (Map<String, Object>) data.get("purchase"));
        backend.state().creditWallet("ada@example.com", 2.5, 30, "Bottles");
        AtacHomeActivity home = home();
        HomeFragment passes = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        sdkServer.waitFor(() -> passes.buyButton.getVisibility() == View.VISIBLE);
        passes.buyButton.performClick();
        sdkServer.waitFor(() -> started(BuyTicketActivity.class));
        controller.pause();
        ActivityController<BuyTicketActivity> shop = Robolectric.buildActivity(BuyTicketActivity.class, startedIntent).setup();
        WebView web = shop.get().findViewById(R.id.html_view);
        // the user picks the monthly pass on the SDK's page, which the web view then shows
        Matcher choice = Pattern.compile("location.href='(/purchase/select\\?[^']*TicketTypeId=3&[^']*)'").matcher(Browser.page(web));
        assertTrue(choice.find());
        web.loadUrl("https://localhost:8443" + choice.group(1).replace("&amp;", "&"));
        View panel = BuyTicketTest.confirm(shop.get()).getView();

        // a personal pass: the fiscal code that the SDK account lacks is stored in it
        assertEquals(View.VISIBLE, panel.findViewById(R.id.form_layout).getVisibility());
        BuyTicketTest.type(panel, R.id.first_name_input, "Ada");
        BuyTicketTest.type(panel, R.id.last_name_input, "Rossi");
        BuyTicketTest.type(panel, R.id.fiscal_code_input, "RSSDAA85T10H501Y");
        panel.findViewById(R.id.fiscal_confirm_button).performClick();
        BuyTicketTest.press(AlertDialog.BUTTON_POSITIVE);
        sdkServer.waitFor(() -> "RSSDAA85T10H501Y".equals(APIProvider.getUserAccount().getPatronStateId()));
        sdkServer.waitFor(() -> panel.findViewById(R.id.payment_panel).getVisibility() == View.VISIBLE);
        // paid with the wallet's balance and the rest by card: the SDK's token for the pass chosen is
        // sent with its name and price
        ((CompoundButton) panel.findViewById(R.id.use_wallet_balance_switch)).setChecked(true);
        panel.findViewById(R.id.viva_option).performClick();
        panel.findViewById(R.id.btn_buy).performClick();
        sdkServer.waitFor(() -> shadowOf(shop.get()).peekNextStartedActivity() != null);
        Browser.send("POST", shadowOf(shop.get()).getNextStartedActivity().getDataString(), null, "action", "pay");
        shop.pause().resume();
        sdkServer.waitFor(() -> purchase[0] != null);
        assertEquals(Map.of("category", "Monthly pass", "price", "3500", "quantity", "1"), purchase[0]);
        assertEquals("0.00", new JSONObject(Browser.send("GET", Browser.BASE + "appyservices/getAtacWalletBalance",
                AppHelper.INSTANCE.getHeaders())).getJSONObject("result").getString("balance"));
        shop.pause().stop().destroy();

        controller.resume();
        sdkServer.waitFor(() -> passes.ticketCounts != null && passes.ticketCounts.containsKey("Monthly pass_3500"));
        assertEquals(1, ((Map<?, ?>) passes.ticketCounts.get("Monthly pass_3500")).get("inactive"));

        // and in the list of its pass, from the SDK's database
        sdkServer.waitFor(() -> PassesHomeTest.find(passes, "Monthly pass") != null);
        PassesHomeTest.find(passes, "Monthly pass").performClick();
        sdkServer.waitFor(() -> started(TicketListActivity.class));
        controller.pause();
        ActivityController<TicketListActivity> list = Robolectric.buildActivity(TicketListActivity.class, startedIntent).setup();
        TicketListFragment tickets = (TicketListFragment) list.get().getSupportFragmentManager().findFragmentById(R.id.main_container);
        sdkServer.waitFor(() -> tickets.adapter != null && tickets.adapter.getItemCount() > 0);
        assertEquals("1 disponibile", ((TextView) tickets.listContainer.findViewById(R.id.tv_available_tickets_label)).getText().toString());
        list.pause().stop().destroy();
    }

    @Test
    public void aClockOffFromTheSdkServersShowsTheTimestampError() throws Exception {
        sdkServer.server.setClockOffset(60_000);
        controller = Robolectric.buildActivity(AtacHomeActivity.class).setup();
        sdkServer.waitFor(() -> started(TimestampErrorActivity.class));
        assertFalse(APIProvider.isLoggedIn());
    }
}
