/*
 * Exposes one resource identifier, read once from the generated R class when this class loads.
 */
package app.resources;

import it.norrezo.android.ticketappy.R;

public abstract class ResourceIds {
    public static final int resourceId;
    static {
        resourceId = R.id.app_config_resource_id_present;
    }
}
