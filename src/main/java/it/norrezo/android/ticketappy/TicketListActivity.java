/*
 * Shows one purchased ticket or pass in a TicketListFragment and refreshes the purchased-ticket
 * list. onCreate reads the current city once, and the extras choose between AtacPass and Pass,
 * which are passed to the fragment as "ticket_info". loadPurchasedTickets picks the source by
 * city: APIProvider for service "Atac", otherwise an ApiViewModel "getPurchasedTickets" request to
 * the city's API controller. Results pass through handleTicketsResult, which stores them in
 * AppHelper. Listeners learn of new data through the "Notification_TicketsDownloaded" broadcast.
 * The observer is attached with observeForever in onCreate and must be removed in onDestroy.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.model.ApiResult;
import response.ApiErrorResponse;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.ticketappy.model.AtacPass;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.Pass;
import it.norrezo.android.ticketappy.model.api.GetPurchasedTickets;

import java.util.ArrayList;

import sdk.APIProvider;

public class TicketListActivity extends BaseAnalyticsActivity {

    protected Toolbar toolbar;
    protected TextView titleView;
    /**
     * Holds an AtacPass when the city's service is "Atac", otherwise a Pass.
     */
    protected Object ticketInfo;
    ApiViewModel viewModel = null;
    City currentCity;
    /**
     * Shown only for user-requested downloads while connected; null means no dialog is showing.
     */
    AlertDialog progressDialog;

    /**
     * Kept in a field so that onDestroy can remove the very instance that observeForever
     * registered.
     */
    private final Observer<ApiResult> observer;

    public TicketListActivity() {
        progressDialog = null;
        observer = apiResult -> {
            onViewModelEvent(apiResult);
        };
    }

    private void onViewModelEvent(ApiResult apiResult) {
        handleTicketsResult(apiResult);
    }

    /**
     * On an "ok" response the tickets are copied into AppHelper and announced by broadcast. A
     * failed "getPurchasedTickets" closes the progress dialog and shows a connection error. Other
     * actions are ignored.
     */
    void handleTicketsResult(ApiResult apiResult) {
        if (apiResult.getResponse() != null && ((apiResult.getResponse() instanceof ApiErrorResponse && ((ApiErrorResponse) apiResult.getResponse()).getStatus().equals("ok")))) {
            if (apiResult.getAction() != null && apiResult.getAction().equals("getPurchasedTickets")) {
                Log.i("TicketListActivity", "Ticket list: " + ((GetPurchasedTickets) apiResult.getResponse()).getTickets());
                AppHelper.INSTANCE.setPurchasedTickets(new ArrayList<>(((GetPurchasedTickets) apiResult.getResponse()).getTickets()));
                Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
            }
        }
        else if (apiResult.getAction() != null && apiResult.getAction().equals("getPurchasedTickets")) {
            dismissProgressDialog();
            showAlertDialog(null, getResources().getString(R.string.connection_error), true, getResources().getString(R.string.ok), null, null, null, null, null);
        }
    }

    public void refreshTickets() {
        // Passes false, so the stored tickets may be reused when offline or when the cache is
        // still valid.
        loadPurchasedTickets(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_list);
        // Read once here; loadPurchasedTickets uses this value for the whole life of the activity.
        currentCity = AppHelper.INSTANCE.getCurrentCity(this);
        if (viewModel == null) viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        // observeForever is not tied to the lifecycle, so results keep arriving until onDestroy
        // removes the observer.
        viewModel.getResult().observeForever(observer);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.actionbar_title, null);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The title view is looked up inside the toolbar from the activity layout.
        titleView = (TextView)toolbar.findViewById(R.id.titleTextView);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        Fragment fragment = new TicketListFragment();

        Bundle extras = getIntent().getExtras();

        // Without extras the fragment gets no arguments and the title stays the activity title.
        if (extras != null) {
            Bundle bundle = new Bundle();
            // An "Atac" city reads the "AtacPass" extra and titles it with the trimmed ticket type
            // name; other cities read "Pass" and use its name. Both reach the fragment under
            // "ticket_info".
            if (currentCity != null && currentCity.getServiceName().equals("Atac")) {
                ticketInfo = extras.getSerializable("AtacPass");
                titleView.setText(((AtacPass)ticketInfo).getTicketTypeName().trim());
                bundle.putSerializable("ticket_info", (AtacPass)ticketInfo);
            }
            else {
                ticketInfo = extras.getSerializable("Pass");
                titleView.setText(((Pass)ticketInfo).getName());
                bundle.putSerializable("ticket_info", (Pass)ticketInfo);
            }
            titleView.setVisibility(View.VISIBLE);
            fragment.setArguments(bundle);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_container, fragment);
        ft.show(fragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        Log.d("TicketListActivity", "DESTROYING TICKET LIST ACTIVITY");
        // Without this, the forever observer would keep calling into a destroyed activity.
        viewModel.getResult().removeObserver(observer);
        super.onDestroy();
    }

    /**
     * Decides between cache, silent download and user download. Not user requested: offline or
     * valid cache broadcasts the stored tickets; otherwise it downloads without a dialog. User
     * requested: online shows a progress dialog and downloads; offline shows a connection error.
     * The "Atac" path does nothing unless an APIProvider instance exists and is logged in. The
     * other path does nothing without a view model, a city and a non-empty API controller.
     */
    public void loadPurchasedTickets(final boolean userRequested) {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        if (currentCity != null && currentCity.getServiceName().equals("Atac")) {
            if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {

                if (!userRequested && (!isConnected || AppHelper.INSTANCE.isTicketCacheValid())) {
                    Log.i("TicketListActivity", "No connection; using stored tickets");
                    Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
                    return;
                }


                if (userRequested) {
                    if (isConnected) {
                        // The dialog is created only when none is showing, so repeated refresh
                        // taps don't stack dialogs.
                        if (progressDialog == null) progressDialog = AlertDialogKt.showProgressDialog(this, false, getString(R.string.fragment_settings_loading), true);
                        Log.i("TicketListActivity", "Downloading purchased tickets with handler");
                        // This path reports through ApiResponseHandler with the application
                        // context, not through the view-model observer.
                        APIProvider.downloadPurchasedTickets(new ApiResponseHandler(getApplicationContext()));
                    } else { //SHOW MESSAGE THAT NO DATA IS AVAILABLE
                        showAlertDialog(null, getResources().getString(R.string.connection_error), true, getResources().getString(R.string.ok), null, null, null, null, null);
                    }
                }
                else {
                    Log.i("TicketListActivity", "Downloading purchased tickets with handler");
                    APIProvider.downloadPurchasedTickets(new ApiResponseHandler(getApplicationContext()));
                }
            }
        }
        else if (viewModel != null && currentCity != null && !currentCity.getApiController().isEmpty()) {
            if (!userRequested && (!isConnected || AppHelper.INSTANCE.isTicketCacheValid())) {
                Log.i("TicketListActivity", "No connection; using stored tickets");
                Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
                return;
            }

            if (userRequested) {
                if (isConnected) {
                    if (progressDialog == null) progressDialog = AlertDialogKt.showProgressDialog(this, false, getString(R.string.fragment_settings_loading), true);
                    Log.i("TicketListActivity", "Downloading purchased tickets");
                    // The city's API controller is passed as the last argument, which selects
                    // where the request goes.
                    viewModel.request("getPurchasedTickets", GetPurchasedTickets.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, currentCity.getApiController());
                } else { //SHOW MESSAGE THAT NO DATA IS AVAILABLE
                    showAlertDialog(null, getResources().getString(R.string.connection_error), true, getResources().getString(R.string.ok), null, null, null, null, null);
                }
            }
            else {
                Log.i("TicketListActivity", "Downloading purchased tickets");
                viewModel.request("getPurchasedTickets", GetPurchasedTickets.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, currentCity.getApiController());
            }
        }
    }

    /**
     * Safe to call repeatedly; only the first call after a dialog was shown dismisses it.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
