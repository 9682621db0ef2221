/*
 * Routes app start to the next screen. onCreate stores any push-message extras and observes the
 * ApiViewModel; every onResume, and the skip button, call allowMainSection, which runs
 * loadMainSection. That goes to LoginActivity when no login token is stored, or to the current
 * city's "<serviceName>HomeActivity" when a city is known. Otherwise it requests "getCities" and
 * sets pendingService. onCitiesResult then picks the matching city, or falls back to
 * CitySelectionActivity. pendingService is the shared flag: while it is non-null, loadMainSection
 * starts nothing and waits for the response.
 */
package it.norrezo.android.ticketappy;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.model.ApiResult;
import response.ApiErrorResponse;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.api.GetCities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

    protected static String TAG = "Splashscreen";

    protected LinearLayout loadingLayout;
    protected LinearLayout skipButton;
    /**
     * Created in onCreate; its result LiveData feeds onCitiesResult.
     */
    ApiViewModel viewModel = null;

    /**
     * Copied from the launching intent in onCreate; forwarded only when loadMainSection starts a
     * screen directly, not on the city-lookup paths.
     */
    private String pushTitle = null;
    private String pushBody = null;
    private String pushUrl = null;
    private String pushInvoiceId = null;
    /**
     * Service name to look for in the cities response, or null when no lookup is pending;
     * onCitiesResult ignores successful responses while it is null.
     */
    private String pendingService = null;

    protected boolean mainAllowed = false;

    /**
     * Routes immediately and then hides the skip view so it can't be tapped again.
     */
    private void onSkipClicked(View v) {
        allowMainSection();
        v.setVisibility(View.GONE);
    }

    /**
     * Success means a non-null ApiErrorResponse whose status is "ok" with action "getCities"; any
     * other outcome for "getCities" falls to city selection, and other actions are ignored.
     */
    private void onCitiesResult(ApiResult apiResult) {
        if (apiResult.getResponse() != null && ((apiResult.getResponse() instanceof ApiErrorResponse && ((ApiErrorResponse) apiResult.getResponse()).getStatus().equals("ok")))) {
            if (apiResult.getAction() != null && apiResult.getAction().equals("getCities")) {
                if (pendingService == null) {
                    return;
                }
                // For example, "Atac" opens "it.norrezo.android.ticketappy.AtacHomeActivity".
                List<City> listOfCities = ((GetCities)apiResult.getResponse()).getCities();
                // On a name match the city is stored and "<serviceName>HomeActivity" opens. For
                // example, "Atac" opens "it.norrezo.android.ticketappy.AtacHomeActivity".
                for (City city : listOfCities) {
                    if (city.getServiceName().equals(pendingService)) {
                        // Cleared before navigating so a later or repeated response is ignored.
                        pendingService = null;
                        AppHelper.INSTANCE.setCurrentCity(this, city);
                        Intent i = new Intent();
                        // The city is read back from storage; if that gives null, the loop breaks
                        // and the city-selection fallback below runs.
                        City cachedCity = AppHelper.INSTANCE.getCurrentCity(this);
                        if (cachedCity != null) {
                            i.putExtra("canShowChangeDeviceRequest", true);
                            i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy." + cachedCity.getServiceName() + "HomeActivity");
                            startActivity(i);
                            finish();
                            return;
                        }
                        break;
                    }
                }
                // Reached when no service name matched, e.g. pendingService "Foo" with no such
                // city, or when the stored city read back as null.
                pendingService = null;
                Intent i = new Intent();
                i.putExtra("canShowChangeDeviceRequest", true);
                i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.CitySelectionActivity");
                startActivity(i);
                finish();
            }
        }
        else if (apiResult.getAction() != null && apiResult.getAction().equals("getCities")) {
            Intent i = new Intent();
            i.putExtra("canShowChangeDeviceRequest", true);
            i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.CitySelectionActivity");
            pendingService = null;
            startActivity(i);
            finish();
        }
    }

    protected void allowMainSection() {
        mainAllowed = true;
        loadMainSection();
    }

    protected void loadMainSection() {
        Log.i(TAG, "LOAD MAIN SECTION");
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A stored login token of length zero sends the user to LoginActivity.
        if (PrefsHelper.INSTANCE.read(this, "user_data", "LOGIN_TOKEN", "") != null && (PrefsHelper.INSTANCE.read(this, "user_data", "LOGIN_TOKEN", "").length() == 0)) {
            i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.LoginActivity");
        }
        else {
            if (AppHelper.INSTANCE.getCurrentCity(this) == null) {
                showLoadingIndicator();
                // Defaults to "Atac" unless the cached last city names another service. For
                // example, cached {"service":"Foo"} makes pendingService "Foo"; unparsable JSON
                // keeps the default.
                pendingService = "Atac";
                //GET LAST USED CITY
                String stringCachedCity = PrefsHelper.INSTANCE.read(this, "last_selected_city", "last_selected_city", null);
                if (stringCachedCity != null) {
                    Log.d(TAG, "CITY STRING: " + stringCachedCity);
                    try {
                        JSONObject obj0 = new JSONObject(stringCachedCity);
                        if (obj0.has("service")) {
                            pendingService = obj0.getString("service");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The response arrives asynchronously through the observer set in onCreate, so
                // routing continues in onCitiesResult.
                viewModel.request("getCities", GetCities.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, null);
            }
            else {
                City city = AppHelper.INSTANCE.getCurrentCity(this);
                i.putExtra("canShowChangeDeviceRequest", true);
                i.putExtra("mustUpdateCityDetails", true);
                // For example, service "Atac" gives
                // "it.norrezo.android.ticketappy.AtacHomeActivity".
                i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy." + city.getServiceName() + "HomeActivity");
            }
        }

        // Null means the intent already names its target (login or home); non-null means a city
        // lookup is pending and onCitiesResult will navigate instead.
        if (pendingService == null) {
            if (pushTitle != null) {
                i.putExtra("title", pushTitle);
            }
            if (pushBody != null) {
                i.putExtra("body", pushBody);
            }
            // Only one link is forwarded, and the invoice id wins: with both set, only
            // "invoice_id" is added.
            if (pushInvoiceId != null || pushUrl != null) {
                if (pushInvoiceId != null) {
                    i.putExtra("invoice_id", pushInvoiceId);
                } else {
                    i.putExtra("url", pushUrl);
                }
            }

            Log.d(TAG, "PUSH TITLE IS " + pushTitle);
            startActivity(i);
            finish();
        }
    }

    protected void showLoadingIndicator() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.bringToFront();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place before anything is
        // inflated.
        getTheme().applyStyle(R.style.Theme_TicketAppy, false);
        super.onCreate(savedInstanceState);
        AppHelper.INSTANCE.initialize();
        pushTitle = getIntent().getStringExtra("title");
        pushBody = getIntent().getStringExtra("body");
        pushInvoiceId = getIntent().getStringExtra("invoice_id");
        pushUrl = getIntent().getStringExtra("url");

        setContentView(R.layout.activity_splashscreen);

        loadingLayout = (LinearLayout)findViewById(R.id.loadingIndicatorLayout);
        skipButton = (LinearLayout)findViewById(R.id.splashscreen_skip_layout);

        skipButton.setOnClickListener(v -> onSkipClicked(v));

        // ViewModelProvider returns the same ApiViewModel across configuration changes; the
        // observer is tied to this activity's lifecycle.
        if (viewModel == null) viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        viewModel.getResult().observe(this, apiResult -> {
            onCitiesResult(apiResult);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "On Pause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the splash is not the root of its task it finishes, yet routing below still runs on
        // every resume.
        if (!isTaskRoot()) {
            finish();
        }
        Log.i(TAG, "On Resume");
        allowMainSection();
    }
}
