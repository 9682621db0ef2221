/*
 * Tests of the ticket list of one pass against the BackendRule backend, on a tall screen so each
 * row can bind without scrolling. start() logs in. Each test seeds tickets with issue() or
 * setPurchasedTickets, then open() fetches the city's passes, picks one by id and starts
 * TicketListActivity with it as the "Pass" extra. download() asks for a user-requested load and
 * waits for its progress dialog to close. The helpers then read the three counters and row texts
 * from the fragment's views. holder() only waits and never scrolls, so it relies on the tall
 * screen.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.support.AppHelper;
import backend.BackendRule;
import com.google.android.material.tabs.TabLayout;
import com.squareup.moshi.Moshi;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.ticketappy.model.Pass;
import it.norrezo.android.ticketappy.model.Ticket;
import it.norrezo.android.ticketappy.model.api.GetPasses;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tickets of one pass (TicketListActivity, TicketListFragment, TicketListAdapter)
 * against the backend stand-in, hiding and removing tickets, and the active ticket pages
 * (ActiveTicketsActivity); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TicketListTest {
    /**
     * One minute in milliseconds, the unit for every ticket time offset below.
     */
    private static final long MINUTE = 60_000;

    @Rule
    public BackendRule backend = new BackendRule();

    private Application app;
    private ActivityController<TicketListActivity> controller;
    private TicketListActivity activity;
    private TicketListFragment fragment;

    @Before
    public void start() throws Exception {
        ManifestProviders.install();
        app = RuntimeEnvironment.getApplication();
        Browser.logIn(backend, app, Browser.SGM);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void issue(String typeId, long startFromNow) {
        // A negative startFromNow places the ticket's time in the past. For example, −10 × MINUTE
        // is 600,000 ms ago.
        backend.state().issueTicket("ada@example.com", "sgm", typeId, backend.state().now() + startFromNow);
    }

    /** the list of one of the city's passes, as the home opens it */
    private void open(String passId) throws Exception {
        // Decodes the backend's getPasses JSON with Moshi. The get() on the next line throws
        // NoSuchElementException when no pass has the given id.
        GetPasses passes = new Moshi.Builder().build().adapter(GetPasses.class).fromJson(
                Browser.send("GET", Browser.BASE + "ticketappy/sgm/getPasses", AppHelper.INSTANCE.getHeaders()));
        Pass pass = passes.getPassList().stream().filter(p -> p.getId().equals(passId)).findFirst().get();
        controller = Robolectric.buildActivity(TicketListActivity.class, new Intent(app, TicketListActivity.class).putExtra("Pass", pass)).setup();
        activity = controller.get();
        fragment = (TicketListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** a download the user asked for, as after a purchase */
    private void download() throws Exception {
        activity.loadPurchasedTickets(true);
        Browser.waitFor(() -> activity.progressDialog == null);
    }

    private int rows() {
        // Before the first load the fragment has no adapter, which counts as zero rows.
        return fragment.adapter == null ? 0 : fragment.adapter.getItemCount();
    }

    private String counters() {
        // Joins the active, available and expired labels with " / ", for example "1 attivo / 1
        // disponibile / 1 scaduto".
        return text(R.id.tv_active_tickets_label) + " / " + text(R.id.tv_available_tickets_label) + " / " + text(R.id.tv_expired_tickets_label);
    }

    private String text(int id) {
        return ((TextView) fragment.listContainer.findViewById(id)).getText().toString();
    }

    private RecyclerView.ViewHolder holder(int position) throws Exception {
        RecyclerView list = fragment.recyclerView;
        // Waits until the RecyclerView has bound that position. Without this the lookup returns
        // null while layout is still pending.
        Browser.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private String rowText(int position, int id) throws Exception {
        return ((TextView) holder(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * asserts that the row counts down in minutes and seconds to end, as bound at a time between
     * from (when the ticket's dates were set, in whole seconds) and now
     */
    private void assertCountdown(int position, long from, long end) throws Exception {
        String shown = rowText(position, R.id.validityView);
        long now = System.currentTimeMillis();
        Matcher countdown = Pattern.compile("(\\d+):(\\d\\d)").matcher(shown);
        assertTrue(shown, countdown.matches());
        // Example: "79:58" is 79 × 60 + 58 = 4,798 s. That value must be at most (end −
        // from)/1000, which is 4,800 for an 80-minute window, and at least the seconds left at now
        // minus one. The one second allows for truncation to whole seconds.
        long seconds = Integer.parseInt(countdown.group(1)) * 60 + Integer.parseInt(countdown.group(2));
        assertTrue(shown, seconds <= (end - from) / 1000 && seconds >= (end - now) / 1000 - 1);
    }

    private ProgressBar progress(int position) throws Exception {
        return holder(position).itemView.findViewById(R.id.progressBar);
    }

    private void answerLatestDialog(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Browser.waitFor(() -> activity.progressDialog == null);
    }

    @Test
    public void ticketsOfThePassBySectionOpenTheirActiveTicketPage() throws Exception {
        // Three type-101 tickets fall into one section each: started 10 minutes ago, starting in a
        // day, and started 200 minutes ago. The type-102 ticket belongs to another pass and is
        // left out of this list's counters.
        issue("101", -10 * MINUTE);
        issue("101", 24 * 60 * MINUTE);
        issue("101", -200 * MINUTE);
        issue("102", -10 * MINUTE);
        open("101");
        // The counters are zero until a download runs.
        assertEquals("0 attivi / 0 disponibili / 0 scaduti", counters());

        download();
        assertEquals("1 attivo / 1 disponibile / 1 scaduto", counters());
        // a header and a ticket for each section, and the last section's footer
        assertEquals(7, rows());
        // Row layout: 0 Attivi header, 1 ticket, 2 Da convalidare header, 3 ticket, 4 Scaduti
        // header, 5 ticket, 6 footer.
        assertEquals("Attivi", rowText(0, R.id.header_title));
        assertEquals("90-minute ticket", rowText(1, R.id.type_view));
        assertEquals("Da convalidare", rowText(2, R.id.header_title));
        assertEquals("Scaduti", rowText(4, R.id.header_title));

        holder(1).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActiveTicketsActivity.class.getName(), next.getComponent().getClassName());
        // The clicked ticket travels as the Serializable "Ticket" extra, and the page opened with
        // it shows a single tab.
        Ticket ticket = (Ticket) next.getSerializableExtra("Ticket");
        assertEquals("active", ticket.getTicketStatus());

        ActiveTicketsActivity page = Robolectric.buildActivity(ActiveTicketsActivity.class, next).setup().get();
        Browser.waitFor(() -> page.findViewById(R.id.ticket_status) != null);
        TabLayout tabs = page.getTabLayout();
        assertEquals(1, tabs.getTabCount());
        assertEquals("90-minute ticket", tabs.getTabAt(0).getText().toString());
        assertEquals("Attivi", ((TextView) page.findViewById(R.id.ticket_status)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.ticket_details)).getText().toString().startsWith("ID: " + ticket.getId()));

        // opened from the home's badge, without a ticket: every active ticket of the city
        ActiveTicketsActivity all = Robolectric.buildActivity(ActiveTicketsActivity.class).setup().get();
        // Two tabs, because both tickets started ten minutes ago are active: the 101 ticket and
        // the 102 ticket.
        Browser.waitFor(() -> all.getTabLayout().getTabCount() == 2);
    }

    @Test
    public void swipeHidesATicketOnlyOnceConfirmed() throws Exception {
        issue("101", -10 * MINUTE);
        issue("101", -20 * MINUTE);
        open("101");
        download();
        assertEquals("2 attivi / 0 disponibili / 0 scaduti", counters());
        // Calls the fragment's swipe callback directly instead of simulating a touch drag.
        TicketListFragment.SwipeHelperCallback swipe = fragment.new SwipeHelperCallback(fragment.adapter);

        swipe.onSwiped(holder(1), ItemTouchHelper.LEFT);
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        // Refused, the list is unchanged: Attivi header, two tickets and footer make 4 rows.
        assertEquals(4, rows());

        RecyclerView.ViewHolder row = holder(1);
        // The id is read before the swipe so the backend can afterwards be checked for it.
        String hidden = ((TicketListAdapter.TicketViewHolder) row).ticketId;
        swipe.onSwiped(row, ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the row goes at once, the list is then downloaded again
        assertEquals(3, rows());
        Browser.waitFor(() -> activity.progressDialog == null);
        assertEquals("1 attivo / 0 disponibili / 0 scaduti", counters());
        assertEquals(3, rows());
        // The backend no longer returns the hidden ticket.
        assertFalse(Browser.send("GET", Browser.BASE + "ticketappy/sgm/getPurchasedTickets", AppHelper.INSTANCE.getHeaders())
                .contains("\"id\":\"" + hidden + "\""));
    }

    @Test
    public void removeExpiredHidesTheExpiredTicketsOfThePassOnceConfirmed() throws Exception {
        issue("101", -10 * MINUTE);
        issue("101", -200 * MINUTE);
        issue("101", -300 * MINUTE);
        // An expired ticket of pass 102, used to show that removal is limited to the opened pass.
        issue("102", -3000 * MINUTE);
        open("101");
        download();
        assertEquals("1 attivo / 0 disponibili / 2 scaduti", counters());
        // Rows are 0 Attivi header, 1 ticket, 2 Scaduti header. The clear button shows on the
        // expired header only.
        View clear = holder(2).itemView.findViewById(R.id.clearButton);
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(View.GONE, holder(0).itemView.findViewById(R.id.clearButton).getVisibility());

        clear.performClick();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1 attivo / 0 disponibili / 2 scaduti", counters());

        clear.performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1 attivo / 0 disponibili / 0 scaduti", counters());
        // Header, the active ticket and the footer remain.
        assertEquals(3, rows());
        // the other pass's expired ticket stays
        assertTrue(AppHelper.INSTANCE.getStoredTickets().stream().anyMatch(t -> t.getTypeId().equals("102")));
    }

    @Test
    public void automaticLoadKeepsAFreshDownloadAndARequestedOneDownloadsAgain() throws Exception {
        issue("101", -10 * MINUTE);
        issue("101", -20 * MINUTE);
        open("101");
        download();
        String id = AppHelper.INSTANCE.getStoredTickets().get(0).getId();
        // Hides a ticket on the backend behind the app's back, so only a new download can notice
        // it.
        Browser.send("POST", Browser.BASE + "ticketappy/sgm/hideTicket", AppHelper.INSTANCE.getHeaders(), "city_id", "2", "ticket_id", id);

        // The automatic load keeps the download that just happened, so both tickets still count as
        // active.
        activity.loadPurchasedTickets(false);
        Browser.waitFor(() -> true);
        assertEquals("2 attivi / 0 disponibili / 0 scaduti", counters());

        // A requested download fetches again and drops the hidden ticket.
        download();
        assertEquals("1 attivo / 0 disponibili / 0 scaduti", counters());
    }

    @Test
    public void aFailedSdkDownloadIsToldAndTheStoredTicketsStay() throws Exception {
        issue("101", -10 * MINUTE);
        open("101");
        download();
        // what ApiResponseHandler sends when the SDK's download fails
        Broadcaster.INSTANCE.send("Notification_ErrorDownloadingTickets", null);
        Browser.waitFor(() -> true);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Impossibile scaricare i biglietti", message.getText().toString());
        // The tickets already stored are still listed after the error.
        assertEquals("1 attivo / 0 disponibili / 0 scaduti", counters());
    }

    private static String date(long millis) {
        // Uses the same pattern that the history test parses purchase dates with, in the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static Ticket ticket(String status, String validity, long start, long end) {
        // The id is the start time as text. Inactive tickets get null in the field after the
        // status, and all others get the start date.
        return new Ticket(String.valueOf(start), "1", "90-minute ticket", "101", "single", "1.50", validity, status,
                status.equals("inactive") ? null : date(start), date(start), date(end), date(end), date(start - MINUTE), null);
    }

    /**
     * Six tickets are set on AppHelper without any download. A ticket past its end still counts as
     * active, so the counters read 4 active, 2 available and none expired.
     */
    @Test
    public void countdownAndExpiryRules() throws Exception {
        long now = System.currentTimeMillis();
        List<Ticket> tickets = new ArrayList<>();
        tickets.add(ticket("active", "90", now - 10 * MINUTE, now + 80 * MINUTE));
        tickets.add(ticket("active", "90", now - 87 * MINUTE, now + 3 * MINUTE));
        tickets.add(ticket("active", "90", now - 91 * MINUTE, now - MINUTE));
        tickets.add(ticket("active", "end-of-trip", now - 5 * MINUTE, now + 90 * MINUTE));
        tickets.add(ticket("inactive", "90", now + 60 * MINUTE, now + 150 * MINUTE));
        tickets.add(ticket("inactive", "until:2030-12-31", now + 60 * MINUTE, now + 150 * MINUTE));
        AppHelper.INSTANCE.setPurchasedTickets(new ArrayList<>(tickets));
        open("101");
        assertEquals("4 attivi / 2 disponibili / 0 scaduti", counters());

        // a running countdown in minutes and seconds, red in its last five minutes
        assertCountdown(1, now, now + 80 * MINUTE);
        // 80 minutes left keeps the bar's secondary tint at #007AFF, while 3 minutes left turns it
        // red.
        assertEquals(Color.parseColor("#007AFF"), progress(1).getSecondaryProgressTintList().getDefaultColor());
        assertCountdown(2, now, now + 3 * MINUTE);
        assertEquals(Color.RED, progress(2).getSecondaryProgressTintList().getDefaultColor());
        // still listed as active once its end has passed: shown expired
        assertEquals("Scaduto", rowText(3, R.id.statusView));
        assertEquals(View.GONE, holder(3).itemView.findViewById(R.id.validityView).getVisibility());
        // no fixed duration: valid for the ride, no countdown
        assertEquals("Valido per una corsa", rowText(4, R.id.expiryView));
        assertEquals("fine corsa", rowText(4, R.id.statusView));
        // not yet validated: the whole validity, no bar and no end date
        assertEquals("90", rowText(6, R.id.validityView));
        assertEquals(View.GONE, progress(6).getVisibility());
        assertEquals(View.GONE, holder(6).itemView.findViewById(R.id.expiryView).getVisibility());
        // A validity of the form until:date shows its end date in place of a countdown.
        assertTrue(rowText(7, R.id.statusView).startsWith("Fine validità"));
        assertTrue(rowText(7, R.id.statusView).contains("2030"));
    }
}
