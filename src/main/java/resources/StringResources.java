/*
 * Holds Android resource ids, not strings, and gives the SDK's messages and settings fixed Java
 * names. Callers resolve an id through a Context: for example,
 * context.getString(StringResources.baseUrl) returns the text of sdk_base_url. The ids are
 * generated at build time and can change between builds, so keep the resource name, not the int.
 */
package resources;

import it.norrezo.android.ticketappy.R;

/**
 * The ticketing SDK's texts and settings (res/values/sdk.xml), under the names its classes use.
 */
public abstract class StringResources {
    /**
     * The upper-case names are result messages of user actions such as login, registration or a
     * password change. The mixed-case names from baseUrl on are settings and status texts.
     */
    public static final int ACCOUNT_DELETED = R.string.sdk_account_deleted;
    public static final int EMAIL_CHANGED = R.string.sdk_email_changed;
    public static final int FISCAL_DATA_SUCCESS = R.string.sdk_fiscal_data_success;
    public static final int LOGIN_SUCCESS = R.string.sdk_login_success;
    public static final int PASSWORD_CHANGED = R.string.sdk_password_changed;
    public static final int PASSWORD_CHANGE_REQUESTED = R.string.sdk_password_change_requested;
    public static final int PHOTO_DOWNLOAD_SUCCESS = R.string.sdk_photo_download_success;
    public static final int PHOTO_UPLOAD_SUCCESS = R.string.sdk_photo_upload_success;
    public static final int PURCHASED_TICKETS = R.string.sdk_purchased_tickets;
    public static final int REGISTRATION_SUCCESS = R.string.sdk_registration_success;
    public static final int RELOGIN_SUCCESS = R.string.sdk_relogin_success;
    public static final int TICKET_SYNC = R.string.sdk_ticket_sync;
    public static final int USER_NAME_CHANGED = R.string.sdk_user_name_changed;
    /**
     * baseUrl and defaultBaseUrl point at two separate entries, so editing one in the resource
     * file leaves the other unchanged.
     */
    public static final int baseUrl = R.string.sdk_base_url;
    public static final int certificate_common_name = R.string.sdk_certificate_common_name;
    public static final int correctionFactorLabel = R.string.sdk_correction_factor_label;
    public static final int defaultBaseUrl = R.string.sdk_default_base_url;
    public static final int hashSalt = R.string.sdk_hash_salt;
    public static final int libraryVersion = R.string.sdk_library_version;
    public static final int logged_out_message = R.string.sdk_logged_out_message;
    /**
     * There is one id for each outcome of a password check: not needed, correct or incorrect.
     */
    public static final int passwordCheckNotNeeded = R.string.sdk_password_check_not_needed;
    public static final int passwordCorrect = R.string.sdk_password_correct;
    public static final int passwordIncorrect = R.string.sdk_password_incorrect;
    public static final int requester_version = R.string.sdk_requester_version;
    /**
     * sdkClosed and sdkInitialized are separate texts, one for closing and one for initializing
     * the SDK.
     */
    public static final int sdkClosed = R.string.sdk_closed;
    public static final int sdkInitialized = R.string.sdk_initialized;
    public static final int serverTimeReceived = R.string.sdk_server_time_received;
    public static final int ticketSignedMessage = R.string.sdk_ticket_signed;
    public static final int ticketStatesUpdated = R.string.sdk_ticket_states_updated;
    public static final int updateStarted = R.string.sdk_update_started;
    public static final int userLoggedIn = R.string.sdk_user_logged_in;
    public static final int userLoggedOut = R.string.sdk_user_logged_out;
    public static final int userNotLogged = R.string.sdk_user_not_logged;
}
