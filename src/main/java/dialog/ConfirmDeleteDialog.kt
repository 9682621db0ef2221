/*
 * The dialog only records what was typed; it does not check it against the confirmation word
 * itself.
 */
package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import it.norrezo.android.ticketappy.R
import viewmodel.ConfirmViewModel

/**
 * Asks the user to type the confirmation word (slide_delete_manual) before the account is deleted.
 * OK posts the typed text to the activity's ConfirmViewModel, cancel posts null.
 */
class ConfirmDeleteDialog : DialogFragment() {

    /**
     * Fetched on each access and scoped to the activity, so every fragment of that activity shares
     * it; requireActivity() throws unless the fragment is attached.
     */
    private val viewModel: ConfirmViewModel
        get() = ViewModelProvider(requireActivity()).get(ConfirmViewModel::class.java)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext())
        // The expected word appears twice: as the hint and as the format argument of the confirm
        // message.
        input.hint = getString(R.string.slide_delete_manual)
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.slide_delete_confirm_message, getString(R.string.slide_delete_manual)))
            .setView(input)
            .setPositiveButton(R.string.dialog_ok) { _, _ -> viewModel.confirmation.value = input.text.toString() }
            .setNegativeButton(R.string.dialog_cancel) { _, _ -> viewModel.confirmation.value = null }
            .create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Back press or an outside touch cancels without any button, so null is posted here too,
        // matching the negative button.
        viewModel.confirmation.value = null
    }
}
