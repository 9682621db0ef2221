/*
 * Drives the three payment screens under Robolectric against the test backend. Each test builds an
 * activity with a "url" extra, pushes the page through its WebViewClient callbacks by hand, and
 * reads the result code and result intent through the shadow. Setup installs the manifest
 * providers and logs in, so checkout() can post a purchase with the session headers. The card and
 * 3-D Secure tests rely on Browser.send leaving the address the backend ended on in
 * Browser.lastUrl, which the hand-built requests then replay to the client.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The payment result screens, started by intent with the address of a payment page of the
 * backend stand-in: the card page (PaymentWebViewActivity), 3-D Secure (VerifiedByActivity) and
 * the saved card (CreditCardSettingsActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentResultScreensTest {

    /**
     * The backend the app talks to during each test; both the login in start() and the purchase in
     * checkout() go to it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;

    @Before
    public void start() throws Exception {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        Browser.logIn(backend, app, Browser.SGM);
    }

    /** a card purchase's checkout page */
    private String checkout() throws Exception {
        // Posts a purchase of one unit of ticket 101 with payment_method 1, using the logged-in
        // headers, and returns the smart_checkout_url field of the JSON answer. Each call posts
        // its own purchase, so each screen opened in a test gets its own page.
        return new JSONObject(Browser.send("POST", Browser.BASE + "ticketappy/sgm/purchaseTicket", AppHelper.INSTANCE.getHeaders(),
                "dati[ticketId]", "101", "dati[quantity]", "1", "payment_method", "1")).getString("smart_checkout_url");
    }

    /**
     * setup() runs create, start and resume, so the web view has already been handed its page by
     * the time the activity is returned.
     */
    private static <T extends Activity> T open(Class<T> type, String url) {
        return Robolectric.buildActivity(type, new Intent().putExtra("url", url)).setup().get();
    }

    /**
     * A main-frame GET redirect with no headers, the form in which the tests hand the client the
     * address the page ended on after a submit.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void cardPageEndsWithTransactionOrReason() throws Exception {
        PaymentWebViewActivity paid = open(PaymentWebViewActivity.class, checkout());
        WebView web = paid.findViewById(R.id.web_view);
        // Submits the card form as the web view would, reusing the address and extra headers it
        // last loaded; afterwards Browser.lastUrl holds where the backend sent the browser.
        Browser.send("POST", shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders(), "action", "pay");
        // Replaying that final address is what ends the screen. For an address ending in ?t=abc,
        // the result must be RESULT_OK with the extra "t" equal to "abc", and the activity
        // finishing.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(Browser.lastUrl));
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertEquals(Uri.parse(Browser.lastUrl).getQueryParameter("t"), shadowOf(paid).getResultIntent().getStringExtra("t"));
        assertTrue(paid.isFinishing());

        PaymentWebViewActivity canceled = open(PaymentWebViewActivity.class, checkout());
        web = canceled.findViewById(R.id.web_view);
        // Cancels with no headers and keeps the returned page, so that its error element's inner
        // text can be fed back below.
        String page = Browser.send("POST", shadowOf(web).getLastLoadedUrl(), null, "action", "cancel");
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(Browser.lastUrl));
        // On a cancel, intercepting alone does not end the screen. After onPageFinished, the
        // page's error text is supplied through Browser.answer as a JSON answer, and the "reason"
        // extra is expected to contain it.
        shadowOf(web).getWebViewClient().onPageFinished(web, Browser.lastUrl);
        Browser.answer(web, json(Browser.inner(page, "vivawallet-error")));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        assertTrue(shadowOf(canceled).getResultIntent().getStringExtra("reason").contains("Payment canceled"));
    }

    @Test
    public void threeDSecurePageEndsWithPaRes() throws Exception {
        // The 3-D Secure page sits at the checkout address with "checkout?" replaced by "3ds?", so
        // the purchase's query carries over.
        String url = checkout().replace("checkout?", "3ds?");
        VerifiedByActivity activity = open(VerifiedByActivity.class, url);
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(Browser.has(Browser.page(web), "authFrame"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Idling the main looper lets work posted by onPageFinished run before an answer is
        // supplied.
        shadowOf(Looper.getMainLooper()).idle();
        Browser.answer(web, json(""));    // the script only sizes the bank's collapsed frame
        // An empty answer must leave the screen open.
        assertFalse(activity.isFinishing());

        // Posting the page with no fields returns a form with a hidden PaRes input. The pattern
        // captures its quoted value, which may be empty.
        Matcher paRes = Pattern.compile("name=\"PaRes\" value=\"([^\"]*)\"").matcher(Browser.send("POST", url, null));
        assertTrue(paRes.find());
        // The same finish, idle and answer round as above, this time answered with the PaRes
        // value, which must come back as the "PARes" extra with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        Browser.answer(web, json(paRes.group(1)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(paRes.group(1), shadowOf(activity).getResultIntent().getStringExtra("PARes"));
    }

    @Test
    public void savedCardIsShownAndRemoved() {
        // Storing a card number and the saved flag before the screen is built makes it open in the
        // saved-card state. The summary shows only the last four digits, "1234" here.
        PrefsHelper.INSTANCE.write(app, "user_data", "CREDIT_CARD_NUMBER", "4111111111111234");
        AppHelper.INSTANCE.setCreditCardSaved(app, true);
        CreditCardSettingsActivity activity = Robolectric.buildActivity(CreditCardSettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.credit_card_settings_summary_text, "1234"),
                ((TextView) activity.findViewById(R.id.credit_card_preference_text)).getText().toString());

        // Removal asks for confirmation; BuyTicketTest.press clicks the positive button of the
        // dialog shown.
        activity.findViewById(R.id.bt_remove_card).performClick();
        BuyTicketTest.press(AlertDialog.BUTTON_POSITIVE);
        // Once confirmed, the flag is cleared and the same screen swaps to the add-card layout
        // without being rebuilt.
        assertFalse(AppHelper.INSTANCE.hasSavedCreditCard(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_credit_card_settings_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.credit_card_settings_container).getVisibility());
    }
}
