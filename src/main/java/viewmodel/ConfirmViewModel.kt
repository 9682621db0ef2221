package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * The answer of dialog.ConfirmDeleteDialog, shared through the activity: the text the user typed
 * to confirm, or null when the dialog was cancelled.
 */
class ConfirmViewModel : ViewModel() {
    val confirmation = MutableLiveData<String?>()
}
