/*
 * Fetches the server's clock over HTTP and either reports it or turns it into a stored correction
 * factor. A public entry point picks a task type. runTask records it in the inherited taskType
 * field and starts a GET to the system-time URL. The callback from createCallback reads taskType
 * again when the response arrives, to choose between delivering the raw time and updating the
 * offset. Every outcome (success, HTTP failure or exception) goes back to the caller as a message
 * through messageSender, tagged with API_request_ID.
 */
package app.servertime;

import android.content.Context;
import android.os.Bundle;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import app.db.PreferenceStore;
import app.db.ServiceUrls;

import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.CorrectionFactor;
import modules.serverTimeCorrectionModule.ServerTimeCorrectionData.ServTimeParser;

import org.json.JSONException;

import resources.StringResources;

import common.CommunicationResponse;

import sdk.APIResponse;
import sdk.MessageSender;

public class ServerTimeRequest extends BaseCommunicationTask {

    /**
     * Constructor for a ServerTimeRequest
     *
     * @param API_request_ID The ID of the request
     * @param context        The Context of the application
     * @param handler        The sender for response messages
     */
    public ServerTimeRequest(int API_request_ID, Context context, MessageSender handler) {
        super(API_request_ID, context, handler);
    }

    /**
     * Stores the offset as whole seconds of server time minus local time, then reads it back for
     * the info text. For example, a server time 5,500 ms ahead of the device stores 5, because the
     * long division truncates toward zero.
     */
    private void handleSyncResult(Bundle bundle) {
        try {
            ServerTime.setServerTimeOffset(bundle.getLong("response"));
            int correctionFactor = CorrectionFactor.getCorrectionFactor(PreferenceStore.getInstance(context));
            messageSender.send(CommunicationResponse.createInfoMessage(this.API_request_ID,
                    context.getString(StringResources.correctionFactorLabel) + ": " + correctionFactor));
        } catch (SDKNotInitializedException e) {
            reportError(API_request_ID, e);
        }
    }

    private void downloadServerTime() {
        try {
            DownloadService downloadService = new DownloadService();
            downloadService.startGetRequest(
                    context, ServiceUrls.getSystemTimeUrl(context), ServTimeParser.class,
                    createCallback()
            );
        } catch (SDKNotInitializedException e) {
            reportError(API_request_ID, e);
        }
    }

    /**
     * Sends the same GET to the system-time URL as downloadServerTime; only the success handling
     * differs, and the callback picks it by taskType.
     */
    private void downloadServerTimeCorrection() {
        try {
            DownloadService downloadService = new DownloadService();
            downloadService.startGetRequest(
                    context, ServiceUrls.getSystemTimeUrl(context), ServTimeParser.class,
                    createCallback()
            );
        } catch (SDKNotInitializedException e) {
            reportError(API_request_ID, e);
        }
    }

    @Override
    protected void runTask(int taskType) {
        // Must be set before the request starts, since onSuccess reads this field to route the
        // response; task types other than the two cases below start no request.
        super.taskType = taskType;
        switch (taskType) {
            case APIResponse.TASK_FINISHED:
                downloadServerTime();
                break;
            case APIResponse.TASK_INFO:
                downloadServerTimeCorrection();
                break;
        }
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {
        return new HttpRequestHelper.CallbackReceiver() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onFailure(int statusCode, String statusDescription) {
                messageSender.send(CommunicationResponse.createFailureMessage(
                        API_request_ID,
                        statusCode,
                        statusDescription
                ));
            }

            @Override
            public void onSuccess(Bundle successData) {

                // Dispatches on the instance's taskType at the moment the response arrives, not on
                // the value at request time, so a later runTask on the same object changes the
                // route.
                switch (taskType) {
                    case APIResponse.TASK_FINISHED:
                        deliverServerTime(successData);
                        break;
                    case APIResponse.TASK_INFO:
                        handleSyncResult(successData);
                        break;
                }
            }

            @Override
            public void onError(SerializableException exception) {
                messageSender.send(CommunicationResponse.createExceptionMessage(
                        API_request_ID,
                        exception
                ));
            }
        };
    }

    public void requestTime() {
        runTask(APIResponse.TASK_FINISHED);
    }

    public void requestTimeCorrection() {
        runTask(APIResponse.TASK_INFO);
    }

    private void deliverServerTime(Bundle successData) {
        // Copies the server's millisecond value from the parser's "response" key into a new bundle
        // under SERVER_TIME_LONG for the caller.
        Bundle payload = new Bundle();
        payload.putLong(APIResponse.SERVER_TIME_LONG,
                successData.getLong("response"));
        messageSender.send(CommunicationResponse.createResponseMessage(
                API_request_ID,
                context,
                APIResponse.Status.ok,
                StringResources.serverTimeReceived,
                payload
        ));
    }
}
