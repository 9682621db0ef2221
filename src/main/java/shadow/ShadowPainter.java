package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

/**
 * Draws shadow corners and edges with gradients.
 */
public class ShadowPainter {

    /**
     * Scratch path reused by drawCorner and rewound on each concave corner.
     */
    private final Path path = new Path();
    // Objects that are re-used several times in the drawing methods.
    private final Paint edgePaint;
    private final Paint fillPaint;
    private final Paint cornerPaint;
    private final Paint sidePaint;
    private int endColor;
    private int midColor;
    private int startColor;

    /**
     * These static arrays are shared by every painter. Each draw call fills the colors before
     * building its gradient.
     */
    private static final int[] radialColors = new int[4];
    private static final float[] radialStops = new float[4];
    private static final int[] linearColors = new int[3];
    private static final float[] linearStops = new float[3];


    public ShadowPainter() {
        this(Color.BLACK);
    }

    public ShadowPainter(int shadowColor) {
        // Initialize the paint objects.
        fillPaint = new Paint();
        // Must run after fillPaint is created, because setBaseColor writes its color.
        setBaseColor(shadowColor);
        edgePaint = new Paint();
        edgePaint.setColor(0);
        // Corner and side paints are dithered and filled.
        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        sidePaint = new Paint(cornerPaint);
    }

    /**
     * Draws the corner shadow relative to the provided bounds at the provided corner.
     */
    public void drawCorner(
            Canvas canvas, Matrix transform, RectF bounds, int shadowElevation, float startAngle,
            float sweepAngle) {
        // A negative sweep draws an inverted corner. Colors run from end to start, and no inner
        // pie is clipped.
        boolean inverse = sweepAngle < 0;
        final Path arcPath = path;
        if (inverse) {
            radialColors[0] = 0;
            radialColors[1] = endColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        } else {
            // reset!
            arcPath.rewind();
            // Draw the path that forms the inner edge of the shadow filling the entire corner. Essentially,
            // this draws a pie, but with the end points connecting to the center of the corresponding edge.
            arcPath.moveTo(bounds.centerX(), bounds.centerY());
            arcPath.arcTo(bounds, startAngle, sweepAngle);
            arcPath.close();
            // Draw the blurry circles for the corner.
            float shadowRemovalOffset = -shadowElevation;
            // A negative inset grows the bounds outward by the elevation on every side. This
            // changes the caller's RectF.
            bounds.inset(shadowRemovalOffset, shadowRemovalOffset);
            radialColors[0] = 0;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = endColor;
        }
        float radius = bounds.width() / 2.0f;
        if (radius <= 0.0f) {
            // Return here if there isn't a valid radius to render.
            return;
        }
        // For example, radius 20 and elevation 5 give stops 0, 0.75, 0.875 and 1.
        float offsetRatio = 1 - shadowElevation / radius;
        radialStops[1] = offsetRatio;
        radialStops[2] = ((1f - offsetRatio) / 2f) + offsetRatio;
        RadialGradient radialGradient = new RadialGradient(
                bounds.centerX(),
                bounds.centerY(),
                radius,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP);
        cornerPaint.setShader(radialGradient);
        // Save the canvas, apply the transform and scale it down so that it doesn't overlap with
        // the outer shadow.
        canvas.save();
        canvas.concat(transform);
        // Scaling y by height over width stretches the circular gradient to fit an oval corner.
        canvas.scale(1, bounds.height() / bounds.width());
        // Draw the corner if the shadow is concave.
        if (!inverse) {
            // Clipping out the pie keeps the gradient off the inside of the corner.
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, edgePaint);
        }
        canvas.drawArc(
                bounds,
                startAngle,
                sweepAngle,
                true,
                cornerPaint);
        canvas.restore();
    }

    /**
     * Draws an edge shadow. The bounds represent the entire rectangular area between a corner and
     * the current edge.
     */
    public void drawEdge(Canvas canvas, Matrix matrix, RectF bounds, int shadowElevation) {
        // Extend the bounds upwards by the shadow elevation.
        bounds.bottom += shadowElevation;
        // Net effect: the top moves up by the elevation and the bottom stays where it was. The
        // caller's RectF is changed.
        bounds.offset(0, -shadowElevation);

        linearColors[0] = endColor;
        linearColors[1] = midColor;
        linearColors[2] = startColor;

        LinearGradient linearGradient =
                new LinearGradient(
                        bounds.left,
                        bounds.top,
                        bounds.left,
                        bounds.bottom,
                        linearColors,
                        linearStops,
                        Shader.TileMode.CLAMP);
        sidePaint.setShader(linearGradient);
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(bounds, sidePaint);
        canvas.restore();
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setBaseColor(int color) {
        // The shadow fades from alpha 0x44 through 0x14 to fully transparent. The fill paint uses
        // the strongest alpha.
        startColor = ColorUtils.setAlphaComponent(color, 0x44);
        midColor = ColorUtils.setAlphaComponent(color, 0x14);
        endColor = ColorUtils.setAlphaComponent(color, 0);
        fillPaint.setColor(startColor);
    }

    static {
        // Gradient stops, values are from 0 to 1 with the relative distance away from the start.
        radialStops[0] = 0;
        // Entries 1 and 2 are overwritten for every corner drawn.
        radialStops[1] = 0;
        radialStops[2] = 0.5f;
        radialStops[3] = 1;
        linearStops[0] = 0;
        linearStops[1] = 0.5f;
        linearStops[2] = 1;
    }

}
