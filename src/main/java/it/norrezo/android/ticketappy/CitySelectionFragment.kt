/*
 * Lists the cities returned by the getCities API call as tappable rows and hands a tapped city to
 * CitySelectionActivity.selectCity. onViewCreated obtains the ApiViewModel and observes its
 * result. Only the first time it runs for this fragment instance, it also shows the progress bar
 * and sends the request. Each result hides the progress bar and then either rebuilds the rows
 * under the title or shows an error dialog. A city gets a row only if an activity named after its
 * serviceName exists in the package, and the saved city's row is marked.
 */
package it.norrezo.android.ticketappy

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.support.ApiViewModel
import app.support.AppConfig
import it.norrezo.android.appengine.library.apiclient.ResponseType
import it.norrezo.android.ticketappy.model.City
import it.norrezo.android.ticketappy.model.api.GetCities
import java.util.Locale

class CitySelectionFragment : androidx.fragment.app.Fragment() {

    private var viewModel: app.support.ApiViewModel? = null
    private var loadPending = false
    private var progressBar: ProgressBar? = null
    lateinit var  content: LinearLayout
    private var cities: List<City>? = null

    /**
     * Returns true only when some activity resolves for the intent, and false when the fragment
     * has no activity.
     */
    private fun canHandleIntent(intent: Intent): Boolean {
        val packMan: PackageManager? = this.activity?.packageManager
        packMan?.let {
            val componentName: List<ResolveInfo> =
                requireActivity().packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (componentName.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    private fun requestCities() {
        viewModel?.request("getCities", GetCities::class.java, ResponseType.JSON)
    }

    private fun showLoadingAndRequestCities() {
        progressBar?.visibility = View.VISIBLE
        requestCities()
    }

    /**
     * A String is shown as it is, an Int is read as a string resource id, and anything else gets
     * error_generic; a message equal to "internal server error" in any letter case is replaced by
     * the localized text.
     */
    private fun showError(data: Any?) {
        var message: String
        if (data is String) {
            message = data as String
        } else if (data is Int) {
            message = resources.getString(data as Int)
        } else {
            message = resources.getString(R.string.error_generic)
        }
        if (message.lowercase() == "internal server error") {
            message = resources.getString(R.string.error_internal_server_error)
        }
        // No dialog appears if the fragment is no longer attached to a context.
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(
                    R.string.message_ok
                ) { _, _ ->
                }
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_city_selection, container, false)
        // Get the linear layout which will hold all the elements
        content = view.findViewById(R.id.fragment_city_selection_inner_layout) as LinearLayout
        progressBar = view.findViewById(R.id.fragment_city_selection_progress_bar) as ProgressBar
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModel
        if (null == viewModel) {
            // viewModel is null only on the first view of this fragment instance, so the request
            // is sent once; a recreated view only observes again.
            loadPending = true
            // Scoped to this fragment, so the model and its last result survive configuration
            // changes.
            viewModel = ViewModelProvider(this).get(app.support.ApiViewModel::class.java)
        }

        // Set an observer to listen for data changes.
        viewModel?.result?.observe(viewLifecycleOwner, Observer { apiResult ->
            progressBar?.visibility = View.GONE
            if (apiResult.data != null) {
                // Entries that are not City are dropped. If data is not a GetCities, cities is
                // null and no row is drawn.
                // Rows drawn for an earlier result go; the first child is the list's title.
                content.removeViews(1, content.childCount - 1)
                cities = (apiResult.data as? GetCities)?.cities?.filterIsInstance<City>()
                // Read once per result and used to mark the saved city's row.
                val city = AppConfig.loadCity(requireContext())
                cities?.let {
                    if (it.isNotEmpty()) {
                        for (curCity in it) {

                            // la città ha l'app ? Se no scarto.
                            val intent = Intent()
                            // Uses the same class name rule as selectCity, so a row only appears
                            // for a city whose home activity selectCity can start.
                            intent.setClassName(
                                "it.norrezo.android.ticketappy",
                                "it.norrezo.android.ticketappy." + curCity.serviceName + "HomeActivity"
                            )
                            // Se l'app non esiste, scarto.
                            if (!canHandleIntent(intent)) continue

                            // create the new inner layout
                            val insertCat =
                                layoutInflater.inflate(R.layout.fragment_city_selection_city_ite, null)
                            // A fresh id keeps the rows from sharing the row layout's own id.
                            insertCat.id = View.generateViewId()

                            // set cat name
                            val catName = insertCat.findViewById(R.id.cat_name) as TextView
                            catName.text = curCity!!.cityName

                            // get image resource
                            val curName = "service_" + curCity!!.serviceName.lowercase(java.util.Locale.ROOT)
                            val imageResource = resources.getIdentifier(
                                curName, "drawable", activity?.getPackageName()
                            )
                            // getIdentifier returns 0 when no drawable has that name, and then the
                            // row keeps the layout's default image.
                            val res =
                                if (imageResource != 0) ResourcesCompat.getDrawable(resources, imageResource, null) else null
                            res?.let {
                                val image = insertCat.findViewById(R.id.cat_flag) as ImageView
                                image.setImageDrawable(res)
                                context?.let {
                                    val currentNightMode =
                                        requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                                    // Only the night-mode bits of uiMode are compared: dark theme
                                    // tints the icon white, and any other mode clears the view's
                                    // tint list.
                                    when (currentNightMode) {
                                        // Night mode is active, we're using dark theme
                                        Configuration.UI_MODE_NIGHT_YES -> {
                                            val wrappedDrawable = DrawableCompat.wrap(res)
                                            DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
                                        }
                                        // Night mode is not active
                                        else -> {
                                            ImageViewCompat.setImageTintList(
                                                insertCat.findViewById(R.id.cat_flag), null
                                            )
                                        }
                                    }
                                } ?: run {   // Fallback if context is null
                                    ImageViewCompat.setImageTintList(insertCat.findViewById(R.id.cat_flag), null)
                                }

                            }


                            // clickable row
                            val mainWrapper =
                                insertCat.findViewById(R.id.fragment_city_selection_main_wrapper) as ConstraintLayout
                            // Captures this row's curCity; a tap does nothing if the host is not a
                            // CitySelectionActivity.
                            mainWrapper.setOnClickListener(View.OnClickListener {
                                (getActivity() as? CitySelectionActivity)?.selectCity(curCity)
                            })

                            // checked ?
                            if ((city != null) && (city.cityId == curCity.cityId)) {
                                insertCat.findViewById<View>(R.id.selectedCity).visibility = View.VISIBLE
                            } else {
                                insertCat.findViewById<View>(R.id.selectedCity).visibility = View.GONE
                            }

                            // now add the inflated layout to the main layout
                            content.addView(insertCat)
                        }
                    }
                }
            } else if (apiResult.error != null) {
                // A result with neither data nor error only hides the progress bar.
                showError(apiResult.error)
            }
        })

        if (loadPending) {
            // Cleared before the request so a later onViewCreated on this instance does not
            // request again.
            loadPending = false
            showLoadingAndRequestCities()
        }
    }
}
