package ticketing;

import android.content.ContentValues;
import android.database.Cursor;

import app.account.AutomaticLogout;
import app.db.DatabaseHelper;
import app.db.TicketingConfig;
import app.servertime.ServerTime;

import common.ConnectivityChecker;
import util.DateFormatter;
import util.Logger;

import exceptions.AccountDeferredException;
import exceptions.AutomaticLogoutException;
import exceptions.NoStoredTicketsException;
import exceptions.NoTicketsToUploadException;
import exceptions.OfflineActivationDisabledException;
import exceptions.TicketCanNotBeActivatedException;
import exceptions.TicketNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.ticketManagerModule.TicketData.PurchasedTicket.TicketStateEnum;
import modules.ticketManagerModule.TicketData.PurchasedTicketBuilder;
import modules.ticketManagerModule.TicketData.PurchasedTicketRecord;
import modules.userAccountManagerModule.UserData.User;

import net.sqlcipher.database.SQLiteException;

import sdk.APIProvider;

/**
 * <p>
 * TicketDao is an abstract class representing the interface for
 * all the methods needed to insert/update/delete/read purchased
 * tickets and related offline activation info.
 * </p>
 *
 */
public abstract class TicketDao {

    /**
     * Function to delete all stored offline activation tickets. Return
     * the count of deleted tickets.
     * @return count of deleted offline activation tickets
     */
    public static int deleteOfflineActivatedTickets(DatabaseHelper db) {
        db.beginTransaction();
        int count = db.deleteAll("Offline_Activated_Tickets");
        db.markTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Function to read and return a list of purchased tickets to sync.
     * @param cursor query result cursor from the SQLite database
     * @return the list of stored tickets that need to be synchronized
     * @throws NoTicketsToUploadException
     */
    private static List<PurchasedTicketRecord> readOfflineActivatedTickets(Cursor cursor)
        throws NoTicketsToUploadException {
        // Nothing to sync is reported by exception, never as an empty list; the caller closes the
        // cursor.
        if (cursor == null || !cursor.moveToFirst())
            throw new NoTicketsToUploadException();

        List<PurchasedTicketRecord> result = new ArrayList<PurchasedTicketRecord>();

        do {
            PurchasedTicketRecord ticket = new PurchasedTicketRecord();
            ticket.setPurchasedTicketId(
                    cursor.getLong(cursor.getColumnIndex("Offline_Activated_Tickets_PurchasedTicketId")));
            // Dates are passed on as text without parsing; NULL stays null.
            ticket.setActivatedDate(
                    cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_ActivatedDate")) ? null :
                    cursor.getString(cursor.getColumnIndex("Offline_Activated_Tickets_ActivatedDate")));
            ticket.setExpiredDate(
                    cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_ExpiredDate")) ? null :
                    cursor.getString(cursor.getColumnIndex("Offline_Activated_Tickets_ExpiredDate")));
            // The columns are declared TEXT but read with getDouble; NULL becomes 0, the same as a
            // stored 0 coordinate.
            ticket.setLatitude(
                    cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_Latitude")) ? 0 :
                    cursor.getDouble(cursor.getColumnIndex("Offline_Activated_Tickets_Latitude")));
            ticket.setLongitude(
                    cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_Longitude")) ? 0 :
                    cursor.getDouble(cursor.getColumnIndex("Offline_Activated_Tickets_Longitude")));
            ticket.setSingleRideActivationDate(
                cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_SingleRideActivationDate")) ? null :
                    cursor.getString(cursor.getColumnIndex("Offline_Activated_Tickets_SingleRideActivationDate")));
            ticket.setTrainSingleRideActivationDate(
                    cursor.isNull(cursor.getColumnIndex("Offline_Activated_Tickets_TrainSingleRideActivationDate")) ? null :
                        cursor.getString(cursor.getColumnIndex("Offline_Activated_Tickets_TrainSingleRideActivationDate")));

            result.add(ticket);
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Return a list of PurchasedTicket objects matching a ticket state ID.
     * @return a list containing all the tickets with the specified state (empty
     *         if no tickets were found)
     * @throws NoStoredTicketsException
     * @throws AutomaticLogoutException
     * @throws AccountDeferredException
     */
    public static List<PurchasedTicket> getPurchasedTicketsByState(
            DatabaseHelper db, int state) throws
            AccountDeferredException, AutomaticLogoutException,
            NoStoredTicketsException {
        // Called outside the try, so when no tickets are stored at all the
        // NoStoredTicketsException from the full read propagates. That read also rewrites stale
        // states first, so the state filter below matches recomputed states.
        checkSession(db);
        Cursor cursor = null;
        List<PurchasedTicket> result = null;
        try {
            cursor = db.queryAllWhere("Purchased_Tickets",
                    new String[] { "Purchased_Tickets_TicketState" },
                    new String[] { Integer.toString(state) });
            result = readPurchasedTickets(db, cursor);
        } catch (NoStoredTicketsException e) {
            // No rows for this state is not an error here, unlike in getPurchasedTickets.
            result = new ArrayList<PurchasedTicket>();
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            throw new NoStoredTicketsException();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Function to read and return a list of PurchasedTicket objects from a
     * cursor pointing to the records of the query.
     * @param cursor query result cursor from the SQLite database
     * @return the list of purchased tickets
     * @throws NoStoredTicketsException
     * @throws AccountDeferredException
     */
    private static List<PurchasedTicket> readPurchasedTickets(
            DatabaseHelper db, Cursor cursor)
            throws AccountDeferredException, NoStoredTicketsException {

        // check if the account is deferred
        User user = APIProvider.getUserAccount();
        // Checked before the cursor is touched, so a deferred account fails every read, even of an
        // empty table, and leaves closing the cursor to the caller.
        if (user.isAccountDeferred()) {
            throw new AccountDeferredException(user.getDeferredUntil());
        }

        // these keep the last non-null value read, also across rows
        long purchasedDateValue = 0;
        int expirationDaysValue = 0;
        long expiredDateValue = 0;

        PurchasedTicketBuilder builder = new PurchasedTicketBuilder();

        // A null or empty cursor is closed here and reported by exception, so a normal return
        // never holds an empty list and callers can take get(0).
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            throw new NoStoredTicketsException();
        }

        List<PurchasedTicket> result = new ArrayList<PurchasedTicket>();
        do {
            // The builder is reused across rows; a fresh ticket per row keeps rows from sharing
            // one object.
            builder.setTicket(new PurchasedTicket());

            // scalar fields
            builder.setPersonalized((cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_IsPersonalized")) == 1));
            builder.setTicketToken(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_TicketToken")));

            long purchasedTicketIdValue = cursor.getLong(cursor
                    .getColumnIndex("Purchased_Tickets_PurchasedTicketId"));
            builder.setTicketId(purchasedTicketIdValue);

            builder.setTicketTypeId(cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_TicketTypeId")));
            builder.setConcessionId(cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_ConcessionId")));

            builder.setPrice(cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_Price")));

            builder.setPeriodOfValidity(cursor.isNull(cursor
                    .getColumnIndex("Purchased_Tickets_PeriodOfValidity")) ? 0 : cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_PeriodOfValidity")));
            builder.setTimeOfValidity(cursor.isNull(cursor
                    .getColumnIndex("Purchased_Tickets_TimeOfValidity")) ? 0 : cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_TimeOfValidity")));
            // Only a non-NULL value updates expirationDaysValue; a NULL gives the ticket 0 days
            // but leaves the carried value for the state check. PurchasedDate and ExpiredDate are
            // carried the same way.
            builder.setExpirationDays(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_ExpirationDays")) ? 0 :
                    (expirationDaysValue = cursor.getInt(cursor
                            .getColumnIndex("Purchased_Tickets_ExpirationDays")))
            );

            builder.setConcessionName(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_ConcessionName")));
            builder.setRouteName(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_RouteName")));
            builder.setZoneName(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_ZoneName")));
            builder.setTicketTypeName(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_TicketTypeName")));
            builder.setTicketTypeDescription(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_TicketTypeDescription")));
            builder.setCurrency(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_Currency")));

            builder.setFieldsJson(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_Fields")));
            builder.setTicketTemplate(cursor.getString(cursor
                    .getColumnIndex("Purchased_Tickets_ServerData")));

            // dates
            builder.setPurchaseDate(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_PurchasedDate")) ? null :
                    new Date(purchasedDateValue = cursor.getLong(cursor
                            .getColumnIndex("Purchased_Tickets_PurchasedDate")))
            );

            // Date columns hold millisecond timestamps, as new Date(long) expects; NULL gives a
            // null Date, not the epoch.
            builder.setStartDate(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_StartDateTime")) ? null :
                    new Date(cursor.getLong(cursor
                            .getColumnIndex("Purchased_Tickets_StartDateTime")))
            );

            builder.setEndDate(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_EndDateTime")) ? null :
                    new Date(cursor.getLong(cursor
                            .getColumnIndex("Purchased_Tickets_EndDateTime")))
            );

            builder.setActivationTime(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_ActivatedDate")) ? null :
                    new Date(cursor.getLong(cursor
                            .getColumnIndex("Purchased_Tickets_ActivatedDate")))
            );

            builder.setExpireDate(
                    (cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_ExpiredDate")) ? null :
                    new Date(
                            expiredDateValue = cursor.getLong(cursor
                                    .getColumnIndex("Purchased_Tickets_ExpiredDate"))))
            );

            // Single Ride/Train Single Ride fields and respective activation dates
            builder.setSingleMetroRide(
                !cursor.isNull(cursor
                    .getColumnIndex("Purchased_Tickets_IsSingleRide")) &&
                        cursor.getInt(
                                cursor.getColumnIndex("Purchased_Tickets_IsSingleRide")) == 1);
            builder.setSingleRideActivationDate(
                cursor.isNull(cursor
                    .getColumnIndex("Purchased_Tickets_SingleRideActivationDate")) ? null :
                        new Date(cursor.getLong(
                                cursor.getColumnIndex("Purchased_Tickets_SingleRideActivationDate"))));
            // A NULL flag counts as false, as for IsSingleRide above.
            builder.setSingleTrainRide(
                    !cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_IsTrainSingleRide")) &&
                            cursor.getInt(
                                    cursor.getColumnIndex(
                                            "Purchased_Tickets_IsTrainSingleRide")) == 1);
            builder.setTrainSingleRideActivationDate(
                    cursor.isNull(cursor
                            .getColumnIndex("Purchased_Tickets_TrainSingleRideActivationDate")) ? null :
                            new Date(cursor.getLong(
                                    cursor.getColumnIndex(
                                            "Purchased_Tickets_TrainSingleRideActivationDate"))));


            // check the db ticket state against the expected state
            int dbState = cursor.getInt(cursor
                    .getColumnIndex("Purchased_Tickets_TicketState"));
            boolean isActive = cursor
                    .getInt(cursor.getColumnIndex("Purchased_Tickets_IsActive")) == 1;
            // State is recomputed from stored dates rather than taken from the TicketState column:
            // active tickets from the expiry timestamp, others from the purchase timestamp plus
            // ExpirationDays. Because purchasedDateValue, expiredDateValue and expirationDaysValue
            // keep their last non-NULL value, a row with NULL ExpiredDate is judged by the
            // previous row's expiry, and a first row with NULLs uses 0.
            TicketStateEnum currentState = isActive ? TicketValidity
                    .ticketStateAt(expiredDateValue) : TicketValidity
                    .ticketStateAfterDays(purchasedDateValue,
                            expirationDaysValue);
            // Reading has a side effect: a row whose stored state differs from the recomputed one
            // is rewritten at once, inside any transaction the caller holds.
            if (dbState != currentState.getStateId()) {
                updateTicketState(db, currentState.getStateId(),
                        purchasedTicketIdValue);
            }

            // NULL SaleId and NULL TransferStatus both become 0; the 0 status still goes through
            // transferStateFromId.
            builder.setSaleId(cursor.isNull(cursor.getColumnIndex("Purchased_Tickets_SaleId")) ? 0 :
                cursor.getLong(cursor
                            .getColumnIndex("Purchased_Tickets_SaleId")));
            builder.setTransferState(
                    TicketValidity.transferStateFromId(
                            cursor.isNull(cursor
                                    .getColumnIndex("Purchased_Tickets_TransferStatus")) ? 0 :
                    cursor
                            .getInt(cursor
                                    .getColumnIndex("Purchased_Tickets_TransferStatus")
                            )
                    )
            );
            // The returned object carries the recomputed state, so it matches the row after the
            // update above, not the value first read.
            builder.setTicketState(TicketValidity
                    .ticketStateFromId(currentState.getStateId()));

            result.add(builder.getTicket());
        } while (cursor.moveToNext());

        return result;
    }

    /**
     * Function to get the purchased ticket having the specified ID.
     * @return the purchased ticket object with the specified ID
     * @throws TicketNotFoundException
     * @throws NoStoredTicketsException
     * @throws AccountDeferredException
     */
    public static PurchasedTicket getPurchasedTicket(
            DatabaseHelper db, long purchasedTicketId) throws
            AccountDeferredException, NoStoredTicketsException,
            TicketNotFoundException {
        Cursor cursor = null;
        PurchasedTicket result = null;
        try {
            cursor = db.queryAllWhere("Purchased_Tickets",
                    new String[] { "Purchased_Tickets_PurchasedTicketId" },
                    new String[] { Long.toString(purchasedTicketId) });
            List<PurchasedTicket> tickets = readPurchasedTickets(db, cursor);
            // readPurchasedTickets throws instead of returning an empty list, so index 0 exists;
            // if several rows share the ID only the first is returned.
            result = tickets.get(0); // get the first matching item
        } catch (NoStoredTicketsException e) {
            throw new TicketNotFoundException(); // convert the exception since we searched by ID
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            // A failing query, unlike a missing row, is reported as NoStoredTicketsException.
            throw new NoStoredTicketsException();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Activate the specified ticket.
     *
     * @param purchasedTicketId
     *            ID of the ticket to activate
     * @param currentLatitude
     *            the latitude of the current device position
     * @param currentLongitude
     *            the longitude of the current device position
     * @param isUserToActivate
     *            true to also store the activation in the purchased tickets table
     * @return the modified purchasedTicket object
     * @throws TicketNotFoundException
     * @throws TicketCanNotBeActivatedException
     * @throws NoStoredTicketsException
     * @throws AccountDeferredException
     * @throws OfflineActivationDisabledException
     */
    public static PurchasedTicket activateTicket(DatabaseHelper db,
            long purchasedTicketId, double currentLatitude,
            double currentLongitude, boolean isUserToActivate) throws
            AccountDeferredException, NoStoredTicketsException,
            OfflineActivationDisabledException,
            TicketCanNotBeActivatedException,
            TicketNotFoundException {
        // Throws only when the device is offline and isOnlineActivationDisabled returns false; an
        // online device always passes. This runs before the transaction begins.
        if (!ConnectivityChecker.isOnline(APIProvider.getContext()) &&
                !TicketingConfig.isOnlineActivationDisabled(APIProvider.getContext()))
            throw new OfflineActivationDisabledException();
        long activatedAt = 0;
        // Reading the ticket, any state rewrite during that read, the optional ticket update and
        // the offline record all share this transaction, marked successful only at the end.
        db.beginTransaction();
        // Get ticket
        Cursor cursor = db.queryAllWhere("Purchased_Tickets",
                new String[] { "Purchased_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) });
        PurchasedTicketBuilder builder = new PurchasedTicketBuilder();
        // A missing row surfaces here as NoStoredTicketsException, not TicketNotFoundException,
        // and readPurchasedTickets closes the cursor in that case.
        List<PurchasedTicket> tickets = readPurchasedTickets(db, cursor);
        builder.setTicket(tickets.get(0)); // get the first matching item
        cursor.close();
        // Activation time comes from ServerTime, not the device clock; the start-date check and
        // both stored dates use it.
        activatedAt = ServerTime.getServerTime(0);

        if (builder.getTicket() == null)
            throw new TicketNotFoundException();

        // Uses the state recomputed on read, so a ticket whose stored state is stale is judged by
        // its dates.
        if (builder.getTicket().getTicketState() != TicketStateEnum.INACTIVE)
            throw new TicketCanNotBeActivatedException(builder.getTicket()
                    .getTicketState());

        // Check if the ticket is activatable at the current moment:
        // If there is a start date and we haven't reached it yet, the ticket can't be activated.
        if (builder.getTicket().getStartDate() != null &&
                builder.getTicket().getStartDate().after(new Date(activatedAt)))
            throw new TicketCanNotBeActivatedException(DateFormatter.format(builder.getTicket().getStartDate(), "yyyy/MM/dd HH:mm:ss"));

        long expiredDate = 0;

        // Then update current date and related expiry
        expiredDate = TicketValidity.computeExpiry(builder.getTicket()
                .getTimeOfValidity(), builder.getTicket()
                .getPeriodOfValidity(), builder.getTicket().getEndDate());

        builder.setActivationTime(new Date(activatedAt));
        builder.setExpireDate(new Date(expiredDate));
        builder.setTicketState(TicketStateEnum.ACTIVE);

        // Without isUserToActivate only the returned object and the offline record show the
        // activation; the Purchased_Tickets row keeps its previous values.
        if (isUserToActivate) {
            // Insert activation flags in DB
            final ContentValues values = new ContentValues();
            values.put("Purchased_Tickets_ActivatedDate", activatedAt);
            values.put("Purchased_Tickets_ExpiredDate", expiredDate);
            values.put("Purchased_Tickets_TicketState", TicketStateEnum.ACTIVE.getStateId());
            // Stored as 1, which readPurchasedTickets compares with 1 to choose expiry-based
            // state.
            values.put("Purchased_Tickets_IsActive", true);

            // Update database
            db.update("Purchased_Tickets", values,
                new String[] { "Purchased_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) });
        }

        // Written whether or not isUserToActivate is set, so every activation appears in
        // getOfflineActivatedTickets.
        insertOfflineActivation(db, purchasedTicketId, activatedAt, expiredDate,
                currentLatitude, currentLongitude);
        db.markTransactionSuccessful();
        db.endTransaction();
        return builder.getTicket();
    }

    /**
     * Update the state of the ticket with the specified ID.
     * @param stateId the new state ID
     * @param purchasedTicketId the ID of the ticket to update
     */
    private static void updateTicketState(DatabaseHelper db, int stateId,
            long purchasedTicketId) {
        // Only the state column changes; the dates that produced the state stay as stored.
        final ContentValues values = new ContentValues();
        values.put("Purchased_Tickets_TicketState", stateId);
        db.update("Purchased_Tickets", values,
                new String[] { "Purchased_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) });
    }

    /**
     * Set single ride offline activation info.
     * @param db the database to operate on
     * @param purchasedTicketId The ID of the purchased ticket
     * @param activationDate The date/time of the single ride activation
     */
    public static void setOfflineSingleRideActivation(DatabaseHelper db, long purchasedTicketId, long activationDate) {
        // This CREATE statement is repeated in insertOfflineActivation and
        // setOfflineTrainSingleRideActivation; whichever runs first defines the table, so the
        // three must stay identical.
        if (!db.tableExists("Offline_Activated_Tickets"))
            db.execute("CREATE TABLE " + "Offline_Activated_Tickets" + " (" +
                "Offline_Activated_Tickets_PurchasedTicketId" + " INTEGER PRIMARY KEY, " +
                "Offline_Activated_Tickets_Latitude" + " TEXT, " +
                "Offline_Activated_Tickets_Longitude" + " TEXT, " +
                "Offline_Activated_Tickets_ExpiredDate" + " INTEGER, " +
                "Offline_Activated_Tickets_ActivatedDate" + " INTEGER, " +
                "Offline_Activated_Tickets_SingleRideActivationDate" + " INTEGER, " +
                "Offline_Activated_Tickets_TrainSingleRideActivationDate" + " INTEGER" +
                ");");

        final ContentValues values = new ContentValues();
        values.put("Offline_Activated_Tickets_PurchasedTicketId", purchasedTicketId);
        values.put("Offline_Activated_Tickets_SingleRideActivationDate", activationDate);

        // The update and the insert commit together; the table creation above runs outside this
        // transaction.
        db.beginTransaction();
        // Update-then-insert keeps one row per ticket ID, the primary key. A new row holds only
        // the ID and this date; the other columns stay NULL and read back as null dates and 0
        // coordinates.
        if (db.update("Offline_Activated_Tickets", values,
                new String[] { "Offline_Activated_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) }) == 0) {
            db.insert("Offline_Activated_Tickets", values);
        }
        db.markTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Insert the offline activation of a ticket into the database.
     * @param purchasedTicketId ID of the purchased ticket
     * @param activatedDate activation date
     * @param expiredDate expiration date
     * @param latitude the latitude of the current device position
     * @param longitude the longitude of the current device position
     */
    public static void insertOfflineActivation(DatabaseHelper db,
                                               long purchasedTicketId,
                                               long activatedDate, long expiredDate,
                                               double latitude, double longitude) {
        // Create table
        if (!db.tableExists("Offline_Activated_Tickets"))
            db.execute("CREATE TABLE " + "Offline_Activated_Tickets" + " (" +
                    "Offline_Activated_Tickets_PurchasedTicketId" + " INTEGER PRIMARY KEY, " +
                    "Offline_Activated_Tickets_Latitude" + " TEXT, " +
                    "Offline_Activated_Tickets_Longitude" + " TEXT, " +
                    "Offline_Activated_Tickets_ExpiredDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_ActivatedDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_SingleRideActivationDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_TrainSingleRideActivationDate" + " INTEGER" +
                    ");");

        // Write information
        final ContentValues values = new ContentValues();
        // A plain insert, unlike the update-then-insert of the single-ride setters; the ticket ID
        // is the primary key, so a second row for the same ID conflicts with it.
        values.put("Offline_Activated_Tickets_PurchasedTicketId", purchasedTicketId);
        values.put("Offline_Activated_Tickets_ActivatedDate", activatedDate);
        values.put("Offline_Activated_Tickets_ExpiredDate", expiredDate);
        // Doubles go into TEXT columns and are read back with getDouble.
        values.put("Offline_Activated_Tickets_Latitude", latitude);
        values.put("Offline_Activated_Tickets_Longitude", longitude);
        db.insert("Offline_Activated_Tickets", values);
    }

    /**
     * Remove expired tickets from the database.
     * @return the result of the delete operation
     * @throws NoStoredTicketsException
     * @throws AutomaticLogoutException
     * @throws AccountDeferredException
     */
    public static int deleteExpiredTickets(DatabaseHelper db) throws
            AccountDeferredException, AutomaticLogoutException,
            NoStoredTicketsException {
        db.beginTransaction();
        // checkSession reads every ticket and rewrites stale states inside this transaction, so
        // tickets that have just passed expiry are already EXPIRED when the delete runs. It also
        // throws on automatic logout, a deferred account or an empty table.
        checkSession(db);
        int result = db.delete("Purchased_Tickets",
                new String[] { "Purchased_Tickets_TicketState" },
                new String[] { Integer.toString(TicketStateEnum.EXPIRED.getStateId()) }, null);
        db.markTransactionSuccessful();
        db.endTransaction();
        return result;
    }

    /**
     * Set train single ride offline activation info.
     * @param db the database to operate on
     * @param purchasedTicketId The ID of the purchased ticket
     * @param activationDate The date/time of the train single ride activation
     */
    public static void setOfflineTrainSingleRideActivation(DatabaseHelper db, long purchasedTicketId, long activationDate) {
        // Same schema as in setOfflineSingleRideActivation; keep the three copies identical.
        if (!db.tableExists("Offline_Activated_Tickets"))
            db.execute("CREATE TABLE " + "Offline_Activated_Tickets" + " (" +
                    "Offline_Activated_Tickets_PurchasedTicketId" + " INTEGER PRIMARY KEY, " +
                    "Offline_Activated_Tickets_Latitude" + " TEXT, " +
                    "Offline_Activated_Tickets_Longitude" + " TEXT, " +
                    "Offline_Activated_Tickets_ExpiredDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_ActivatedDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_SingleRideActivationDate" + " INTEGER, " +
                    "Offline_Activated_Tickets_TrainSingleRideActivationDate" + " INTEGER" +
                    ");");

        final ContentValues values = new ContentValues();
        values.put("Offline_Activated_Tickets_PurchasedTicketId", purchasedTicketId);
        values.put("Offline_Activated_Tickets_TrainSingleRideActivationDate", activationDate);
        db.beginTransaction();
        // An existing row keeps its other columns and gains only this date; otherwise a row with
        // just the ID and this date is inserted.
        if (db.update("Offline_Activated_Tickets", values,
                new String[] { "Offline_Activated_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) }) == 0) {
            db.insert("Offline_Activated_Tickets", values);
        }
        db.markTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Delete all stored purchased tickets.
     * @return the count of deleted tickets
     */
    public static int deletePurchasedTickets(DatabaseHelper db) {
        // A missing table counts as zero deleted and opens no transaction.
        if(!db.tableExists("Purchased_Tickets")) return 0;
        db.beginTransaction();
        int count = db.delete("Purchased_Tickets", null, null, null);
        db.markTransactionSuccessful();
        db.endTransaction();
        return count;
    }

    /**
     * Save the single ride activation date of an already inserted purchased ticket.
     * @param db the database to operate on
     * @param activationDate activation date/time to save
     * @param purchasedTicketId ID of the purchased ticket
     */
    public static void setSingleRideActivationDate(DatabaseHelper db, long activationDate, long purchasedTicketId) {

        // Write information
        final ContentValues values = new ContentValues();
        values.put("Purchased_Tickets_SingleRideActivationDate", activationDate);
        // The ticket update commits in its own transaction before the offline record is written in
        // a second one; if no ticket has this ID the update changes nothing, but the offline
        // record is still written.
        db.beginTransaction();
        db.update("Purchased_Tickets", values,
                new String[] { "Purchased_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) });
        db.markTransactionSuccessful();
        db.endTransaction();

        // Write offline activation
        setOfflineSingleRideActivation(db, purchasedTicketId, activationDate);
    }

    /**
     * Get a list of all the tickets currently stored and activated offline.
     * @return the list of stored offline activation tickets that need to be synchronized
     * @throws NoTicketsToUploadException
     */
    public static List<PurchasedTicketRecord> getOfflineActivatedTickets(DatabaseHelper db)
            throws NoTicketsToUploadException {
        Cursor cursor = null;
        List<PurchasedTicketRecord> result = null;
        try {
            // A failing query and an empty table both surface as NoTicketsToUploadException, so
            // callers never receive an empty list.
            cursor = db.queryTable("Offline_Activated_Tickets");
            result = readOfflineActivatedTickets(cursor);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            throw new NoTicketsToUploadException();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Save the train single ride activation date of an already inserted purchased ticket.
     * @param db the database to operate on
     * @param activationDate activation date/time to save
     * @param purchasedTicketId ID of the purchased ticket
     */
    public static void setTrainSingleRideActivationDate(DatabaseHelper db, long activationDate, long purchasedTicketId) {

        // Write information
        final ContentValues values = new ContentValues();
        values.put("Purchased_Tickets_TrainSingleRideActivationDate", activationDate);
        // Same two-step order as setSingleRideActivationDate: ticket row first, then the offline
        // record in a separate transaction.
        db.beginTransaction();
        db.update("Purchased_Tickets", values,
                new String[] { "Purchased_Tickets_PurchasedTicketId" },
                new String[] { Long.toString(purchasedTicketId) });
        db.markTransactionSuccessful();
        db.endTransaction();

        // Write offline activation
        setOfflineTrainSingleRideActivation(db, purchasedTicketId, activationDate);
    }

    /**
     * Function to get all the purchased tickets.
     */
    public static List<PurchasedTicket> getPurchasedTickets(DatabaseHelper db)
            throws AccountDeferredException, AutomaticLogoutException,
            NoStoredTicketsException {
        // Checked before any database access, so a logged-out session reaches neither the ticket
        // data nor the state rewrites.
        if (AutomaticLogout.checkAutomaticLogout(APIProvider.getContext()))
            throw new AutomaticLogoutException();
        Cursor cursor = null;
        List<PurchasedTicket> result = null;
        try {
            cursor = db.queryTable("Purchased_Tickets");
            // Throws NoStoredTicketsException when the table is empty, unlike
            // getPurchasedTicketsByState.
            result = readPurchasedTickets(db, cursor);
        } catch (SQLiteException e) {
            Logger.error(e.getMessage());
            throw new NoStoredTicketsException();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Check if the app session is expired.
     */
    public static void checkSession(DatabaseHelper db)
            throws AccountDeferredException, AutomaticLogoutException,
            NoStoredTicketsException {
        // The list is discarded; only the exceptions and the state rewrites of this read take
        // effect.
        TicketDao.getPurchasedTickets(db);
    }
}
