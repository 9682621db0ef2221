/*
 * Runs the ticket purchase screen: it hosts a BuyTicketWebViewFragment, fetches passes and a
 * wallet balance through an activity-scoped ApiViewModel, and starts payments either in a Custom
 * Tab or through an external payment app's deep link. Request results flow from viewModel into
 * handleResponse, which stores passes through AppHelper and reports outcomes as Broadcaster
 * notifications. Card payment returns are recognised by markers in the intent data: onCreate
 * restarts the app process on either marker, while onNewIntent only broadcasts the failure.
 * onCreate must run before any payment starts, since it registers paymentLauncher and creates
 * analytics.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import response.ApiResponse;
import response.ApiErrorResponse;

import app.model.ApiResult;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.api.GetAtacPasses;
import it.norrezo.android.ticketappy.model.api.GetAtacWalletBalance;
import it.norrezo.android.ticketappy.model.api.GetPasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuyTicketActivity extends BaseAnalyticsActivity {
    /**
     * Both fields end up pointing at the same object returned by AppHelper.getCity in onCreate.
     */
    City city, operator;
    protected TextView titleView;
    protected Toolbar toolbar;
    private FirebaseAnalytics analytics;
    ApiViewModel viewModel = null;
    /**
     * Registered in onCreate, as the Activity Result API requires before the activity starts; its
     * callback ignores the result.
     */
    ActivityResultLauncher paymentLauncher;
    private boolean initialized = false;

    /**
     * Used when the payment app is not installed: closes the dialog and this screen, then opens
     * the app's store listing.
     */
    private void onDialogDismissed(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        this.finish();
        openSatispayStore();
    }

    /**
     * Dispatches one ApiResult by response type and request name. The pass branch runs for an
     * ApiErrorResponse whose status is "ok", the wallet branch for an ApiResponse with "ok", and
     * any other result with a request name is handled as a failure. Notification_PassesDownloaded
     * is sent for getPasses whether passes were saved, the list was empty or the call failed, so a
     * listener hears back in each case.
     */
    private void handleResponse(ApiResult apiResult) {
        if (apiResult.getResponse() != null && apiResult.getResponse() instanceof ApiErrorResponse && ((ApiErrorResponse) apiResult.getResponse()).getStatus().equals("ok")) {
            if (apiResult.getRequestName() != null && apiResult.getRequestName().equals("getPasses")) {
                if (apiResult.getResponse() instanceof GetPasses) {
                    List passList = ((GetPasses) apiResult.getResponse()).getPassList();
                    if (passList != null && !passList.isEmpty()) {
                        // Generic passes are stored under the city's service name; the other pass
                        // type below goes to its own save method without a name.
                        AppHelper.instance.savePasses(this, new ArrayList<>(passList), city.getServiceName());
                    } else {
                        Log.e("BuyTicketActivity", "No pass list");
                    }
                    Broadcaster.INSTANCE.send("Notification_PassesDownloaded", null);
                } else if (apiResult.getResponse() instanceof GetAtacPasses) {
                    if (((GetAtacPasses) apiResult.getResponse()).getPassList() != null && !((GetAtacPasses) apiResult.getResponse()).getPassList().isEmpty()) {
                        AppHelper.instance.saveAtacPasses(this, new ArrayList<>(((GetAtacPasses) apiResult.getResponse()).getPassList()));
                    } else {
                        Log.e("BuyTicketActivity", "No pass list");
                    }
                    Broadcaster.INSTANCE.send("Notification_PassesDownloaded", null);
                }
            }
        } else if (apiResult.getResponse() != null && apiResult.getResponse() instanceof ApiResponse && ((ApiResponse) apiResult.getResponse()).getStatus().equals("ok")) {
            if (apiResult.getRequestName() != null && apiResult.getRequestName().equals("getAtacWalletBalance")) {
                // The balance enters the map only when both balance and currency are set;
                // otherwise an empty map is still broadcast. The cast relies on
                // requestAtacWalletBalance being the only sender of this request name, always with
                // GetAtacWalletBalance as the response class.
                HashMap<String, Object> messageMap = new HashMap<>();
                if (((GetAtacWalletBalance) apiResult.getResponse()).getWallet().getBalance() != null && ((GetAtacWalletBalance) apiResult.getResponse()).getWallet().getCurrency() != null) {
                    messageMap.put("balance", ((GetAtacWalletBalance) apiResult.getResponse()).getWallet().getBalance());
                }
                Broadcaster.INSTANCE.send("Notification_AtacReceivedWalletBalance", messageMap);
            }
        } else if (apiResult.getRequestName() != null) {
            if (apiResult.getRequestName().equals("getPasses")) {
                Broadcaster.INSTANCE.send("Notification_PassesDownloaded", null);
            } else if (apiResult.getRequestName() != null && apiResult.getRequestName().equals("getAtacWalletBalance")) {
                Broadcaster.INSTANCE.send("Notification_AtacErrorReceivingWalletBalance", null);
            }
        }
    }

    /**
     * Used when the payment app is installed but cannot handle the charge link: closes the dialog
     * and this screen and calls openSatispayStore, which acts only when the app is missing.
     */
    private void onStoreDialogCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        this.finish();
        openSatispayStore();
    }

    /**
     * Used when the status probe rejects the request: closes the dialog and this screen without
     * going to the store.
     */
    private void onFinishDialogCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        this.finish();
    }

    /**
     * analytics is assigned in onCreate, so this must be called after it.
     */
    public void logTicketBought(Bundle bundle) {
        analytics.logEvent("ticket_bought", bundle);
    }

    /**
     * Opens the card payment page in a Custom Tab with sharing turned off. No result is read here;
     * onCreate and onNewIntent react to intents whose data string carries a card-payment marker.
     */
    void openCreditCardPayment(String paymentUrl) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(this, Uri.parse(paymentUrl));
    }

    /**
     * Tries three gates in turn: the app must be installed, its status provider must accept a
     * sample charge link, and the real charge link must resolve to an activity. paymentUrl is not
     * opened as an address but appended as the token, so "abc" yields a link ending in token=abc.
     * Each failing gate calls handlePaymentUnavailable and shows a non-cancelable dialog whose
     * single button leads to a different handler.
     */
    void openSatispayPayment(String paymentUrl) {
        Intent intent;
        if (isSatispayInstalled()) {
            if (isSatispayRequestValid(Uri.parse("satispay://external/generic/charge?token=" + "TEST_API"))) {
                Uri data = Uri.parse("satispay://external/generic/charge?token=" + paymentUrl);
                intent = new Intent("android.intent.action.VIEW").setData(data);
                if (canResolveIntent(intent)) {
                    paymentLauncher.launch(intent);
                } else {
                    AppHelper.instance.handlePaymentUnavailable(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle((CharSequence) null).setMessage((CharSequence) getResources().getString(R.string.payment_alert_dialog_message)).setCancelable(false).setNegativeButton((CharSequence) getResources().getString(R.string.confirm_dialog_title), (DialogInterface.OnClickListener) (dialogInterface, i) -> onStoreDialogCancelled(dialogInterface, i));
                    builder.create().show();
                }
            } else {
                AppHelper.instance.handlePaymentUnavailable(this);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle((CharSequence) null).setMessage((CharSequence) getResources().getString(R.string.payment_alert_dialog_message)).setCancelable(false).setNegativeButton((CharSequence) getResources().getString(R.string.confirm_dialog_title), (DialogInterface.OnClickListener) (dialogInterface, i) -> onFinishDialogCancelled(dialogInterface, i));
                builder2.create().show();
            }
        } else {
            AppHelper.instance.handlePaymentUnavailable(this);
            AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
            builder3.setTitle((CharSequence) null).setMessage((CharSequence) getResources().getString(R.string.payment_alert_dialog_message)).setCancelable(false).setNegativeButton((CharSequence) getResources().getString(R.string.confirm_dialog_title), (DialogInterface.OnClickListener) (dialogInterface, i) -> onDialogDismissed(dialogInterface, i));
            builder3.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_tickets);

        // A launch whose data carries either card-payment marker restarts the app: the launcher
        // activity starts in a fresh task and the process exits at once, and the return keeps the
        // rest of onCreate from running.
        if (getIntent() != null && getIntent().getDataString() != null) {
            if (getIntent().getDataString().contains("process-creditcard-payment") || getIntent().getDataString().contains("creditcard-payment-failed")) {
                Context context = getApplication();
                Intent mStartActivity = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
                context.startActivity(mStartActivity);
                Runtime.getRuntime().exit(0);
                return;
            }
        }
        operator = city = AppHelper.instance.getCity(this);

        // ViewModelProvider scoped to this activity returns the same ApiViewModel across
        // configuration changes, so the observer below reattaches to the same result stream.
        if (this.viewModel == null) {
            this.viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }

        // The observer is bound to this activity's lifecycle, so handleResponse runs only while
        // the activity is at least started and stops when it is destroyed.
        this.viewModel.getResult().observe(this, new Observer<ApiResult>() {
            public void onChanged(ApiResult apiResult) {
                handleResponse(apiResult);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = layoutInflater.inflate(R.layout.toolbar_title, null, false);
        titleView = inflatedLayout.findViewById(R.id.title);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The title view is added as a direct child of the toolbar rather than as the action bar's
        // custom view.
        toolbar.addView(inflatedLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        BuyTicketWebViewFragment buyTicketWebViewFragment = new BuyTicketWebViewFragment();

        // The fragment always gets an empty "item" bundle, plus url and TicketType when the intent
        // has them; with no extras at all it gets no arguments.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Bundle c = new Bundle();
            Bundle a = new Bundle();
            c.putBundle("item", a);
            if (b.containsKey("url")) {
                Log.i("BuyTicketActivity", "URL Found");
                c.putString("url", b.getString("url"));
            }
            if (b.containsKey("TicketType")) {
                Log.i("BuyTicketActivity", "Ticket Type Found");
                c.putString("TicketType", b.getString("TicketType"));
            }
            buyTicketWebViewFragment.setArguments(c);
        }

        FragmentManager fragmentsManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentsManager.beginTransaction();
        transaction.replace(R.id.fragment, buyTicketWebViewFragment);
        transaction.show(buyTicketWebViewFragment);
        transaction.commit();

        this.analytics = FirebaseAnalytics.getInstance(this);
        paymentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the failure marker is handled for an intent delivered to this running activity;
        // getIntent() still returns the launch intent because setIntent is not called.
        if (intent.getDataString() != null && intent.getDataString().contains("creditcard-payment-failed")) {
            Broadcaster.INSTANCE.send("Notification_CreditCardPaymentFailed", null);
        }
    }

    void requestAtacWalletBalance() {
        if (this.viewModel != null) {
            // The result arrives later through the observer and is matched in handleResponse by
            // the request name "getAtacWalletBalance".
            this.viewModel.request("getAtacWalletBalance", GetAtacWalletBalance.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
        }
    }

    void requestPasses() {
        // Skipped unless the city exists with a non-empty API controller. Both branches use
        // request name "getPasses" and differ only in the response class, chosen by the city's
        // service name, which handleResponse uses to pick the save method.
        if (this.viewModel != null && this.city != null && !this.city.getApiController().isEmpty()) {
            if (this.city.getServiceName().equals("Atac")) {
                this.viewModel.request("getPasses", GetAtacPasses.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, this.city.getApiController());
            } else {
                this.viewModel.request("getPasses", GetPasses.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, this.city.getApiController());
            }
        }
    }

    void openSatispayStore() {
        Intent intent;
        // Does nothing when the app is installed; otherwise it prefers the store app's market link
        // and falls back to the web listing when no store app can handle it.
        if (!isSatispayInstalled()) {
            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.satispay.customer"));
            if (canResolveIntent(intent2)) {
                intent = intent2;
            } else {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.satispay.customer"));
            }
            startActivity(intent);
        }
    }

    boolean canResolveIntent(Intent intent) {
        // True when at least one installed activity can handle the intent under the given query
        // flags.
        return !getPackageManager().queryIntentActivities(intent, 65536).isEmpty();
    }

    boolean isSatispayRequestValid(Uri uri) {
        // Asks the payment app's content provider whether the link passed as query parameter q is
        // acceptable. Returns true only when the first row has a validRequest column with a
        // nonzero value; a null or empty cursor or a missing column gives false, and the cursor is
        // closed whenever it exists.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.satispay.customer.apiprovider/status").buildUpon().appendQueryParameter("q", uri.toString()).build(), (String[]) null, (String) null, (String[]) null, (String) null);
        boolean z = false;
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("validRequest");
            if (columnIndex != -1) {
                if (cursor.getInt(columnIndex) != 0) {
                    z = true;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return z;
    }

    boolean isSatispayInstalled() {
        // Counts the app as installed when some activity handles its bare URL scheme.
        return canResolveIntent(new Intent("android.intent.action.VIEW").setData(Uri.parse("satispay:")));
    }
}
