package R3;

import it.norrezo.android.ticketappy.R;

/**
 * The flash-pass colours (res/values/sdk.xml), as FlashPassAnimation's colour table names them.
 */
public abstract class ColorResources {
    public static final int f = R.color.sdk_flash_pass_red;
    public static final int d = R.color.sdk_flash_pass_green;
    public static final int c = R.color.sdk_flash_pass_blue;
    public static final int e = R.color.sdk_flash_pass_yellow;
    public static final int a = R.color.sdk_flash_pass_purple;
    public static final int b = R.color.sdk_flash_pass_orange;
}
