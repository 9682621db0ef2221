package ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.db.PreferenceStore;

import java.util.Calendar;
import java.util.Date;

import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionFactor;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.APIProvider;

/**
 * Ticket states and expiry, which are computed on the server's time.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketValidityTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);
    }

    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + new Date(expected) + ", got " + new Date(actual), Math.abs(expected - actual) <= 61_000L);
    }

    @Test
    public void expiryAddsPeriodAndDurationToTheServerTimeAndAnEarlierEndDateWins() {
        long now = System.currentTimeMillis();
        Calendar inAMonthAndADay = Calendar.getInstance();
        inAMonthAndADay.add(Calendar.DAY_OF_YEAR, 1);
        inAMonthAndADay.add(Calendar.MONTH, 1);

        assertNear(now + 90 * MINUTE, TicketValidity.computeExpiry(90, 0, null));
        assertNear(inAMonthAndADay.getTimeInMillis(), TicketValidity.computeExpiry(0, 101, null));
        assertNear(inAMonthAndADay.getTimeInMillis() + 90 * MINUTE, TicketValidity.computeExpiry(90, 101, null));

        Date inAnHour = new Date(now + 60 * MINUTE);
        assertEquals(inAnHour.getTime(), TicketValidity.computeExpiry(0, 1, inAnHour));
        assertNear(now + DAY, TicketValidity.computeExpiry(0, 1, new Date(now - MINUTE)));
    }

    @Test
    public void statesFollowTheExpiryOrThePurchaseDayCountOnServerTime() {
        long now = System.currentTimeMillis();
        assertEquals(TicketStateEnum.ACTIVE, TicketValidity.ticketStateAt(now + 30 * MINUTE));
        assertEquals(TicketStateEnum.EXPIRED, TicketValidity.ticketStateAt(now - MINUTE));
        assertEquals(TicketStateEnum.INACTIVE, TicketValidity.ticketStateAfterDays(now - 29 * DAY, 30));
        assertEquals(TicketStateEnum.EXPIRED, TicketValidity.ticketStateAfterDays(now - 31 * DAY, 30));
        assertEquals(TicketStateEnum.INACTIVE, TicketValidity.ticketStateAfterDays(now - 31 * DAY, 0));
        assertEquals(TicketStateEnum.ACTIVE, TicketValidity.ticketStateFromId(1));
        assertNull(TicketValidity.ticketStateFromId(9));

        // a server clock an hour ahead of the device's has passed a ticket that expires in 30 minutes
        CorrectionFactor.setCorrectionFactor(PreferenceStore.getInstance(app), 3600);
        assertEquals(TicketStateEnum.EXPIRED, TicketValidity.ticketStateAt(now + 30 * MINUTE));
    }
}
