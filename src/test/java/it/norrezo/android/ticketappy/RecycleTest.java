/*
 * Tests the recycle section of the home screen with both the app backend and an SDK server
 * running. Each test opens the home, waits for the SDK login and the section list, clicks the
 * section's drawer row, then inspects the fragment's views and dialogs. Setup logs in and passes
 * the backend's reseller id and connection key to the SDK server before any home is built. The
 * controller field holds the live home across helpers; leave() tears it down and nulls it so
 * stop() does not repeat that. Timed behaviour, such as the one-minute poll and the delayed
 * notice, is driven by idling the main looper for set durations.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendRule;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.Section;
import it.norrezo.android.ticketappy.model.User;
import sdkserver.SdkServerRule;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The recycle section of the Atac home (RecycleFragment with WalletTransactionsAdapter)
 * against the backend's wallet, and the rules of its rows and of its notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RecycleTest {

    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The SDK server the home logs in to; its waitFor is used to wait until a condition on the
     * home holds.
     */
    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();

    private Application app;
    /**
     * The home under test, or null when none is open.
     */
    private ActivityController<AtacHomeActivity> controller;

    @Before
    public void start() throws Exception {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        Browser.loggedIn(backend, app, AtacHomeTest.ATAC);
        sdkServer.server.reseller(backend.state().atacResellerId, backend.state().atacConnectionKey);
    }

    @After
    public void stop() {
        // Tests whose last step was leave() have already nulled the field, so the controller is
        // not paused and destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** the Atac home, logged in to the SDK, with its drawer filled; gives the recycle section's row */
    private int startHome() throws Exception {
        controller = Robolectric.buildActivity(AtacHomeActivity.class).setup();
        AtacHomeActivity home = controller.get();
        // A one-element array, because the lambda below may only capture an effectively final
        // variable and must still record the position it finds.
        int[] position = {-1};
        sdkServer.waitFor(() -> {
            List<?> sections = home.getSections(true);
            // Scans every section and keeps the index of the last whose controller is
            // RecycleFragment. If none matches, -1 stays and the wait goes on.
            for (int i = 0; i < sections.size(); i++) {
                if ("RecycleFragment".equals(((Section) sections.get(i)).getController())) position[0] = i;
            }
            return home.loginCompleted && position[0] >= 0 && AtacHomeTest.lineCMessageShown(home);
        });
        // Refreshing the drawer and idling rebuilds its rows from the sections just read, so the
        // returned index matches a row.
        home.refreshDrawer();
        shadowOf(Looper.getMainLooper()).idle();
        return position[0];
    }

    /** taps the drawer's row and gives the section's fragment once it shows */
    private Object openSection(int position, Class<?> section) throws Exception {
        AtacHomeActivity home = controller.get();
        ((ListView) home.findViewById(R.id.left_drawer)).findViewById(position).performClick();
        // The content frame is waited on, not checked at once, because the fragment switch is not
        // awaited by the click itself.
        sdkServer.waitFor(() -> section.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** the Atac home, logged in to the SDK, with its drawer's recycle section opened */
    private RecycleFragment openRecycle() throws Exception {
        RecycleFragment fragment = (RecycleFragment) openSection(startHome(), RecycleFragment.class);
        // The wait below needs the list's adapter and also the notice, unless the
        // "recycle_notice_notify" preference reads -1. With the default of 0 the notice must
        // appear, or the wait does not end.
        RecyclerView list = fragment.requireView().findViewById(R.id.transactionsList);
        // and its notice shown, unless turned off: it comes 400 ms after the section opens
        sdkServer.waitFor(() -> list.getAdapter() != null
                && ((int) PrefsHelper.INSTANCE.read(app, "user_data", "recycle_notice_notify", 0) == -1 || shownNotice() != null));
        return fragment;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** the transaction rows, by amount shown */
    private static Map<String, View> rows(RecycleFragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.transactionsList);
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView creates row views only for positions in view, so each position is
            // scrolled to and the looper idled before its view holder is read.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Only rows with an amount field are kept, keyed by its text, such as "€0.50". A
            // second row with the same amount would replace the first in the map.
            if (row.findViewById(R.id.wallet_loading_amount) != null) rows.put(text(row, R.id.wallet_loading_amount), row);
        }
        return rows;
    }

    @Test
    public void walletShowsTheBarcodeOfTheUserTheBalanceAndTransactionsPolledEveryMinute() throws Exception {
        // One credit of 0.5 before opening gives a single row and a balance of €0.50.
        backend.state().creditWallet("ada@example.com", 0.5, 30, "2 bottles");
        RecycleFragment fragment = openRecycle();
        View view = fragment.requireView();
        String userId = ((User) SessionData.INSTANCE.get("SD_LoggedUser")).getId();
        // The barcode text is "3" followed by the user id zero-padded to 11 digits; for example,
        // id 42 gives "300000000042". parseInt requires the id to be numeric.
        assertEquals(String.format("3%011d", Integer.parseInt(userId)), text(view, R.id.barcodeText));
        // The shown bitmap is read back with ZXing: its pixels go through a luminance source and a
        // hybrid binarizer, and the decoded symbol must be Code 128 with the same text as the
        // label.
        Bitmap barcode = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.barcodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels))));
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals(text(view, R.id.barcodeText), read.getText());
        assertEquals("\u20ac0.50", text(view, R.id.balanceValue));
        assertEquals(Set.of("\u20ac0.50"), rows(fragment).keySet());

        backend.state().creditWallet("ada@example.com", 1, 30, "4 bottles");
        // Advancing the looper by a minute triggers the next poll. The new balance is then waited
        // for rather than asserted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        sdkServer.waitFor(() -> text(view, R.id.balanceValue).equals("\u20ac1.50"));
        // Both credits are now listed, €0.50 and €1.00, matching the €1.50 balance.
        assertEquals(Set.of("\u20ac0.50", "\u20ac1.00"), rows(fragment).keySet());
    }

    @Test
    public void creditsShowTheirExpiryExpiredOnesInRedAndDebitsTheirDescription() throws Exception {
        backend.state().creditWallet("ada@example.com", 2, 30, "8 bottles");
        // This 0.25 credit, created with -1 where the others use 30, is the row the test expects
        // to show as expired.
        backend.state().creditWallet("ada@example.com", 0.25, -1, "1 bottle");
        // A ticket purchase posted with another login's token and a wallet amount of 1.50. It is
        // expected as the debit row "-€1.50", with the ticket type's name as details.
        Browser.send("POST", Browser.BASE + "ticketappy/atac/purchaseTicket", Map.of("XAO-TOKEN", Browser.login("another").getToken(), "XAO-DEVICE-ID", "another"),
                "dati[TicketToken]", "token", "dati[TicketTypeName]", "Single ride 100 min", "dati[Price]", "150", "wallet[Coripet]", "1.50");
        Map<String, View> rows = rows(openRecycle());

        // Rows are looked up by amount text, so the three amounts here must differ.
        View valid = rows.get("\u20ac2.00"), expired = rows.get("\u20ac0.25"), debit = rows.get("-\u20ac1.50");
        assertEquals("Ricarica", text(valid, R.id.wallet_loading_label));
        assertTrue(text(valid, R.id.wallet_loading_details).startsWith("Scade il "));
        // A valid credit's amount is not red, while an expired credit has both amount and details
        // in red.
        assertNotEquals(Color.RED, ((TextView) valid.findViewById(R.id.wallet_loading_amount)).getCurrentTextColor());
        assertTrue(text(expired, R.id.wallet_loading_details).startsWith("Scaduto il "));
        assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.wallet_loading_amount)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) expired.findViewById(R.id.wallet_loading_details)).getCurrentTextColor());
        assertEquals("Acquisto", text(debit, R.id.wallet_loading_label));
        assertEquals("Single ride 100 min", text(debit, R.id.wallet_loading_details));
    }

    /** the recycle notice shown when the section opens, or null */
    private static AlertDialog notice() {
        // Idling 500 ms goes past the 400 ms delay after the section opens, so a notice that is
        // due has had time to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shownNotice();
    }

    private static AlertDialog shownNotice() {
        // Only a showing dialog whose message starts with the notice text counts, so dismissed
        // notices from earlier openings and other dialogs are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && message.getText().toString().startsWith("Recycle your plastic bottles")) return (AlertDialog) dialog;
        }
        return null;
    }

    /**
     * Nulling the field makes the next openRecycle build a fresh home and leaves nothing for
     * stop() to destroy.
     */
    private void leave() {
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void noticeComesBackAfterRemindLaterButNotAfterDontShowAgain() throws Exception {
        openRecycle();
        AlertDialog notice = notice();
        assertEquals("Ricordamelo pi\u00f9 tardi", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // "Remind later" dismisses the notice without turning it off, so it shows again on the
        // next home.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        leave();

        openRecycle();
        notice = notice();
        assertEquals("Non mostrare pi\u00f9", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // "Don't show again" must turn the notice off for good. The third openRecycle only
        // finishes its wait if the preference then reads -1, and no notice must appear.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        leave();

        openRecycle();
        assertNull(notice());
    }

    @Test
    public void aNoticeDueAfterTheSectionIsLeftComesOnItsNextOpening() throws Exception {
        // Leaving for position 0 before the 400 ms pass must show no notice over the other
        // fragment. The pending notice must come on the next opening of the recycle section
        // instead.
        int recycle = startHome();
        openSection(recycle, RecycleFragment.class);
        openSection(0, AtacHomeFragment.class);
        assertNull(notice());
        openSection(recycle, RecycleFragment.class);
        assertEquals("Ricordamelo pi\u00f9 tardi", notice().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
