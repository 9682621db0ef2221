/*
 * Tests the help section, the NFC popup and the drawer's web sections, using the HomeRig helpers
 * to log in, open drawer sections by key and read the fragment shown. Device features are added to
 * the shadow package manager before the home is built, and the help list's rows depend on them.
 * The NFC popup's message follows the adapter's state and the intent extras, and its two close
 * buttons differ in what they store in preferences. Web-section links are fed straight to the web
 * view's client and the resulting chooser, view intent or new fragment is checked, since
 * Robolectric's web view does not navigate by itself.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppHelper;
import it.norrezo.android.appengine.library.common.PrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The help section (HelpFragment with SectionAdapter: support e-mail, activation and NFC
 * instructions), the NFC popup (NFCAvailableActivity) and the drawer's web sections
 * (WebViewFragment: links, share, mail, back through the history), from the home's drawer.
 */
public class HelpTest extends HomeRig {
    /**
     * All page URLs asserted here are built from this prefix, for example PAGES + "info" for the
     * info section.
     */
    private static final String PAGES = Browser.BASE + "ticketappy-web/pages/";

    private static String text(RecyclerView list, int position) throws Exception {
        // A row holds either an item text or a header title; item_textview is tried first and
        // header_title is the fallback.
        View row = row(list, position);
        TextView text = row.findViewById(R.id.item_textview);
        return (text != null ? text : (TextView) row.findViewById(R.id.header_title)).getText().toString();
    }

    /** the intent a chooser was started with */
    private static Intent chosen(HomeActivity home) {
        // Each share or mail goes through a chooser whose EXTRA_INTENT carries the real intent;
        // getNextStartedActivity consumes the chooser, so successive calls examine successive
        // launches.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @After
    public void end() {
        // The property is set only in the popup test; clearing it after every test keeps later
        // tests in the same JVM from creating activity contexts.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /** a feature the device reports */
    private void feature(String name) {
        // A FeatureInfo that has only a name is enough for the package manager to report the
        // feature as available.
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
    }

    @Test
    public void helpMailsSupportAndOpensTheActivationInstructions() throws Exception {
        // NFC alone, without host card emulation, gives three help rows.
        feature(PackageManager.FEATURE_NFC);
        SGMHomeActivity home = loggedInHome();
        HelpFragment help = (HelpFragment) section(home, "help");
        RecyclerView list = help.recyclerView;
        // no NFC card emulation on this device: no NFC row
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Assistenza", text(list, 0));
        assertEquals("Istruzioni", text(list, 1));
        assertEquals("Come attivare un biglietto", text(list, 2));

        // Row 0 opens a support mail whose body has a "Utente: " line with the user id and ends
        // with the app version line.
        row(list, 0).performClick();
        Intent mail = chosen(home);
        assertArrayEquals(new String[] {"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Utente: " + AppHelper.INSTANCE.getUserId(app) + "\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Versione app: 1.3.31"));

        // Row 2 replaces the help section with the activation instructions, and back returns to
        // HelpFragment, so that replacement is on the back stack.
        row(list, 2).performClick();
        assertTrue(shown(home) instanceof ActivationInstructionsFragment);
        home.onBackPressed();
        assertTrue(shown(home) instanceof HelpFragment);
    }

    @Test
    public void nfcInstructionsOnlyWithCardEmulation() throws Exception {
        feature(PackageManager.FEATURE_NFC);
        // With host card emulation added as well, a fourth row for NFC usage appears at position
        // 3.
        feature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        SGMHomeActivity home = loggedInHome();
        RecyclerView list = ((HelpFragment) section(home, "help")).recyclerView;
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Come usare l'NFC", text(list, 3));

        row(list, 3).performClick();
        NFCInstructionsFragment nfc = (NFCInstructionsFragment) shown(home);
        // When opened from help, the NFC instructions hide their button bar and mention the app by
        // name in the description.
        assertEquals(View.GONE, nfc.requireView().findViewById(R.id.buttons).getVisibility());
        assertTrue(((TextView) nfc.requireView().findViewById(R.id.description)).getText().toString().contains("TicketAppy"));
    }

    @Test
    public void nfcPopupTellsWhatIsMissingAndForgetsItselfOnRequest() {
        // NFC hardware exists but the adapter starts disabled, so the popup first asks the user to
        // enable it. After enabling it, the pause and resume change the message to
        // nfc_too_many_cards, as the tooManyTickets extra asks.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // the popup sizes itself to the display of its activity context
        System.setProperty("robolectric.createActivityContexts", "true");
        ActivityController<NFCAvailableActivity> controller = Robolectric.buildActivity(NFCAvailableActivity.class,
                new Intent(app, NFCAvailableActivity.class).putExtra("tooManyTickets", true)).setup();
        NFCAvailableActivity popup = controller.get();
        TextView message = popup.findViewById(R.id.message);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.info).getVisibility());
        assertEquals(popup.getString(R.string.nfc_need_to_enable), message.getText().toString());
        popup.findViewById(R.id.open_nfc).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(popup).getNextStartedActivity().getAction());
        shadowOf(NfcAdapter.getDefaultAdapter(popup)).setEnabled(true);
        controller.pause().resume();
        assertEquals(popup.getString(R.string.nfc_too_many_cards), message.getText().toString());

        // A plain close finishes the popup without writing NFC_INFO_VIEW, whereas close_and_forget
        // below stores -1 under that key.
        popup.findViewById(R.id.close).performClick();
        assertTrue(popup.isFinishing());
        assertNull(PrefsHelper.INSTANCE.read(app, "user_data", "NFC_INFO_VIEW", null));

        // Opened without the tooManyTickets extra, the popup keeps its info block GONE.
        popup = open(NFCAvailableActivity.class, null);
        assertEquals(View.GONE, popup.findViewById(R.id.info).getVisibility());
        popup.findViewById(R.id.close_and_forget).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(-1, (int) PrefsHelper.INSTANCE.read(app, "user_data", "NFC_INFO_VIEW", 0));

        // The hideCloseAndForget extra hides the forget button.
        popup = open(NFCAvailableActivity.class, new Intent(app, NFCAvailableActivity.class).putExtra("hideCloseAndForget", true));
        assertEquals(View.GONE, popup.findViewById(R.id.close_and_forget).getVisibility());
    }

    @Test
    public void webSectionLoadsThePageWithTheAppsHeadersAndHandlesItsLinks() throws Exception {
        SGMHomeActivity home = loggedInHome();
        // The info section loads PAGES + "info" with the app's XAO-TOKEN header and keeps the view
        // INVISIBLE until the page-finished callback makes it VISIBLE.
        WebViewFragment web = (WebViewFragment) section(home, "info");
        WebView view = web.webView;
        assertEquals(PAGES + "info", shadowOf(view).getLastLoadedUrl());
        assertEquals(AppHelper.INSTANCE.getHeaders().get("XAO-TOKEN"), shadowOf(view).getLastAdditionalHttpHeaders().get("XAO-TOKEN"));
        assertEquals(View.INVISIBLE, view.getVisibility());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, PAGES + "info");
        assertEquals(View.VISIBLE, view.getVisibility());

        // the page's links, in its order: webview://, share.url:, share.app.url:, mailto:, browser.url., app://contact-us
        List<String> links = new ArrayList<>();
        // Every href in the served page is collected in document order, so the indices below match
        // the order listed above.
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(Browser.page(view));
        while (href.find()) links.add(href.group(1));
        // A true return means the app handles the link itself: here a share.url: link shares PAGES
        // + "app" with a fixed Italian lead-in.
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(1)));
        assertEquals("Guarda questa pagina: " + PAGES + "app", chosen(home).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(2)));
        assertEquals("Prova TicketAppy per i biglietti di autobus e metro: https://web.share.example/web/index/share-app",
                chosen(home).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(3)));
        assertArrayEquals(new String[] {"support@company.example"}, chosen(home).getStringArrayExtra(Intent.EXTRA_EMAIL));
        // A browser.url. link opens an ACTION_VIEW intent for the privacy page rather than loading
        // it in the web view.
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(4)));
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGES + "privacy", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(5)));
        assertTrue(chosen(home).getStringExtra(Intent.EXTRA_TEXT).contains("Dati: " + AppHelper.INSTANCE.getUserId(app) + "\n"));
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(0)));
        // the webview:// link opened its page as a new web section
        WebViewFragment linked = (WebViewFragment) shown(home);
        assertFalse(linked == web);
        assertEquals(PAGES + "app", shadowOf(linked.webView).getLastLoadedUrl());
    }

    @Test
    public void webSectionSharesTheShownPageAndGoesBackThroughItsHistory() throws Exception {
        SGMHomeActivity home = loggedInHome();
        WebViewFragment web = (WebViewFragment) section(home, "info");
        WebView view = web.webView;
        // History entries are pushed by hand, because the shadow web view records loads but does
        // not navigate.
        shadowOf(view).pushEntryToHistory(PAGES + "info");
        // a plain link: the browser goes to its page
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGES + "privacy"));
        shadowOf(view).pushEntryToHistory(PAGES + "privacy");

        // Sharing asks for confirmation first: the negative button starts nothing, and the
        // positive one shares the last history entry, here the privacy page.
        shadowOf(home).clickMenuItem(R.id.menu_share_page);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("OK", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling for zero time runs tasks already due on the main looper without advancing its
        // clock.
        idle(Duration.ZERO);
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(home).clickMenuItem(R.id.menu_share_page);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(PAGES + "privacy", chosen(home).getStringExtra(Intent.EXTRA_TEXT));

        // The first back goes back in the web view's history and keeps the section shown; the
        // second one leaves the section for SGMHomeFragment.
        home.onBackPressed();
        assertEquals(PAGES + "info", view.getUrl());
        assertTrue(shown(home) == web);
        home.onBackPressed();
        assertTrue(shown(home) instanceof SGMHomeFragment);
    }
}
