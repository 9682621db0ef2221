package app.support

import android.os.Build
import java.util.Locale

/**
 * Device info
 *
 */
object DeviceInfo {
    /**
     * Captured once on first access; a later locale change isn't reflected.
     */
    val deviceModel = Build.MODEL
    val androidRelease = Build.VERSION.RELEASE
    val locale: String = Locale.getDefault().toString()
}
