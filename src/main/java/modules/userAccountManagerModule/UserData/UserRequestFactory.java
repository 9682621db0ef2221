package modules.userAccountManagerModule.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON request bodies. The key names are what the server reads, so renaming one changes the
 * request.
 */
public class UserRequestFactory {

    /**
     * Build Client Id Request
     * @param id
     * @throws JSONException
     */
    public static JSONObject buildClientIdRequest(long id) throws JSONException{
        // For example, buildClientIdRequest(42) gives {"ClientId":42}.
        JSONObject clientId=new JSONObject();
        clientId.put("ClientId", id);
        return clientId;
    }

    /**
     * Build Client Id and Password Request
     * @param id
     * @throws JSONException
     */
    public static JSONObject buildPasswordRequest(long id, String password) throws JSONException{
        // org.json removes a key whose value is null, so a null password leaves only ClientId in
        // the body.
        JSONObject clientId=new JSONObject();
        clientId.put("ClientId", id);
        clientId.put("Password", password);
        return clientId;
    }

    /**
     * Build Password Check Request
     * @param id
     * @param password
     * @return Json data as {"ClientId": <clientId>, "Password": <password>}
     * @throws JSONException
     */
    public static JSONObject buildPasswordCheckRequest(long id, String password) throws JSONException{
        // Produces the same body as buildPasswordRequest and buildLoginRequest.
        JSONObject clientData=new JSONObject();
        clientData.put("ClientId", id);
        clientData.put("Password", password);
        return clientData;
    }

    /**
     *
     * @param id
     * @param password
     * @return Json data as {"ClientId": <clientId>, "Password": <password>}
     * @throws JSONException
     */
    public static JSONObject buildLoginRequest(long id, String password) throws JSONException{
        JSONObject clientData=new JSONObject();
        clientData.put("ClientId", id);
        clientData.put("Password", password);
        return clientData;
    }

    /**
     *
     * @param id
     * @param oldPassword
     * @param newPassword
     * @return Json data as {"ClientId": <clientId>, "OldPassword": <oldPassword>, "NewPassword":<newPassword>}
     * @throws JSONException
     */
    public static JSONObject buildChangePasswordRequest(long id, String oldPassword, String newPassword) throws JSONException{
        // A null old or new password leaves that key out of the body.
        JSONObject clientPasswordData=new JSONObject();
        clientPasswordData.put("ClientId", id);
        clientPasswordData.put("OldPassword", oldPassword);
        clientPasswordData.put("NewPassword", newPassword);
        return clientPasswordData;
    }

    /**
     *
     * @param id user Id
     * @param password
     * @param data User photo data
     * @throws JSONException
     */
    public static JSONObject buildPhotoUploadRequest(long id, String password, String data) throws JSONException{
        JSONObject clientPhotoData=new JSONObject();
        clientPhotoData.put("ClientId", id);
        clientPhotoData.put("Password", password);
        // The photo data is sent as given. This method neither encodes nor checks it.
        clientPhotoData.put("Data", data);
        return clientPhotoData;
    }


    /**
     * Generate the update user name request
     *
     * @param id
     * @param password
     * @param userName
     * @return Json data as {"ClientId": <clientId>, "Password": <password>, "UserName": <userName>}
     * @throws JSONException
     */
    public static JSONObject buildUserNameRequest(long id, String password, String userName) throws JSONException{
        JSONObject registrationData=new JSONObject();
        registrationData.put("ClientId", id);
        registrationData.put("Password", password);
        registrationData.put("UserName", userName);
        return registrationData;
    }


    /**
     * Generate the registration request
     *
     * @param id
     * @param password
     * @param email
     * @param confirmPassword
     * @return Json data as {"ClientId": <clientId>, "Password": <password>, "Email": <email>, "NewPassword": <confirmPassword>}
     * @throws JSONException
     */
    public static JSONObject buildRegistrationRequest(long id, String password, String email, String confirmPassword) throws JSONException{
        // The confirmation value goes out under "NewPassword", not under a separate confirm key.
        JSONObject registrationData=new JSONObject();
        registrationData.put("ClientId", id);
        registrationData.put("Password", password);
        registrationData.put("Email", email);
        registrationData.put("NewPassword", confirmPassword);
        return registrationData;
    }

    /**
     * Generate the user detail change request
     *
     * @param id
     * @param password
     * @param firstName
     * @param lastName
     * @param stateId
     * @param addressLine1
     * @param addressLine2
     * @param addressLine3
     * @param addressLine4
     * @return Json data as {"ClientId" : <id>, "Password" : <password>, FirstName : <firstName>, LastName :
     * 			<lastName>, StateId : <stateId>, AddressLine1: addressLine1,
     * 			 AddressLine2 : <addressLine2>, AddressLine3 : <addressLine3>, AddressLine4 : <addressLine4>}
     * @throws JSONException
     */
    public static JSONObject buildUserDetailsRequest(long id, String password, String firstName, String lastName,
            String stateId, String addressLine1, String addressLine2,
            String addressLine3, String addressLine4 ) throws JSONException{
        // Every detail key is written. A null value drops its key, so the server sees that field
        // absent, not empty.
        JSONObject forgotPassReqData=new JSONObject();
        forgotPassReqData.put("ClientId", id);
        forgotPassReqData.put("Password", password);
        forgotPassReqData.put("FirstName", firstName);
        forgotPassReqData.put("LastName", lastName);
        forgotPassReqData.put("StateId", stateId);
        forgotPassReqData.put("AddressLine1", addressLine1);
        forgotPassReqData.put("AddressLine2", addressLine2);
        forgotPassReqData.put("AddressLine3", addressLine3);
        forgotPassReqData.put("AddressLine4", addressLine4);
        return forgotPassReqData;
    }

    /**
     * Email Request
     *
     * @param email
     * @return Json data as {"Email" : <email>}
     * @throws JSONException
     */
    public static JSONObject buildEmailRequest(String email) throws JSONException{
        // A null email gives an empty object {}.
        JSONObject data=new JSONObject();
        data.put("Email", email);
        return data;
    }

    /**
     * Email Password Request
     *
     * @param email address to identify which one you are
     * @param password to authorize you with server
     * @return Json data as { Email: email, Password: password }
     * @throws JSONException
     */
    public static JSONObject buildEmailPasswordRequest(String email, String password) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("Email", email);
        data.put("Password", password);
        return data;
    }


    /**
     * Login from a new device.
     *
     * @return Json data as { Email: email, Password: password, NewPassword: newPassword, NewDevice: true }
     * @throws JSONException
     */
    public static JSONObject buildLoginWithDeviceRequest(String email, String currentEmailPassword, String newClientPassword) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("Email", email);
        data.put("Password", currentEmailPassword);
        data.put("NewPassword",newClientPassword);
        // NewDevice is always true. The new client password goes under "NewPassword", next to the
        // current email password.
        data.put("NewDevice",true);
        return data;
    }

    /**
     * Registration request with geo location details.
     *
     * @param userName name to display
     * @param email to identify which one you are
     * @param password to authorize you with server
     * @param latitude
     * @param longitude
     * @return Json data as { UserName: userName, Email: email, Password: password, Latitude: latitude, Longitude: longitude }
     * @throws JSONException
     */
    public static JSONObject buildRegistrationWithLocationRequest(String userName, String email, String password, double latitude, double longitude) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("UserName", userName);
        data.put("Email", email);
        data.put("Password", password);
        // put with a double throws JSONException for NaN or infinite values, so an unset location
        // passed as NaN fails here.
        data.put("Latitude", latitude);
        data.put("Longitude", longitude);
        return data;
    }
}
