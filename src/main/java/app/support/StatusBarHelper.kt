package app.support

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.ColorInt
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object StatusBarHelper {
    /**
     * On API 35 and above, applies system bar insets as padding to the content view
     * and draws a view with the given [color] behind the status bar.
     *
     * @param color the color that the status bar should have
     */
    fun Activity.setupInsetsListener(color: Int) {
        // Below API 35 no listener is installed and the content view's padding is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content),
            ) { v, windowInsets ->
                val insets: Insets =
                    windowInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars()
                                or WindowInsetsCompat.Type.displayCutout()
                                or WindowInsetsCompat.Type.ime(),
                    )
                // The status bar inset sets the colored view's height, but only when that view is
                // first created.
                val topPadding = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Runs on every inset dispatch; the tagged view is reused, so only one is ever
                // added.
                getOrCreateStatusBarView(this.window, color, decorView = true, topPadding)

                // Light appearance off means the system bars draw light icons, suited to a dark
                // background.
                WindowCompat.getInsetsController(this.window, this.window.decorView)?.apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
                // Apply paddings STRICTLY to the content view
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom)

                // Don't consume insets so other children still see them
                windowInsets
            }
        }
    }

    /**
     * Get or create the status bar compensating view and make sure is visible.
     *
     * The [color] will be applied to the view background.
     *
     * As a convention all these added views will get the "status_bar" tag.
     *
     * @param window the window that hosts the status bar view
     * @param color Background color to be used for the status bar
     * @param decorView true to grab the decorView as parent, false to grab the android content view
     * @param height height of a newly created view
     */
    fun getOrCreateStatusBarView(
        window: Window,
        color: Int,
        decorView: Boolean,
        height: Int,
    ): View {
        val container =
            if (decorView) {
                window.decorView
            } else {
                window.findViewById<ViewGroup>(android.R.id.content)
            }
        // Throws if the container is missing or not a ViewGroup.
        container as ViewGroup
        // existing?
        container.findViewWithTag<View>("status_bar")?.let {
            // A reused view is shown again and recolored, but its height is never updated.
            if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
            }
            it.setBackgroundColor(color)
            return it
        }
        return window.context.createStatusBarView(color, height).also {
            // addView appends last, so the view is drawn above the container's existing children.
            container.addView(it)
        }
    }

    private fun Context.createStatusBarView(
        @ColorInt color: Int,
        height: Int,
    ): View =
        View(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            setBackgroundColor(color)
            tag = "status_bar"
        }
}
