/*
 * Turns a ticket-token JSON response into Bundle entries: the token, the price, and an
 * OrderedTicket read from fields of the same top-level object. processResponse returns 0 when all
 * three entries are written. It returns 2 when a required field is missing or has the wrong type,
 * storing a ParserException under "exception".
 */
package modules.AtacPurchaseModule.dataStructureModule.ticketToken;

import android.content.Context;
import android.os.Bundle;

import util.DateParser;
import util.Logger;

import core.communication.HttpRequestHelper;

import exceptions.ParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketTokenParser extends HttpRequestHelper.ResponseParser {

    /**
     * Names, category, zone and price are required and throw JSONException if absent. Dates,
     * validity counts, expiration days and the personalization flag fall back to 0 or false,
     * because isNull is true both for a missing key and for a JSON null.
     */
    private OrderedTicket parseOrderedTicket(JSONObject data) throws JSONException {
        OrderedTicket ticket = new OrderedTicket();

        ticket.setTicketTypeName(data.getString("TicketTypeName"));
        ticket.setTicketTypeDesc(data.getString("TicketTypeDescription"));
        ticket.setCategoryName(data.getString("CategoryName"));
        ticket.setZoneName(data.getString("ZoneName"));
        ticket.setPrice(data.getInt("Price"));
        ticket.setStartDateTime(data.isNull("StartDateTime")? 0 :DateParser.parseDate(data.getString("StartDateTime")));
        ticket.setEndDateTime(data.isNull("EndDateTime")? 0 :DateParser.parseDate(data.getString("EndDateTime")));
        ticket.setPeriodOfValidity(data.isNull("PeriodOfValidity")? 0 :data.getInt("PeriodOfValidity"));
        ticket.setTimeOfValidity(data.isNull("TimeOfValidity")? 0 :data.getInt("TimeOfValidity"));
        ticket.setExpirationDays(data.isNull("ExpirationDays")? 0 :data.getInt("ExpirationDays"));
        ticket.setPersonalized(data.isNull("IsPersonalized")? false :data.getBoolean("IsPersonalized"));
        return ticket;
    }

    @Override
    public int processResponse(final Context context, final JSONObject response, Bundle data) {
        Logger.d("ticket token response received");
        OrderedTicket orderedTicket;
        try {
            // Token and price are written before the ticket is parsed. So if, say, ZoneName is
            // missing, data already holds ticketToken and purchasedTicketPrice next to the
            // exception when 2 is returned.
            String token = response.getString("TicketToken");
            int price = response.getInt("Price");
            data.putString("ticketToken", token);
            data.putInt("purchasedTicketPrice", price);
            orderedTicket = parseOrderedTicket(response);
            data.putSerializable("orderedTicket",orderedTicket);
        } catch (JSONException e) {
            data.putSerializable("exception", new ParserException(e.getMessage()));
            return 2;
        }

        return 0;
    }
}
