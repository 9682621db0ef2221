/*
 * Robolectric tests of the SDK's local side through APIProvider. Replies arrive on a main-looper
 * Handler that copies each Message into replies. lastReply() idles the looper and returns the
 * newest reply's APIResponse. Tickets builds, logs in and downloads test tickets. The tests cover
 * init and its key store entry, the need for today's flash-pass animation, and an offline
 * activation that a later download must not undo.
 */
package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import exceptions.NoFlashPassAnimationsException;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimationParser;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's local side through APIProvider, as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class APIProviderTest {

    private Application app;
    private final List<Message> replies = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copied because the looper recycles a Message once handleMessage returns, which
                // would clear the stored obj.
                replies.add(Message.obtain(message));
            }
        };
    }

    private APIResponse lastReply() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if no reply has arrived yet, since get(-1) is out of range.
        return (APIResponse) replies.get(replies.size() - 1).obj;
    }

    @Test
    public void initKeepsTheDatabaseKeyInTheKeyStoreAndStoredTicketsComeBackWithTheirStates() throws Exception {
        APIProvider.initAndUpdate(app, "reseller-7", "key-7", handler);
        assertEquals(APIResponse.Status.running, lastReply().getStatus());
        // the database's pass phrase is kept encrypted with a key of the key store
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("DBPassPhraseKeyAES"));

        Tickets.logIn(app);
        long now = System.currentTimeMillis();
        Bundle result = Tickets.download(app,
                Tickets.ticket(1, false, now, 30, null),
                Tickets.ticket(2, false, now - 40 * Tickets.DAY, 30, null),
                Tickets.ticket(3, true, now - 3600_000L, 0, now + Tickets.DAY),
                Tickets.ticket(4, true, now - 2 * Tickets.DAY, 0, now - Tickets.DAY));
        // Ticket 1, bought now with 30, is expected INACTIVE, while ticket 2 has the same 30 but
        // was bought 40 days ago and is EXPIRED. Ticket 3 is activated with its end a day ahead
        // and is ACTIVE. Ticket 4's end passed yesterday, so it is EXPIRED.
        assertTrue(result.getBoolean("response"));

        Map<Long, TicketStateEnum> states = new HashMap<>();
        for (PurchasedTicket ticket : APIProvider.getStoredPurchasedTickets()) {
            states.put(ticket.getTicketId(), ticket.getTicketState());
        }
        assertEquals(TicketStateEnum.INACTIVE, states.get(1L));
        assertEquals(TicketStateEnum.EXPIRED, states.get(2L));
        assertEquals(TicketStateEnum.ACTIVE, states.get(3L));
        assertEquals(TicketStateEnum.EXPIRED, states.get(4L));
        assertEquals(1, APIProvider.getStoredPurchasedTicketsWithState(TicketStateEnum.ACTIVE).size());
    }

    @Test
    public void initNeedsTodaysFlashPassAnimation() throws Exception {
        // With no animations stored, init replies with NoFlashPassAnimationsException and leaves
        // no instance.
        APIProvider.init(app, "reseller-7", "key-7", handler);
        assertTrue(lastReply().getException() instanceof NoFlashPassAnimationsException);
        assertFalse(APIProvider.doesInstanceExist());

        // what the update's flash-pass download stores: yesterday's and today's animation, and
        // tomorrow's alike (the run may cross midnight)
        long now = System.currentTimeMillis();
        JSONObject animations = new JSONObject().put("FlashPassAnimations", new JSONArray()
                .put(new JSONObject().put("ColorCode", 1).put("ShapeCode", 1).put("Date", Tickets.date(now - Tickets.DAY)))
                .put(new JSONObject().put("ColorCode", 2).put("ShapeCode", 4).put("Date", Tickets.date(now)))
                .put(new JSONObject().put("ColorCode", 2).put("ShapeCode", 4).put("Date", Tickets.date(now + Tickets.DAY))));
        // Stores the three animations, and processResponse returns 0 here.
        assertEquals(0, new FlashPassAnimationParser().processResponse(app, animations, new Bundle()));

        APIProvider.init(app, "reseller-7", "key-7", handler);
        assertEquals(APIResponse.Status.ok, lastReply().getStatus());
        FlashPassAnimation today = APIProvider.getFlashPassForToday();
        // Today's entry, ColorCode 2 with ShapeCode 4, is named Green and Star.
        assertEquals("Green", today.getColorName(app));
        assertEquals("Star", today.getShapeName(app));
    }

    @Test
    public void aTicketActivatedOfflineIsHeldBackFromADownloadThatDoesNotKnowIt() throws Exception {
        // No handler here, so this setup adds no replies. The activation below is the first call
        // that replies.
        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);
        Tickets.logIn(app);
        long now = System.currentTimeMillis();
        Tickets.download(app, Tickets.ticket(1, false, now, 30, null));
        // Clearing the active network makes the activation below happen offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        PurchasedTicket ticket = APIProvider.activateTicketWithId(1, handler);
        long activated = System.currentTimeMillis();
        assertEquals(APIResponse.Status.ok, lastReply().getStatus());
        assertEquals(TicketStateEnum.ACTIVE, APIProvider.getTicketWithId(1).getTicketState());
        // valid for its TimeOfValidity, 100 minutes, from the activation (between now and activated)
        long expiry = ticket.getExpireDate().getTime();
        assertTrue(expiry >= now + 100 * 60_000L && expiry <= activated + 100 * 60_000L);

        // The same ticket sent again as not activated is refused, so the local ACTIVE state is
        // kept.
        assertFalse(Tickets.download(app, Tickets.ticket(1, false, now, 30, null)).getBoolean("response"));
    }
}
