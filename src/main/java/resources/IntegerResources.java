package resources;

import it.norrezo.android.ticketappy.R;

/**
 * The ticketing SDK's numeric defaults (res/values/sdk.xml).
 */
public abstract class IntegerResources {
    /** minutes after midnight */
    public static final int defaultAutoLogoutTime = R.integer.sdk_default_auto_logout_time;
    /** seconds */
    public static final int defaultInstanceValidityTime = R.integer.sdk_default_instance_validity_time;
}
