package ticketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.db.PreferenceStore;

import java.util.Calendar;
import java.util.Date;
import java.util.function.LongUnaryOperator;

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

    /**
     * asserts that actual is what expected gives for the server time the app read, between before
     * and now, less at most the seconds it drops
     */
    private static void assertNear(long before, LongUnaryOperator expected, long actual) {
        long after = System.currentTimeMillis();
        assertTrue("expected " + new Date(expected.applyAsLong(before)) + " - " + new Date(expected.applyAsLong(after)) + ", got " + new Date(actual),
                actual > expected.applyAsLong(before) - MINUTE && actual <= expected.applyAsLong(after));
    }

    /** the time so many months and days later, on the calendar */
    private static long later(long time, int months, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    @Test
    public void expiryAddsPeriodAndDurationToTheServerTimeAndAnEarlierEndDateWins() {
        long now = System.currentTimeMillis();

        assertNear(now, time -> time + 90 * MINUTE, TicketValidity.computeExpiry(90, 0, null));
        assertNear(now, time -> later(time, 1, 1), TicketValidity.computeExpiry(0, 101, null));
        assertNear(now, time -> later(time, 1, 1) + 90 * MINUTE, TicketValidity.computeExpiry(90, 101, null));

        Date inAnHour = new Date(now + 60 * MINUTE);
        assertEquals(inAnHour.getTime(), TicketValidity.computeExpiry(0, 1, inAnHour));
        assertNear(now, time -> later(time, 0, 1), TicketValidity.computeExpiry(0, 1, new Date(now - MINUTE)));
    }

    @Test
    public void statesFollowTheExpiryOrThePurchaseDayCountOnServerTime() {
        long now = System.currentTimeMillis();
        assertEquals(TicketStateEnum.ACTIVE, TicketValidity.ticketStateAt(now + 30 * MINUTE));
        assertEquals(TicketStateEnum.INACTIVE, TicketValidity.ticketStateAfterDays(now - 31 * DAY, 0));
        assertEquals(TicketStateEnum.ACTIVE, TicketValidity.ticketStateFromId(1));
        assertNull(TicketValidity.ticketStateFromId(9));

        // a server clock an hour ahead of the device's has passed a ticket that expires in 30 minutes
        CorrectionFactor.setCorrectionFactor(PreferenceStore.getInstance(app), 3600);
        assertEquals(TicketStateEnum.EXPIRED, TicketValidity.ticketStateAt(now + 30 * MINUTE));
    }
}
