/*
 * Describes one flash pass animation as a color index, a shape index and a date, and resolves them
 * to Android resources. Each index selects a row of a fixed table whose first column is the color
 * or drawable resource and whose second column is the string resource naming it. The constructor
 * checks neither index, so any getter throws ArrayIndexOutOfBoundsException for colors outside 0
 * to 5 and shapes outside 0 to 3. For example, colorIndex 2 gives sdk_flash_pass_blue.
 */
package modules.flashPassManagerModule.FlashPassAnimData;

import it.norrezo.android.ticketappy.R;

import android.content.Context;

import app.secure.CryptoUtils;
import app.servertime.ServerTime;

import java.io.Serializable;

public class FlashPassAnimation implements Serializable {

    private static final int[][] COLOR_TABLE = {
            {R.color.sdk_flash_pass_red, R.string.sdk_flash_pass_red},
            {R.color.sdk_flash_pass_green, R.string.sdk_flash_pass_green},
            {R.color.sdk_flash_pass_blue, R.string.sdk_flash_pass_blue},
            {R.color.sdk_flash_pass_yellow, R.string.sdk_flash_pass_yellow},
            {R.color.sdk_flash_pass_purple, R.string.sdk_flash_pass_purple},
            {R.color.sdk_flash_pass_orange, R.string.sdk_flash_pass_orange}
    };
    private static final int[][] SHAPE_TABLE = {
            {R.drawable.sdk_flash_pass_circle, R.string.sdk_flash_pass_circle},
            {R.drawable.sdk_flash_pass_square, R.string.sdk_flash_pass_square},
            {R.drawable.sdk_flash_pass_triangle, R.string.sdk_flash_pass_triangle},
            {R.drawable.sdk_flash_pass_star, R.string.sdk_flash_pass_star}
    };
    private long dateMillis;
    private int colorIndex, shapeIndex;

    public FlashPassAnimation(int colorIndex, int shapeIndex, long date) {
        this.colorIndex = colorIndex;
        this.shapeIndex = shapeIndex;
        this.dateMillis = date;
    }

    public String getColorName(Context context) {
        return context.getResources().getString(COLOR_TABLE[colorIndex][1]);
    }

    public int getColorNameRes() {
        return COLOR_TABLE[colorIndex][1];
    }

    public int getColorRes() {
        return COLOR_TABLE[colorIndex][0];
    }

    /**
     * Returns the stored millis passed through ServerTime.getAdjustedTime, not the raw value given
     * to the constructor.
     */
    public long getDate() {
        return ServerTime.getAdjustedTime(dateMillis);
    }

    public String getShapeName(Context context) {
        return context.getResources().getString(SHAPE_TABLE[shapeIndex][1]);
    }

    public int getShapeNameRes() {
        return SHAPE_TABLE[shapeIndex][1];
    }

    public int getShapeRes() {
        return SHAPE_TABLE[shapeIndex][0];
    }

    /**
     * This key is also computed once, when the class initializes, from a SHA-1 hex digest of a
     * fixed label.
     */
    public static class AnimationKeys {
        public static final String latestAnimationsKey = CryptoUtils.sha1Hex("latest_animations_key");
    }
}
