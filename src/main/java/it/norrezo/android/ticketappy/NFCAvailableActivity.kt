/*
 * Shows a popup that explains how to enable NFC and links to the system NFC settings. Intent
 * extras decide whether the "close and forget" button appears and whether the too-many-tickets
 * message can show. The window is sized to 90% of the display width and 70% of its height.
 * onResume checks the adapter state again each time the activity comes forward, for example after
 * returning from settings. "Close and forget" stores -1 under NFC_INFO_VIEW in the "user_data"
 * preferences before finishing; "close" just finishes.
 */
package it.norrezo.android.ticketappy

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import it.norrezo.android.appengine.library.common.PrefsHelper

class NFCAvailableActivity : AppCompatActivity() {
    /**
     * Both flags default to false when the matching extra is missing.
     */
    private var hideCloseAndForget: Boolean = false
    private var tooManyTickets: Boolean = false

    private fun saveInfoViewAndFinish(activity: NFCAvailableActivity, view: View) {
        PrefsHelper.write(activity.applicationContext, "user_data", "NFC_INFO_VIEW", -1)
        activity.finish()
    }

    private fun closeActivity(activity: NFCAvailableActivity, view: View) {
        activity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the popup style is in place before the window and
        // content view are set up.
        theme.applyStyle(R.style.PopupTheme, false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_available)
        val dm = DisplayMetrics()
        // API 30 and above read real metrics from the activity's display; older versions use the
        // deprecated WindowManager path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(dm)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(dm)
        }
        val width = dm.widthPixels
        val height = dm.heightPixels
        // For example, a 1080 × 2400 display gives a 972 × 1680 window, because toInt truncates.
        window.setLayout(
            (width * .90).toInt(),
            (height * .70).toInt()
        )
        intent.extras?.let {
            if (it.containsKey("hideCloseAndForget")) {
                hideCloseAndForget = it.getBoolean("hideCloseAndForget")
            }
            if (it.containsKey("tooManyTickets")) {
                tooManyTickets = it.getBoolean("tooManyTickets")
            }
        }

        val tv = findViewById<TextView>(R.id.description)
        // The nfc_instruction string is a format pattern filled with package_name, and the result
        // is rendered as HTML.
        val text = String.format(getString(R.string.nfc_instruction), getString(R.string.package_name))
        tv.text = Html.fromHtml(text)

        val btn = findViewById<TextView>(R.id.open_nfc)
        btn.text = Html.fromHtml(getString(R.string.nfc_tap_to_open_nfc_settings))
        btn.setOnClickListener {
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        }

        val closeAndForget = findViewById<Button>(R.id.close_and_forget)
        if (hideCloseAndForget) {
            closeAndForget.visibility = View.GONE
        } else {
            closeAndForget.visibility = View.VISIBLE
        }
        val close = findViewById<Button>(R.id.close)
        val activity = this
        closeAndForget.setOnClickListener {
            saveInfoViewAndFinish(activity, it)
        }
        close.setOnClickListener {
            closeActivity(activity, it)
        }

    }

    override fun onResume() {
        super.onResume()
        val mAdapter: NfcAdapter = NfcAdapter.getDefaultAdapter(this@NFCAvailableActivity)
        val info = findViewById<LinearLayout>(R.id.info)
        val message = findViewById<TextView>(R.id.message)

        // A disabled adapter takes priority: its message replaces the too-many-tickets one, and
        // the info box is hidden only when NFC is on and that flag is false.
        if (!mAdapter.isEnabled) {
            info.visibility = View.VISIBLE
            message.text = getString(R.string.nfc_need_to_enable)
        } else {
            if (tooManyTickets) {
                info.visibility = View.VISIBLE
                message.text = getString(R.string.nfc_too_many_cards)
            } else {
                info.visibility = View.GONE
            }
        }
    }
}
