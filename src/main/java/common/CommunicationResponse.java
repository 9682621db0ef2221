package common;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import exceptions.AccountDeferredException;
import exceptions.SDKNotInitializedException;

import sdk.APIResponse;
import sdk.APIResponse.Status;

/**
 * Builds the messages the SDK sends to the app's Handler: obj is an APIResponse, what is
 * APIResponse.TASK_FINISHED (0) for the result of a request and TASK_INFO (1) for a step on the
 * way. Results are ok (success), error (a server failure with its error code) or exception.
 */
public abstract class CommunicationResponse {

    private static Message build(int what, APIResponse response) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = response;
        return message;
    }

    public static Message success(int requestId, Status status, String text, Bundle payload) {
        return build(APIResponse.TASK_FINISHED, new APIResponse(requestId, status, text, payload, null));
    }

    public static Message success(int requestId, String text) {
        return success(requestId, Status.ok, text, null);
    }

    public static Message success(int requestId, Context context, int textId) {
        return success(requestId, context.getString(textId));
    }

    public static Message successMessage(int requestId, Context context, int textId) {
        return success(requestId, context, textId);
    }

    public static Message buildSuccessMessage(int requestId, Context context, int textId) {
        return success(requestId, context, textId);
    }

    public static Message resourceMessage(int requestId, Context context, int textId) {
        return success(requestId, context, textId);
    }

    public static Message createResponseMessage(int requestId, Context context, Status status, int textId, Bundle payload) {
        return success(requestId, status, context.getString(textId), payload);
    }

    /**
     * A step on the way to the result, e.g. the upload before a ticket download.
     */
    public static Message message(int requestId, String text) {
        return build(APIResponse.TASK_INFO, new APIResponse(requestId, Status.ok, text, null, null));
    }

    /**
     * The result of a request that reports a value as text, e.g. the updated correction factor.
     */
    public static Message createInfoMessage(int requestId, String text) {
        return success(requestId, text);
    }

    /**
     * A request that is still running, e.g. an update that has just started.
     */
    public static Message statusMessage(int requestId, Context context, int textId, int what) {
        return build(what, new APIResponse(requestId, Status.running, context.getString(textId), null, null));
    }

    public static Message failure(int requestId, int errorCode, String text) {
        APIResponse response = new APIResponse(requestId, Status.error, text, null, null);
        response.setErrorCode(errorCode);
        return build(APIResponse.TASK_FINISHED, response);
    }

    public static Message failure(int requestId, Context context, int textId) {
        return failure(requestId, 0, context.getString(textId));
    }

    public static Message httpFailure(int requestId, int errorCode, String text) {
        return failure(requestId, errorCode, text);
    }

    public static Message createFailureMessage(int requestId, int errorCode, String text) {
        return failure(requestId, errorCode, text);
    }

    /**
     * The message text is the exception's, or its class name when it has none.
     */
    public static Message error(int requestId, Exception exception) {
        String text = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getSimpleName();
        return build(APIResponse.TASK_FINISHED, new APIResponse(requestId, Status.exception, text, null, exception));
    }

    public static Message buildErrorMessage(int requestId, Exception exception) {
        return error(requestId, exception);
    }

    public static Message buildIoErrorMessage(int requestId, Exception exception) {
        return error(requestId, exception);
    }

    public static Message createExceptionMessage(int requestId, Exception exception) {
        return error(requestId, exception);
    }

    public static Message notInitialized(int requestId) {
        return error(requestId, new SDKNotInitializedException());
    }

    /**
     * The request itself succeeded (e.g. the login) but the account is locked for now.
     */
    public static Message accountDeferred(int requestId, Context context, AccountDeferredException exception, int textId) {
        return build(APIResponse.TASK_FINISHED, new APIResponse(requestId, Status.exception,
                context.getString(textId) + ". " + exception.getMessage(), null, exception));
    }
}
