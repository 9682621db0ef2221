/*
 * Builds the SDK state that server replies would leave behind. logIn stores a fixed logged-in user
 * through UserSession, and ticket shapes one purchased-ticket JSON object. download feeds such
 * objects through the ticket download's own parser, so they are stored where the SDK reads stored
 * tickets. date gives the date text that the parser reads, so ticket and its callers put times in
 * the same form.
 */
package sdk;

import android.content.Context;
import android.os.Bundle;

import app.account.UserSession;
import app.secure.CryptoUtils;

import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateParser;

/**
 * Test data as the SDK's server replies would store it: a logged-in user and downloaded tickets.
 */
public final class Tickets {

    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used as an offset such as now + DAY
     * for an expiry one day after purchase.
     */
    public static final long DAY = 24 * 3600 * 1000L;

    private Tickets() {
    }

    /** The user that a login reply stores. */
    public static void logIn(Context context) {
        // The stored password is the SHA-1 hex of the email with the text password appended, as
        // the literal reads; the user is marked both logged in and previously registered.
        User user = new UserBuilder().setUser(new User()).setId(42).setName("Ada")
                .setEmail("ada@example.com").setPassword(CryptoUtils.sha1Hex("ada@example.compassword"))
                .setLoggedIn(true).setPreviouslyRegistered(true).build();
        UserSession.saveUser(context, user);
    }

    /** A purchased ticket as the download sends it; expiry may be null. */
    public static JSONObject ticket(long id, boolean active, long purchased, int expirationDays, Long expiry) throws JSONException {
        // An active ticket gets its purchase time as its activation date and an inactive one gets
        // JSON null; a null expiry also becomes JSON null, so ticket(5, false, now, 30, null) has
        // neither date.
        return new JSONObject()
                .put("PurchasedTicketId", id)
                .put("IsActive", active)
                .put("ServerData", "ticket-" + id)
                .put("TicketTypeCode", 4)
                .put("ConcessionCode", 7)
                .put("ConcessionName", "Metro")
                .put("Price", 150)
                .put("RouteName", "A")
                .put("TicketTypeDescription", "One ride")
                .put("TicketTypeName", "BIT")
                .put("ZoneName", "Urban")
                .put("Currency", "EUR")
                .put("PurchasedDate", date(purchased))
                .put("StartDateTime", JSONObject.NULL)
                .put("EndDateTime", JSONObject.NULL)
                .put("ActivatedDate", active ? date(purchased) : JSONObject.NULL)
                .put("ExpiredDate", expiry == null ? JSONObject.NULL : date(expiry))
                .put("PeriodOfValidity", JSONObject.NULL)
                .put("TimeOfValidity", 100)
                .put("ExpirationDays", expirationDays);
    }

    /** Stores the tickets through the parser of the ticket download; returns its result bundle. */
    public static Bundle download(Context context, JSONObject... tickets) throws JSONException {
        JSONArray list = new JSONArray();
        // With no tickets passed, the parser gets an empty PurchasedTickets array.
        for (JSONObject ticket : tickets) list.put(ticket);
        Bundle result = new Bundle();
        // A non-zero parser result fails the test; the exception the parser put in the bundle
        // becomes the AssertionError's cause when it is a Throwable.
        if (new PurchasedTicketsDownloadParser().processResponse(context, new JSONObject().put("PurchasedTickets", list), result) != 0) {
            throw new AssertionError(result.getSerializable("exception"));
        }
        return result;
    }

    public static String date(long millis) {
        return DateParser.formatDate(Long.toString(millis));
    }
}
