package R3;

import it.norrezo.android.ticketappy.R;

/**
 * The flash-pass shapes (res/values/sdk.xml), as FlashPassAnimation's shape table names them.
 */
public abstract class ShapeResources {
    public static final int d = R.drawable.sdk_flash_pass_circle;
    public static final int c = R.drawable.sdk_flash_pass_square;
    public static final int b = R.drawable.sdk_flash_pass_triangle;
    public static final int a = R.drawable.sdk_flash_pass_star;
}
