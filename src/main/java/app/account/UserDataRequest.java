/*
 * Sends one of two requests to the reset-password URL. Operation 0 (fetchUserData) builds the
 * request from the user id and operation 1 (updateUserName) builds it from a user name. Both go
 * through dispatch, which builds the JSON with UserRequestFactory and hands it to sendRequest with
 * a new callback. A success for either operation clears the deferral, marks a password change as
 * requested with the server time, and sends the password-change-requested message.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;

import app.db.PreferenceStore;
import app.db.ServiceUrls;
import app.servertime.ServerTime;

import common.CommunicationResponse;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.userAccountManagerModule.UserData.UserDetailChangeAndForgotPassParser;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import resources.StringResources;

import sdk.MessageSender;

public class UserDataRequest extends BaseCommunicationTask {

    private long userId;
    private String userName;

    public UserDataRequest(int requestId, Context appContext, MessageSender sender) {
        super(requestId, appContext, sender);
    }

    /**
     * Throws when no user id is set and otherwise returns true, so fetchUserData only reaches
     * dispatch or throws.
     */
    private boolean checkLogged(int operation) throws NoUserLoggedException {
        boolean isValid = true;

        if (userId == 0) {
            throw new NoUserLoggedException();
        }
        return isValid;
    }

    private void sendRequest(JSONObject request) {
        try {
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getResetPasswordUrl(context), UserDetailChangeAndForgotPassParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportError(e);
        }
    }

    /**
     * Only operation 1 needs a user name; null or empty fails, and any other operation passes.
     */
    private boolean isUserNameValid(int operation) {
        boolean isValid = true;
        if (operation == 1) {
            if (userName == null || userName.equalsIgnoreCase("")) isValid = false;
        }
        return isValid;
    }

    private Context getAppContext() {
        return context;
    }

    @Override
    protected void dispatch(int operation) {
        this.operation = operation;
        // Each case either sets request or returns after reportError, and the default returns, so
        // sendRequest is only reached with a built request.
        JSONObject request = null;
        switch (operation) {
            case 0:
                try {
                    request = UserRequestFactory.buildClientIdRequest(userId);
                } catch (JSONException e) {
                    reportError(e);
                    return;
                }
                break;
            case 1:
                try {
                    request = UserRequestFactory.buildEmailRequest(userName);
                } catch (JSONException e) {
                    reportError(e);
                    return;
                }
                break;
            default:
                return;
        }
        sendRequest(request);
    }

    public UserDataRequest setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public UserDataRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {
        return new HttpRequestHelper.CallbackReceiver() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                try {
                    UserSession.clearDeferral(getPassPhraseSource());
                    // The flag is stored together with the value from ServerTime.getServerTime(0);
                    // a failure here reports the error and skips the success message.
                    UserSession.setRequestedPasswordChange(PreferenceStore.getInstance(getAppContext()), true, ServerTime.getServerTime(0));
                } catch (SDKNotInitializedException e) {
                    reportError(e);
                    return;
                }
                sender.send(CommunicationResponse.successMessage(requestId, getAppContext(), StringResources.PASSWORD_CHANGE_REQUESTED));
            }

            @Override
            public void onError(SerializableException e) {
                sender.send(CommunicationResponse.error(requestId, e));
            }
        };
    }

    public void fetchUserData() throws NoUserLoggedException {
        if (checkLogged(0)) {
            dispatch(0);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    /**
     * Unlike fetchUserData, this does not check the user id; only the name is validated.
     */
    public void updateUserName() {
        if (isUserNameValid(1)) {
            dispatch(1);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }
}
