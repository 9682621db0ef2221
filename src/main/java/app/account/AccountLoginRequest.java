/*
 * Validates account credentials, hashes the password, and sends one of three POST requests:
 * registration, email/password login, or a login that also sets a new password. It then stores the
 * resulting user through UserSession and reports the outcome through messageSender. The public
 * entry points register(), login() and loginWithNewDevice() run validateCredentials first, which
 * fills passwordHash and newPasswordHash; applyUser() skips validation and reuses a stored hash.
 * dispatch() records requestType before sending, and the callback from createCallback() reads that
 * field to route success and failure. A failed login with an uppercase email is retried once, with
 * the hash built from the email as typed.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;

import app.db.ServiceUrls;
import app.secure.CryptoUtils;

import core.communication.ApiResponse;
import core.communication.BaseCommunicationTask;
import core.communication.DownloadService;
import core.communication.HttpRequestHelper;

import exceptions.AccountDeferredException;
import exceptions.IncorrectDeviceIDException;
import exceptions.InvalidParametersException;
import exceptions.PasswordChangedException;
import exceptions.SDKNotInitializedException;
import exceptions.SerializableException;

import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;
import modules.userAccountManagerModule.UserData.UserLoginParser;
import modules.userAccountManagerModule.UserData.UserRegistrationParser;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;

import resources.StringResources;

import sdk.APIProvider;
import sdk.APIResponse;
import sdk.MessageSender;

import common.CommunicationResponse;
import util.InputValidator;
import util.Logger;

public class AccountLoginRequest extends BaseCommunicationTask {

    /**
     * Request type codes passed to dispatch() and kept in requestType. Both the send switch and
     * the callback switches branch on them, so each value must stay distinct.
     */
    private static final int REGISTER = 0;
    private static final int LOGIN = 1;
    private static final int LOGIN_DEVICE = 2;
    // login with the credentials of an already stored user
    private static final int LOGIN_REAUTH = 3;

    private String username;
    private String password;
    /**
     * SHA-1 hex of email plus password, filled by validateCredentials or applyUser. This hash, not
     * the plain password, is what gets sent and stored.
     */
    private String passwordHash;
    private String email;
    private String newPassword;
    /**
     * Hash of the lowercased email plus newPassword. It is sent with the device login and stored
     * as the user's password once that login succeeds.
     */
    private String newPasswordHash;
    /**
     * Sent only with registration; stays 0.0 when setLatitude/setLongitude are not called.
     */
    private double latitude;
    private double longitude;

    /**
     * Set when a failed login is being retried with the email's original letter case in the hash.
     * Nothing in this class clears it, so one instance retries at most once.
     */
    private boolean uppercaseEmailRetry;

    public AccountLoginRequest(
            int responseCode,
            Context context,
            MessageSender sender
    ) {
        super(responseCode, context, sender);
    }

    /**
     * Serves both LOGIN and LOGIN_REAUTH, since both send only email and passwordHash. Exceptions
     * thrown while building or starting the request go to handleError rather than through the
     * callback.
     */
    private void sendLogin() {
        try {
            new DownloadService().startPostRequest(
                    context,
                    UserRequestFactory.buildEmailPasswordRequest(email, passwordHash),
                    ServiceUrls.getLoginUrl(context),
                    UserLoginParser.class,
                    createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            handleError(e);
        }
    }

    /**
     * Sends the old hash and the new hash together to the login URL. newPasswordHash must already
     * have been set by validateCredentials.
     */
    private void sendDeviceLogin() {
        try {
            new DownloadService().startPostRequest(
                    context,
                    UserRequestFactory.buildLoginWithDeviceRequest(email, passwordHash, newPasswordHash),
                    ServiceUrls.getLoginUrl(context),
                    UserLoginParser.class,
                    createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            handleError(e);
        }
    }

    /**
     * Registration uses its own URL and parser, and also sends the username and the two location
     * fields.
     */
    private void sendRegistration() {
        try {
            new DownloadService().startPostRequest(
                    context,
                    UserRequestFactory.buildRegistrationWithLocationRequest(username, email, passwordHash, latitude, longitude),
                    ServiceUrls.getRegisterClientsUrl(context),
                    UserRegistrationParser.class,
                    createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            handleError(e);
        }
    }

    /**
     * Returns false on any invalid input without sending anything. On success it sets passwordHash
     * as a side effect, and newPasswordHash too when a new password is present, so it must run
     * before dispatch.
     */
    private boolean validateCredentials(int requestType) {
        // Email and password are required for every request type; null and empty strings are both
        // rejected.
        if (email == null || email.equalsIgnoreCase("") || password == null || password.equalsIgnoreCase("")) {
            return false;
        }

        if (requestType == REGISTER && (username == null || username.equalsIgnoreCase(""))) {
            return false;
        }

        if (requestType == LOGIN_DEVICE && (newPassword == null || newPassword.equalsIgnoreCase(""))) {
            return false;
        }

        // This check applies to any request type whenever newPassword is set, so a new password
        // left on the object also affects a plain login. A new password equal to the current one
        // is rejected.
        if (newPassword != null) {
            if (newPassword.equals(password)) {
                return false;
            }
            // The new hash always uses the lowercased email, even during an uppercase-email retry.
            newPasswordHash = CryptoUtils.sha1Hex(email.toLowerCase() + newPassword);
        }

        // && binds tighter than ||, so this rejects an invalid email for any type, but a weak
        // password only when registering. Logins accept any non-empty password.
        if (!InputValidator.isValidEmail(email) ||
                requestType == REGISTER && !InputValidator.isValidPassword(password)) {
            return false;
        }

        String token;

        if (uppercaseEmailRetry) {
            Logger.debug("Uppercase email retry in login: constructing password hash with email as is");
            token = CryptoUtils.sha1Hex(email + password);
        } else {
            token = CryptoUtils.sha1Hex(email.toLowerCase() + password);
        }
        setPasswordHash(token);
        return true;
    }

    /**
     * Saves the server's user merged with the local email and hash, marked as logged in and
     * previously registered. A deferred account is reported through handleError, even though
     * saveUser has already written the user by the time it throws.
     */
    private void onLoginResponse(Bundle bundle) {
        ApiResponse serverResponse = (ApiResponse) bundle.getSerializable("response");
        User tempUser = new UserBuilder()
                .setUser((User) serverResponse.getReceiver())
                .setEmail(email)
                .setPassword(passwordHash)
                .setLoggedIn(true)
                .setPreviouslyRegistered(true)
                .build();
        try {
            UserSession.saveUser(context, tempUser);
        } catch (SDKNotInitializedException | AccountDeferredException e) {
            handleError(e);
            return;
        }
        messageSender.send(CommunicationResponse.success(requestId, context, StringResources.LOGIN_SUCCESS));
    }

    /**
     * Unlike a plain login, this stores newPasswordHash as the password. A deferred account gets
     * the accountDeferred response instead of an error.
     */
    private void onDeviceLoginResponse(Bundle bundle) {
        ApiResponse response = (ApiResponse) bundle.getSerializable("response");
        User tempUser = new UserBuilder()
                .setUser((User) response.getReceiver())
                .setEmail(email)
                .setPassword(newPasswordHash)
                .setLoggedIn(true)
                .setPreviouslyRegistered(true)
                .build();
        try {
            UserSession.saveUser(context, tempUser);
        } catch (SDKNotInitializedException e) {
            handleError(e);
            return;
        } catch (AccountDeferredException e) {
            messageSender.send(CommunicationResponse.accountDeferred(requestId, context, e, StringResources.LOGIN_SUCCESS));
            return;
        }
        messageSender.send(CommunicationResponse.success(requestId, context, StringResources.LOGIN_SUCCESS));
    }

    /**
     * Also stores the username entered for registration, and reports the registration success
     * message.
     */
    private void onRegistrationResponse(Bundle bundle) {
        ApiResponse serverResponse = (ApiResponse) bundle.getSerializable("response");
        User tempUser = new UserBuilder()
                .setUser((User) serverResponse.getReceiver())
                .setEmail(email)
                .setName(username)
                .setPassword(passwordHash)
                .setLoggedIn(true)
                .setPreviouslyRegistered(true)
                .build();
        try {
            UserSession.saveUser(context, tempUser);
        } catch (SDKNotInitializedException | AccountDeferredException e) {
            handleError(e);
            return;
        }
        messageSender.send(CommunicationResponse.success(requestId, context, StringResources.REGISTRATION_SUCCESS));
    }

    /**
     * Sets requestType before sending, because the callback reads the field when the response
     * arrives. An unknown type sends nothing and produces no reply.
     */
    @Override
    protected void dispatch(int requestType) {
        this.requestType = requestType;

        switch (requestType) {
            case REGISTER:
                sendRegistration();
                break;
            case LOGIN:
            case LOGIN_REAUTH:
                sendLogin();
                break;
            case LOGIN_DEVICE:
                sendDeviceLogin();
                break;
            default:
                break;
        }
    }

    public AccountLoginRequest setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public AccountLoginRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Re-authenticates with a user's stored hash and email, bypassing validateCredentials. No new
     * hash is computed, no InvalidParametersException can be sent, and the outcome is handled as
     * LOGIN_REAUTH.
     */
    public void applyUser(User user) {
        this.setPasswordHash(user.getPassword());
        this.setEmail(user.getEmail());
        dispatch(LOGIN_REAUTH);
    }

    public AccountLoginRequest setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    /**
     * Any value set here is overwritten by validateCredentials when register(), login() or
     * loginWithNewDevice() runs.
     */
    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    /**
     * Each request gets a fresh receiver. All of them read this object's requestType, email and
     * uppercaseEmailRetry at the moment they fire, not when they were created.
     */
    protected HttpRequestHelper.CallbackReceiver createCallback() {
        return new HttpRequestHelper.CallbackReceiver() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onFailure(int responseCode, String alertMessage) {
                switch (requestType) {
                    case LOGIN:
                    case LOGIN_DEVICE:
                        // Retry only once, only for the wrong-email-or-password code, and only if
                        // the email contains uppercase letters. For an all-lowercase email,
                        // hashing it as typed would give the same hash that just failed.
                        if (!uppercaseEmailRetry && responseCode == APIResponse.ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD && !email.toLowerCase().equals(email)) {
                            if (requestType == LOGIN_DEVICE) {
                                Logger.debug("Uppercase email retry at login with new device: a login with a new device failed with error code 3 - incorrect email/password, user email contains upper case letter, retrying");
                                uppercaseEmailRetry = true;
                                // Re-enters through validateCredentials, which now builds the hash
                                // from the email as typed. The return below keeps the first
                                // failure from reaching the caller.
                                loginWithNewDevice();
                            } else {
                                Logger.debug("Uppercase email retry at login: a login with a new device failed with error code 3 - incorrect email/password, user email contains upper case letter, retrying");
                                uppercaseEmailRetry = true;
                                login();
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // When a re-authentication is rejected as wrong email or password, the session is
                // logged out. The caller then receives PasswordChangedException instead of the
                // generic failure below.
                if (requestType == LOGIN_REAUTH && responseCode == APIResponse.ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD) {
                    APIProvider.logOut(null);
                    messageSender.send(CommunicationResponse.error(requestId, new PasswordChangedException()));
                    return;
                }
                messageSender.send(CommunicationResponse.failure(requestId, responseCode, alertMessage));
            }

            @Override
            public void onSuccess(Bundle bundle) {
                // Routes on the current requestType. LOGIN_REAUTH success only sends
                // RELOGIN_SUCCESS and saves no user data.
                switch (requestType) {
                    case REGISTER:
                        onRegistrationResponse(bundle);
                        break;
                    case LOGIN:
                        onLoginResponse(bundle);
                        break;
                    case LOGIN_DEVICE:
                        onDeviceLoginResponse(bundle);
                        break;
                    case LOGIN_REAUTH:
                        onPasswordChanged(bundle);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onError(SerializableException e) {
                messageSender.send(CommunicationResponse.error(requestId, e));
            }

        };
    }

    public AccountLoginRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public AccountLoginRequest setNewPassword(String newPassword) {
        this.newPassword = newPassword;
        return this;
    }

    /**
     * Invalid input is reported as InvalidParametersException and no request is sent. The failure
     * callback also calls this method for the uppercase-email retry.
     */
    public void login() {
        if (! validateCredentials(LOGIN)) {
            messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
            return;
        }
        dispatch(LOGIN);
    }

    public AccountLoginRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Same as login(), except validation also requires newPassword and the request carries both
     * hashes.
     */
    public void loginWithNewDevice() {
        if (!validateCredentials(LOGIN_DEVICE)) {
            messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
            return;
        }
        dispatch(LOGIN_DEVICE);
    }

    private void onPasswordChanged(Bundle bundle) {
        messageSender.send(CommunicationResponse.success(requestId, context, StringResources.RELOGIN_SUCCESS));
    }

    /**
     * Validation here additionally requires a username and a password that passes
     * InputValidator.isValidPassword.
     */
    public void register() {
        if (!validateCredentials(REGISTER)) {
            messageSender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
            return;
        }
        dispatch(REGISTER);
    }

}
