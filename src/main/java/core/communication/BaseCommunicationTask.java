package core.communication;

import android.content.Context;

import app.db.PreferenceStore;

import common.CommunicationResponse;

import sdk.MessageSender;

/**
 * Base of the SDK's server requests: the request id that their replies carry, the context, the
 * sender of the replies to the app's Handler, the step a request is on and its error replies.
 * The requests name these things in several ways; each name below is one that a request uses.
 */
public abstract class BaseCommunicationTask {

    protected final int requestId;
    protected final int API_request_ID;
    protected final Context context;
    protected final MessageSender messageSender;
    protected final MessageSender sender;

    /**
     * The step the request is on: set by its step method before the request is sent, read by its
     * callback when the reply comes.
     */
    protected int requestType;
    protected int operation;
    protected int taskType;
    protected int syncStep;
    protected int lastStatus;

    protected BaseCommunicationTask(int requestId, Context context, MessageSender sender) {
        this.requestId = requestId;
        this.API_request_ID = requestId;
        this.context = context;
        this.messageSender = sender;
        this.sender = sender;
    }

    /**
     * Step methods: each request overrides the one it uses, to send the request of that step.
     */
    protected void dispatch(int step) {
    }

    protected void runTask(int step) {
    }

    protected void startStep(int step) {
    }

    protected void onSessionStatus(int status) {
    }

    /**
     * Sends the exception to the app as the result of request requestId.
     */
    protected void reportError(int requestId, Exception exception) {
        messageSender.send(CommunicationResponse.error(requestId, exception));
    }

    protected void reportError(Exception exception) {
        reportError(requestId, exception);
    }

    protected void reportRequestError(int requestId, Exception exception) {
        reportError(requestId, exception);
    }

    protected void handleError(int requestId, Exception exception) {
        reportError(requestId, exception);
    }

    protected void handleError(Exception exception) {
        reportError(requestId, exception);
    }

    protected void notifyMessageReceivers(int requestId, Exception exception) {
        reportError(requestId, exception);
    }

    /**
     * The SDK's preference store (the source of the database pass phrase, too).
     */
    protected PreferenceStore getPassPhraseSource() {
        return PreferenceStore.getInstance(context);
    }

    protected PreferenceStore getPreferences() {
        return getPassPhraseSource();
    }

    protected PreferenceStore passPhraseRetriever() {
        return getPassPhraseSource();
    }
}
