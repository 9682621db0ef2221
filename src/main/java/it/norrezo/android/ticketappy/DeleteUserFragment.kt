/*
 * Shows the account-deletion screen and drives deletion through a slide control, a confirmation
 * dialog and two API requests. Once the view exists, the fragment observes ApiViewModel results
 * and then requests the user's services. That result sets the description text and enables the
 * slider. Completing the slide opens ConfirmDeleteDialog. The confirmation string observed from
 * the activity-scoped ConfirmViewModel then does one of three things: it starts the deleteUser
 * request, reopens the dialog, or resets the slider. The progressDialog field is shared by these
 * steps: it is set when a request starts and cleared by whichever result branch handles that
 * request.
 */
package it.norrezo.android.ticketappy

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ncorti.slidetoact.SlideToActView
import dialog.ConfirmDeleteDialog
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.appengine.library.common.showProgressDialog
import it.norrezo.android.ticketappy.model.api.DeleteUser
import it.norrezo.android.ticketappy.model.api.UserServices
import response.ApiErrorResponse
import response.ApiResponse
import app.model.ApiResult
import app.support.ApiViewModel
import viewmodel.ConfirmViewModel
import java.util.Timer
import java.util.TimerTask

class DeleteUserFragment : Fragment() {
    /**
     * Holds the simple class name, used as the tag for debug logging.
     */
    private val logTag = this::class.java.simpleName
    private lateinit var swipeButton: SlideToActView
    lateinit var description: TextView
    /**
     * Created once in onViewCreated with this fragment as its owner; every request here goes
     * through it and every answer returns through its result LiveData.
     */
    private var apiViewModel: ApiViewModel? = null
    /**
     * Stays null until the first completed slide, so the confirmation observer is registered only
     * once per fragment instance.
     */
    private var deleteViewModel: ConfirmViewModel? = null

    /**
     * Non-null while a request started here is in flight; each handled result dismisses it and
     * sets it back to null.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * Replaced by a new dialog instance every time confirmation is asked for.
     */
    private var confirmDialog: ConfirmDeleteDialog? = null

    /**
     * Builds the notice in two passes over the same list, skipping "ticketappy" and "atac". The
     * first pass appends a newline, the service's intro string, a newline and its notice part. The
     * second pass styles those pieces inside the finished text. Each service name must name a
     * string resource, because getString throws when getIdentifier finds nothing. For example, if
     * service "x" resolves to "Foo", the notice part is read from "foo_delete_notice".
     */
    @SuppressLint("SetTextI18n")
    private fun showServicesNotice(services: List<String>) {
        var servicesInfo = ""
        val stringsPackage = requireActivity().packageName
        services.forEach { service ->
            if (service != "ticketappy" && service != "atac") {
                val serviceIntroId = resources.getIdentifier(service, "string", stringsPackage)
                val serviceIntro = getString(serviceIntroId)
                val serviceStringBase = serviceIntro.lowercase()
                val serviceUrlPartId = resources.getIdentifier(
                    "${serviceStringBase}_delete_notice",
                    "string",
                    stringsPackage
                )
                val partUrl = getString(serviceUrlPartId)
                servicesInfo += "\n$serviceIntro\n$partUrl"
            }
        }
        val notice = getString(R.string.user_delete_also_services) +
                servicesInfo +
                getString(R.string.user_delete_itinerary_services_notice)

        // The builder starts from the same notice string that indexOf searches below, so the found
        // offsets are valid span ranges.
        val sb = SpannableStringBuilder(notice)
        // These two style objects are shared across services. CharacterStyle.wrap gives each
        // setSpan call its own wrapper, because setting the same span object again would move it
        // rather than add a second range.
        val bis = StyleSpan(Typeface.BOLD)
        val partUrlSizeSmaller = RelativeSizeSpan(0.85f)
        services.forEach { service ->
            if (service != "ticketappy" && service != "atac") {
                val serviceIntroId = resources.getIdentifier(service, "string", stringsPackage)
                val serviceIntro = getString(serviceIntroId)
                val serviceStringBase = serviceIntro.lowercase()
                val serviceUrlPartId = resources.getIdentifier(
                    "${serviceStringBase}_delete_notice",
                    "string",
                    stringsPackage
                )
                val partUrl = getString(serviceUrlPartId)
                // This is a case-sensitive search from the start of the whole notice, header text
                // included, so the span covers the first place the text appears.
                val indexOfList = notice.indexOf(serviceIntro, 0, false)
                sb.setSpan(
                    CharacterStyle.wrap(bis),
                    indexOfList,
                    indexOfList + serviceIntro.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val indexOfPartUrl = notice.indexOf(partUrl, 0, false)
                sb.setSpan(
                    CharacterStyle.wrap(partUrlSizeSmaller),
                    indexOfPartUrl,
                    indexOfPartUrl + partUrl.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        description.text = sb
        // The slider stays disabled from onCreateView until one of the two description methods has
        // run.
        swipeButton.isEnabled = true
    }

    private fun showDefaultDescription() {
        description.text = getString(R.string.user_delete_description)
        swipeButton.isEnabled = true
    }

    private fun ignoreClick(dialog: DialogInterface, which: Int) {
        // simply ignore
    }

    /**
     * A String is shown as is, an Int is treated as a string resource id, and anything else, null
     * included, shows the generic error. Nothing is shown once the fragment has no context.
     */
    private fun showError(error: Any?) {
        val errorMessage: String = when (error) {
            is String -> error
            is Int -> resources.getString(error.toInt())
            else -> resources.getString(R.string.generic_error)
        }
        val ctx = this@DeleteUserFragment.context
        if (ctx != null) {
            AlertDialog.Builder(ctx)
                .setMessage(errorMessage)
                .setCancelable(true)
                .setNegativeButton(R.string.label_close, this::ignoreClick)
                .show()
        }
    }

    /**
     * Reacts to each value of the confirmation LiveData. A value equal to slide_delete_manual,
     * ignoring case, starts the deletion. Any other non-null value asks for confirmation again.
     * Null puts the slider back at its start.
     */
    private fun handleSlideComplete(fragment: DeleteUserFragment, slideType: String?) {
        if (slideType != null) {
            if (slideType.uppercase() == fragment.getString(R.string.slide_delete_manual).uppercase()) {
                // The progress dialog is shown before the request; handleApiResult dismisses it
                // when the deleteUser answer arrives.
                fragment.progressDialog = showProgressDialog(fragment.requireContext())
                fragment.apiViewModel?.request("deleteUser", DeleteUser::class.java, ResponseType.JSON)
            } else {
                // Timer runs the task on its own background thread after 300 ms;
                // ScheduleConfirmTask moves the dialog work back onto the UI thread.
                Timer().schedule(ScheduleConfirmTask(fragment), 300)
            }
        } else {
            fragment.swipeButton.resetSlider()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_delete_user, container, false)
        swipeButton = view.findViewById(R.id.swipeButton)
        // Stays off until the services result has set a description.
        swipeButton.isEnabled = false
        swipeButton.isRotateIcon = false // disable icon rotation
        description = view.findViewById(R.id.description)

        // Each completed slide shows a fresh confirmation dialog under the tag "ConfirmUserDel";
        // the observer is attached only on the first slide.
        swipeButton.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                if (deleteViewModel == null) {
                    val fragment = this@DeleteUserFragment
                    // Scoped to the activity, so every component of this activity that asks the
                    // provider for ConfirmViewModel gets this same instance.
                    deleteViewModel = ViewModelProvider(requireActivity()).get(ConfirmViewModel::class.java)
                    // Bound to the view lifecycle, so updates stop when this fragment's view is
                    // destroyed.
                    deleteViewModel?.confirmation?.observe(viewLifecycleOwner) { someString: String? ->
                        handleSlideComplete(fragment, someString)
                    }
                }
                confirmDialog = ConfirmDeleteDialog()
                confirmDialog?.show(
                    requireActivity().supportFragmentManager,
                    "ConfirmUserDel"
                )
            }
        }

        return view
    }

    /**
     * Routes by response class, status and request-name prefix. An ApiResponse with status "ok"
     * for "userServices…" updates the description. An ApiErrorResponse with status "ok" for
     * "deleteUser…" finishes the activity. A non-"ok" status for the matching prefix shows the
     * error. With no response, only a non-null error is handled; if both are null, nothing changes
     * and any progress dialog stays open.
     */
    private fun handleApiResult(fragment: DeleteUserFragment, data: ApiResult) {
        if (data.response != null) {
            if (data.response is ApiResponse) {
                if ((data.response as ApiResponse).status == "ok") {
                    when {
                        // Matched by prefix, so any request name beginning with "userServices" is
                        // handled here.
                        data.requestName.startsWith("userServices") -> {
                            fragment.progressDialog?.let {
                                it.dismiss()
                                fragment.progressDialog = null
                            }
                            // With a safe cast, a response of another class or with null services
                            // leaves the slider disabled, though the progress dialog is already
                            // gone.
                            val userServices = data.response as? UserServices
                            if (userServices?.services != null) {
                                Log.d(
                                    fragment.logTag,
                                    "user services ${(data.response as? UserServices)?.services}"
                                )
                                val services = (data.response as? UserServices)?.services!!
                                // A list of only "atac", or "atac" plus "ticketappy", gets the
                                // default text. Any other non-empty list gets the notice. An empty
                                // list changes nothing and leaves the slide disabled.
                                if (services.size == 1 && services.contains("atac")
                                    || (services.size == 2 && services.contains("atac") && services.contains(
                                        "ticketappy"
                                    ))
                                )
                                    fragment.showDefaultDescription()
                                else if (services.isNotEmpty())
                                    fragment.showServicesNotice(services)
                            }
                        }
                        else -> {
                        }
                    }
                } else {
                    if (data.requestName.startsWith("userServices")) {
                        fragment.progressDialog?.let {
                            it.dismiss()
                            fragment.progressDialog = null
                        }
                        // Falls back to the generic text when the result carries no error;
                        // showError then picks the message by type.
                        val errorMessage = data.error ?: fragment.getString(R.string.generic_error)
                        fragment.showError(errorMessage)
                    }
                }
            } else {
                // Results of the deleteUser request arrive as ApiErrorResponse; status "ok" here
                // means the deletion succeeded.
                if (data.response is ApiErrorResponse) {
                    if ((data.response as ApiErrorResponse).status == "ok") {
                        when {
                            data.requestName.startsWith("deleteUser") -> {
                                fragment.progressDialog?.let {
                                    it.dismiss()
                                    fragment.progressDialog = null
                                }
                                // The caller of this activity receives RESULT_OK with an empty
                                // Intent and no extras.
                                val output = Intent()
                                fragment.requireActivity().setResult(Activity.RESULT_OK, output)
                                fragment.requireActivity().finish()
                            }
                            else -> {
                            }
                        }
                    } else {
                        if (data.requestName.startsWith("deleteUser")) {
                            fragment.progressDialog?.let {
                                it.dismiss()
                                fragment.progressDialog = null
                            }
                            val errorMessage = data.error ?: fragment.getString(R.string.generic_error)
                            fragment.showError(errorMessage)
                        }
                    }
                }
            }
        } else {
            if (data.error != null) {
                fragment.progressDialog?.let {
                    it.dismiss()
                    fragment.progressDialog = null
                }
                fragment.showError(data.error)
            }
        }
    }

    /**
     * Shows a new confirmation dialog; it must run on the UI thread and is only posted there by
     * ScheduleConfirmTask.
     */
    private class ConfirmDialogRunnable(fragment: DeleteUserFragment) : Runnable {
        private val fragment: DeleteUserFragment = fragment
        override fun run() {
            fragment.confirmDialog = ConfirmDeleteDialog()
            fragment.confirmDialog?.show(
                fragment.requireActivity().supportFragmentManager,
                "ConfirmUserDel"
            )
        }
    }

    /**
     * Runs on the Timer thread. requireActivity throws if the fragment is detached when the 300 ms
     * delay ends.
     */
    private class ScheduleConfirmTask(fragment: DeleteUserFragment) : TimerTask() {
        private val fragment: DeleteUserFragment = fragment
        override fun run() {
            fragment.requireActivity().runOnUiThread(ConfirmDialogRunnable(fragment))
        }
    }

    /**
     * The progress dialog appears at once on the calling thread. The request is issued 300 ms
     * later from the Timer thread and sent through the "appyservices" API selector. Its answer
     * comes back through the result observer set up in onViewCreated.
     */
    private fun loadUserServices() {
        progressDialog = showProgressDialog(requireContext())
        Timer().schedule(object : TimerTask() {
            override fun run() {
                apiViewModel?.request(
                    "userServices",
                    UserServices::class.java,
                    ResponseType.JSON,
                    apiSelector = "appyservices"
                )
            }
        }, 300)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created only once per fragment instance and owned by the fragment, not the activity.
        if (apiViewModel == null) {
            apiViewModel = ViewModelProvider(this).get(ApiViewModel::class.java)
        }
        // The observer is registered before loadUserServices starts the request that feeds it.
        apiViewModel?.result?.observe(viewLifecycleOwner) {
            handleApiResult(this, it)
        }
        loadUserServices()
    }

}
