/*
 * Builds endpoint URLs for the ticketing service by appending a fixed path to the base service URL
 * from TicketingConfig. Every getter reads the base URL afresh on each call, so nothing is cached
 * here, and each declares SDKNotInitializedException.
 */
package app.db;

import android.content.Context;

import exceptions.SDKNotInitializedException;

/**
 * Holds only static methods, so it is used without creating an instance.
 */
public abstract class ServiceUrls {

  public static String getChangeUserDetailsUrl(Context context) throws SDKNotInitializedException {
    // The path is appended with no slash handling, so the base URL must not end in "/". A base of
    // X gives X/changeUserDetails, and a base ending in "/" would give a doubled slash.
    return TicketingConfig.getServiceUrl(context) + "/changeUserDetails";
  }

  public static String getChangePasswordUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/changePassword";
  }

  public static String getConfigurationUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/getConfiguration";
  }

  public static String getDeleteAccountUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/deleteAccount";
  }

  public static String getPersonalDataUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/getPersonalData";
  }

  public static String getPurchasedTicketsUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/purchasedTickets";
  }

  public static String getUserPhotoUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/getUserPhoto";
  }

    public static String getFlashPassAnimationUrl(Context context) throws SDKNotInitializedException {
        return TicketingConfig.getServiceUrl(context) + "/flashPassAnimation";
    }

  public static String getLoginUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/login";
  }

  public static String getActualClientPrivateKeyUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/actualClientPrivateKey";
  }

  public static String getRegisterClientsUrl(Context context) throws SDKNotInitializedException {
    // The only path here with two segments; the others add a single segment to the base URL.
    return TicketingConfig.getServiceUrl(context) + "/registration/clients";
  }

  public static String getResetPasswordUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/resetPassword";
  }

  public static String getSystemTimeUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/getSystemTime";
  }

  public static String getTicketTypesUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/ticketTypes";
  }

  public static String getPurchasedTicketActivationUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/purchasedTicketActivation";
  }

  public static String getFillPersonalDataUrl(Context context) throws SDKNotInitializedException {
    return TicketingConfig.getServiceUrl(context) + "/fillPersonalData";
  }

  public static String getUploadUserPhotoUrl(Context context) throws SDKNotInitializedException {
    // Same pattern as the other getters: base URL plus a fixed path, read on every call.
    return TicketingConfig.getServiceUrl(context) + "/uploadUserPhoto";
  }
}
