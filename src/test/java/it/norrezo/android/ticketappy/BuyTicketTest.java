/*
 * Drives BuyTicketActivity under Robolectric against the server that BackendRule provides. Each
 * test logs in for the Browser.SGM city, opens the shop page for a ticket code, and answers the
 * web view's script calls with values read from the served HTML. It then works the PaymentFragment
 * that this produces. An observer registered in start copies three notifications into the shared
 * broadcasts map, and tests wait on its keys. A return from a payment page is played by changing
 * state on the server with Browser.send, pausing and resuming the activity, and idling the main
 * looper so the fragment's delayed checks run.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.has;
import static it.norrezo.android.ticketappy.Browser.inner;
import static it.norrezo.android.ticketappy.Browser.json;
import static it.norrezo.android.ticketappy.Browser.value;
import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * Buying a ticket of the SGM city from the shop page (BuyTicketActivity,
 * BuyTicketWebViewFragment, PaymentFragment) through the backend stand-in, and the payment
 * branches it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketTest {

    /**
     * As a JUnit rule the server is prepared around each test; tests reach its state() to seed
     * data or its answerKo to make calls fail.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;
    /**
     * Set by choose(String) and destroyed either there or in stop, so at most one
     * BuyTicketActivity is alive at a time.
     */
    private ActivityController<BuyTicketActivity> controller;
    /**
     * Holds the last payload seen per notification key; a later broadcast of the same key
     * overwrites it, which is why a test clears the map before waiting for a fresh one.
     */
    private final Map<String, HashMap<String, Object>> broadcasts = new HashMap<>();
    private final BroadcasterObserver observer = (key, data) -> broadcasts.put(key, data);

    @Before
    public void start() throws Exception {
        // The login runs before any screen is built, so AppHelper's headers and the session's
        // logged user already exist when the shop page loads; one test removes that user
        // afterwards to exercise the fetch path.
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        Browser.logIn(backend, app, Browser.SGM);
        // Only these three keys reach the map, so waiting on any other notification through
        // broadcasts would never end.
        for (String key : new String[] {"Notification_TicketPurchased", "Notification_AtacReceivedWalletBalance",
                "Notification_AtacErrorReceivingWalletBalance"}) {
            Broadcaster.INSTANCE.addObserver(key, observer);
        }
    }

    @After
    public void stop() {
        // Tests that never call choose leave controller null, and teardown is skipped for them.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** the shop page of a ticket, loaded with the app's headers, and its ticket confirmed */
    static PaymentFragment choose(ActivityController<BuyTicketActivity> controller) throws Exception {
        // setup() runs create, start and resume, so the web view has issued its load by the time
        // the header check compares its extra headers with AppHelper's.
        BuyTicketActivity activity = controller.setup().get();
        WebView web = activity.findViewById(R.id.html_view);
        assertEquals(AppHelper.INSTANCE.getHeaders(), shadowOf(web).getLastAdditionalHttpHeaders());
        return confirm(activity);
    }

    /** the ticket page the web view shows: its code and then its ticket details, as its scripts read them */
    static PaymentFragment confirm(BuyTicketActivity activity) throws Exception {
        WebView web = activity.findViewById(R.id.html_view);
        // Every answer fed to the page's scripts below is derived from this HTML.
        String html = Browser.page(web);
        // Robolectric's web view neither loads pages nor runs scripts, so the page-finished
        // callback is fired by hand with the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The first answer is a page code. It is "1" when the page has contentDiv. Otherwise it is
        // "2" when both confirmTicket and addTicket are present, "3" for confirmTicket alone, and
        // "0" when none are present. A page with confirmTicket and no contentDiv or addTicket
        // therefore answers "3".
        Browser.answer(web, json(has(html, "contentDiv") ? "1" : has(html, "confirmTicket") ? (has(html, "addTicket") ? "2" : "3") : "0"));
        // The refresh click makes the activity evaluate its next script; the wait ends once that
        // script mentions ticket_parent_id, meaning the details query has been issued and can be
        // answered.
        activity.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("ticket_parent_id"));
        String name = inner(html, "TckLine1");
        // The name is cut before the first euro sign, stripped of &nbsp; and trimmed. For example,
        // "90-minute&nbsp;ticket €1.50" gives "90-minuteticket", because the entity is removed
        // rather than replaced by a space.
        name = (name.indexOf('\u20ac') >= 0 ? name.substring(0, name.indexOf('\u20ac')) : name).replace("&nbsp;", "").trim();
        // the script sets only the fields whose elements the page has
        StringJoiner result = new StringJoiner(",", "{", "}");
        // Keys and values alternate in one array, so its length must stay even; each key is paired
        // with the page element it is read from.
        String[] fields = {"amount", value(html, "amount"), "quantity", value(html, "numberOfTickets"), "ticket_id", value(html, "ticketId"),
                "ticket_parent_id", value(html, "ticketParentId"), "ticket_name", name};
        // i steps over keys and i + 1 is the value; a pair with a null value is left out, so a
        // page without ticketParentId yields an object with four members.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) result.add(json(fields[i]) + ":" + json(fields[i + 1]));
        }
        Browser.answer(web, result.toString());
        // Two seconds of looper time let the fragment transactions and delayed UI posts run before
        // the child fragment is looked up.
        idle(Duration.ofSeconds(2));
        // The payment panel is taken as the first child fragment of the fragment in R.id.fragment;
        // a page code leading to another layout would make this cast fail.
        return (PaymentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    static ActivityController<BuyTicketActivity> shop(Application app, String ticket) {
        // Ticket "101", for example, opens Browser.BASE +
        // "ticketappy-web/shop?city=2&ticket=101&lang=it".
        return Robolectric.buildActivity(BuyTicketActivity.class, new Intent(app, BuyTicketActivity.class)
                .putExtra("url", Browser.BASE + "ticketappy-web/shop?city=2&ticket=" + ticket + "&lang=it"));
    }

    private PaymentFragment choose(String ticket) throws Exception {
        // Tests that shop twice destroy the earlier activity first, so its callbacks and intents
        // do not mix with the new one's.
        if (controller != null) controller.pause().stop().destroy();
        controller = shop(app, ticket);
        return choose(controller);
    }

    static void idle(Duration duration) {
        // Advances the main looper's clock by duration and runs every task posted to it that falls
        // due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** picks a payment option and pays: the payment page the app opens */
    private Intent pay(PaymentFragment payment, int option) throws Exception {
        // option is the view id of a payment choice; the buy click starts the purchase, and the
        // wait ends when the activity launches the payment page. getNextStartedActivity consumes
        // that intent so the next pay sees only its own.
        payment.getView().findViewById(option).performClick();
        payment.getView().findViewById(R.id.btn_buy).performClick();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** back from the payment page: the app checks the payment after its first delay */
    private void back(Duration delay) {
        // The pause and resume play the return from the external page. The delay must reach the
        // first check: the tests use one second after a card payment and three seconds after the
        // R.id.satispay_option payment.
        controller.pause().resume();
        idle(delay);
    }

    static String dialogText() {
        // The title and the message are joined without a separator, and a missing view is skipped;
        // an error dialog therefore reads payment_error_title followed directly by its message,
        // while a message-only dialog gives just the message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.alertTitle, android.R.id.message}) {
            TextView view = dialog.findViewById(id);
            if (view != null) text.append(view.getText());
        }
        return text.toString();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling after the click runs what the button's handler posts to the main looper, such as
        // a new dialog or a finish, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** the Satispay app of the device: opens satispay: links and answers the status query made before a payment */
    public static class SatispayApp extends ContentProvider {
        static void install(Application app) {
            // The activity gets a VIEW filter with the DEFAULT category for the satispay scheme,
            // so an implicit intent for such a link resolves to it; the provider is registered
            // under the authority that the app queries.
            ComponentName main = new ComponentName("com.satispay.customer", "com.satispay.customer.Main");
            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("satispay");
            packages.addIntentFilterForActivity(main, filter);
            Robolectric.setupContentProvider(SatispayApp.class, "com.satispay.customer.apiprovider");
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"validRequest"});
            // validRequest is 1 only when the q parameter starts with the charge-token prefix, and
            // 0 for any other link.
            cursor.addRow(new Object[] {uri.getQueryParameter("q").startsWith("satispay://external/generic/charge?token=") ? 1 : 0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void shopTicketPaidByCardIsPurchased() throws Exception {
        // Ticket "101" leads straight to the payment panel, while "201" first shows the
        // fiscal-code form.
        PaymentFragment payment = choose("101");
        View panel = payment.getView();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.satispay_option).getVisibility());
        assertTrue(((TextView) panel.findViewById(R.id.primary_message)).getText().toString().contains("90-minute ticket"));

        String checkout = pay(payment, R.id.viva_option).getDataString();
        assertTrue(checkout, checkout.startsWith(Browser.BASE + "ticketappy-web/web/vivawallet/checkout?order="));

        // Posting action=pay to the checkout URL marks the order paid on the server, so the check
        // made after the return finds it paid.
        Browser.send("POST", checkout, null, "action", "pay");
        back(Duration.ofSeconds(1));
        waitFor(() -> broadcasts.containsKey("Notification_TicketPurchased"));
        // The purchase payload carries the ticket code as category and a quantity of "1".
        assertEquals(Map.of("category", "101", "quantity", "1"), broadcasts.get("Notification_TicketPurchased").get("purchase"));
        assertNull(AppHelper.INSTANCE.getPendingCreditCardPayment(app));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void fiscalCodeAndExtraFieldsAreStoredBeforePayment() throws Exception {
        View root = choose("201").getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.form_layout).getVisibility());
        assertEquals("Ada", ((EditText) root.findViewById(R.id.first_name_input)).getText().toString());

        // The first code is rejected by the app itself, shown as an error dialog with a title and
        // message, and dismissed with the negative button; the one-character change below is
        // accepted.
        type(root, R.id.fiscal_code_input, "RSSDAA85T10H501X");
        root.findViewById(R.id.fiscal_confirm_button).performClick();
        assertEquals(app.getString(R.string.payment_error_title) + app.getString(R.string.fiscal_code_invalid), dialogText());
        press(AlertDialog.BUTTON_NEGATIVE);

        type(root, R.id.fiscal_code_input, "RSSDAA85T10H501Y");
        root.findViewById(R.id.fiscal_confirm_button).performClick();
        assertEquals(app.getString(R.string.confirm_fiscal_code, "RSSDAA85T10H501Y"), dialogText());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming stores the code in the session user's metadata under cod_fiscale and then
        // reveals the extra-info layout.
        waitFor(() -> root.findViewById(R.id.extra_info_layout).getVisibility() == View.VISIBLE);
        assertEquals("RSSDAA85T10H501Y", ((User) SessionData.INSTANCE.get("SD_LoggedUser")).getMetadata().get("cod_fiscale"));

        // One second lets the dynamic fields be built; the first one is labelled "Fiscal code".
        idle(Duration.ofSeconds(1));
        ViewGroup fields = root.findViewById(R.id.dynamic_fields_container);
        assertEquals("Fiscal code", ((TextView) fields.getChildAt(0).findViewById(R.id.form_field_label)).getText().toString());
        type(fields.getChildAt(0), R.id.field_value, "RSSDAA85T10H501Y");
        root.findViewById(R.id.extra_info_submit_button).performClick();
        // The positive button confirms the extra info; the payment panel then shows, and after
        // another second the extra-info layout is gone.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> root.findViewById(R.id.payment_panel).getVisibility() == View.VISIBLE);
        idle(Duration.ofSeconds(1));
        assertEquals(View.GONE, root.findViewById(R.id.extra_info_layout).getVisibility());
    }

    @Test
    public void userNotYetLoadedIsFetchedForTheFiscalForm() throws Exception {
        // Without a stored user, the fiscal form has to fetch one before it can prefill the first
        // name, which is why the check below waits.
        SessionData.INSTANCE.remove("SD_LoggedUser");
        View root = choose("201").getView();
        waitFor(() -> ((EditText) root.findViewById(R.id.first_name_input)).getText().toString().equals("Ada"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.form_layout).getVisibility());
    }

    @Test
    public void refusedRepliesShowTheirErrors() throws Exception {
        View root = choose("201").getView();
        type(root, R.id.fiscal_code_input, "RSSDAA85T10H501Y");
        root.findViewById(R.id.fiscal_confirm_button).performClick();
        // Logging out on the server with the app's own headers makes every later authenticated
        // call of this test answer ko.
        Browser.send("GET", Browser.BASE + "appyservices/logout", AppHelper.INSTANCE.getHeaders());
        // updateUserMetadata answers ko: an ApiResponse that is neither ok nor an ApiErrorResponse
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().equals(app.getString(R.string.fiscal_info_unavailable)));

        // purchaseTicket answers ko: an ApiErrorResponse, the server's message is shown
        broadcasts.clear();
        PaymentFragment payment = choose("101");
        // With the session gone, the balance query fails, so the error notification for the wallet
        // arrives instead of the balance.
        waitFor(() -> broadcasts.containsKey("Notification_AtacErrorReceivingWalletBalance"));
        payment.getView().findViewById(R.id.viva_option).performClick();
        payment.getView().findViewById(R.id.btn_buy).performClick();
        waitFor(() -> dialogText().startsWith(app.getString(R.string.payment_error_title) + "Your session has expired"));
        // After the refused purchase the buy button is enabled again, so the user can retry.
        assertTrue(payment.getView().findViewById(R.id.btn_buy).isEnabled());
    }

    @Test
    public void declinedSatispayPaymentEndsWithCanceledDialog() throws Exception {
        SatispayApp.install(app);
        Intent satispay = pay(choose("101"), R.id.satispay_option);
        // The pending payment stored before leaving holds the payment_id, which must match the
        // token in the link that the app opened.
        String paymentId = AppHelper.INSTANCE.getPendingSatispayPayment(app).get("payment_id");
        assertEquals("satispay://external/generic/charge?token=" + paymentId, satispay.getDataString());

        // Declining on the server makes the check after the three-second return report a
        // cancellation, which clears the pending payment and shows payment_canceled_message.
        Browser.send("POST", Browser.BASE + "ticketappy-web/web/satispay?payment_id=" + paymentId, null, "action", "decline");
        back(Duration.ofSeconds(3));
        waitFor(() -> dialogText().equals(app.getString(R.string.payment_canceled_message)));
        assertNull(AppHelper.INSTANCE.getPendingSatispayPayment(app));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unpaidPaymentsArePolledUpToTheirLimit() throws Exception {
        // The card order is never paid, so the checks run until their limit, then clear the
        // pending payment and show payment_still_pending.
        pay(choose("101"), R.id.viva_option);
        back(Duration.ofSeconds(1));
        waitFor(() -> AppHelper.INSTANCE.getPendingCreditCardPayment(app) == null);
        assertEquals(app.getString(R.string.payment_still_pending), dialogText());

        SatispayApp.install(app);
        // Clearing the log leaves only this payment's request lines for satispayChecks to count.
        ShadowLog.clear();
        pay(choose("101"), R.id.satispay_option);
        back(Duration.ofSeconds(3));
        // each answer schedules the next check 3 s later
        for (long deadline = System.currentTimeMillis() + 60_000; AppHelper.INSTANCE.getPendingSatispayPayment(app) != null; Thread.sleep(20)) {
            idle(Duration.ofMillis(500));
            assertTrue(System.currentTimeMillis() < deadline);
        }
        assertEquals(app.getString(R.string.payment_still_pending), dialogText());
        // The payment is checked four times and then once more with last_request=1, after which it
        // stops.
        assertEquals("check check check check last", satispayChecks());
    }

    private static String satispayChecks() {
        // PaymentFragment log lines starting with "PARAMS FOR SATISPAY" become "last" when they
        // contain last_request=1 and "check" otherwise, joined by single spaces in log order.
        return ShadowLog.getLogsForTag("PaymentFragment").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("PARAMS FOR SATISPAY")).map(msg -> msg.contains("last_request=1") ? "last" : "check")
                .collect(Collectors.joining(" "));
    }

    @Test
    public void walletBalanceArrivesAndFailedCardReturnStopsWaiting() throws Exception {
        // The credit is seeded before the shop opens, so the balance query returns it; the
        // notification reports the amount with two decimals, as in "2.50".
        backend.state().creditWallet("ada@example.com", 2.5, 30, "Bottles");
        PaymentFragment payment = choose("101");
        waitFor(() -> broadcasts.containsKey("Notification_AtacReceivedWalletBalance") && AppHelper.INSTANCE.getPasses(app, "SGM") != null);
        assertEquals("2.50", broadcasts.get("Notification_AtacReceivedWalletBalance").get("balance"));
        assertTrue(AppHelper.INSTANCE.getPasses(app, "SGM").size() > 0);

        pay(payment, R.id.viva_option);
        // Delivering the failure deep link as a new intent clears the pending card payment at once
        // and enables the buy button again, without any delay.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ticketappy://creditcard-payment-failed")));
        assertNull(AppHelper.INSTANCE.getPendingCreditCardPayment(app));
        assertTrue(payment.getView().findViewById(R.id.btn_buy).isEnabled());
    }
}
