/*
 * Plays an NFC reader against the app's card-emulation service, with tickets bought, downloaded
 * and activated through the ticketing SDK. Before each test, setUp checks the manifest's binding,
 * builds the service as the system would, and initializes the SDK with a newly registered user. A
 * test buys tickets, downloads them and activates some. It then drives the service with a SELECT
 * followed by READs, and checks what comes back against the SDK's stored tickets and the server's
 * ticket key.
 */
package it.norrezo.android.ticketappy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;

import modules.ticketManagerModule.TicketData.PurchasedTicket;
import sdk.APIProvider;
import sdk.APIResponse;
import sdkserver.SdkServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NFC card emulation. The reader is a device: the test plays it, calling the service the
 * manifest binds for HOST_APDU_SERVICE as the system would, against tickets bought on the SDK
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AtacHostApduServiceTest {
    static final byte[] SELECT = AtacHostApduService.hexToBytes("00A4040007F0566A582E495400");
    static final byte[] READ = AtacHostApduService.hexToBytes("800180");
    static final byte[] OK = AtacHostApduService.hexToBytes("9000");
    static final byte[] FAILURE = AtacHostApduService.hexToBytes("0000");

    @Rule
    public SdkServerRule sdkServer = new SdkServerRule();
    private Application app;
    private HostApduService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manifest must declare exactly one service for this package that answers the
        // HOST_APDU_SERVICE intent, guarded by BIND_NFC_SERVICE and carrying its meta-data; the
        // service is built from that entry's class name.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals("android.permission.BIND_NFC_SERVICE", found.get(0).serviceInfo.permission);
        assertTrue(found.get(0).serviceInfo.metaData.containsKey(HostApduService.SERVICE_META_DATA));
        Intent bind = new Intent(HostApduService.SERVICE_INTERFACE).setClassName(app, found.get(0).serviceInfo.name);
        service = (HostApduService) Robolectric.buildService(AtacHostApduService.class, bind).create().get();

        // The SDK is set up and a user registered before each test, so every test starts logged in
        // with no tickets.
        APIProvider.initAndUpdate(app, SdkServerRule.RESELLER_ID, SdkServerRule.RESELLER_KEY, sdkServer.handler);
        ok(1);
        APIProvider.registerUser("Ann", "ann@example.com", "secret1", sdkServer.handler);
        ok(6);
    }

    /**
     * Waits for the SDK reply with that request id and fails with the reply's message unless its
     * status is ok.
     */
    APIResponse ok(int requestId) {
        APIResponse reply = sdkServer.await(requestId);
        assertEquals(reply.getMessage(), APIResponse.Status.ok, reply.getStatus());
        return reply;
    }

    /** buys a 24-hour ticket on the purchase page, as the buy screen's web view does */
    void buy() throws Exception {
        // The purchase URL reply carries the page address; the link for ticket type 2 is taken
        // from it, its &amp; turned back into &, and opened as a web view would.
        APIProvider.getPurchaseURL(sdkServer.handler, APIProvider.Language.ENG);
        Matcher choice = Pattern.compile("location.href='(/purchase/select\\?[^']*TicketTypeId=2&[^']*)'")
                .matcher(SdkServerRule.open(ok(28).getMessage()));
        assertTrue(choice.find());
        SdkServerRule.open("https://localhost:8443" + choice.group(1).replace("&amp;", "&"));
    }

    /** waits for a ticket sync to end with the downloaded tickets stored */
    void synced(int requestId) {
        while (!app.getString(R.string.sdk_purchased_tickets).equals(ok(requestId).getMessage())) ;
    }

    /** the tickets bought and downloaded, none active yet */
    List<PurchasedTicket> downloaded(int count) throws Exception {
        for (int i = 0; i < count; i++) buy();
        APIProvider.downloadPurchasedTickets(sdkServer.handler);
        synced(19);
        return APIProvider.getStoredPurchasedTickets();
    }

    void activate(PurchasedTicket ticket) {
        APIProvider.activateTicketWithId(ticket.getTicketId(), sdkServer.handler);
        synced(24);
    }

    /** what the reader reads after its SELECT: each answer's data up to its 9000, until one holds none */
    byte[] read() {
        // The service must accept SELECT before it answers READ.
        assertArrayEquals(OK, service.processCommandApdu(SELECT, null));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each answer holds at most 128 data bytes plus the two-byte OK status; the loop stops at
        // the first answer with nothing but a status.
        for (byte[] answer; (answer = service.processCommandApdu(READ, null)).length > 2; ) {
            assertTrue(answer.length <= 0x80 + 2);
            assertArrayEquals(OK, Arrays.copyOfRange(answer, answer.length - 2, answer.length));
            data.write(answer, 0, answer.length - 2);
        }
        return data.toByteArray();
    }

    @Test
    public void readerGetsTheSignedDataOfTheActiveTicketInChunks() throws Exception {
        activate(downloaded(1).get(0));

        // The bytes read are ASCII Base64 text; decoding and re-encoding them must give the stored
        // signed ticket data.
        byte[] signed = Base64.getDecoder().decode(new String(read(), StandardCharsets.US_ASCII));
        assertEquals(APIProvider.getStoredPurchasedTickets().get(0).getSignedTicketData(),
                Base64.getEncoder().encodeToString(signed));
        // the last field is the client key's signature of the fields before it
        int signatureField = signed.length - 2 - 128;
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(sdkServer.server.ticketKey());
        verifier.update(signed, 0, signatureField);
        assertTrue(verifier.verify(Arrays.copyOfRange(signed, signatureField + 2, signed.length)));
    }

    @Test
    public void noActiveTicketFailsAndTwoGiveTheFixedAnswer() throws Exception {
        List<PurchasedTicket> tickets = downloaded(2);
        assertArrayEquals(OK, service.processCommandApdu(SELECT, null));
        // With no active ticket, READ fails, and so does any other command.
        assertArrayEquals(FAILURE, service.processCommandApdu(READ, null));
        assertArrayEquals(FAILURE, service.processCommandApdu(AtacHostApduService.hexToBytes("00B0000000"), null));

        activate(tickets.get(0));
        activate(tickets.get(1));
        // With two active tickets the service returns this fixed answer, not either ticket's data.
        assertEquals("EEEBAQcwMDAwMDAzAgYwMDAwMDUDAQIEASgFAQEGARIHAQgLBzAw", new String(read(), StandardCharsets.US_ASCII));
    }
}
