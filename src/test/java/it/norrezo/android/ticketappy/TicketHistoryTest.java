/*
 * Tests that drive the ticket history section of the SGM home against the BackendRule backend.
 * start() logs in through Browser and keeps the token. Each test seeds tickets through
 * backend.state(), calls openHistory(), and then works the list through helpers. Most helpers
 * either idle the main looper or wait until the fragment's progress dialog is gone. openHistory()
 * must come before every view helper, because they all read the fragment and list fields it sets.
 * stop() tears the home down only if a test opened it.
 */
package it.norrezo.android.ticketappy;

import static it.norrezo.android.ticketappy.Browser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.support.AppHelper;
import backend.BackendRule;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.APIItem;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import it.norrezo.android.appengine.library.configuration.Section;
import it.norrezo.android.ticketappy.model.Ticket;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The ticket history section of the SGM home (TicketHistoryFragment with
 * TicketHistoryAdapter) against the backend stand-in, its PDF receipt (pdf.PdfGenerator,
 * PdfViewActivity), and the paging, selection and error branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketHistoryTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;
    private String token;
    /**
     * Stays null until openHistory() runs, which is why stop() checks it first.
     */
    private ActivityController<SGMHomeActivity> controller;
    private TicketHistoryFragment fragment;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        // Kept for the metadata request in the receipt test, which sends it as XAO-TOKEN.
        token = Browser.loggedIn(backend, app, Browser.SGM).getToken();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** tickets bought and expired a day ago, a minute apart */
    private void issueTickets(int count) {
        // Each ticket is one minute older than the one before. For a count of 3 the times are
        // now−86,400,000, now−86,460,000 and now−86,520,000 ms, so a higher index means an older
        // ticket.
        for (int i = 0; i < count; i++) backend.state().issueTicket("ada@example.com", "sgm", "101", backend.state().now() - 86_400_000L - i * 60_000L);
    }

    /** the SGM home with its drawer's history section opened, its first request answered */
    private void openHistory() throws Exception {
        controller = Robolectric.buildActivity(SGMHomeActivity.class).setup();
        SGMHomeActivity home = controller.get();
        // Waits until a logged-in user is in the session and at least one section exists. Until
        // then the drawer has nothing to click.
        waitFor(() -> SessionData.INSTANCE.get("SD_LoggedUser") != null && home.getSections(true).size() > 0);
        List<?> sections = home.getSections(false);
        for (int i = 0; i < sections.size(); i++) {
            // Clicks the drawer child whose view id equals the section's index, so the loop relies
            // on the drawer giving its rows those ids. The loop goes on past a match, so each
            // matching section would be clicked.
            if ("TicketHistoryFragment".equals(((Section) sections.get(i)).getController())) {
                ((ListView) home.findViewById(R.id.left_drawer)).findViewById(i).performClick();
            }
        }
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TicketHistoryFragment);
        fragment = (TicketHistoryFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        list = fragment.requireView().findViewById(R.id.list);
        // A null progress dialog is taken to mean the first history request has been answered.
        waitFor(() -> fragment.getProgressDialog() == null);
    }

    private View row(int position) {
        // Scrolls first and then idles the main looper so the RecyclerView lays out and binds that
        // position. Without a layout pass findViewHolderForAdapterPosition returns null and the
        // next line would throw.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void loadMore() throws Exception {
        // The last row is the load-more row. With 35 tickets the list first holds 31 rows, 30
        // tickets plus that row, and clicking it requests the next page.
        row(list.getAdapter().getItemCount() - 1).performClick();
        waitFor(() -> fragment.getProgressDialog() == null);
    }

    /** what a pull on the list does; a refresh that fails leaves the layout refreshing */
    private SwipeRefreshLayout pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = fragment.requireView().findViewById(R.id.pullToRefresh);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener is
        // read by reflection. If the library renames that field, getDeclaredField throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set before calling the listener, as a real pull would. refresh() can then wait for the
        // fragment to clear it, and a failed request leaves it set.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        return layout;
    }

    private void refresh() throws Exception {
        SwipeRefreshLayout layout = pullToRefresh();
        // Returns only once a refresh has succeeded and cleared the flag. The failure test
        // therefore calls pullToRefresh() directly.
        waitFor(() -> !layout.isRefreshing());
    }

    private void click(int id) {
        fragment.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox check(int position) {
        return row(position).findViewById(R.id.multiSelectCheckBox);
    }

    private static Ticket stored(int position) {
        // Indexes the tickets the app has stored, and the tests match these positions to list
        // rows.
        return AppHelper.Companion.loadTickets(null).get(position);
    }

    private static String pdfText(File file) throws Exception {
        // try-with-resources closes the PDDocument even when text extraction throws.
        try (PDDocument document = Loader.loadPDF(file)) {
            return new PDFTextStripper().getText(document);
        }
    }

    @Test
    public void historyPagesTurnSelectedTicketsIntoAReceiptTheViewerSavesAndDeletes() throws Exception {
        issueTickets(35);
        openHistory();
        assertEquals(31, list.getAdapter().getItemCount());
        loadMore();
        // After load more: 30 tickets plus the 5 appended. The short page leaves no load-more row,
        // so the count equals the ticket count.
        assertEquals(35, list.getAdapter().getItemCount());

        // The receipt button turns on selection. Rows 0 and 1 are then checked in reverse order,
        // and confirm starts the viewer with the receipt File in the "file" extra.
        click(R.id.button_ricevute);
        check(1).performClick();
        check(0).performClick();
        click(R.id.button_confirm);
        Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), viewer.getComponent().getClassName());
        File receipt = (File) viewer.getSerializableExtra("file");
        String text = pdfText(receipt);
        // The extracted text is the failure message, so a failing run shows what the PDF held.
        assertTrue(text, text.contains("ID: " + stored(0).getSaleId()) && text.contains("ID: " + stored(1).getSaleId()));

        ActivityController<PdfViewActivity> pdf = Robolectric.buildActivity(PdfViewActivity.class, viewer).setup();
        // turned, the viewer keeps the receipt it shows
        pdf.recreate();
        shadowOf(pdf.get()).clickMenuItem(R.id.action_save_file);
        // Saving asks for ACTION_CREATE_DOCUMENT with the suggested name. The chosen Uri is then
        // delivered as the result of that same intent.
        Intent create = shadowOf(pdf.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("ricevuta_ticketappy.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documents/receipt.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registers an output stream for the target Uri on the shadow resolver, so whatever the
        // viewer writes there lands in saved. The next assertion then compares its size with the
        // receipt file's length.
        shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(pdf.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals(receipt.length(), saved.size());
        pdf.pause().stop().destroy();
        // The receipt file is gone once the viewer is destroyed.
        assertFalse(receipt.exists());
    }

    @Test
    public void receiptRowsFillTheTemplateInReverseKeyOrderUnderTheUserAndFiscalCode() throws Exception {
        // Stores a fiscal code for the user through the backend, using the token and device id as
        // headers. The receipt is then expected to print the code under the user's name.
        Browser.send("POST", Browser.BASE + "appyservices/updateUserMetadata", Map.of("XAO-TOKEN", token, "XAO-DEVICE-ID",
                AppHelper.INSTANCE.getDeviceId(app)), "user_meta[cod_fiscale]", "RSSDAA80A41H501U");
        issueTickets(12);
        openHistory();
        click(R.id.button_ricevute);
        check(0).performClick();
        check(11).performClick();
        click(R.id.button_confirm);
        String text = pdfText((File) shadowOf(controller.get()).getNextStartedActivity().getSerializableExtra("file"));

        assertTrue(text, text.startsWith("Utente: Ada Rossi\nCodice fiscale: RSSDAA80A41H501U\n"));
        assertTrue(text, text.endsWith("Documento non valido ai fini fiscali\n"));
        Ticket first = stored(0), last = stored(11);
        // Checks the premise of the next assertion: ticket 11's id compares greater than ticket
        // 0's as strings. Ticket 11's row coming first therefore shows the rows are ordered by
        // descending key string.
        assertTrue("keys in reverse string order", last.getId().compareTo(first.getId()) > 0);
        int lastRow = text.indexOf("ID: " + last.getSaleId()), firstRow = text.indexOf("ID: " + first.getSaleId());
        assertTrue(text, lastRow >= 0 && lastRow < firstRow);
        // Rebuilds the receipt's date. The stored purchase date is parsed with the pattern
        // yyyy-MM-dd HH:mm:ss and then formatted as a short date and time in the default locale.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(first.getPurchaseDate()));
        assertTrue(text, text.contains("Tipo di biglietto: 90-minute ticket - SGM (SGM)\nID: " + first.getSaleId() + "\nData: " + date + "\nPrezzo\n\u20ac1.50\n"));
    }

    @Test
    public void refreshReplacesThePagesThatLoadMoreAppended() throws Exception {
        openHistory();
        // With no tickets issued, the empty-state container is shown.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.no_items_container).getVisibility());

        issueTickets(31);
        refresh();
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.no_items_container).getVisibility());
        assertEquals("30 tickets and the load-more row", 31, list.getAdapter().getItemCount());
        loadMore();
        // Trace: 31 tickets, and the refresh shows the first page of 30 plus the load-more row.
        // Load more then fetches a page of one, appends it and drops that row, so there are still
        // 31 rows and 31 stored tickets.
        assertEquals("the 31st appended, no load-more row after a short page", 31, list.getAdapter().getItemCount());
        assertEquals(31, AppHelper.Companion.loadTickets(null).size());
        refresh();
        // The refresh replaces what load more appended: 30 stored again, and again 30 rows plus
        // the load-more row.
        assertEquals(30, AppHelper.Companion.loadTickets(null).size());
        assertEquals(31, list.getAdapter().getItemCount());
    }

    @Test
    public void confirmNeedsASelectedTicketAndLeavingSelectionDropsIt() throws Exception {
        issueTickets(3);
        openHistory();
        View confirm = fragment.requireView().findViewById(R.id.button_confirm);
        // Confirm is hidden outside selection. It appears disabled on entering selection and is
        // enabled only while a box is checked.
        assertEquals(View.GONE, confirm.getVisibility());

        click(R.id.button_ricevute);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertFalse(confirm.isEnabled());
        check(2).performClick();
        assertTrue(confirm.isEnabled());
        refresh();
        assertTrue("the selection outlives a refresh", check(2).isChecked());
        check(2).performClick();
        assertFalse(confirm.isEnabled());
        // Row 0 is left checked before leaving selection, to show that leaving drops it. On
        // re-entry the box is clear and confirm is disabled.
        check(0).performClick();

        click(R.id.button_ricevute);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.GONE, check(0).getVisibility());
        click(R.id.button_ricevute);
        assertFalse(check(0).isChecked());
        assertFalse(confirm.isEnabled());
        click(R.id.button_confirm);
        // With nothing selected, clicking confirm starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aFailedRequestShowsItsErrorAndPullToRefreshTriesAgain() throws Exception {
        issueTickets(2);
        openHistory();
        APIItem api = ConfigurationManager.INSTANCE.getModel().getApi().get("ticketappy");
        String baseUrl = api.getBaseURL();
        // Points the configured API at an address the request cannot reach. The dialog's message
        // then has to name localhost.
        api.setBaseURL("http://localhost:9/ticketappy/");
        try {
            pullToRefresh();
            waitFor(() -> {
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message != null && message.getText().toString().contains("localhost");
            });
        } finally {
            // Restored in finally so the rest of this test talks to the real backend again, even
            // if the wait throws.
            api.setBaseURL(baseUrl);
        }

        issueTickets(1);
        refresh();
        assertEquals(3, AppHelper.Companion.loadTickets(null).size());
        // After the failed pull, the next refresh loads all 3 tickets. That is fewer than a page,
        // so there is no load-more row.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
