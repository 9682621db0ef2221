package modules.flashPassManagerModule.FlashPassAnimData;

import R3.ColorResources;
import R3.ShapeResources;
import resources.StringResources;

import android.content.Context;

import app.secure.CryptoUtils;
import app.servertime.ServerTime;

import java.io.Serializable;

/**
 * One animation entry: a color and a shape picked by index into fixed resource tables, plus a time
 * in millis.
 */
public class FlashPassAnimation implements Serializable {

    /**
     * Each row pairs a color resource (column 0) with its name string (column 1), so colorIndex
     * must be 0 to 5.
     */
    private static final int[][] COLOR_TABLE = {
            {ColorResources.f, StringResources.W},
            {ColorResources.d, StringResources.p},
            {ColorResources.c, StringResources.l},
            {ColorResources.e, StringResources.r},
            {ColorResources.a, StringResources.c},
            {ColorResources.b, StringResources.i}
    };
    /**
     * Same layout for shapes, so shapeIndex must be 0 to 3. The constructor does not check
     * indexes; an out-of-range index throws in the getters.
     */
    private static final int[][] SHAPE_TABLE = {
            {ShapeResources.d, StringResources.X},
            {ShapeResources.c, StringResources.C},
            {ShapeResources.b, StringResources.s},
            {ShapeResources.a, StringResources.e}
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
     * The stored millis go through ServerTime.getAdjustedTime on every call, not once at
     * construction.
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

    public static class AnimationKeys {
        public static final String latestAnimationsKey = CryptoUtils.sha1Hex("latest_animations_key");
    }
}
