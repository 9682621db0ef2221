package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import app.support.AppHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.norrezo.android.ticketappy.model.City;

public class LoginActivity extends BaseAnalyticsActivity {

    LoginFragment loginFragment;

    public void openHomeActivity() {
        Intent homeIntent = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses a home activity already in the task instead of stacking
        // a second copy.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra("canShowChangeDeviceRequest", true);

        City city = AppHelper.instance.getSelectedCity(this);
        if (city == null) {
            homeIntent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.CitySelectionActivity");
        } else {
            // The class name is built from the service name. For example, "Atac" becomes
            // it.norrezo.android.ticketappy.AtacHomeActivity. Every service name needs a matching
            // activity, or startActivity throws ActivityNotFoundException.
            homeIntent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy." + city.getServiceName() + "HomeActivity");
        }
        startActivity(homeIntent);
        // Finishing removes login from the back stack, so Back does not return to it.
        finish();
    }

    // /////////////////////////////////////////////////////////
    // Log start login / signup events
    public void startLogin() {
        logEvent("login", null);
    }
    public void startSignUp() {
        logEvent("sign_up", null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        this.loginFragment = new LoginFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, this.loginFragment);
        transaction.show(this.loginFragment);
        transaction.commit();

    }

    // when activity already exists, Android delivers an Intent to the existing instance using the
    // onNewIntent() callback
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        if (newIntent.getAction() != null) {
            Log.d("LoginActivity", "ON NEW INTENT.. action is = " + newIntent.getAction());
        }
        else {
            Log.d("LoginActivity", "ON NEW INTENT.. action is NULL");
        }

        if (newIntent.getAction() != null &&
                newIntent.getAction().equals(Intent.ACTION_VIEW)) {
            Log.i("LoginActivity", "checkStartIntent - START INTENT ACTION IS ACTION_VIEW");

            // for a complete deep link open ticketappy://login
            Uri data = newIntent.getData();
            // An ACTION_VIEW intent here is expected to carry data. A null Uri would throw.
            String urlStr = data.toString();
            Log.i("LoginActivity", "checkStartIntent - START INTENT ACTION VIEW" +
                    " url = " + urlStr);
            // Only the scheme prefix is removed and the path must equal "login" exactly. A
            // trailing slash or a query does not match.
            String urlPath = urlStr.replace("ticketappy://", "");
            // test se il path è login, se è login mostra la pagina del login
            if (urlPath.equals("login")) {
                // onNewIntent only reaches an instance whose onCreate has already run, so
                // loginFragment is set.
                this.loginFragment.showLoginPage();
            }
        }
    }
}
