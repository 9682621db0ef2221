/*
 * Sets up process-wide state when the app process starts. onCreate stores the singleton and gives
 * every created activity a status-bar insets listener. It then registers an AppLifecycleObserver
 * with the process lifecycle and fills AppConfig's shared headers with app and device fields.
 * Last, it joins two raw resources into one byte stream and tries to load that stream as a PKCS12
 * keystore. installSslProvider runs separately, at most once per process, guarded by
 * sslProviderInstalled. The exceptions it catches in the certificate and SSL steps are logged or
 * printed rather than rethrown, so startup goes on.
 */
package it.norrezo.android.ticketappy

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import app.activity.AppLifecycleObserver
import app.support.AppConfig
import app.support.DeviceInfo
import app.support.StatusBarHelper
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import javax.net.ssl.SSLContext

class BootstrapApplication : Application() {

    companion object {
        /**
         * Assigned in onCreate, so getInstance returns null until the Application has been
         * created.
         */
        private var instance: BootstrapApplication? = null
        private var TAG = "BootstrapApplication"

        @Synchronized
        fun getInstance(): BootstrapApplication? {
            return instance
        }
    }

    /**
     * Set to true before the install is attempted, so a failed attempt is not retried and
     * isSslProviderInstalled still returns true afterwards.
     */
    private var sslProviderInstalled = false

    private fun registerLifecycleCallbacks() {
        // Only onActivityCreated has a body: each new activity gets the insets listener with the
        // main_toolbar colour.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                with(StatusBarHelper) { activity.setupInsetsListener(
                    ContextCompat.getColor(activity, R.color.main_toolbar)
                ) }
            }

            override fun onActivityDestroyed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {}

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })
    }

    fun installSslProvider() {
        if (!sslProviderInstalled) {
            sslProviderInstalled = true
            try {
                // Google Play services updates the platform security provider here, and the
                // repairable and not-available exceptions below come from this call.
                ProviderInstaller.installIfNeeded(applicationContext)
                val context = SSLContext.getInstance("TLSv1.2")
                // Passing nulls uses the default key managers, trust managers and secure random;
                // neither the context nor the engine is kept.
                context.init(null, null, null)
                context.createSSLEngine()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }
        }
    }

    fun isSslProviderInstalled(): Boolean {
        return sslProviderInstalled
    }

    override fun onCreate() {
        super.onCreate()
        registerLifecycleCallbacks()
        instance = this

        val lifecycleObserver = AppLifecycleObserver()
        lifecycleObserver.attach(applicationContext)

        // The observer receives process-level events, such as the whole app moving to foreground
        // or background, not events for single activities.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)

        Log.i(TAG, "Create Bootstrap App")

        val appConfig = AppConfig
        // AppConfig is referenced as a single object, so these headers go into one shared
        // collection read wherever headers() is used.
        appConfig.headers().put("XAO-APP-ID", "it.norrezo.ticketappy")
        appConfig.headers().put("XAO-MODEL", DeviceInfo.deviceModel)
        appConfig.headers().put("XAO-OS", "android")
        appConfig.headers().put("XAO-OS-VERSION", DeviceInfo.androidRelease)
        appConfig.headers().put("XAO-APP-VERSION", "1.3.31")
        appConfig.headers().put("XAO-APP-LANGUAGE", DeviceInfo.locale)
        // Stays null if reading either resource or combining them throws, and then the keystore
        // step is skipped.
        var clientCert: ByteArrayInputStream? = null
        try {
            val test1InputStream =
                this.resources.openRawResource(R.raw.xaos_it_combined)
            val test1ByteVector = appConfig.readStream(test1InputStream)

            val test2InputStream =
                this.resources.openRawResource(R.raw.xaos_cert)
            val test2ByteVector = appConfig.readStream(test2InputStream)

            // combine receives the xaos_it_combined bytes first and the xaos_cert bytes second.
            val combinedByteVector = appConfig.combine(test1ByteVector, test2ByteVector)
            clientCert = ByteArrayInputStream(combinedByteVector)
        } catch (ioe: IOException) {
            Log.e(TAG, "Client cert input stream, IO exception = " + ioe.message + " error")
        } catch (e: Exception) {
            Log.e(TAG, "Client cert input stream, generic exception = " + e.message + " error")
        }
        if (clientCert != null) {
            try {
                val passwordChar = "KEYSTORE_PASSWORD".toCharArray()
                val myKeyStore = KeyStore.getInstance("PKCS12")
                // A wrong password or a malformed file makes load throw IOException, and bad
                // certificates throw CertificateException; each case is logged and onCreate
                // returns normally.
                myKeyStore.load(clientCert, passwordChar)
                Log.d(TAG, "Keystore cert loaded")
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "No such algorithm error: " + e.message)
            } catch (e: CertificateException) {
                Log.e(TAG, "Certificate Exception : " + e.message)
            } catch (e: KeyStoreException) {
                Log.e(TAG, "KeyStore Exception: " + e.message)
            } catch (e: IOException) {
                Log.e(TAG, "IO error: " + e.message)
            }
        }
    }
}
