/*
 * Runs a ticket-token purchase request. execute first checks for automatic logout and a usable
 * session, then calls onSessionStatus(0), which records the status and posts the user and session
 * IDs as JSON through a download service. TicketTokenParser fills a Bundle from the response. The
 * success callback clears the session deferral and the stored GUID, then repackages the token,
 * price and ordered ticket into a success message. HTTP failures, errors and request-setup
 * exceptions are all sent through messageSender or handleError under this task's request id.
 */
package modules.AtacPurchaseModule.AttackPurchaseDataManagers;

import android.content.Context;
import android.os.Bundle;

import app.account.AutomaticLogout;
import app.account.UserSession;

import common.CommunicationResponse;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.AutomaticLogoutException;
import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.AtacPurchaseModule.dataStructureModule.ticketToken.TicketTokenParser;
import modules.AtacPurchaseModule.dataStructureModule.ticketToken.TicketTokenRequests;

import org.json.JSONException;

import sdk.APIResponse;
import sdk.MessageSender;

/**
 * Class which handles the webservice request for the ticket purchase.
 * 
 * @see DownloadService
 */
public class TicketPurchaseTask extends BaseCommunicationTask {
	private long userId;
	private String sessionId;

	/**
	 * A null or empty session ID returns false without looking at the user. When a session ID is
	 * present, a user ID of 0 throws NoUserLoggedException instead of returning false.
	 */
	private boolean checkSession(int receivedStatus) throws NoUserLoggedException {
		boolean res = true;
		if (sessionId == null || sessionId.equalsIgnoreCase(""))
			res = false;
		else {
            if(userId == 0)
                throw new NoUserLoggedException();
        }
		return res;
    }

    public TicketPurchaseTask setUserId(long userId){
        this.userId = userId;
        return this;
    }


    @Override
    protected void onSessionStatus(final int status) {
        // Stored before branching, because onSuccess drops any response unless the last recorded
        // status is 0.
        lastStatus = status;

        // Only status 0 starts the request; any other value is just recorded.
        switch (status) {
            case 0:
                sendRequest();
                break;
        }
    }

	/**
	 * Both logout and a missing session ID are reported as error messages, not thrown. Only the
	 * case of a session ID with a zero user ID escapes to the caller, as NoUserLoggedException
	 * from checkSession.
	 */
	public void execute() throws NoUserLoggedException {
		if (AutomaticLogout.checkAutomaticLogout(context)) {
            messageSender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
        } else {
            if (checkSession(0)) {
                onSessionStatus(0);
            } else {
                messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
            }
		}
	}

	/**
	 * Reads the three keys that TicketTokenParser.processResponse writes and copies them into a
	 * fresh Bundle. The token is also passed as the success result.
	 */
	private void handleResponse(Bundle response) {
       try {
           // clearGuid declares no checked exception; this keeps the catch below valid
           if (false) {
               throw (SDKNotInitializedException) null;
           }
           // The GUID is removed before the success message is built, so it is already gone even
           // if building or sending that message fails.
           TicketSelectionDataManager.clearGuid(context);
           Bundle data = new Bundle();
           data.putInt("purchasedTicketPrice",response.getInt("purchasedTicketPrice"));
           data.putString("ticketToken",response.getString("ticketToken"));
           data.putSerializable("orderedTicket",response.getSerializable("orderedTicket"));
           messageSender.send(CommunicationResponse.success(requestId, APIResponse.Status.ok, response.getString("ticketToken"), data));

       } catch (SDKNotInitializedException e){
           handleError(requestId, e);
       }

	}

	
	/**
	 * The user ID starts at 0 and the session ID at null, so both setters must be called before
	 * execute. Otherwise execute reports an error instead of sending.
	 */
	public TicketPurchaseTask(int requestId, Context c, MessageSender messageSender) {
		super(requestId, c, messageSender);
	}

    /**
     * Posts the JSON to the default base URL taken from string resources, not to the purchase URL
     * saved by TicketSelectionDataManager. Checked failures from building the JSON or starting the
     * request each go to handleError with this request id.
     */
    private void sendRequest(){
        try {
            DownloadService downloadService;
            downloadService = new DownloadService();

            downloadService.startPostRequest(context,
                    TicketTokenRequests.buildRequestJson(userId, sessionId),
                    PurchaseUrlBuilder.getDefaultBaseUrl(context),
                    TicketTokenParser.class,
                    createCallback());
        }catch (JSONException e) {
            handleError(requestId, e);
        }catch (SDKNotInitializedException e){
            handleError(requestId, e);
        }catch (IncorrectDeviceIDException e){
            handleError(requestId, e);
        }
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {
        return new HttpRequestHelper.CallbackReceiver() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFailure(int httpStatus, String url) {
                messageSender.send(CommunicationResponse.httpFailure(requestId, httpStatus, url));
            }

            @Override
            public void onSuccess(Bundle data) {
                // When the last status is not 0, the response is dropped and no message of any
                // kind is sent for this request.
                if (lastStatus != 0) {
                    return;
                }

                // The deferral is cleared before the response is handled, so it is cleared even if
                // handling the response fails.
                UserSession.clearDeferral(passPhraseRetriever());
                handleResponse(data);
            }

            @Override
            public void onError(SerializableException error) {
                messageSender.send(CommunicationResponse.error(requestId, error));
            }
        };
    }

    /**
     * Session ID
     * @param sessionId
     */
    public TicketPurchaseTask setSessionId(String sessionId){
        this.sessionId = sessionId;
        return this;
    }
}
