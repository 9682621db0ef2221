/*
 * Draws a progress arc that grows out of the view's centre and fades in as finalSize goes from 0
 * to 1, clipped to the inscribed circle. onMeasure and setFinalSize compute arcBounds from
 * finalSize, onSizeChanged builds an offscreen bitmap, and onDraw paints the arc and then lays
 * that bitmap over it as a mask in the theme's window background color. Nothing is drawn until a
 * size change has created the bitmap.
 */
package it.norrezo.android.ticketappy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

@SuppressWarnings("deprecation")
public class Circle extends View {

    private final Paint arcPaint;
    private final Paint backgroundPaint;
    protected int viewWidth;
    private int viewHeight;
    private float finalSize, angle;
    /**
     * Field initializers run after the View constructor, so resources are available; 2dp becomes
     * whole pixels, e.g. 6 px at a density of 3.
     */
    private int strokeWidth =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    private int strokeColor = Color.parseColor("#b90101");
    /**
     * Offscreen mask bitmap and its canvas, built in onSizeChanged.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    /**
     * CLEAR mode makes shapes drawn with this paint erase pixels to transparent.
     */
    private Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcBounds;

    public Circle(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(strokeColor);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(getResources().getColor(R.color.white_50));
        angle = 0f;
        finalSize = 0f;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public float getAngle() {
        return angle;
    }

    public float getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * The arc goes on the view canvas first; the buffer is then filled with the window background
     * (only when that attribute resolves to a plain color), a transparent disc of radius
     * min(w,h)/2 is cut from its centre, and the buffer is drawn on top, so the arc shows only
     * inside the inscribed circle.
     */
    protected void onDraw(Canvas canvas) {
        if (bufferCanvas != null && buffer != null) {
            super.onDraw(canvas);
            // The sweep starts at the 3 o'clock position and runs clockwise by angle degrees.
            canvas.drawArc(arcBounds, 0f, angle, false, arcPaint);
            // Clear buffer Canvas
            int w = getWidth();
            int h = getHeight();

            int radius = (Math.min(w, h) / 2);

            // get a TypedValue instance
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            int color = typedValue.data;
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                bufferCanvas.drawColor(color);
            }

            bufferCanvas.drawCircle(w / 2, h / 2, (int) (radius), clearPaint);
            canvas.drawBitmap(buffer, 0, 0, null);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.EXACTLY | viewWidth, MeasureSpec.EXACTLY | viewHeight);
        // Alpha follows finalSize, so 0 is invisible. With a 200-pixel width and 4-pixel stroke
        // the left edge is (100-2)*(1-f)+2: f=1 gives 2..198, f=0.5 gives 51..149, and f=0
        // collapses to the point 100.
        setAlpha(finalSize);
        arcBounds = new RectF(
                ((viewWidth / 2) - (strokeWidth / 2)) * (1 - finalSize) + (strokeWidth / 2),
                ((viewHeight / 2) - (strokeWidth / 2)) * (1 - finalSize) + (strokeWidth / 2),
                viewWidth - ((viewWidth / 2) - (strokeWidth / 2)) * (1 - finalSize) - (strokeWidth / 2),
                viewHeight - ((viewHeight / 2) - (strokeWidth / 2)) * (1 - finalSize) - (strokeWidth / 2));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The old bitmap is detached from its canvas and recycled before a new ARGB_8888 one of
        // the new size replaces it, freeing its pixels at once.
        if (bufferCanvas != null) {
            bufferCanvas.setBitmap(null);
            bufferCanvas = null;
        }
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    /**
     * Stores the sweep only; unlike the other setters it does not invalidate, so the change
     * appears on the next redraw.
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Uses the same formula as onMeasure with the viewWidth and viewHeight saved there, then
     * redraws, so finalSize can be animated between layouts.
     */
    public void setFinalSize(float finalSize) {
        this.finalSize = finalSize;
        setAlpha(finalSize);
        arcBounds = new RectF(
                ((viewWidth / 2) - (strokeWidth / 2)) * (1 - finalSize) + (strokeWidth / 2),
                ((viewHeight / 2) - (strokeWidth / 2)) * (1 - finalSize) + (strokeWidth / 2),
                viewWidth - ((viewWidth / 2) - (strokeWidth / 2)) * (1 - finalSize) - (strokeWidth / 2),
                viewHeight - ((viewHeight / 2) - (strokeWidth / 2)) * (1 - finalSize) - (strokeWidth / 2));
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        arcPaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * Changes only the arc paint; arcBounds keeps the inset from the previous width until the next
     * onMeasure or setFinalSize.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        arcPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }
}
