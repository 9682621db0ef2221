/*
 * Robolectric tests for SGM's passes home, built on HomeRig's backend, app, controller and
 * activity helpers. Tickets are issued in the backend with start times relative to the backend's
 * clock, then the logged-in home is started and its drawn rows are read back. items flattens the
 * pass container's rows into their items, and find picks an item by its title label. Both are
 * static, so they work on any HomeFragment. The tests open a group, read the per-state counters on
 * each pass circle, follow the circles and the buy button to the activities they start, and check
 * the no-tickets overlay and the retry path.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.AppHelper;
import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.ticketappy.model.Pass;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SGM's passes home (SGMHomeFragment over HomeFragment) against the backend stand-in:
 * pass groups, pass circles with their tickets counted by state, the ticket list and the shop it
 * opens; then the rules it rests on.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class PassesHomeTest extends HomeRig {
    /**
     * One minute in milliseconds; for example, 24 * 60 * MINUTE is one day, 86,400,000 ms.
     */
    private static final long MINUTE = 60_000;

    private SGMHomeActivity home;
    private SGMHomeFragment fragment;

    /**
     * A negative offset issues a ticket whose start is already past.
     */
    private void issue(String typeId, long startFromNow) {
        backend.state().issueTicket("ada@example.com", "sgm", typeId, backend.state().now() + startFromNow);
    }

    /** the home after the login, once its groups are drawn */
    private void startHome() throws Exception {
        home = loggedInHome();
        fragment = (SGMHomeFragment) shown(home);
        // The home is used only once at least one row item is drawn.
        Browser.waitFor(() -> !items().isEmpty());
    }

    /** the drawn rows' items: group rows or pass circles */
    private List<View> items() {
        return items(fragment);
    }

    /**
     * Items come out in row order, then left to right; two rows of two give four items.
     */
    static List<View> items(HomeFragment fragment) {
        List<View> items = new ArrayList<>();
        ViewGroup rows = fragment.passContainer;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) items.add(row.getChildAt(j));
        }
        return items;
    }

    /**
     * Fails with the title instead of returning null, so a missing item shows in the error.
     */
    private View item(String title) {
        View item = find(fragment, title);
        if (item == null) throw new AssertionError("no " + title);
        return item;
    }

    /** the home's pass circle or group of that title, or null while it is not shown */
    static View find(HomeFragment fragment, String title) {
        for (View item : items(fragment)) {
            // A pass circle has the p1 label and a group row does not, so the title is read from
            // whichever the item has.
            TextView label = item.findViewById(item.findViewById(R.id.p1) != null ? R.id.p1 : R.id.groupNameLabel);
            if (label.getText().toString().equals(title)) return item;
        }
        return null;
    }

    private String label(View item, int id) {
        TextView label = item.findViewById(id);
        // A hidden counter reads as "", so a test can assert that it is not shown.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    private String heading() {
        return ((TextView) fragment.rootLayout.findViewById(R.id.text_active_pass)).getText().toString();
    }

    /** lets the circles' animations run */
    private void animate() {
        // Runs three seconds of the simulated clock.
        idle(Duration.ofSeconds(3));
    }

    @Test
    public void groupsThenPassCirclesCountTicketsByStateAndOpenListAndShop() throws Exception {
        // Three 90-minute tickets started 10, 200 and 300 minutes ago, which the assertions below
        // count as 1 valid and 2 expired; the day ticket starts a day from now and counts as 1 to
        // validate.
        issue("101", -10 * MINUTE);
        issue("101", -200 * MINUTE);
        issue("101", -300 * MINUTE);
        issue("102", 24 * 60 * MINUTE);
        startHome();
        assertEquals("Scegli un gruppo", heading());
        assertEquals(2, items().size());

        item("Urban").performClick();
        // Waits until the group's pass circles, which carry p1, have replaced the group rows.
        Browser.waitFor(() -> items().size() == 2 && items().get(0).findViewById(R.id.p1) != null);
        assertEquals("Biglietti", heading());
        assertEquals("Urban", ((TextView) fragment.rootLayout.findViewById(R.id.selectedGroup)).getText().toString());
        View single = item("90-minute ticket");
        assertEquals("1 valido", label(single, R.id.validTicketsLabel));
        assertEquals("0 da convalidare", label(single, R.id.availableTicketsLabel));
        // The counter text takes a plural, "scaduti", for two and a singular, "valido", for one.
        assertEquals("2 scaduti", label(single, R.id.expiredTicketsLabel));
        View day = item("Day ticket");
        assertEquals("", label(day, R.id.validTicketsLabel));
        assertEquals("1 da convalidare", label(day, R.id.availableTicketsLabel));
        assertEquals("", label(day, R.id.expiredTicketsLabel));
        // nothing on the home says there is no data
        assertFalse(Browser.shownTexts(fragment.rootLayout).contains(app.getString(R.string.no_data_available)));

        single.performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(TicketListActivity.class.getName(), list.getComponent().getClassName());
        // The circle opens the ticket list with the Pass as a serializable extra.
        assertEquals("101", ((Pass) list.getSerializableExtra("Pass")).getId());

        fragment.buyButton.performClick();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(BuyTicketActivity.class.getName(), shop.getComponent().getClassName());
        // The language is either it or en, so the pattern accepts both; the city and category are
        // fixed.
        assertTrue(shop.getStringExtra("url"), shop.getStringExtra("url").matches(
                "http://localhost:8090/ticketappy-web/shop\\?city=2&lang=(it|en)&category_id=1"));

        // back leaves the group for the group list
        fragment.backButtonPressed();
        // The wait ends only once group rows, which carry groupNameLabel, are drawn again.
        Browser.waitFor(() -> items().size() == 2 && items().get(0).findViewById(R.id.groupNameLabel) != null);
    }

    @Test
    public void aPassWhoseLastTicketIsRemovedFromItsListCountsNoneAgain() throws Exception {
        issue("101", -300 * MINUTE);
        startHome();
        item("Urban").performClick();
        Browser.waitFor(() -> find(fragment, "90-minute ticket") != null);
        assertEquals("1 scaduto", label(item("90-minute ticket"), R.id.expiredTicketsLabel));

        // the pass's list: its expired ticket removed
        item("90-minute ticket").performClick();
        // The home is paused and stopped while the ticket list covers it.
        controller.pause().stop();
        TicketListActivity list = open(TicketListActivity.class, shadowOf(home).getNextStartedActivity());
        TicketListFragment tickets = (TicketListFragment) list.getSupportFragmentManager().findFragmentById(R.id.main_container);
        row(tickets.recyclerView, 0).findViewById(R.id.clearButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both the progress dialog gone and no stored tickets left.
        Browser.waitFor(() -> list.progressDialog == null && AppHelper.INSTANCE.getStoredTickets().isEmpty());

        // back home, and after "Tutti"
        list.finish();
        controller.start().resume();
        // Once the home resumes, the pass no longer counts the removed ticket.
        Browser.waitFor(() -> label(item("90-minute ticket"), R.id.expiredTicketsLabel).isEmpty());
        fragment.rootLayout.findViewById(R.id.showAllTicketsBtn).performClick();
        Browser.waitFor(() -> !APIClient.INSTANCE.isPerformingAction("getPurchasedTickets"));
        // Still empty after the purchased tickets have been downloaded again.
        assertEquals("", label(item("90-minute ticket"), R.id.expiredTicketsLabel));
    }

    @Test
    public void noTicketsOverlayUntilTheUserDismissesItForGood() throws Exception {
        startHome();
        item("Urban").performClick();
        animate();
        assertEquals(View.VISIBLE, fragment.overlayLayout.getVisibility());

        fragment.noTicketsButton.performClick();
        animate();
        assertEquals(View.GONE, fragment.overlayLayout.getVisibility());
        // Dismissing the overlay for good stores -1 under HOME_NOTICKETS_VIEW.
        assertEquals(-1, (int) PrefsHelper.INSTANCE.read(app, "user_data", "HOME_NOTICKETS_VIEW", 0));

        // Resets the fragment's in-memory flag, so only the stored -1 can keep the overlay hidden
        // in another group.
        HomeFragment.setNoTicketsShown(fragment, false);
        fragment.backButtonPressed();
        item("Passes").performClick();
        animate();
        assertEquals(View.GONE, fragment.overlayLayout.getVisibility());
    }

    @Test
    public void showAllDownloadsTheTicketsAgain() throws Exception {
        startHome();
        item("Urban").performClick();
        Browser.waitFor(() -> items().get(0).findViewById(R.id.p1) != null);
        // A ticket issued after the home has loaded is not counted until the tickets are
        // downloaded again.
        assertEquals("", label(item("90-minute ticket"), R.id.validTicketsLabel));
        issue("101", -10 * MINUTE);

        fragment.rootLayout.findViewById(R.id.showAllTicketsBtn).performClick();
        Browser.waitFor(() -> label(item("90-minute ticket"), R.id.validTicketsLabel).equals("1 valido"));
    }

    @Test
    public void withoutPassesRetryDownloadsThem() throws Exception {
        startHome();
        PrefsHelper.INSTANCE.remove(app, "ticketappy_cache", "PASSES_SGM");
        fragment.passes = null;
        // With both the cached passes and the in-memory ones gone, processing shows the no-data
        // message and the retry button.
        fragment.processTickets();
        assertEquals("Nessun dato disponibile", fragment.messageText.getText().toString());
        assertEquals(View.VISIBLE, fragment.retryButton.getVisibility());
        assertNull(PrefsHelper.INSTANCE.read(app, "ticketappy_cache", "PASSES_SGM", null));

        fragment.retryButton.performClick();
        // Retry downloads the passes and caches them again under PASSES_SGM.
        Browser.waitFor(() -> PrefsHelper.INSTANCE.read(app, "ticketappy_cache", "PASSES_SGM", null) != null);
        assertEquals(View.GONE, fragment.retryButton.getVisibility());
    }
}
