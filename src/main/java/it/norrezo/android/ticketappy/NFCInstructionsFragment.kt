/*
 * Reuses the NFC popup layout inside a fragment, showing the same HTML instructions and settings
 * label as NFCAvailableActivity. The button row is hidden here, and the open_nfc text gets no
 * click handler in this fragment.
 */
package it.norrezo.android.ticketappy

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

class NFCInstructionsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_nfc_available, container, false)

        val buttons = view.findViewById<LinearLayout>(R.id.buttons)
        buttons.visibility = View.GONE

        val tv = view.findViewById<TextView>(R.id.description)
        val text = String.format(getString(R.string.nfc_instruction), getString(R.string.package_name))
        tv.text = Html.fromHtml(text)

        val btn = view.findViewById<TextView>(R.id.open_nfc)
        btn.text = Html.fromHtml(getString(R.string.nfc_tap_to_open_nfc_settings))

        return view
    }
}
