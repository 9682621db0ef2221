/*
 * Changes the logged-in user's account details on the back office through three operations on one
 * request object. Operation 0 (changeDetails) posts a new user name taken from newEmail, 1
 * (changeEmail) posts an email change, and 2 (changePassword) posts a new password. Each public
 * method runs the automatic-logout check, then validateAndHash, which verifies the current
 * password and builds passwordHash, then dispatch, which posts with a callback. The callback reads
 * the shared operation field: on success it stores the matching change locally. On failure, when
 * the account email has uppercase letters, it retries the same public method once with
 * retryingUppercase set.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;

import app.db.PreferenceStore;
import app.db.ServiceUrls;
import app.secure.CryptoUtils;

import common.CommunicationResponse;
import util.Logger;

import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.AutomaticLogoutException;
import exceptions.IncorrectDeviceIDException;
import exceptions.IncorrectPasswordException;
import exceptions.InvalidParametersException;
import exceptions.NoUserLoggedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.userAccountManagerModule.UserData.UserDetailChangeAndForgotPassParser;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import resources.StringResources;

import sdk.APIProvider;
import sdk.MessageSender;

public class UserDetailsChangeRequest extends BaseCommunicationTask {

    /**
     * Sent as the new user name for operation 0 and stored with setUsername on success.
     */
    private String newEmail;
    private long userId;
    /**
     * Target email for operation 1; its lowercase form plus the current password builds the new
     * stored hash.
     */
    private String email;
    private String currentPassword;
    /**
     * Hash of the account email and current password, built by validateAndHash and sent with every
     * operation.
     */
    private String passwordHash;
    private String newPassword;
    /**
     * Set once in onFailure before the retry; after that, failures go straight to the caller.
     */
    private boolean retryingUppercase;

    public UserDetailsChangeRequest(int requestId, Context appContext, MessageSender sender) {
        super(requestId, appContext, sender);
    }

    /**
     * Posts userId, passwordHash and newEmail to the user-details URL; an error while building or
     * starting the post goes to reportRequestError.
     */
    private void sendDetailsChange() {
        JSONObject request;
        try {
            request = UserRequestFactory.buildUserNameRequest(userId, passwordHash, newEmail);
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getChangeUserDetailsUrl(context), UserDetailChangeAndForgotPassParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportRequestError(requestId, e);
        }
    }

    private void storeNewEmail() {
        try {
            UserSession.setUsername(PreferenceStore.getInstance(context), newEmail);
        } catch (SDKNotInitializedException e) {
            reportError(e);
            return;
        }
        sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.USER_NAME_CHANGED));
    }

    private void sendPasswordChange() {
        JSONObject request;
        String email;
        try {
            email = APIProvider.getUserAccount().getEmail();
            request = UserRequestFactory.buildChangePasswordRequest(userId, passwordHash, CryptoUtils.sha1Hex(email.toLowerCase() + newPassword));
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getChangePasswordUrl(context), UserDetailChangeAndForgotPassParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | NoUserLoggedException | IncorrectDeviceIDException e) {
            reportRequestError(requestId, e);
        }
    }

    /**
     * Stores the same lowercase-email hash that sendPasswordChange sent, so the local hash matches
     * the new password.
     */
    private void storePasswordHash() {
        try {
            UserSession.setPassword(PreferenceStore.getInstance(context), CryptoUtils.sha1Hex(APIProvider.getUserAccount().getEmail().toLowerCase() + newPassword));
        } catch (SDKNotInitializedException e) {
            reportError(e);
            return;
        } catch (NoUserLoggedException e) {
            reportRequestError(requestId, e);
            return;
        }
        sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.PASSWORD_CHANGED));
    }

    private boolean validateAndHash(int operation) throws  IncorrectPasswordException, NoUserLoggedException {
        if (currentPassword == null || currentPassword.equalsIgnoreCase("")) return false;

        if (operation == 0) {
            if (newEmail == null || newEmail.equals("")) return false;
        }

        if (operation == 1) {
            if (email == null || email.equalsIgnoreCase("")) return false;
        }

        if (operation == 2) {
            if (newPassword == null || newPassword.equalsIgnoreCase("")) return false;
        }

        if (userId == 0) throw new NoUserLoggedException();

        if(!APIProvider.verifyPassword(currentPassword)) throw new IncorrectPasswordException();

        passwordHash = CryptoUtils.sha1Hex((retryingUppercase ? APIProvider.getUserAccount().getEmail().toLowerCase() : APIProvider.getUserAccount().getEmail()) + this.currentPassword);

        if (retryingUppercase) {
            Logger.d("Uppercase email retry during user details change: constructing password hash with lowercase email");
        }

        return true;
    }

    private void sendEmailChange() {
        JSONObject request;
        try {
            // Sends the current hash plus a second hash of the new email lowercased with the
            // current password; storeEmailChange saves that second hash after success.
            request = UserRequestFactory.buildRegistrationRequest(userId, passwordHash, email, CryptoUtils.sha1Hex(email.toLowerCase() + currentPassword));
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getChangeUserDetailsUrl(context), UserDetailChangeAndForgotPassParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportRequestError(requestId, e);
        }
    }

    /**
     * The email is written before the hash; a failure in either call stops before the success
     * message is sent.
     */
    private void storeEmailChange() {
        try {
            UserSession.setEmail(PreferenceStore.getInstance(context), email);
            UserSession.setPassword(PreferenceStore.getInstance(context), CryptoUtils.sha1Hex(email.toLowerCase() + currentPassword));
        } catch (SDKNotInitializedException e) {
            reportRequestError(requestId, e);
            return;
        }
        sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.EMAIL_CHANGED));
    }

    @Override
    protected void dispatch(int operation) {
        this.operation = operation;
        // Operations outside 0 to 2 post nothing.
        switch (operation) {
            case 0:
                sendDetailsChange();
                break;
            case 1:
                sendEmailChange();
                break;
            case 2:
                sendPasswordChange();
                break;
        }
    }

    public UserDetailsChangeRequest setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public UserDetailsChangeRequest setNewEmail(String newEmail) {
        this.newEmail = newEmail;
        return this;
    }

    public UserDetailsChangeRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public UserDetailsChangeRequest setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    public UserDetailsChangeRequest setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
        return this;
    }

    /**
     * Entry for operation 0; onFailure also calls it again for the retry, which repeats the
     * automatic-logout check.
     */
    public void changeDetails() throws IncorrectPasswordException, NoUserLoggedException {
        if(AutomaticLogout.checkAutomaticLogout(context)) {
            sender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }

        if (validateAndHash(0)) {
            dispatch(0);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    public void changePassword() throws IncorrectPasswordException, NoUserLoggedException {
        if(AutomaticLogout.checkAutomaticLogout(context)) {
            sender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }

        if (validateAndHash(2)) {
            dispatch(2);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    public void changeEmail() throws IncorrectPasswordException, NoUserLoggedException {
        if(AutomaticLogout.checkAutomaticLogout(context)) {
            sender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }

        if (validateAndHash(1)) {
            dispatch(1);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    protected HttpRequestHelper.CallbackReceiver createCallback() {

        // When the back office rejects the request and the account email contains uppercase characters,
        // retry once with the password hash built from the lowercase email.

        return new HttpRequestHelper.CallbackReceiver() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                try {
                    String userEmail = APIProvider.getUserAccount().getEmail();
                    // Retries only on the first failure on this instance and only for an email
                    // that lowercasing changes; the public method matching operation rebuilds the
                    // hash and posts again.
                    if (!retryingUppercase && !userEmail.equals(userEmail.toLowerCase())) {
                        Logger.d("Uppercase email retry during user details change: an error has been returned from back office and email presented contains uppercase characters, attempting a retry.");
                        retryingUppercase = true;
                        if (operation == 0) {
                            try {
                                changeDetails();
                                Logger.d("Uppercase email retry during a user name change, retrying.");
                            } catch (Exception ex) {
                                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
                            }
                            return;
                        } else if (operation == 1) {
                            try {
                                changeEmail();
                                Logger.d("Uppercase email retry during an email change, retrying.");
                            } catch (Exception ex) {
                                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
                            }
                            return;
                        } else if (operation == 2) {
                            try {
                                changePassword();
                                Logger.d("Uppercase email retry during a password change, retrying.");
                            } catch (Exception ex) {
                                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
                            }
                            return;
                        }
                    }
                } catch (Exception ex) {
                    sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
                    return;
                }
                // Reached when no retry applies, including an operation outside 0 to 2.
                sender.send(CommunicationResponse.failure(requestId, statusCode, errorMessage));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // Each case clears the deferral before storing the change its operation made.
                switch (operation) {
                    case 0:
                        UserSession.clearDeferral(getPassPhraseSource());
                        storeNewEmail();
                        break;
                    case 1:
                        UserSession.clearDeferral(getPassPhraseSource());
                        storeEmailChange();
                        break;
                    case 2:
                        UserSession.clearDeferral(getPassPhraseSource());
                        storePasswordHash();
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
