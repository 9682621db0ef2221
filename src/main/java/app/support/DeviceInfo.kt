/*
 * Captures the device model, Android release and default locale once, when the object is first
 * initialized.
 */
package app.support

import android.os.Build
import java.util.Locale

/**
 * Device info
 *
 */
object DeviceInfo {
    @JvmField val deviceModel = Build.MODEL
    @JvmField val androidRelease = Build.VERSION.RELEASE
    @JvmField val locale: String = Locale.getDefault().toString()
}
