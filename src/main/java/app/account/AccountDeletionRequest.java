/*
 * Deletes the logged-in user's account on the back office. A caller sets the user id and password,
 * then calls deleteAccount. That method checks them, builds a password hash from the account email
 * and password, and posts the delete request with a callback. On success the caller gets the
 * success message and then the session is reset. On a failure while the account email has
 * uppercase letters, the request is sent once more with the hash built from the email as is; the
 * shared retryingUppercase flag drives this.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;

import app.db.DatabaseHelper;
import app.db.PreferenceStore;
import app.db.ServiceUrls;
import app.secure.CryptoUtils;

import common.CommunicationResponse;
import util.Logger;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.userAccountManagerModule.UserData.UserDeletionParser;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import resources.StringResources;

import sdk.APIProvider;
import sdk.MessageSender;

public class AccountDeletionRequest extends BaseCommunicationTask {

    private String password;
    private String passwordHash;
    /**
     * Zero means no logged-in user; validateAndHash then throws NoUserLoggedException.
     */
    private long userId;
    /**
     * Set by onFailure just before the single retry and never cleared, so a second failure on the
     * same instance is reported rather than retried.
     */
    private boolean retryingUppercase;

    public AccountDeletionRequest(int requestId, Context appContext, MessageSender sender) {
        super(requestId, appContext, sender);
    }

    private boolean validateAndHash(int operation) throws IncorrectPasswordException, NoUserLoggedException {
        this.operation = operation;
        if (password != null && !password.equalsIgnoreCase("")) {
            if (userId == 0) throw new NoUserLoggedException();
            if(!APIProvider.verifyPassword(this.password)) throw new IncorrectPasswordException();
            passwordHash = CryptoUtils.sha1Hex((retryingUppercase ? APIProvider.getUserAccount(null).getEmail() : APIProvider.getUserAccount(null).getEmail().toLowerCase()) + this.password);
            if (retryingUppercase) {
                Logger.d("Uppercase email retry during user account deletion: constructing password hash with email as is");
            }
            return true;
        }
        return false;
    }

    /**
     * Posts the user id and hash to the delete-account URL; an error while building or starting
     * the post goes to reportError instead of a response.
     */
    private void sendDeletion() {
        JSONObject request;
        try {
            request = UserRequestFactory.buildLoginRequest(userId, passwordHash);
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getDeleteAccountUrl(context), UserDeletionParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportError(e);
        }
    }

    @Override
    protected void dispatch(int operation) {
        this.operation = operation;
        // Only operation 0 exists; any other value posts nothing.
        switch(operation) {
            case 0:
                sendDeletion();
                break;
        }
    }

    public AccountDeletionRequest setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public AccountDeletionRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Also called again from onFailure for the retry, which re-runs validation and rebuilds the
     * hash with retryingUppercase already set.
     */
    public void deleteAccount() throws IncorrectPasswordException, NoUserLoggedException {
        if (validateAndHash(0)) {
            dispatch(0);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    /**
     * The success message goes out before the session is reset, so a failure to reset is reported
     * through reportError after the caller has already been told the account is deleted.
     */
    private void finishDeletion() {
        sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.ACCOUNT_DELETED));
        try {
            UserSession.resetSession(PreferenceStore.getInstance(context), DatabaseHelper.getInstance(context));
        } catch (SDKNotInitializedException e) {
            reportError(e);
        }
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {

        // When the back office rejects the request and the account email contains uppercase characters,
        // retry once with the password hash built from the email as is.

        return new HttpRequestHelper.CallbackReceiver() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                try {
                    String userEmail = APIProvider.getUserAccount().getEmail();
                    if (!retryingUppercase && !userEmail.equals(userEmail.toLowerCase())) {
                        Logger.d("Uppercase email retry during user account deletion: an error has been returned from back office and email presented contains uppercase characters, attempting a retry.");
                        retryingUppercase = true;
                        deleteAccount();
                        return;
                    }
                } catch (Exception ex) {
                    sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
                    return;
                }
                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                switch (operation) {
                    case 0:
                        // Clears the deferral for the pass-phrase source before reporting success
                        // and resetting the session.
                        UserSession.clearDeferral(getPassPhraseSource());
                        finishDeletion();
                        break;
                }
            }

            @Override
            public void onError(SerializableException e) {
                sender.send(CommunicationResponse.error(requestId, e));
            }
        };
    }

}
