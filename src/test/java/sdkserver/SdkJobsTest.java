package sdkserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sdkserver.SdkServerRule.RESELLER_ID;
import static sdkserver.SdkServerRule.RESELLER_KEY;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.db.DatabaseHelper;
import app.servertime.ServerTime;
import it.norrezo.android.ticketappy.R;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketSelectionDataManager;
import modules.AtacPurchaseModule.dataStructureModule.ticketToken.OrderedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;
import sdk.APIProvider;
import sdk.APIResponse;
import ticketing.RequestSigner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The ticketing SDK through sdk.APIProvider as the app calls it, its replies coming
 * to a Handler, against the SDK server stand-in (start, account, tickets).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "secret1";

    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** the next result of request requestId, which must be a success */
    APIResponse ok(int requestId) {
        APIResponse reply = sdkServer.await(requestId);
        assertEquals(reply.getMessage(), APIResponse.Status.ok, reply.getStatus());
        return reply;
    }

    /** the SDK started with its data, and Ann registered on this device */
    SdkServer.Account startAndRegister() {
        APIProvider.initAndUpdate(app, RESELLER_ID, RESELLER_KEY, sdkServer.handler);
        ok(1);
        APIProvider.registerUser("Ann", EMAIL, PASSWORD, sdkServer.handler);
        ok(6);
        return sdkServer.server.accounts.get(APIProvider.getUserAccount().getId());
    }

    /** the purchase page of a new purchase URL, and the ticket type chosen on it */
    String buy(int ticketTypeId) throws Exception {
        APIProvider.getPurchaseURL(sdkServer.handler, APIProvider.Language.ENG);
        String list = SdkServerRule.open(ok(28).getMessage());
        Matcher choice = Pattern.compile("location.href='(/purchase/select\\?[^']*TicketTypeId=" + ticketTypeId + "&[^']*)'").matcher(list);
        assertTrue(list, choice.find());
        return SdkServerRule.open("https://localhost:8443" + choice.group(1).replace("&amp;", "&"));
    }

    /** the replies of a ticket download: stored, and the purchased tickets sent on */
    void downloaded(int requestId) {
        assertEquals(app.getString(R.string.sdk_ticket_sync), ok(requestId).getMessage());
        assertEquals(app.getString(R.string.sdk_purchased_tickets), ok(requestId).getMessage());
    }

    static LocalDate day(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * asserts that a time the SDK read from the server is the server's clock read between before
     * and now, short by less than lag: the whole seconds its answers count in and the time they took
     */
    void assertServerTime(long before, long lag, long time) {
        long after = sdkServer.server.now();
        assertTrue(time + " not in " + (before - lag) + " - " + after, time > before - lag && time <= after);
    }

    static int rows(String table) {
        try (Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).queryTable(table)) {
            return cursor.getCount();
        }
    }

    @Test
    public void startStoresConfigurationTopologyStylesKeyAndTodaysAnimation() throws Exception {
        APIProvider.initAndUpdate(app, RESELLER_ID, RESELLER_KEY, sdkServer.handler);
        ok(1);
        String deviceId = APIProvider.getDeviceId();

        assertEquals("https://localhost:8443/purchase", TicketSelectionDataManager.getPurchaseUrl(app));
        assertEquals(30, APIProvider.getTicketInstanceValidityTimeInSeconds());
        assertEquals(SdkServer.TICKET_TYPES.size(), rows("Tickets"));
        assertEquals(2, rows("Concessions"));
        assertEquals(3, rows("style_sheet"));
        assertEquals(6, rows("ticket_style_sheet"));
        // today's animation: of the day of the SDK's clock, read before and after it looks (a run may cross midnight)
        LocalDate before = day(ServerTime.getServerTime(0));
        LocalDate animation = day(APIProvider.getFlashPassForToday().getDate());
        LocalDate after = day(ServerTime.getServerTime(0));
        assertTrue(animation + " on " + before + " - " + after, animation.equals(before) || animation.equals(after));
        // the stored private key signs what the server's public half verifies
        byte[] data = "ticket".getBytes(StandardCharsets.UTF_8);
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(sdkServer.server.ticketKey());
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(new RequestSigner(app).sign(data))));

        // a later start finds today's animation and keeps the device id; an update checks again
        APIProvider.close();
        APIProvider.init(app, RESELLER_ID, RESELLER_KEY, sdkServer.handler);
        ok(0);
        assertEquals(deviceId, APIProvider.getDeviceId());
        APIProvider.update(sdkServer.handler);
        ok(3);
    }

    @Test
    public void accountRegistersLogsInCorrectsTimeKeepsFiscalDataAndMovesToANewDevice() throws Exception {
        SdkServer.Account account = startAndRegister();
        assertEquals("Ann", account.name);
        assertEquals(APIProvider.getDeviceId(), account.device);
        APIProvider.logOut(sdkServer.handler);
        ok(5);
        assertFalse(APIProvider.isLoggedIn());
        APIProvider.loginUser(EMAIL, PASSWORD, sdkServer.handler);
        ok(7);
        assertEquals("Ann", APIProvider.getUserAccount().getName());

        // the server's clock runs 90 s ahead of the device's: the update corrects the SDK's time,
        // short of the server's by the whole seconds of the server's answer and of the SDK's factor
        // and by the time the answer took
        sdkServer.server.setClockOffset(90_000);
        long asked = sdkServer.server.now();
        APIProvider.update(sdkServer.handler);
        ok(3);
        long lag = 2_000 + sdkServer.server.now() - asked;
        asked = sdkServer.server.now();
        assertServerTime(asked, lag, ServerTime.getServerTime(0));
        asked = sdkServer.server.now();
        APIProvider.getServerTime(sdkServer.handler);
        assertServerTime(asked, 1_000, ok(32).getBundle().getLong(APIResponse.SERVER_TIME_LONG));
        asked = sdkServer.server.now();
        APIProvider.updateCorrectionFactor(sdkServer.handler);
        String message = ok(33).getMessage();
        Matcher factor = Pattern.compile(".*: (-?\\d+)").matcher(message);
        assertTrue(message, factor.matches());
        // 90 s, less under two for the whole seconds and the seconds the answer took
        int seconds = Integer.parseInt(factor.group(1));
        assertTrue(message, seconds <= 90 && 90 - seconds < 2 + (sdkServer.server.now() - asked) / 1000.0);
        sdkServer.server.setClockOffset(0);

        APIProvider.setFiscalInformationForUser("Ann Rossi", "RSSNNA80A01H501U", "IT01234567890",
                "Via Roma 1", "Roma", "00100", "IT", sdkServer.handler);
        ok(30);
        assertEquals("Via Roma 1", account.personalData.get("AddressLine1"));
        account.personalData.put("AddressLine2", "Milano");
        APIProvider.getFiscalInformationForUser(sdkServer.handler);
        ok(31);
        assertEquals("Milano", APIProvider.getUserAccount().getAddressLine2());

        // a new device: the account moves to it and takes the new device's password
        APIProvider.logOut(sdkServer.handler);
        ok(5);
        DatabaseHelper.getInstance(app).dropTableIfExists("DeviceID");
        APIProvider.init(app, RESELLER_ID, RESELLER_KEY, sdkServer.handler);
        ok(0);
        assertNotEquals(account.device, APIProvider.getDeviceId());
        APIProvider.loginUserWithNewDevice(EMAIL, PASSWORD, "secret2", sdkServer.handler);
        ok(9);
        assertEquals(APIProvider.getDeviceId(), account.device);
        assertTrue(APIProvider.verifyPassword("secret2"));
    }

    @Test
    public void accountCallsNoScreenReachesAnswerUnderTheirRequestCodes() {
        SdkServer.Account account = startAndRegister();
        APIProvider.changeUserName("Anna", PASSWORD, sdkServer.handler);
        ok(12);
        assertEquals("Anna", account.name);
        assertEquals("Anna", APIProvider.getUserAccount().getName());
        APIProvider.changeEmail("anna@example.com", PASSWORD, sdkServer.handler);
        ok(13);
        assertEquals("anna@example.com", account.email);
        APIProvider.changePassword("secret2", PASSWORD, sdkServer.handler);
        ok(14);
        assertTrue(APIProvider.verifyPassword("secret2"));
        APIProvider.forgotPasswordWhenLoggedIn(sdkServer.handler);
        ok(17);
        APIProvider.forgotPasswordWhenLoggedOut("anna@example.com", sdkServer.handler);
        ok(16);
        assertEquals(2, account.passwordResets);

        APIProvider.uploadUserPhoto(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), sdkServer.handler);
        ok(56);
        assertNotNull(account.photo);
        APIProvider.downloadUserPhoto(sdkServer.handler);
        ok(57);
        assertNotNull(APIProvider.getUserPhoto());

        APIProvider.deleteUserAccount("secret2", sdkServer.handler);
        ok(10);
        assertTrue(sdkServer.server.accounts.isEmpty());
        assertFalse(APIProvider.isLoggedIn());
    }

    @Test
    public void ticketsArePurchasedDownloadedActivatedUploadedAndExpiredOnesDeleted() throws Exception {
        startAndRegister();
        assertTrue(buy(2).contains("id=\"confirmTicket\""));
        APIProvider.getTicketToken(sdkServer.handler);
        APIResponse token = ok(29);
        OrderedTicket ordered = (OrderedTicket) token.getBundle().getSerializable(APIResponse.ORDERED_TICKET);
        assertEquals("24 hours", ordered.getTicketTypeName());
        assertEquals(700, ordered.getPrice());

        APIProvider.downloadPurchasedTickets(sdkServer.handler);
        downloaded(19);
        PurchasedTicket ticket = APIProvider.getStoredPurchasedTickets().get(0);
        assertEquals(TicketStateEnum.INACTIVE, ticket.getTicketState());
        assertEquals(token.getBundle().getString(APIResponse.TICKET_TOKEN_STRING), ticket.getTicketToken());

        // activated online: uploaded, then downloaded again with the server's activation
        long activating = sdkServer.server.now();
        APIProvider.activateTicketWithId(ticket.getTicketId(), sdkServer.handler);
        downloaded(24);
        activating = sdkServer.server.now() - activating;
        assertNotNull(sdkServer.server.tickets.get(ticket.getTicketId()).activated);
        ticket = APIProvider.getTicketWithId(ticket.getTicketId());
        assertEquals(TicketStateEnum.ACTIVE, ticket.getTicketState());
        // 24 hours from its activation: two reads of the clock while activating, kept in whole seconds
        assertEquals(24 * 3600_000L, ticket.getExpireDate().getTime() - ticket.getActivationTime().getTime(), 1_000 + activating);

        // a ticket bought 400 days ago, never activated, has expired
        sdkServer.server.setClockOffset(-400 * 24 * 3600_000L);
        buy(1);
        sdkServer.server.setClockOffset(0);
        APIProvider.downloadPurchasedTickets(sdkServer.handler);
        downloaded(19);
        assertEquals(2, APIProvider.getStoredPurchasedTickets().size());
        assertEquals(1, APIProvider.getStoredPurchasedTicketsWithState(TicketStateEnum.EXPIRED).size());
        APIProvider.deleteAllExpiredTickets(sdkServer.handler);
        assertEquals("1 tickets removed", ok(25).getMessage());
        assertEquals(ticket.getTicketId(), APIProvider.getStoredPurchasedTickets().get(0).getTicketId());
    }
}
