package ticketing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import util.Logger;

import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TransferStateEnum;

import app.servertime.ServerTime;

/**
 * Helper class that contains validity expiry calculations for tickets and transfer states.
 */
public abstract class TicketValidity {

    /**
     * Computes the expiry date of the ticket, based on the server time.
     *
     * The period of validity adds days and months to the server time, the duration adds minutes.
     * An earlier expiry date that still lies in the future replaces the computed one.
     *
     * @param duration duration of the ticket in minutes
     * @param periodOfValidity period of validity, months * 100 + days
     * @param advancedExpiry expiry date that may shorten the validity, may be null
     * @return expiration time in milis
     */
    public static long computeExpiry(final int duration, final int periodOfValidity, final Date advancedExpiry) {
        // Stays 0 when there is no period of validity, so only the duration, if any, contributes.
        long dateTime = 0;
        long calcDate = dateTime;
        long currentDate = ServerTime.getServerTime(0);
        if(periodOfValidity > 0) {
            //validity is in format mmdd
            int days = periodOfValidity % 100;
            int month = periodOfValidity / 100;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDate);
            calendar.add(Calendar.DAY_OF_YEAR, days);
            calendar.add(Calendar.MONTH, month);
            //remove seconds and miliseconds
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            dateTime = calendar.getTimeInMillis();
            Logger.log("THIS TICKET WILL EXPIRE: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(dateTime)));
        }else{
            Logger.log("period of validity is null");
            dateTime = 0;
        }
        if (duration > 0) {
            // Converts minutes to milliseconds. The 1000L makes the product a long, so 90 minutes
            // gives 5,400,000 ms.
            calcDate = duration * 60 * 1000L;
            dateTime = (dateTime > 0 ? dateTime : currentDate) + calcDate;
        }

        // check if exp date is not too far in the future
        if (advancedExpiry != null) {
            // The advanced expiry replaces the computed one only if it is earlier and still after
            // the device clock's current time, not server time.
            Date realExp = new Date(dateTime);
            if (advancedExpiry.before(realExp)) {
                if (advancedExpiry.after(new Date())) {
                    dateTime = advancedExpiry.getTime();
                }
            }
        }
        Logger.log("2THIS TICKET WILL EXPIRE: " + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(dateTime)));
        return dateTime;
    }

    /**
     * @param ticketState state id
     * @return ticket state object
     */
    public static TicketStateEnum ticketStateFromId(int ticketState) {
        // Returns null for an unknown id, so callers must handle it.
        for (TicketStateEnum state : TicketStateEnum.values()) {
            if (state.getStateId() == ticketState) {
                return state;
            }
        }
        return null;
    }

    /**
     * Computes the state of a ticket (typically a prepaid ticket) at a specific time
     *
     * @param expiryTime the expiry time of the ticket in milliseconds since epoch
     * @return EXPIRED if the expiry time is before the server time, ACTIVE otherwise
     */
    public static TicketStateEnum ticketStateAt(long expiryTime) {
        // An expiry equal to the server time still counts as ACTIVE.
        if (new Date(expiryTime).before(new Date(ServerTime.getServerTime(0)))) {
            return TicketStateEnum.EXPIRED;
        }
        return TicketStateEnum.ACTIVE;
    }

    /**
     * Computes the state of a ticket whose validity starts at a given time and lasts
     * a given number of days.
     *
     * Returns INACTIVE when no days are given or the end lies after the server time,
     * EXPIRED otherwise.
     *
     * @param startDate time to start from
     * @param dayDuration number of days
     * @return the state of the ticket starting from the specified date, until the number of days specified
     */
    public static TicketStateEnum ticketStateAfterDays(long startDate, int dayDuration) {
        if (dayDuration == 0) {
            return TicketStateEnum.INACTIVE;
        } else {
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(startDate);
            // DAY_OF_YEAR addition rolls over into the following year when needed.
            endDate.add(Calendar.DAY_OF_YEAR, dayDuration);
            long prepaidAtServer = endDate.getTimeInMillis();
            //serverTime is in milis
            if (new Date(prepaidAtServer).before(new Date(ServerTime.getServerTime(0)))) {
                return TicketStateEnum.EXPIRED;
            } else {
                return TicketStateEnum.INACTIVE;
            }
        }
    }

    /**
     * @param transferState state id
     * @return transfer state object
     */
    public static TransferStateEnum transferStateFromId(int transferState) {
        for (TransferStateEnum state : TransferStateEnum.values()) {
            if (state.getStateId() == transferState) {
                return state;
            }
        }
        return null;
    }

}
