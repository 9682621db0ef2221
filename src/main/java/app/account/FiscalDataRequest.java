/*
 * Uploads or downloads the user's fiscal data (tax name, tax code, VAT number, address) on the
 * back office. The caller sets fields through the chained setters and calls uploadFiscalData
 * (operation 0) or downloadFiscalData (operation 1). Each runs the automatic-logout check, then
 * validateInput, then dispatch, which posts to the matching URL with a callback. The operation
 * field shared with the callback decides what onSuccess does: after an upload the values are
 * written into the stored user, and after a download only a success message is sent.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;

import app.db.PreferenceStore;
import app.db.ServiceUrls;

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

import modules.userAccountManagerModule.UserData.DownloadFiscalDataParser;
import modules.userAccountManagerModule.UserData.UploadFiscalDataParser;
import modules.userAccountManagerModule.UserData.User;
import modules.userAccountManagerModule.UserData.UserBuilder;
import modules.userAccountManagerModule.UserData.UserRequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

import resources.StringResources;

import sdk.MessageSender;

public class FiscalDataRequest extends BaseCommunicationTask {

    private String taxName;
    private String taxCode;
    private String vatNumber;
    private String street;
    private String city;
    private String postalCode;
    private String country;
    /**
     * Zero is treated as no logged-in user by validateInput.
     */
    private long userId;
    /**
     * Required by both operations; a null token fails validation.
     */
    private String userToken;

    public FiscalDataRequest(int requestId, Context appContext, MessageSender sender) {
        super(requestId, appContext, sender);
    }

    /**
     * For upload, at least one of taxName, taxCode, vatNumber or street must be set, so city,
     * postal code or country alone is rejected. The upload branch also throws
     * InvalidParametersException on a null token before the user check below. The method either
     * returns true or throws.
     */
    private boolean validateInput(int operation) throws InvalidParametersException, NoUserLoggedException {
        if (operation == 0) {
            if ((taxName == null && taxCode == null && vatNumber == null && street == null) || userToken == null) {
                throw new InvalidParametersException();
            }

        }

        // Shared by both operations; for a download a null token lands here and is reported as
        // NoUserLoggedException.
        if(userId == 0 || userToken == null) throw new NoUserLoggedException();

        return true;
    }

    /**
     * Builds the request with buildPasswordRequest from the user id and token and posts it to the
     * personal-data URL with the download parser.
     */
    private void sendDownload() {
        JSONObject request;
        try {
            request = UserRequestFactory.buildPasswordRequest(this.userId, this.userToken);
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getPersonalDataUrl(context), DownloadFiscalDataParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportError(e);
        }
    }

    private void notifySaved() {
        sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.FISCAL_DATA_SUCCESS));
    }

    /**
     * Reads the stored user from the preference store; UserSession.getUser may throw
     * NoUserLoggedException, as declared.
     */
    private User getCurrentUser() throws NoUserLoggedException {
            return UserSession.getUser(PreferenceStore.getInstance(context));
    }

    /**
     * Sends all seven fiscal fields; fields never set are passed to the request factory as null.
     */
    private void sendUpload() {
        JSONObject request;
        try {
            request = UserRequestFactory.buildUserDetailsRequest(userId, userToken, taxCode, vatNumber, taxName, street, city, postalCode, country);
            DownloadService service = new DownloadService();
            service.startPostRequest(context, request, ServiceUrls.getFillPersonalDataUrl(context), UploadFiscalDataParser.class, createCallback());
        } catch (JSONException | SDKNotInitializedException | IncorrectDeviceIDException e) {
            reportError(e);
        }
    }

    /**
     * Runs after a successful upload. It starts from the stored user, copies the uploaded values
     * into the builder fields in the order shown, saves the result, and only then sends the
     * success message. A failure to read or save goes to reportError and no success message is
     * sent.
     */
    private void saveFiscalData() {
        try {
            UserBuilder builder = new UserBuilder()
                    .setUser(getCurrentUser())
                    .setPatronStateId(taxName)
                    .setFirstName(taxCode)
                    .setLastName(vatNumber)
                    .setAddressLine1(street)
                    .setAddressLine2(city)
                    .setAddressLine3(postalCode)
                    .setAddressLine4(country);

            UserSession.savePatronData(PreferenceStore.getInstance(this.context), builder.build());

            sender.send(CommunicationResponse.successMessage(requestId, context, StringResources.FISCAL_DATA_SUCCESS));
        } catch (SDKNotInitializedException | NoUserLoggedException e) {
            reportError(e);
        }
    }

    @Override
    protected void dispatch(int operation) {
        this.operation = operation;
        // Unknown operations post nothing, so no response follows.
        switch (operation) {
            case 0:
                sendUpload();
                break;
            case 1:
                sendDownload();
                break;
        }
    }

    public FiscalDataRequest setUserId(long userId) {
        this.userId = userId;
        return this;
    }

    public FiscalDataRequest setStreet(String street) {
        this.street = street;
        return this;
    }

    public FiscalDataRequest setCity(String city) {
        this.city = city;
        return this;
    }

    public FiscalDataRequest setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public FiscalDataRequest setCountry(String country) {
        this.country = country;
        return this;
    }

    public FiscalDataRequest setTaxCode(String taxCode) {
        this.taxCode = taxCode;
        return this;
    }

    /**
     * When automatic logout fires, the caller gets an AutomaticLogoutException response and
     * nothing is validated or posted.
     */
    public void uploadFiscalData() throws InvalidParametersException, NoUserLoggedException {
        if(AutomaticLogout.checkAutomaticLogout(context)) {
            sender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }

        if (validateInput(0)) {
            dispatch(0);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
    }

    public FiscalDataRequest setTaxName(String taxName) {
        this.taxName = taxName;
        return this;
    }

    public FiscalDataRequest setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
        return this;
    }

    public FiscalDataRequest setUserToken(String userToken) {
        this.userToken = userToken;
        return this;
    }

    public void downloadFiscalData() throws InvalidParametersException, NoUserLoggedException {
        if(AutomaticLogout.checkAutomaticLogout(context)) {
            sender.send(CommunicationResponse.error(requestId, new AutomaticLogoutException()));
            return;
        }

        if (validateInput(1)) {
            dispatch(1);
        } else {
            sender.send(CommunicationResponse.error(requestId, new InvalidParametersException()));
        }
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
                // dispatch set operation before posting, so it tells which request this response
                // belongs to.
                switch (operation) {
                    case 0:
                        saveFiscalData();
                        break;
                    case 1:
                        notifySaved();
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
