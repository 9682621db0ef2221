package sdk;

import resources.BooleanResources;
import resources.StringResources;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import app.account.AccountDeletionRequest;
import app.account.AccountLoginRequest;
import app.account.AutomaticLogout;
import app.account.FiscalDataRequest;
import app.account.UserDataRequest;
import app.account.UserDetailsChangeRequest;
import app.account.UserPhotoRequest;
import app.account.UserSession;
import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.TicketingConfig;
import flashpass.FlashPassStore;
import app.secure.CryptoUtils;
import app.secure.DeviceIdManager;
import app.servertime.ServerTimeRequest;
import update.UpdateRequest;

import common.CommunicationResponse;
import common.ConnectivityChecker;
import util.Logger;

import ticketing.TicketDao;
import ticketing.TicketSync;
import ticketing.TicketValidity;

import exceptions.AccountDeferredException;
import exceptions.AutomaticLogoutException;
import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoFlashPassAnimationsException;
import exceptions.NoStoredTicketsException;
import exceptions.NoUserLoggedException;
import exceptions.OfflineActivationDisabledException;
import exceptions.SDKNotInitializedException;
import exceptions.TicketCanNotBeActivatedException;
import exceptions.TicketNotFoundException;

import java.util.List;

import lombok.SneakyThrows;

import modules.AtacPurchaseModule.AttackPurchaseDataManagers.PurchaseProcessException;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.PurchaseUrlBuilder;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketSelectionDataManager;
import modules.AtacPurchaseModule.AttackPurchaseDataManagers.TicketPurchaseTask;
import modules.flashPassManagerModule.FlashPassAnimData.FlashPassAnimation;
import modules.ticketManagerModule.TicketData.PurchasedTicket;
import modules.userAccountManagerModule.UserData.User;

/**
 * APIProvider is the central class of the SDK.
 * It allows the user to access the SDKs functionality and takes care of all the necessary configuration.
 */
public class APIProvider {

    /**
     * the singleton
     */
    private static APIProvider instance = null;
    /**
     * Set by the constructor and cleared by close(). Methods that go through getContext() fail
     * with SDKNotInitializedException while it is null. Methods that read the field directly pass
     * its current value, null included, on to the callee.
     */
    private static Context context;

    /**
     * The private constructor as this class is a singleton
     *
     * @param context the application's context
     */
    private APIProvider(Context context) {
        //sets log activation, depending on the library resources
        Logger.setEnabled(
                context.getResources().getBoolean(BooleanResources.loggingEnabled)
        );
        APIProvider.context = context;
    }

    /**
     * initializes the library and creates a singleton instance
     *
     * @param context     the application's context (e.g. from the main activity)
     * @param resellerID  the users reseller ID
     * @param resellerKey the users reseller key
     * @throws IncorrectDeviceIDException
     * @throws NoFlashPassAnimationsException
     * @throws SDKNotInitializedException
     */
    public static APIProvider init(Context context, String resellerID, String resellerKey) throws IncorrectDeviceIDException, NoFlashPassAnimationsException, SDKNotInitializedException {

        // An existing instance is kept, so the constructor runs only on the first call after start
        // or close(). It sets up logging and the static context only then. Later calls reconfigure
        // TicketingConfig and the device id with the new context, but the static context stays the
        // one from the first call.
        if (instance == null)
            instance = new APIProvider(context);

        try {
            TicketingConfig.saveCredentials(context, resellerID, resellerKey);
            DeviceIdManager.verifyDeviceId(context);
            // Today's animation is fetched during init so that init fails, and the SDK is closed,
            // when none is stored for the current date. It reads the context through getContext(),
            // which the constructor has already set.
            getFlashPassForToday();
        } catch (SDKNotInitializedException e) {
            close();
            throw e;
        } catch (NoFlashPassAnimationsException e) {
            close();
            throw e;
        } catch (IncorrectDeviceIDException e) {
            // logOut reads the static context, so it has to run before close() clears that field.
            // The device id removal uses the context argument instead.
            DatabaseHelper.getInstance(context).dropTableIfExists("DeviceID");
            logOut(null);
            close();
            throw e;
        }
        return instance;
    }

    /**
     * initializes the library and creates a singleton instance
     *
     * @param context     the application's context (e.g. from the main activity)
     * @param resellerID  the users reseller ID
     * @param resellerKey the users reseller key
     * @param uiHandler   the ui thread handler
     * @return the singleton APIProvider instance
     */
    public static APIProvider init(Context context, String resellerID, String resellerKey, Handler uiHandler) {

        MessageSender msgSender = new MessageSender(uiHandler);

        try {
            init(context, resellerID, resellerKey);

            // Each handler method tags its messages with its own numeric code so the UI can tell
            // replies apart; init uses 0.
            msgSender.send(
                    CommunicationResponse.resourceMessage
                            (APIResponse.REQUEST_INIT, APIProvider.context, StringResources.sdkInitialized)
            );
        } catch (SDKNotInitializedException | NoFlashPassAnimationsException | IncorrectDeviceIDException e) {
            msgSender.send
                    (CommunicationResponse.error(APIResponse.REQUEST_INIT, e));
            // For these exceptions the inner init has already closed the SDK, and this second
            // close leaves the same cleared state. The returned instance is then null.
            close();
        }

        return instance;
    }

    /**
     * initializes the library without retrieving the FlashPass animation for today,
     * then starts an update request
     *
     * @param context     the application's context (e.g. from the main activity)
     * @param resellerID  the user's reseller id
     * @param resellerKey the user's reseller key
     * @param uiHandler   the ui handler
     * @return the singleton instance of APIProvider
     */
    public static APIProvider initAndUpdate(Context context, String resellerID, String resellerKey, Handler uiHandler) {

        // Unlike init, this always replaces any existing instance. It does not fetch today's
        // FlashPass animation, so a missing animation does not stop the update.
        instance = new APIProvider(context);
        MessageSender msgSender = new MessageSender(uiHandler);

        try {
            TicketingConfig.saveCredentials(context, resellerID, resellerKey);
            DeviceIdManager.verifyDeviceId(context);
        } catch (SDKNotInitializedException e) {
            close();
            msgSender.send
                    (CommunicationResponse.error(APIResponse.REQUEST_INIT_AND_UPDATE, e));
            // close() has just cleared the instance, so callers receive null on this path.
            return instance;
        } catch (IncorrectDeviceIDException e) {
            try {
                DatabaseHelper.getInstance(context).dropTableIfExists("DeviceID");
            } catch (SDKNotInitializedException e1) {
                e1.printStackTrace();
            }
            // logOut reads the static context, so it runs before close() clears it.
            logOut(null);
            close();
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_INIT_AND_UPDATE, e)
            );
            return instance;
        }

        // Init-and-update reports under code 1 both for failures and for the start of the update.
        // The status message is sent before the update request runs.
        msgSender.send(
                CommunicationResponse.statusMessage
                        (APIResponse.REQUEST_INIT_AND_UPDATE, APIProvider.context, StringResources.updateStarted, APIResponse.TASK_INFO)
        );
        new UpdateRequest
                (APIResponse.REQUEST_INIT_AND_UPDATE, context, msgSender).start();

        return instance;
    }

    /**
     * Closes the library
     */
    public static void close() {
        // Only the static references are cleared. The session, the stored tickets and the stored
        // device id stay as they are.
        instance = null;
        context = null;
    }

    /**
     * The message is built from the context argument because the static one has just been cleared.
     */
    public static void close(Context context, Handler uiHandler) {
        instance = null;
        APIProvider.context = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        msgSender.send(
                CommunicationResponse.resourceMessage
                        (APIResponse.REQUEST_CLOSE, context, StringResources.sdkClosed)
        );
    }

    /**
     * Deletes all the tickets that expired
     *
     * @return the number of deleted tickets
     */
    public static int deleteAllExpiredTickets() throws AccountDeferredException, AutomaticLogoutException, NoStoredTicketsException {
        // The expired tickets are deleted through the database reached with the static context.
        // The count returned is whatever the DAO reports.
        return TicketDao.deleteExpiredTickets(DatabaseHelper.getInstance(context));
    }

    /**
     * Deletes all the tickets that expired
     *
     * @param uiHandler the ui thread handler
     * @return the number of deleted tickets
     */
    public static int deleteAllExpiredTickets(Handler uiHandler) {

        // Stays 0 when an error is reported, so a result of 0 alone does not tell success from
        // failure.
        int numOfTicketsDeleted = 0;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            numOfTicketsDeleted = deleteAllExpiredTickets();
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, numOfTicketsDeleted + " tickets removed")
            );
        } catch (SDKNotInitializedException | NoStoredTicketsException | AccountDeferredException | NoUserLoggedException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_DELETE_ALL_EXPIRED_TICKETS, e)
            );
        }
        return numOfTicketsDeleted;
    }

    /**
     * Returns the flash animation corresponding to the current date
     *
     * @return the FlashPassAnimation containing the resources for showing the flash animation
     * @throws SDKNotInitializedException
     * @throws NoFlashPassAnimationsException
     */
    public static FlashPassAnimation getFlashPassForToday() throws NoFlashPassAnimationsException {
        return FlashPassStore.getForToday(DatabaseHelper.getInstance(getContext()));
    }

    /**
     * Returns the flash animation corresponding to the current date
     *
     * @param uiHandler the UI thread handler
     * @return the FlashPassAnimation containing the resources for showing the flash animation
     */
    public static FlashPassAnimation getFlashPassForToday(Handler uiHandler) {

        FlashPassAnimation flashPassAnim = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            flashPassAnim = getFlashPassForToday();
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_FLASH_PASS_FOR_TODAY, flashPassAnim.getShapeName(context) + " " + flashPassAnim.getColorName(context))
            );
        } catch (SDKNotInitializedException | NoFlashPassAnimationsException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_FLASH_PASS_FOR_TODAY, e)
            );
        }

        // Null when an error was reported instead of an animation.
        return flashPassAnim;
    }

    /**
     * Returns the context set during init
     *
     * @return the corresponding context object
     * @throws SDKNotInitializedException
     */
    @SneakyThrows
    public static Context getContext() {
        // @SneakyThrows lets SDKNotInitializedException leave this method without a throws clause.
        // Every caller can therefore fail with it, even when its own signature does not declare
        // it.
        Context result = context;
        if (result == null) {
            throw new SDKNotInitializedException();
        }
        return result;
    }

    /**
     * Returns the device id value set during init
     *
     * @throws IncorrectDeviceIDException
     */
    public static String getDeviceId() throws IncorrectDeviceIDException {
        return DeviceIdManager.getDeviceId(getContext());
    }

    public static void getFiscalInformationForUser(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            // The session's stored password is sent with the request, so the user is not asked for
            // it. getUserAccount() is called twice and reads the session each time.
            new FiscalDataRequest(APIResponse.REQUEST_GET_FISCAL_INFORMATION, context, msgSender).setUserId(getUserAccount().getId())
                    .setUserToken(getUserAccount().getPassword())
                    .downloadFiscalData();
        } catch (InvalidParametersException | SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_FISCAL_INFORMATION, e)
            );
        }
    }

    /**
     * Returns a String representing the library version in use
     *
     * @param context the application context
     */
    public static String getLibraryVersion(Context context) {
        return context.getResources().getString(StringResources.libraryVersion);
    }

    /**
     * Returns the purchase url for the given language
     *
     * @param uiHandler the UI thread's handler
     * @param language  the url customization
     */
    public static String getPurchaseURL(Handler uiHandler, Language language) {
        String urlList = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            urlList = getPurchaseURL(language);
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_PURCHASE_URL, urlList)
            );
        } catch (SDKNotInitializedException | NoUserLoggedException | InvalidParametersException | PurchaseProcessException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_PURCHASE_URL, e)
            );
        }

        return urlList;
    }

    /**
     * Returns the url used to purchase tickets
     *
     * @param language the url customization
     */
    public static String getPurchaseURL(Language language) {
        String result;
        PurchaseUrlBuilder urlBuilder = new PurchaseUrlBuilder(context);
        // The language is sent as its enum name, "ENG" or "ITA", because Language does not
        // override toString(). A null language fails with NullPointerException. A logged-in user
        // is required for the user id.
        result = urlBuilder.setUserId(APIProvider.getUserAccount().getId()).setLang(language.toString()).setSessionId(TicketSelectionDataManager.generateGuid(context)).build();
        return result;
    }

    /**
     * Returns the resellerID set during init
     */
    public static String getResellerID() {
        // Reads the field directly, so no initialization check happens here.
        return TicketingConfig.getResellerId(context);
    }


    /**
     * Returns the resellerKey
     */
    public static String getResellerKey() {
        return TicketingConfig.getResellerKey(context);
    }

    public static void getServerTime(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            ServerTimeRequest stRequest = new ServerTimeRequest(APIResponse.REQUEST_GET_SERVER_TIME, context, msgSender);
            stRequest.requestTime();
        } catch (SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_SERVER_TIME, e)
            );
        }
    }

    /**
     * Returns the validity in seconds, for this instance, that was set during initialization
     */
    public static int getTicketInstanceValidityTimeInSeconds() {
        // Goes through getContext(), so it throws SDKNotInitializedException before init or after
        // close().
        return TicketingConfig.getInstanceValidityTime(getContext());
    }

    /**
     * Returns a TicketStateEnum given its numeric identification number
     */
    public static PurchasedTicket.TicketStateEnum getTicketStateByID(int id) {
        return TicketValidity.ticketStateFromId(id);
    }

    /**
     * Obtains a ticket token from the server
     *
     * @param uiHandler the ui thread handler
     */
    public static void getTicketToken(Handler uiHandler) {
        TicketPurchaseTask purchaseTask;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            purchaseTask = new TicketPurchaseTask(APIResponse.REQUEST_GET_TICKET_TOKEN, context, msgSender);
            purchaseTask.setUserId(APIProvider.getUserAccount().getId()).setSessionId(TicketSelectionDataManager.getGuid(context)).execute();
        } catch (SDKNotInitializedException | NoUserLoggedException | IncorrectPasswordException | PurchaseProcessException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_TICKET_TOKEN, e)
            );
        }

    }

    /**
     * Returns whether there is an instance of the APIProvider class
     */
    public static boolean doesInstanceExist() {
        return (instance != null);
    }

    /**
     * Retrieves the locally stored purchased tickets, synchronously
     *
     * @return a list of the purchased tickets
     * @throws AccountDeferredException
     * @throws AutomaticLogoutException
     * @throws NoStoredTicketsException
     */
    public static List<PurchasedTicket> getStoredPurchasedTickets() throws AccountDeferredException, AutomaticLogoutException, NoStoredTicketsException {
        List<PurchasedTicket> result;
        result = TicketDao.getPurchasedTickets(DatabaseHelper.getInstance(context));
        return result;
    }

    /**
     * Retrieves the stored tickets
     *
     * @param uiHandler the UI handler
     * @return a list of the purchased ticket
     */
    public static List<PurchasedTicket> getStoredPurchasedTickets(Handler uiHandler) {

        List<PurchasedTicket> purchasedTickets = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            purchasedTickets = getStoredPurchasedTickets();
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, "returned " + purchasedTickets.size() + " tickets")
            );
        } catch (SDKNotInitializedException | NoStoredTicketsException | AccountDeferredException | NoUserLoggedException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS, e)
            );
        }

        return purchasedTickets;
    }

    /**
     * Retrieves the stored tickets that are in a particular state, at this time
     *
     * @param state the current ticket state to search for
     * @return a list of the purchased tickets in a given state
     * @throws AccountDeferredException
     * @throws AutomaticLogoutException
     * @throws NoStoredTicketsException
     */
    public static List<PurchasedTicket> getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum state) throws AccountDeferredException, AutomaticLogoutException, NoStoredTicketsException {
        List<PurchasedTicket> result;
        // The automatic logout check comes before the query, so a session due for logout yields
        // AutomaticLogoutException instead of tickets. A null state fails on getStateId().
        if (AutomaticLogout.checkAutomaticLogout(getContext())) {
            throw new AutomaticLogoutException();
        }
        result = TicketDao.getPurchasedTicketsByState(DatabaseHelper.getInstance(context), state.getStateId());
        return result;
    }

    /**
     * Retrieves the stored tickets that are in a particular state, at this time
     *
     * @param uiHandler the ui thread handler
     * @return a list of the purchased tickets in a given state
     */
    public static List<PurchasedTicket> getStoredPurchasedTicketsWithState(PurchasedTicket.TicketStateEnum state, Handler uiHandler) {

        List<PurchasedTicket> purchasedTickets = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            purchasedTickets = getStoredPurchasedTicketsWithState(state);
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, "returned " + purchasedTickets.size() + " tickets")
            );
        } catch (SDKNotInitializedException | NoStoredTicketsException | AccountDeferredException | NoUserLoggedException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE, e)
            );
        }

        return purchasedTickets;
    }

    /**
     * Returns a ticket stored locally with a particular id
     * This is the DB id, not a user value!
     *
     * @param idSTO the DB id of the ticket
     * @return a PurchasedTicket object
     * @throws SDKNotInitializedException
     * @throws NoStoredTicketsException
     * @throws TicketNotFoundException
     * @throws AutomaticLogoutException
     */
    @SneakyThrows
    public static PurchasedTicket getTicketWithId(long idSTO) {
        // Automatic logout is checked before the lookup. @SneakyThrows lets this exception and the
        // lookup's checked exceptions leave undeclared, and the handler variant catches them.
        if (AutomaticLogout.checkAutomaticLogout(getContext())) {
            throw new AutomaticLogoutException();
        }
        return TicketDao.getPurchasedTicket(DatabaseHelper.getInstance(context), idSTO);
    }

    /**
     * Retrieves a specific ticket with a particular id
     *
     * @return a specific PurchasedTicket
     */
    public static PurchasedTicket getTicketWithId(long idSTO, Handler uiHandler) {

        PurchasedTicket purchasedTicket = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            purchasedTicket = getTicketWithId(idSTO);
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_TICKET_WITH_ID, "" + purchasedTicket.getTicketState() + ", " + purchasedTicket.getConcessionName() + " "
                                    + purchasedTicket.getTicketTypeName())
            );
        } catch (SDKNotInitializedException | NoStoredTicketsException | TicketNotFoundException | AccountDeferredException | NoUserLoggedException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_TICKET_WITH_ID, e)
            );
        }
        return purchasedTicket;
    }

    /**
     * Starts an update request
     *
     * @return the singleton instance of APIProvider
     */
    public static APIProvider update(Handler uiHandler) {

        // No initialization check is made here. The static context is passed as it is, and it is
        // null after close().
        MessageSender msgSender = new MessageSender(uiHandler);

        msgSender.send(
                CommunicationResponse.statusMessage
                        (APIResponse.REQUEST_UPDATE, context, StringResources.updateStarted, APIResponse.TASK_INFO)
        );
        new UpdateRequest
                (APIResponse.REQUEST_UPDATE, context, msgSender).start();

        return instance;
    }

    /**
     * Returns the currently logged user
     *
     * @throws NoUserLoggedException
     * @throws SDKNotInitializedException
     */
    @SneakyThrows
    public static User getUserAccount() {
        // The logged-in flag is checked before the session is read, so a missing user surfaces as
        // NoUserLoggedException. No automatic logout check is made here.
        if (!isLoggedIn())
            throw new NoUserLoggedException();
        return UserSession.getUser(PreferenceStore.getInstance(context));
    }

    /**
     * Returns the currently logged user Account
     *
     * @return the User Account object
     */
    public static User getUserAccount(Handler uiHandler) {

        User user = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            user = getUserAccount();
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_USER_ACCOUNT, user.getName())
            );
        } catch (NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_USER_ACCOUNT, e)
            );
        }

        return user;
    }

    /**
     * The photo is read from the stored session. Only the logged-in flag is checked, not automatic
     * logout.
     */
    public static Bitmap getUserPhoto() throws NoUserLoggedException {
        if (!isLoggedIn())
            throw new NoUserLoggedException();

        return UserSession.getUserPhoto(PreferenceStore.getInstance(context));
    }

    public static Bitmap getUserPhoto(Handler uiHandler) {

        Bitmap photo = null;
        MessageSender msgSender = new MessageSender(uiHandler);

        try {
            photo = getUserPhoto();
            msgSender.send(
                    CommunicationResponse.success
                            (APIResponse.REQUEST_GET_USER_PHOTO, "User photo retrieved")
            );
        } catch (SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_GET_USER_PHOTO, e)
            );
        }

        return photo;
    }

    /**
     * Check whether or not a User is currently logged
     */
    public static boolean isLoggedIn() {
        return UserSession.isLoggedIn(PreferenceStore.getInstance(context));
    }

    /**
     * Check whether or not a User is currently logged
     *
     * @param uiHandler the ui thread's handler
     */
    public static boolean isLoggedIn(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            // This variant treats a session due for automatic logout as logged out and reports an
            // error. The handler-less isLoggedIn() reads only the session flag and does not apply
            // this check.
            if (AutomaticLogout.checkAutomaticLogout(context)) {
                msgSender.send(
                        CommunicationResponse.error(APIResponse.REQUEST_IS_LOGGED_IN, new AutomaticLogoutException())
                );
                return false;
            }
            boolean isLoggedIn = UserSession.isLoggedIn(PreferenceStore.getInstance(context));
            msgSender.send(
                    CommunicationResponse.resourceMessage
                            (APIResponse.REQUEST_IS_LOGGED_IN, context, isLoggedIn ? StringResources.userLoggedIn : StringResources.userNotLogged)
            );
            return isLoggedIn;
        } catch (SDKNotInitializedException e) {
            // A missing initialization gets its dedicated response rather than a generic error,
            // and the result is false.
            msgSender.send(
                    CommunicationResponse.notInitialized(4)
            );
            return false;
        }
    }

    /**
     * Checks if the stored password for the current user has changed
     *
     * @param uiHandler the ui thread handler
     */
    public static void checkPasswordChange(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            // The server check runs only when the session flags it as needed. Otherwise a "not
            // needed" message is sent and no request is made.
            boolean shouldCheck = UserSession.isPasswordChangeRequested(PreferenceStore.getInstance(getContext()));
            if (shouldCheck) {
                User user = getUserAccount();
                AccountLoginRequest loginRequest = new AccountLoginRequest(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, context, msgSender);
                loginRequest.applyUser(user);
            } else {
                msgSender.send(
                        CommunicationResponse.resourceMessage
                                (APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, context, StringResources.passwordCheckNotNeeded)
                );
            }
        } catch (SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_CHECK_PASSWORD_CHANGE, e)
            );
        }

    }

    /**
     * Returns the forgot password service for a logged user, basically does the same of the forgotPassword request but without required the email obviously.
     * This service is reserved for the logged user, for logged off use the general forgotpassword service.
     *
     * @param uiHandler the ui thread handler
     */
    public static void forgotPasswordWhenLoggedIn(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            UserDataRequest dmr = new UserDataRequest(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_IN, context, msgSender);
            dmr.setUserId(getUserAccount().getId()).fetchUserData();
        } catch (SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_IN, e)
            );
        }
    }

    /**
     * Returns the forgot password service for a non-logged user. Sends out the email for password resetting.
     *
     * @param email     the user's email
     * @param uiHandler the ui thread handler
     */
    public static void forgotPasswordWhenLoggedOut(String email, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            UserDataRequest dmr = new UserDataRequest(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT, context, msgSender);
            dmr.setUserName(email).updateUserName();
        } catch (SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT, e)
            );
        }
    }

    /**
     * Logs in the currently provided user
     */
    public static void loginUser(String username, String password, Handler uiHandler) {
        // Nothing is caught here; every outcome is left to the request and its messages under code
        // 7.
        MessageSender msgSender = new MessageSender(uiHandler);
        AccountLoginRequest loginRequest = new AccountLoginRequest(APIResponse.REQUEST_LOGIN_USER, context, msgSender);
        loginRequest.setEmail(username).setPassword(password).login();
    }

    /**
     * Logs the user in on a new device
     */
    public static void loginUserWithNewDevice(String username, String password, String newPassword, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        AccountLoginRequest loginRequest = new AccountLoginRequest(APIResponse.REQUEST_LOGIN_USER_WITH_NEW_DEVICE, context, msgSender);
        loginRequest.setEmail(username).setPassword(password).setNewPassword(newPassword).loginWithNewDevice();
    }

    /**
     * Logs out the currently logged user
     */
    public static void logOut() {
        // Clears the session through both the preferences and the database, both reached through
        // the static context.
        UserSession.logOut(PreferenceStore.getInstance(context), DatabaseHelper.getInstance(context));
    }

    /**
     * Logs out the currently logged user
     *
     * @param uiHandler the ui thread handler
     */
    public static void logOut(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            logOut();
            msgSender.send(
                    CommunicationResponse.resourceMessage
                            (APIResponse.REQUEST_LOG_OUT, context, StringResources.userLoggedOut)
            );
        } catch (SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.notInitialized(5)
            );
        } catch (NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_LOG_OUT, e)
            );
        }

    }

    /**
     * Updates the correction factor
     *
     * @param uiHandler the ui thread handler
     */
    public static void updateCorrectionFactor(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            ServerTimeRequest stRequest = new ServerTimeRequest(APIResponse.REQUEST_UPDATE_CORRECTION_FACTOR, context, msgSender);
            stRequest.requestTimeCorrection();
        } catch (SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_UPDATE_CORRECTION_FACTOR, e)
            );
        }
    }

    /**
     * Registers a user using the provided credentials
     */
    public static void registerUser(String username, String userMail, String password, double latitude, double longitude, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        AccountLoginRequest loginRequest = new AccountLoginRequest(APIResponse.REQUEST_REGISTER_USER, context, msgSender);
        loginRequest.setUsername(username).setEmail(userMail).setPassword(password).setLatitude(latitude).setLongitude(longitude).register();
    }

    /**
     * Registers a user using the provided credentials, without a location
     */
    public static void registerUser(String username, String userMail, String password, Handler uiHandler) {
        // A registration without location sends 0.0 for both coordinates.
        registerUser(username, userMail, password, 0.0, 0.0, uiHandler);
    }

    /**
     * Activates a particular ticket
     *
     * @param idSTO     the ticket's id
     * @param uiHandler the ui thread's handler
     */
    public static PurchasedTicket activateTicketWithId(long idSTO, Handler uiHandler) {
        // Activation without location records 0.0 for both coordinates.
        return activateTicketWithId(idSTO, 0.0, 0.0, uiHandler);
    }

    /**
     * Downloads the tickets purchased by the logged user
     *
     * @param uiHandler the ui thread's handler
     */
    public static void downloadPurchasedTickets(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            TicketSync ts = new TicketSync(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, context, msgSender);
            ts.setUserId(APIProvider.getUserAccount().getId()).startPurchasedDownload();
        } catch (IncorrectPasswordException | NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_DOWNLOAD_PURCHASED_TICKETS, e)
            );
        }
    }

    /**
     * Activates a specific ticket with a particular id;
     * when online, the activated tickets are uploaded afterwards
     *
     * @param idSTO     the ticket's id
     * @param latitude
     * @param longitude
     * @param uiHandler the ui thread's handler
     */
    public static PurchasedTicket activateTicketWithId(long idSTO, double latitude, double longitude, Handler uiHandler) {
        PurchasedTicket purchasedTicket = null;
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            // When online, the ticket is activated with the last flag false and the activated
            // tickets are uploaded at once. That upload reports under code 24, and no code 23
            // success is sent on this path. When offline, the flag is true and the code 23 success
            // is sent here.
            if (ConnectivityChecker.isOnline(context)) {
                purchasedTicket = TicketDao.activateTicket(DatabaseHelper.getInstance(context), idSTO, latitude, longitude, false);
                // The same UI handler receives the upload's messages, so the caller sees code 24
                // replies after an online activation.
                uploadActivatedTickets(uiHandler);
            } else {
                purchasedTicket = TicketDao.activateTicket(DatabaseHelper.getInstance(context), idSTO, latitude, longitude, true);
                msgSender.send(
                        CommunicationResponse.success
                                (APIResponse.REQUEST_ACTIVATE_TICKET_ID, idSTO + ": " + purchasedTicket.getTicketState())
                );
            }

        } catch (SDKNotInitializedException | NoStoredTicketsException | TicketNotFoundException | TicketCanNotBeActivatedException
                | OfflineActivationDisabledException | AccountDeferredException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_ACTIVATE_TICKET_ID, e)
            );
        }

        return purchasedTicket;
    }

    /**
     * Uploads the activated tickets of the logged user
     */
    public static void uploadActivatedTickets(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            TicketSync ts = new TicketSync(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, context, msgSender);
            ts.setUserId(APIProvider.getUserAccount().getId()).startActivatedUpload();
        } catch (IncorrectPasswordException | NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_UPLOAD_ACTIVATED_TICKETS, e)
            );
        }
    }

    /**
     * Updates the ticket states according to tickets expiration dates.
     * Internet connection is not needed.
     *
     * @throws AccountDeferredException
     * @throws AutomaticLogoutException
     * @throws NoStoredTicketsException
     */
    public static void updateTicketStates() throws AccountDeferredException, AutomaticLogoutException, NoStoredTicketsException {
        TicketDao.checkSession(DatabaseHelper.getInstance(context));
    }

    /**
     * Updates the ticket states according to tickets expiration dates.
     * Internet connection is not needed.
     *
     * @param uiHandler the ui thread handler
     */
    public static void updateTicketStates(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            updateTicketStates();
            msgSender.send(
                    CommunicationResponse.resourceMessage
                            (APIResponse.REQUEST_UPDATE_TICKET_STATES, context, StringResources.ticketStatesUpdated)
            );
        } catch (NoStoredTicketsException | SDKNotInitializedException | AccountDeferredException | NoUserLoggedException | AutomaticLogoutException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_UPDATE_TICKET_STATES, e)
            );
        }
    }

    /**
     * Uploads the given photo as the current user photo
     */
    public static void uploadUserPhoto(Bitmap photoFile, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            UserPhotoRequest uploader = new UserPhotoRequest(APIResponse.REQUEST_UPLOAD_USER_PHOTO, context, msgSender);
            // Both the id and the stored password come from the session, so a user must be logged
            // in before any upload request is built.
            uploader.setUserId(getUserAccount().getId()).setAuthToken(getUserAccount().getPassword())
                    .setPhoto(photoFile).upload();
        } catch (NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_UPLOAD_USER_PHOTO, e)
            );
        }
    }

    public static void downloadUserPhoto(Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            UserPhotoRequest downloadRequest = new UserPhotoRequest(APIResponse.REQUEST_DOWNLOAD_USER_PHOTO, context, msgSender);
            downloadRequest.setUserId(getUserAccount().getId()).setAuthToken(getUserAccount().getPassword()).download();
        } catch (NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_DOWNLOAD_USER_PHOTO, e)
            );
        }
    }

    /**
     * Verifies the current user password with the one provided
     *
     * @throws NoUserLoggedException
     * @throws SDKNotInitializedException
     */
    public static boolean verifyPassword(String password) {
        User user = getUserAccount();
        boolean isPasswordOK = user.getPassword().equals(CryptoUtils.sha1Hex(user.getEmail() + password));

        if (!user.getEmail().toLowerCase().equals(user.getEmail()) && !isPasswordOK) {
            Logger.debug("Uppercase Email Retry at verifyPassword, retrying with the lowercase variant");
            isPasswordOK = user.getPassword().equals(CryptoUtils.sha1Hex(user.getEmail().toLowerCase() + password));
        }

        return isPasswordOK;
    }

    /**
     * Verifies the current user password with the one provided
     *
     * @param uiHandler the ui thread's handler
     * @return the result of the check
     */
    public static boolean verifyPassword(String password, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            boolean isPasswordOK = verifyPassword(password);
            msgSender.send(
                    CommunicationResponse.resourceMessage
                            (APIResponse.REQUEST_VERIFY_PASSWORD, context, isPasswordOK ? StringResources.passwordCorrect : StringResources.passwordIncorrect)
            );
            return isPasswordOK;
        } catch (NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_VERIFY_PASSWORD, e)
            );
        }
        // Reached only after an error message has been sent.
        return false;
    }

    /**
     * Change email of the logged user
     */
    public static void changeEmail(String newEmail, String userPassword, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            // Like the other profile changes and account deletion, this sends the password the
            // user has just typed. The photo and fiscal requests send the stored one instead.
            new UserDetailsChangeRequest(APIResponse.REQUEST_CHANGE_EMAIL, context, msgSender).setUserId(getUserAccount().getId())
                    .setEmail(newEmail).setCurrentPassword(userPassword).changeEmail();
        } catch (IncorrectPasswordException | NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_CHANGE_EMAIL, e)
            );
        }
    }

    /**
     * Change password of the logged user
     */
    public static void changePassword(String newPassword, String userPassword, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            new UserDetailsChangeRequest(APIResponse.REQUEST_CHANGE_PASSWORD, context, msgSender).setUserId(getUserAccount().getId())
                    .setNewPassword(newPassword).setCurrentPassword(userPassword).changePassword();
        } catch (IncorrectPasswordException | NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_CHANGE_PASSWORD, e)
            );
        }

    }

    /**
     * Change name of the logged user
     */
    public static void changeUserName(String newName, String password, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            new UserDetailsChangeRequest(APIResponse.REQUEST_CHANGE_USER_NAME, context, msgSender).setUserId(getUserAccount().getId())
                    .setNewEmail(newName).setCurrentPassword(password).changeDetails();
        } catch (IncorrectPasswordException | NoUserLoggedException | SDKNotInitializedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_CHANGE_USER_NAME, e)
            );
        }
    }

    /**
     * Deletes the current user account
     */
    public static void deleteUserAccount(String password, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            new AccountDeletionRequest(APIResponse.REQUEST_DELETE_USER_ACCOUNT, context, msgSender).setUserId(getUserAccount().getId())
                    .setPassword(password).deleteAccount();
        } catch (NoUserLoggedException | SDKNotInitializedException | IncorrectPasswordException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_DELETE_USER_ACCOUNT, e)
            );
        }

    }

    /**
     * Sets fiscal information for the current user
     */
    public static void setFiscalInformationForUser(String taxName, String taxCode, String vatNumber, String address, String city,
                                                   String postalCode, String countryCode, Handler uiHandler) {
        MessageSender msgSender = new MessageSender(uiHandler);
        try {
            new FiscalDataRequest(APIResponse.REQUEST_SET_FISCAL_INFORMATION, context, msgSender).setUserId(getUserAccount().getId())
                    .setUserToken(getUserAccount().getPassword())
                    .setTaxName(taxName)
                    .setTaxCode(taxCode)
                    .setVatNumber(vatNumber)
                    .setStreet(address)
                    .setCity(city)
                    .setPostalCode(postalCode)
                    .setCountry(countryCode)
                    .uploadFiscalData();
        } catch (InvalidParametersException | SDKNotInitializedException | NoUserLoggedException e) {
            msgSender.send(
                    CommunicationResponse.error(APIResponse.REQUEST_SET_FISCAL_INFORMATION, e)
            );
        }

    }

    /**
     * These constant names are used verbatim as the language value of the purchase URL.
     */
    public enum Language {ENG, ITA}

}
