/*
 * A button that paints its own background: a rounded track in a faded tint of progressColor, then
 * an opaque bar over a fraction of the width, with the normal button text drawn on top.
 * setProgress stores that fraction, inverted when reverse is on, either at once or through a 200
 * ms animation. onDraw turns the fraction into pixels. The color, corner-radius and reverse
 * setters each call invalidate so the next draw shows the change.
 */
package it.norrezo.android.ticketappy

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatButton

class ProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {
    
    private val trackPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    private val progressPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    private val bounds = RectF()
    /**
     * Share of the width covered by the bar, kept in 0..1; it starts full.
     */
    private var progressValue: Float = 1.0f
    private var progressBarColor: Int = 0xFF2196F3.toInt()
    private var cornerRadiusValue: Float = 0f
    private var reverseValue: Boolean = false
    
    init {
        cornerRadiusValue = 4f.dpToPx(context)
        isAllCaps = true
        updateColors()
        // Clearing the default background leaves the rectangles drawn in onDraw as the only
        // background.
        setBackgroundColor(0)
    }

    private fun Float.dpToPx(context: Context): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this,
            context.resources.displayMetrics
        )
    }

    var progressColor: Int
        get() = progressBarColor
        set(value) {
            progressBarColor = value
            updateColors()
            invalidate()
        }

    private fun updateColors() {
        trackPaint.color = progressBarColor.withAlpha(0.3f)
        progressPaint.color = progressBarColor
    }

    private fun Int.withAlpha(factor: Float): Int {
        // Example: factor 0.3 gives alpha 76 (0x4C), which replaces the top byte and keeps the RGB
        // bits, so 0xFF2196F3 becomes 0x4C2196F3.
        val a = (255 * factor).toInt().coerceIn(0, 255)
        return (a shl 24) or (this and 0x00FFFFFF)
    }

    val progress: Float
        get() = progressValue

    fun setProgress(value: Float, animate: Boolean) {
        var safeValue = value.coerceIn(0f, 1f)
        if (reverse) {
            // With reverse on, setProgress(0.25) stores 0.75, and 0 stores a full bar.
            safeValue = 1f - safeValue
        }
        
        if (animate) {
            // The animation starts from the value currently drawn, so a call made mid-animation
            // continues from wherever the bar is.
            ValueAnimator.ofFloat(progress, safeValue).apply {
                duration = 200L
                addUpdateListener { animator ->
                    progressValue = animator.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            progressValue = safeValue
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, trackPaint)

        val progressWidth = width * progress
        if (progressWidth > 0) {
            // Without reverse the bar is anchored to the right edge: width 200 and progress 0.75
            // spans 50..200; with reverse it spans 0..150 from the left.
            val (start, end) = if (reverse) {
                Pair(0f, progressWidth)
            } else {
                Pair(width - progressWidth, width.toFloat())
            }
            bounds.set(start, 0f, end, height.toFloat())
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, progressPaint)
        }

        // super.onDraw runs last so the text sits above both rectangles.
        super.onDraw(canvas)
    }

    var cornerRadius: Float
        get() = cornerRadiusValue
        set(value) {
            cornerRadiusValue = value
            invalidate()
        }

    var reverse: Boolean
        get() = reverseValue
        set(value) {
            reverseValue = value
            updateColors()
            invalidate()
        }
}
