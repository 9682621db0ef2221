/*
 * Activity base that records whether it is paused, counts alert dialogs opened through
 * showAlertDialog and not yet closed, and lets a listener take over the back button. Each dialog
 * raises the count before it is shown. Every close path, whether a button or a cancel, lowers the
 * count before running the matching callback.
 */
package it.norrezo.android.appengine.library.common

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    /**
     * Starts true, so the activity counts as paused until its first onResume.
     */
    var paused = true
        private set
    /**
     * Number of open dialogs; for example, two shown and one closed leaves 1, which still reads as
     * showing.
     */
    private var alertDialogCount = 0
    /**
     * Holds only the most recent dialog, and reading it before the first showAlertDialog call
     * throws.
     */
    lateinit var alertDialog: AlertDialog

    fun showAlertDialog(
        title: String? = null,
        message: String? = null,
        cancelable: Boolean = true,
        cancelButtonLabel: String,
        onCancelButtonClickListener: (() -> Unit)? = null,
        positiveButtonLabel: String? = null,
        onPositiveButtonClickListener: (() -> Unit)? = null,
        neutralButtonLabel: String? = null,
        onNeutralButtonClickListener: (() -> Unit)? = null
    ) {

        alertDialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(cancelButtonLabel) { dialog, which ->
                    isShowingAlertDialog(false)
                    onCancelButtonClickListener?.invoke()
                }
                .setPositiveButton(positiveButtonLabel) { dialog, which ->
                    isShowingAlertDialog(false)
                    onPositiveButtonClickListener?.invoke()
                }
                .setNeutralButton(neutralButtonLabel) { dialog, which ->
                    isShowingAlertDialog(false)
                    onNeutralButtonClickListener?.invoke()
                }
                .setOnCancelListener { dialog ->
                    isShowingAlertDialog(false)
                    // A back press or an outside tap counts as a cancel, so it runs the same
                    // callback as the cancel button.
                    onCancelButtonClickListener?.invoke()
                }
                .create()


        isShowingAlertDialog(true)
        alertDialog.show()
    }

    fun isShowingAlertDialog(): Boolean {
        return this.alertDialogCount > 0
    }

    /**
     * Callers outside showAlertDialog must pair true and false calls, or the count no longer
     * matches the open dialogs.
     */
    fun isShowingAlertDialog(value: Boolean) {
        if (value)
            this.alertDialogCount ++
        else
            this.alertDialogCount --
    }

    var backButtonListener: BackButtonPressedListener? = null

    /**
     * A listener that is set fully replaces the default back handling.
     */
    override fun onBackPressed() {
        backButtonListener?.let {
            it.backButtonPressed()
        } ?: run {
            super.onBackPressed()
        }
    }

    public override fun onPause() {
        super.onPause()
        this.paused = true
    }

    public override fun onResume() {
        super.onResume()
        this.paused = false
    }
}
