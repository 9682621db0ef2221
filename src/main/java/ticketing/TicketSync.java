/*
 * Synchronizes tickets with the server in two steps: upload activated tickets, then download
 * purchased tickets. A start method checks automatic logout and the user id, then startStep
 * records the step in syncStep and posts the request through a new DownloadService with a callback
 * from createCallback. When the callback succeeds, it reads syncStep to choose a handler, and a
 * successful upload chains into the download step. setUserId must be called before either start
 * method, because a zero user id makes them throw NoUserLoggedException.
 */
package ticketing;

import android.content.Context;
import android.os.Bundle;

import core.communication.BaseCommunicationTask;
import core.communication.HttpRequestHelper;
import core.communication.DownloadService;

import exceptions.AccountSupersededException;
import exceptions.AutomaticLogoutException;
import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoTicketsToUploadException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.ticketManagerModule.TicketData.ActivatedTicketsUploadParser;
import modules.ticketManagerModule.TicketData.ClientIdRequestBuilder;
import modules.ticketManagerModule.TicketData.PurchasedTicketsDownloadParser;
import modules.ticketManagerModule.TicketData.PurchasedTicketsUploadBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AutomaticLogout;
import app.account.UserSession;

import common.CommunicationResponse;
import util.Logger;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.ServiceUrls;

import resources.StringResources;

import sdk.MessageSender;

/**
 * Task responsible for synchronizing purchased tickets and purchased ticket activation upload AND download.
 * Initially will upload activated tickets and consequently download the updated info on purchased tickets
 */
public class TicketSync extends BaseCommunicationTask {

    /**
     * Server-side user id sent in both request bodies; zero means no user and makes the start
     * methods throw.
     */
    private long userId;

    public TicketSync(int requestId, Context context, MessageSender sender) {
        super(requestId, context, sender);
    }

    /**
     * Downloads purchased tickets.
     */
    private void downloadPurchasedTickets() {

        try {
            DownloadService downloadService = new DownloadService();
            //create request body
            JSONObject object = ClientIdRequestBuilder.buildClientIdRequest(userId);
            //create request url
            String url = ServiceUrls.getPurchasedTicketsUrl(context);
            //build callback
            HttpRequestHelper.CallbackReceiver callback = createCallback();
            // The parser class is handed to the service so it can interpret the response before
            // the shared callback is invoked.
            downloadService.startPostRequest(context, object, url, PurchasedTicketsDownloadParser.class,
                    callback);

        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            // Failures while building the request are reported to receivers instead of thrown, so
            // no response arrives and the sync stops here.
            notifyMessageReceivers(requestId, e);
        }
    }

    /**
     * Uploads activated tickets.
     */
    private void uploadActivatedTickets() {
        try {
            DownloadService downloadService = new DownloadService();
            //create request body
            JSONObject object = PurchasedTicketsUploadBuilder.buildUploadObject(userId,
                    DatabaseHelper.getInstance(context));
            //create request url
            String url = ServiceUrls.getPurchasedTicketActivationUrl(context);
            //build callback
            HttpRequestHelper.CallbackReceiver callback = createCallback();
            // The upload body is built from the local database queue of activated tickets.
            downloadService.startPostRequest(context, object, url, ActivatedTicketsUploadParser.class,
                    callback);

        } catch (JSONException | SDKNotInitializedException | NoTicketsToUploadException | IncorrectDeviceIDException e) {
            // When the queue is empty, NoTicketsToUploadException lands here, so the sync ends
            // without reaching the download step.
            notifyMessageReceivers(requestId, e);
        }
    }

    /**
     * Starts the given step of the sync.
     *
     * @param step step to be initialized: 0 uploads activated tickets, 1 downloads purchased tickets.
     */
    @Override
    protected void startStep(int step) {
        // syncStep has to be set before the request starts, because the callback reads it when the
        // response arrives to pick the handler; any step other than 0 or 1 sets it but starts
        // nothing.
        syncStep = step;
        switch (step) {
            case 0:
                uploadActivatedTickets();
                break;
            case 1:
                downloadPurchasedTickets();
                break;
        }
    }

    /**
     * Sets the user id used by the sync requests.
     */
    public TicketSync setUserId(long userId) {
        this.userId = userId;
        // Returns this so the id can be set in the same expression that starts the sync.
        return this;
    }

    /**
     * If the user is logged in then start purchased ticket upload
     */
    public void startActivatedUpload() throws NoUserLoggedException {
        // The logout check runs before the user id check, so an expired session is reported even
        // when userId is zero.
        if (AutomaticLogout.checkAutomaticLogout(context)) {
            messageSender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }
        // isUserLogged throws for a zero id instead of returning false, so callers get the
        // exception rather than an error message.
        if (isUserLogged()) {
            startStep(0);
        } else {
            messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    private boolean isUserLogged() throws NoUserLoggedException {
        if (userId == 0) {
            throw new NoUserLoggedException();
        }
        return true;
    }

    /**
     * When upload is successful the offline activated tickets are removed from the DB
     * and the download of purchased tickets is started.
     *
     * @param resultData Server response
     */
    private void handleUploadResponse(Bundle resultData) {
        try {
            // Offline activated rows are deleted only after the server confirmed the upload, and
            // the count of deleted rows goes into the progress message.
            int removedRows = TicketDao
                    .deleteOfflineActivatedTickets(DatabaseHelper.getInstance(context));
            messageSender.send(CommunicationResponse.message(requestId, "uploaded "
                    + removedRows + " tickets"));
            // Chains the second step; syncStep becomes 1, so the same callback logic routes the
            // next response to handleDownloadResponse.
            startStep(1);

        } catch (SDKNotInitializedException e) {
            notifyMessageReceivers(requestId, e);
        }
    }

    public void startPurchasedDownload() throws NoUserLoggedException {
        // Same guard order as the upload entry, but this one skips the upload and goes straight to
        // step 1.
        if(AutomaticLogout.checkAutomaticLogout(context)){
            messageSender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }
        if (isUserLogged()) {
            startStep(1);
        } else {
            messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    private void handleDownloadResponse(Bundle resultData) {
        // A missing "response" key counts as failure because the default is false.
        if (resultData.getBoolean("response", false)) {
            // On success two messages are sent in order: sync completion first, then the purchased
            // tickets notice.
            messageSender.send(CommunicationResponse.success(requestId, context, StringResources.TICKET_SYNC));
            //broadcast populated purchased tickets
            messageSender.send(CommunicationResponse.success(requestId, context, StringResources.PURCHASED_TICKETS));
        } else {
            messageSender.send(CommunicationResponse.failure(requestId, context, StringResources.TICKET_SYNC));
        }
    }

    /**
     * @return Callback which handles both ticket sync requests.
     */
    protected HttpRequestHelper.CallbackReceiver createCallback() {
        // The callback keeps no step of its own and reads syncStep when it is invoked.
        return new HttpRequestHelper.CallbackReceiver() {

            @Override
            public void onSuccess(Bundle b) {
                switch (syncStep) {
                    case 0:
                        // The deferral is cleared after any successful response, before the step
                        // handler runs.
                        UserSession.clearDeferral(getPassPhraseSource());
                        handleUploadResponse(b);
                        break;
                    case 1:
                        UserSession.clearDeferral(getPassPhraseSource());
                        handleDownloadResponse(b);
                        break;
                }
            }

            @Override
            public void onError(SerializableException error) {
                messageSender.send(CommunicationResponse.error(requestId, error));
            }

            @Override
            public void onFailure(int statusCode, String response) {
                //if device is superseded
                if (statusCode == 113) {
                    // Status 113 gets special handling: the activation queue is deleted and the
                    // user logged out before AccountSupersededException is sent.
                    Logger.d("Ticket Activation failed because the device was already superseded. Logging user out and removing all stored tickets");
                    try {
                        TicketDao.deleteOfflineActivatedTickets(DatabaseHelper.getInstance(context));
                        Logger.d("Removing queue for activation");
                        UserSession.logOut(
                                PreferenceStore.getInstance(context),
                                DatabaseHelper.getInstance(context));
                    } catch (SDKNotInitializedException e) {
                        // If the SDK is not initialized, the cleanup is abandoned, but the
                        // superseded error is still sent below.
                        e.printStackTrace();
                    }
                    messageSender.send(CommunicationResponse.error(requestId, new AccountSupersededException()));
                } else {
                    // Any other status is forwarded with its code and body, and the sync stops.
                    messageSender.send(CommunicationResponse.httpFailure(requestId, statusCode, response));
                }
            }

            // Nothing is reported when a request starts.
            @Override
            public void onStarted() {

            }
        };
    }
}
