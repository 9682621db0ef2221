package sdk;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Result of one API request as passed back to the caller: request ID, status, optional message,
 * payload bundle and exception, plus an error code set on its own. Every field can be changed
 * later through its setter, and nothing here checks that the fields agree with one another.
 */
public class APIResponse implements Serializable {

    /**
     * Server error codes, compared against getErrorCode. The numbers are not contiguous, so a
     * range check cannot stand in for comparing with the named constants.
     */
    public static final int ERROR_CODE_INVALID_COMMUNICATION_KEY = 1;
    public static final int ERROR_CODE_TENANT_SUSPENDED = 2;
    public static final int ERROR_CODE_LOGIN_FAILED_DUE_WRONG_EMAIL_OR_PASSWORD = 3;
    public static final int ERROR_CODE_NOT_EXISTING_CLIENT = 5;
    public static final int ERROR_CODE_FAILED_TO_SEND_EMAIL = 7;
    public static final int ERROR_CODE_WRONG_EMAIL_OR_PASSWORD = 6;
    public static final int ERROR_CODE_TOPOLOGY_DISABLED = 9;
    public static final int ERROR_CODE_ACCOUNT_DELETED = 10;
    public static final int ERROR_CODE_CLIENT_SUSPENDED = 11;
    public static final int ERROR_CODE_DEVICE_SUSPENDED = 12;
    public static final int ERROR_CODE_INVALID_TICKET_TYPE = 108;
    public static final int ERROR_CODE_INVALID_TOKEN = 118;
    public static final int ERROR_CODE_NOT_EXISTING_CLIENT_PAYMENT = 107;
    public static final int ERROR_CODE_NOT_EXISTING_CONCESSION = 109;
    public static final int ERROR_CODE_NOT_EXISTING_PURCHASED_TICKET = 113;
    public static final int ERROR_CODE_NOT_EXISTING_RSA_KEYS = 111;
    public static final int ERROR_CODE_PRICE_DOES_NOT_EXIST_WRONG_TICKET = 105;
    public static final int ERROR_CODE_EMAIL_IS_ALREADY_REGISTERED = 103;
    public static final int ERROR_CODE_INVALID_TENANT_ID_OR_TENANT_IS_SUSPENDED = 121;
    public static final int ERROR_CODE_NO_ACTUAL_TOPOLOGY_VERSION = 104;
    public static final int ERROR_CODE_INVALID_PARAMETER_FORMAT = 101;
    public static final int ERROR_CODE_NUMBER_OUT_OF_RANGE = 102;
    public static final int ERROR_CODE_INVALID_RESELLER_IDENTIFIER = 151;
    public static final int ERROR_CODE_INVALID_DATA_RECORD_IDENTIFIER = 157;
    public static final int ERROR_CODE_DEVICE_ALREADY_REGISTERED = 115;
    public static final int ERROR_CODE_WRONG_DEVICE_NUMBER_FOR_CLIENT = 116;
    public static final int ERROR_CODE_NOT_EXISTING_DEVICE = 127;
    public static final int ERROR_CODE_NOT_EXISTING_TOPOLOGY = 126;
    public static final int ERROR_CODE_RECEIVED_TOPOLOGY_VERSION_IS_NOT_ACTUAL = 110;
    public static final int ERROR_CODE_NEW_PASSWORD_HAS_WRONG_FORMAT = 117;
    public static final int ERROR_CODE_NOT_EXISTING_CURRENCY = 112;
    public static final int ERROR_CODE_DUPLICATE_SESSION_IDENTIFIER = 155;
    public static final int ERROR_CODE_TICKET_PURCHASE_FAILED = 105;
    public static final int ERROR_CODE_NOT_EXISTING_TOPOLOGY_VERSION = 139;
    public static final int ERROR_CODE_NOT_EXISTING_RESELLER = 164;
    public static final int ERROR_CODE_NOT_EXISTING_CATEGORY = 138;
    public static final int ERROR_CODE_THE_TIMESTAMP_IS_INVALID_OR_TOO_OLD = 154;
    public static final int ERROR_CODE_INVALID_SESSION_IDENTIFIER = 156;
    public static final int ERROR_CODE_THE_GUID_FORMAT_IS_INVALID = 158;
    public static final int ERROR_CODE_THE_RESELLERS_CREDIT_LIMIT_REACHED = 159;
    public static final int ERROR_CODE_PURCHASE_TOKEN_WAS_ALREADY_REQUESTED = 160;
    public static final int ERROR_CODE_NEW_PASSWORD_SAME_AS_OLD_PASSWORD = 162;
    public static final int ERROR_CODE_NEW_DEVICE_NUMBER_SAME_AS_OLD = 163;
    public static final int ERROR_CODE_WRONG_PASSWORD = 114;

    // Status constants for APIResponse
    public enum Status {
        /**
         * These lowercase names are what name() and toString() return, so renaming a constant
         * changes any text built from it.
         */
        ok,
        error,
        exception,
        running
    }

    public static final String KEY_BUNDLE = "BundleResponse";


    /**
     * Keys for values in the response bundle. ServerTimeRequest stores the server time under
     * SERVER_TIME_LONG with putLong, so readers must use getLong; changing a key string hides the
     * value from code still using the old text.
     */
    public static final String ORDERED_TICKET = "orderedTicket";
    public static final String TICKET_TOKEN_STRING = "ticketToken";
    public static final String TICKET_PRICE_INT = "purchasedTicketPrice";
    public static final String SERVER_TIME_LONG = "serverTime";
    public static final String PURCHASE_URL = "purchaseURL";
    public static final String PURCHASED_TICKET_ID = "purchasedTicketID";

    // taskType
    public static final int TASK_FINISHED = 0;
    /**
     * Task types passed to runTask. ServerTimeRequest uses TASK_FINISHED for a plain server-time
     * download and TASK_INFO for a download whose result is stored as the clock offset.
     */
    public static final int TASK_INFO = 1;

    // Request ID constants
    public static final int REQUEST_INIT = 0;
    /**
     * Request IDs tell the receiver which API call a response answers. They arrive as
     * API_request_ID and come back from getRequestID.
     */
    public static final int REQUEST_INIT_AND_UPDATE = 1;
    public static final int REQUEST_CLOSE = 2;
    public static final int REQUEST_UPDATE = 3;
    public static final int REQUEST_IS_LOGGED_IN = 4;
    public static final int REQUEST_LOG_OUT = 5;
    public static final int REQUEST_REGISTER_USER = 6;
    public static final int REQUEST_LOGIN_USER = 7;
    public static final int REQUEST_CHECK_PASSWORD_CHANGE = 8;
    public static final int REQUEST_LOGIN_USER_WITH_NEW_DEVICE = 9;
    public static final int REQUEST_DELETE_USER_ACCOUNT = 10;
    public static final int REQUEST_GET_USER_ACCOUNT = 11;
    public static final int REQUEST_CHANGE_USER_NAME = 12;
    public static final int REQUEST_CHANGE_EMAIL = 13;
    public static final int REQUEST_CHANGE_PASSWORD = 14;
    public static final int REQUEST_VERIFY_PASSWORD = 15;
    public static final int REQUEST_FORGOT_PASS_WHEN_LOGGED_OUT = 16;
    public static final int REQUEST_FORGOT_PASS_WHEN_LOGGED_IN = 17;
    public static final int REQUEST_GET_FLASH_PASS_FOR_TODAY = 18;

    public static final int REQUEST_DOWNLOAD_PURCHASED_TICKETS = 19;
    public static final int REQUEST_GET_STORED_PURCHASED_TICKETS = 20;
    public static final int REQUEST_GET_STORED_PURCHASED_TICKETS_WITH_STATE = 21;
    public static final int REQUEST_GET_TICKET_WITH_ID = 22;
    public static final int REQUEST_ACTIVATE_TICKET_ID = 23;
    public static final int REQUEST_UPLOAD_ACTIVATED_TICKETS = 24;
    public static final int REQUEST_DELETE_ALL_EXPIRED_TICKETS = 25;
    public static final int REQUEST_UPDATE_TICKET_STATES = 26;
    public static final int REQUEST_GET_PURCHASE_URL = 28;
    public static final int REQUEST_GET_TICKET_TOKEN = 29;
    public static final int REQUEST_SET_FISCAL_INFORMATION = 30;
    public static final int REQUEST_GET_FISCAL_INFORMATION = 31;
    public static final int REQUEST_GET_SERVER_TIME = 32;
    public static final int REQUEST_UPDATE_CORRECTION_FACTOR = 33;
    public static final int REQUEST_GET_CATEGORIES = 34;
    public static final int REQUEST_GET_CATEGORY_WITH_ID = 35;
    public static final int REQUEST_GET_CONCESSIONS = 36;
    public static final int REQUEST_GET_CONCESSION_WITH_ID = 37;
    public static final int REQUEST_GET_ROUTES = 38;
    public static final int REQUEST_GET_ROUTE_WITH_ID = 39;
    public static final int REQUEST_GET_ZONES = 40;
    public static final int REQUEST_GET_ZONE_WITH_ID = 41;
    public static final int REQUEST_GET_SIGNED_TICKET_DATA = 42;
    public static final int REQUEST_GET_SIGNED_TICKET_DATA_FOR_SINGLE_RIDE = 43;
    public static final int REQUEST_GET_AVAILABLE_TICKETS = 44;
    public static final int REQUEST_GET_USERS_CREDIT_CARDS = 45;
    public static final int REQUEST_HAS_CARDS = 46;
    public static final int REQUEST_DOWNLOAD_REGISTERED_CARDS = 47;
    public static final int REQUEST_GET_PURCHASE_AND_CARD_REGISTRATION_URL = 48;
    public static final int REQUEST_PURCHASE_TICKET = 49;
    public static final int REQUEST_DELETE_CREDIT_CARD_WITH_ID = 50;
    public static final int REQUEST_GET_CARD_REGISTRATION_URL = 51;
    public static final int REQUEST_UPDATE_STYLE_SHEETS = 52;
    public static final int REQUEST_GET_STYLE_SHEET_FOR_GROUP = 53;
    public static final int REQUEST_GET_SIGNED_TICKET_DATA_FOR_TRAIN_SINGLE_RIDE = 55;
    public static final int REQUEST_UPDATE_TICKET_STYLE_SHEETS = 54;
    public static final int REQUEST_UPLOAD_USER_PHOTO = 56;
    public static final int REQUEST_DOWNLOAD_USER_PHOTO = 57;
    public static final int REQUEST_GET_USER_PHOTO = 58;

    // Field containing the request ID for this response
    private int requestID;

    // Field containing the message sent within this response
    private String message;

    // Field containing the exception thrown while processing this request
    private Exception exception;

    // Field containing the status for this response
    private Status status;

    // Field containing the bundle with requested data
    private Bundle bundle;

    /**
     * The constructor does not set this, so it stays 0 until setErrorCode is called. 0 matches
     * none of the ERROR_CODE constants, so it means no code was recorded.
     */
    private int errorCode;

    /**
     * Needs a non-null bundle: a response built without a payload throws NullPointerException
     * here. Returns null when the key is missing or holds a value that is not a String.
     */
    public String getStringValue(String key) {
        Bundle bundle = getBundle();
        String value = bundle.getString(key);

        return value;
    }

    /**
     * Constructor for an APIResponse
     *
     * @param API_request_ID The ID of the request
     * @param status         The status of the request
     * @param message        The message for this response (optional)
     * @param payload        The payload for this response (optional)
     * @param exception      The exception that was thrown (optional)
     */
    public APIResponse(int API_request_ID, Status status, String message, Bundle payload, Exception exception) {
        // Optional arguments may be null and are stored as given, with no check. Each setter
        // writes its own field, so the order does not matter; errorCode is left at 0.
        this.setStatus(status);
        this.setMessage(message);
        this.setException(exception);
        this.setBundle(payload);
        this.setRequestID(API_request_ID);
    }

    /**
     * Returns the request ID for this response
     *
     * @return The request ID
     */
    public int getRequestID() {
        return requestID;
    }

    /**
     * Returns the status of the response
     *
     * @return The status of the response
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Returns null when the response was built without a payload.
     */
    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the message for this response
     *
     * @return The message for this response
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the exception that was thrown while processing the request
     *
     * @return The exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Sets the status for this response
     *
     * @param status The status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Sets the message for this response
     *
     * @param message The message to set for this response
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets the exception that was thrown during processing of the request
     *
     * @param exception The exception to set
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Sets the request ID of the corresponding request
     *
     * @param requestID The request ID to store in the response
     */
    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    /**
     * Independent of status: setting a code does not change status to error, so callers must set
     * both.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
