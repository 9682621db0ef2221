package resources;

import it.norrezo.android.ticketappy.R;

/**
 * The ticketing SDK's switches and their defaults (res/values/sdk.xml).
 */
public abstract class BooleanResources {
    public static final int loggingEnabled = R.bool.sdk_logging_enabled;
    public static final int defaultOnlineActivation = R.bool.sdk_default_online_activation;
    public static final int defaultAutoLogout = R.bool.sdk_default_auto_logout;
}
