/*
 * Robolectric tests for the login screen. Each test starts LoginActivity from the Intent the
 * splash screen starts, as on a first launch. The tests seed users through the backend rule and
 * drive the pager's three pages: 0 for login, 1 for register and 2 for recovering a password. They
 * then check the dialog message, the current page, the token stored in the user_data preferences,
 * the request headers AppHelper keeps, and the next started activity. Facebook sign-in runs
 * through LoginManager's account field, and Apple sign-in runs by playing the provider's form post
 * from the test.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.support.AppHelper;
import backend.BackendRule;
import backend.BackendState;
import com.facebook.login.LoginManager;
import it.norrezo.android.appengine.library.common.PrefsHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The login screen (LoginActivity with LoginFragment's three pages) against the backend
 * stand-in: e-mail login, register, recover password, Facebook and Apple sign-in, and the error
 * codes the fragment branches on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Tests add users through its state() and read the mails it records, which shows whether a
     * request reached it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Kept so that a later Intent can be delivered to the same open activity.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    /** the login screen as the app opens it at a first start: the splash screen starts it */
    @Before
    public void start() {
        ManifestProviders.install();
        // Building the splash screen and taking its next started Intent gives the login screen the
        // exact Intent the app starts it with.
        Intent login = shadowOf(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(LoginActivity.class, login).setup();
        activity = controller.get();
    }

    /**
     * The view type is inferred from the assignment target, or given explicitly as
     * this.<EditText>view(id).
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** types into a field the user sees */
    private void type(int id, String text) {
        // isShown is false when the field or any ancestor is hidden, so typing into a field the
        // page hides, such as the password on a social sign-in, fails here.
        assertTrue(view(id).isShown());
        this.<EditText>view(id).setText(text);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        // Passes through Browser.waitFor with a condition that already holds, after the click.
        waitFor(() -> true);
    }

    private String dialogMessage() {
        // Reads the message view of the dialog the activity is currently showing.
        return ((TextView) activity.getAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private int page() {
        // The login fragment's pager index.
        return activity.loginFragment.viewPager.getCurrentItem();
    }

    private String token() {
        // The empty default is returned when no token is stored.
        return PrefsHelper.INSTANCE.read(activity, "user_data", "LOGIN_TOKEN", "");
    }

    @Test
    public void loginStoresTokenSetsHeadersAndOpensTheStoredCitysHome() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        // With SGM as the stored city, a successful login opens that city's home rather than the
        // city selection.
        AppHelper.INSTANCE.setCurrentCity(activity, Browser.SGM);
        type(R.id.login_email_input, "ada@example.com");
        type(R.id.login_password_input, "secret");
        click(R.id.login_button);

        assertEquals("it.norrezo.android.ticketappy.SGMHomeActivity", Browser.nextStarted(activity).getComponent().getClassName());
        assertTrue(token().length() > 0);
        assertEquals(token(), AppHelper.INSTANCE.getHeaders().get("XAO-TOKEN"));
        assertEquals(AppHelper.INSTANCE.getDeviceId(activity), AppHelper.INSTANCE.getHeaders().get("XAO-DEVICE-ID"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginErrorsShowTheServersMessageAndU003OffersToResendTheConfirmation() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        type(R.id.login_email_input, "ada@example.com");
        type(R.id.login_password_input, "wrong");
        click(R.id.login_button);
        waitFor(() -> activity.isShowingAlertDialog());
        // The server's own message is shown as it is.
        assertEquals("Wrong password", dialogMessage());
        activity.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // an account registered on another device and not confirmed yet: U003
        Browser.send("POST", Browser.BASE + "appyservices/register", null, "name", "Bea", "surname", "Bianchi",
                "email", "bea@example.com", "password", "secret", "user_acceptance_requests[1]", "1");
        // Kept so that the later wait can tell by reference that a new mail was recorded.
        BackendState.Mail first = backend.state().lastMail("bea@example.com");
        type(R.id.login_email_input, "bea@example.com");
        type(R.id.login_password_input, "secret");
        click(R.id.login_button);
        waitFor(() -> activity.isShowingAlertDialog());
        assertEquals(activity.getString(R.string.error_login_not_active), dialogMessage());
        // The positive button asks for the confirmation mail again; the wait needs both the new
        // mail and the next dialog.
        activity.getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.state().lastMail("bea@example.com") != first && activity.isShowingAlertDialog());
        assertEquals(activity.getString(R.string.new_confirmation_email_sent), dialogMessage());
        // The not-active account stays on the login page with no stored token.
        assertEquals(0, page());
        assertEquals("", token());
    }

    /** the register page's consent rows, once acceptanceRequests answered */
    private ViewGroup consentRows() throws InterruptedException {
        ViewGroup rows = view(R.id.acceptance_requests_container);
        // The rows are added only after the acceptance requests answer, hence the wait for all
        // three.
        waitFor(() -> rows.getChildCount() == 3);
        return rows;
    }

    /**
     * Each field goes through type, so all five must be shown on the register page.
     */
    private void fillRegistration(String email, String password, String confirmation) {
        type(R.id.reg_name_input, "Bea");
        type(R.id.reg_lastname_input, "Bianchi");
        type(R.id.reg_email_input, email);
        type(R.id.reg_password_input, password);
        type(R.id.reg_password_confirm_input, confirmation);
    }

    @Test
    public void registerSendsTheFormWithTheConsentSwitchesAndShowsTheSuccessPanel() throws Exception {
        click(R.id.register_button);
        assertEquals(1, page());
        ViewGroup rows = consentRows();
        // back to the login and to this page again: each consent once
        activity.onBackPressed();
        click(R.id.register_button);
        waitFor(() -> true);
        assertEquals(3, rows.getChildCount());
        // one row per acceptance request; the one with a single value is required (" *")
        TextView terms = rows.getChildAt(0).findViewById(R.id.acceptance_request_text);
        AcceptanceRequestSwitch required = rows.getChildAt(0).findViewById(R.id.acceptance_request_switch);
        AcceptanceRequestSwitch news = rows.getChildAt(1).findViewById(R.id.acceptance_request_switch);
        // The first row is the required one: its text ends with " *" and its switch starts
        // checked, while the second is optional and starts unchecked.
        assertTrue(terms.getText().toString().endsWith(" *"));
        assertTrue(required.required && required.isChecked() && !news.required && !news.isChecked());

        fillRegistration("bea@example.com", "secret", "other");
        click(R.id.register_submit_button);
        // A confirmation that differs from the password is rejected with a dialog before anything
        // is sent.
        assertEquals(activity.getString(R.string.error_password_confirm), dialogMessage());

        type(R.id.reg_password_confirm_input, "secret");
        required.setChecked(false);
        click(R.id.register_submit_button);
        assertEquals(activity.getString(R.string.error_acceptance_request_required), dialogMessage());
        // No mail recorded shows the missing required consent stopped the request before it
        // reached the backend.
        assertNull(backend.state().lastMail("bea@example.com"));

        required.setChecked(true);
        news.setChecked(true);
        click(R.id.register_submit_button);
        waitFor(() -> this.<View>view(R.id.register_success_container).getVisibility() == View.VISIBLE);
        // the page shows the success text alone
        assertEquals(List.of(activity.getString(R.string.register_success)), Browser.shownTexts(activity.loginFragment.viewPager.findViewWithTag("register")));
        assertTrue(backend.state().lastMail("bea@example.com").subject().startsWith("Confirm"));
    }

    @Test
    public void recoverPasswordSendsTheMailAndShowsTheSuccessPanel() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        click(R.id.recover_layout);
        assertEquals(2, page());
        type(R.id.recover_email_input, "ada@example.com");
        click(R.id.confirm_recover_button);
        waitFor(() -> this.<View>view(R.id.recover_success_container).getVisibility() == View.VISIBLE);
        // On success the recover page hides the e-mail field along with showing its success panel.
        assertEquals(View.GONE, view(R.id.recover_email_input).getVisibility());
        assertTrue(backend.state().lastMail("ada@example.com").link().contains("user/reset?token="));
    }

    @Test
    public void r002AndR011AreShownAsTheirOwnTexts() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        click(R.id.register_button);
        consentRows();
        fillRegistration("ada@example.com", "secret", "secret");
        click(R.id.register_submit_button);
        waitFor(() -> activity.isShowingAlertDialog());
        // Registering an e-mail that already has an account shows the app's own register_success_2
        // text.
        assertEquals(activity.getString(R.string.register_success_2), dialogMessage());
        activity.getAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        activity.onBackPressed();
        assertEquals(0, page());
        click(R.id.recover_layout);
        type(R.id.recover_email_input, "nobody@example.com");
        click(R.id.confirm_recover_button);
        waitFor(() -> activity.isShowingAlertDialog());
        // Recovering for an unknown address shows recover_password_success_2, again the app's own
        // text rather than the server's.
        assertEquals(activity.getString(R.string.recover_password_success_2), dialogMessage());
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    @Test
    public void facebookSignInRegistersAnUnknownProfileThenLogsItIn() throws Exception {
        // The profile the Facebook sign-in returns to the app in this test.
        LoginManager.account = new LoginManager.Account("fb-1", "cleo@example.com", "Cleo", "Verdi");
        click(R.id.fb_login_button);
        // U001: the register page, filled from the Facebook profile, without password fields
        waitFor(() -> page() == 1);
        assertEquals(activity.getString(R.string.register_fb_title), text(R.id.reg_text));
        assertEquals("Cleo Verdi cleo@example.com", text(R.id.reg_name_input) + " " + text(R.id.reg_lastname_input) + " " + text(R.id.reg_email_input));
        // The e-mail comes from the profile and cannot be edited; the password fields are hidden.
        assertFalse(view(R.id.reg_email_input).isEnabled());
        assertEquals(View.GONE, view(R.id.reg_password_input).getVisibility());
        consentRows();
        click(R.id.register_submit_button);
        assertEquals("it.norrezo.android.ticketappy.CitySelectionActivity", Browser.nextStarted(activity).getComponent().getClassName());
        assertEquals(token(), AppHelper.INSTANCE.getHeaders().get("XAO-TOKEN"));
        // After a Facebook registration the headers carry the app key as well as the token.
        assertEquals(activity.getString(R.string.facebook_app_key), AppHelper.INSTANCE.getHeaders().get("XAO-FB-APPID"));

        // the registered profile logs in at once
        PrefsHelper.INSTANCE.write(activity, "user_data", "LOGIN_TOKEN", "");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(R.id.fb_login_button);
        assertEquals("it.norrezo.android.ticketappy.CitySelectionActivity", Browser.nextStarted(activity).getComponent().getClassName());
        assertTrue(token().length() > 0);
        // The Facebook token stored in preferences is the one sent in the XAO-FB-TOKEN header.
        assertEquals(PrefsHelper.INSTANCE.read(activity, "user_data", "FB_LOGIN_TOKEN", ""), AppHelper.INSTANCE.getHeaders().get("XAO-FB-TOKEN"));
    }

    @Test
    public void appleSignInRegistersWithTheNamesAndPrivateEmailAppleSent() throws Exception {
        click(R.id.appleSignInButton);
        DialogFragment signIn = null;
        // The sign-in is a DialogFragment whose view is a WebView, found among the activity's
        // fragments.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) signIn = (DialogFragment) fragment;
        }
        WebView web = (WebView) signIn.getView();
        // plays Apple: the first sign-in posts the code, the state and the user to the return address
        Uri authorize = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String redirect = authorize.getQueryParameter("redirect_uri");
        HttpURLConnection post = (HttpURLConnection) URI.create(redirect).toURL().openConnection();
        // The redirect is not followed, so its Location header can be read and handed to the
        // WebView.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("code=apple-1&state=" + authorize.getQueryParameter("state") + "&user="
                + URLEncoder.encode("{\"name\":{\"firstName\":\"Dario\",\"lastName\":\"Neri\"},\"email\":\"d1@privaterelay.appleid.com\"}",
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // Location may be relative, so it is resolved against the redirect address.
        String back = URI.create(redirect).resolve(post.getHeaderField("Location")).toString();
        // Passes the address to the WebView's client as if the page had navigated there, which is
        // where the app takes its result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);

        // U001: the register page with Apple's names; the private relay address is not shown
        waitFor(() -> page() == 1);
        assertEquals(activity.getString(R.string.register_apple_title), text(R.id.reg_text));
        assertEquals("Dario Neri", text(R.id.reg_name_input) + " " + text(R.id.reg_lastname_input));
        // The relay address is hidden and a not-available text is shown in its place.
        assertEquals(View.GONE, view(R.id.reg_email_input).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.register_fb_text_not_available_text).getVisibility());
        consentRows();
        click(R.id.register_submit_button);
        assertEquals("it.norrezo.android.ticketappy.CitySelectionActivity", Browser.nextStarted(activity).getComponent().getClassName());
        assertEquals(token(), AppHelper.INSTANCE.getHeaders().get("XAO-TOKEN"));
        // The code posted in the form is stored as APPLE_ID.
        assertEquals("apple-1", PrefsHelper.INSTANCE.read(activity, "user_data", "APPLE_ID", ""));
    }

    @Test
    public void loginDeepLinkReachesTheOpenLoginScreenAndShowsTheLoginPage() throws Exception {
        click(R.id.register_button);
        consentRows();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ticketappy://login"));
        // The login link is declared for LoginActivity in the manifest.
        assertEquals(LoginActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        controller.newIntent(link);
        // Delivering the link to the open screen while it shows the register page switches it back
        // to page 0.
        assertEquals(0, page());
    }
}
