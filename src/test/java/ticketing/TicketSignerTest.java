/*
 * Checks the bytes that a purchased ticket's getSignedTicketData returns. setUp stores two
 * downloaded tickets and makes an RSA key pair. storeKey puts the private half into the SDK
 * through the private-key parser, and the tests decode the Base64 result. The fields come first as
 * id, length and value, followed by a signature field; signing needs a stored key and an active
 * ticket.
 */
package ticketing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import exceptions.NoPrivateKeyException;
import exceptions.TicketCanNotBeSignedException;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import modules.dataUpdateModule.PrivateKeysData.PrivateKeyParser;
import modules.ticketManagerModule.TicketData.PurchasedTicket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.APIProvider;
import sdk.Tickets;

/**
 * The signed data of a ticket: its fields, then their signature with the private key that the
 * update stores (which the NFC test checks with the server's public key).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketSignerTest {

    private Application app;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No handler is passed, so no reply is read here; the tickets below are stored directly
        // through the parser by Tickets.download.
        APIProvider.initAndUpdate(app, "reseller-7", "key-7", null);
        Tickets.logIn(app);
        long now = System.currentTimeMillis();
        // Ticket 3 is active and expires one day after now; its ServerData is removed and Fields
        // are added, giving text field 1 with RM-07 and field 4 with the value 2.
        JSONObject active = Tickets.ticket(3, true, now, 0, now + Tickets.DAY);
        active.remove("ServerData");
        active.put("Fields", new JSONArray()
                .put(new JSONObject().put("Id", 1).put("Value", "RM-07"))
                .put(new JSONObject().put("Id", 4).put("Value", 2)));
        // Ticket 5 is inactive and has no expiry date, which is the case the second test expects
        // signing to refuse.
        Tickets.download(app, active, Tickets.ticket(5, false, now, 30, null));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 1024 / 8 = 128 signature bytes, the length the first test expects.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private PurchasedTicket ticket(long id) {
        for (PurchasedTicket ticket : APIProvider.getStoredPurchasedTickets()) {
            if (ticket.getTicketId() == id) return ticket;
        }
        throw new AssertionError("no ticket " + id);
    }

    private void storeKey() throws Exception {
        // The private key goes in as its encoded form (PKCS#8 for a JDK RSA key) in unwrapped
        // Base64, with key id 3; the parser must return 0.
        JSONObject reply = new JSONObject()
                .put("ClientPrivateKey", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP))
                .put("KeyId", 3);
        assertEquals(0, new PrivateKeyParser().processResponse(app, reply, new Bundle()));
    }

    @Test
    public void signedDataHoldsTheTicketsFieldsThenItsSignature() throws Exception {
        storeKey();
        byte[] signed = Base64.decode(ticket(3).getSignedTicketData(), Base64.NO_WRAP);

        // fields first: id 1, 5 bytes of text; id 4, one byte
        assertArrayEquals(new byte[] {1, 5}, Arrays.copyOfRange(signed, 0, 2));
        assertArrayEquals("RM-07".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(signed, 2, 7));
        assertArrayEquals(new byte[] {4, 1, 2}, Arrays.copyOfRange(signed, 7, 10));
        // the signature last: id 0x7F, 128 bytes
        int signatureField = signed.length - 130;
        assertEquals(0x7F, signed[signatureField]);
        assertEquals(128, signed[signatureField + 1] & 0xFF);
    }

    @Test
    public void noSignatureWithoutAStoredKeyOrForAnInactiveTicket() throws Exception {
        // This is checked before storeKey: with no key stored, even the active ticket 3 throws
        // NoPrivateKeyException.
        try {
            ticket(3).getSignedTicketData();
            fail("signed without a key");
        } catch (NoPrivateKeyException expected) {
        }
        storeKey();
        try {
            ticket(5).getSignedTicketData();
            fail("signed an inactive ticket");
        } catch (TicketCanNotBeSignedException expected) {
        }
    }
}
