/*
 * Hosts a payment web page. It sets up the toolbar as the action bar with a custom title view,
 * then places a PaymentWebViewFragment in the fragment placeholder and passes it the "url" extra
 * from the launching intent. The fragment loads the page, sets this activity's result and finishes
 * it.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class PaymentWebViewActivity extends BaseAnalyticsActivity {

    protected Toolbar toolbar;
    protected TextView titleView;

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_web_view_activity);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // The toolbar's own title and home/up button are hidden, so only the inflated title view
        // added below is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, so the layout root's layout params are ignored; it
        // is attached to the toolbar further down.
        View titleBarView = inflater.inflate(R.layout.actionbar_title, null);
        titleView = (TextView) titleBarView.findViewById(R.id.actionbar_title);
        titleView.setText(getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        toolbar = (Toolbar) findViewById (R.id.toolbar);
        toolbar.addView(titleBarView);

        Fragment detail = new PaymentWebViewFragment();
        Bundle b = getIntent().getExtras();
        // With no extras the fragment gets no arguments, so its url keeps its empty default.
        if (b != null) {
            Bundle args = new Bundle();
            args.putBundle("item", new Bundle());
            if (b.containsKey("url")) {
                Log.i("PaymentWebActivity", "URL Found");
                args.putString("url", b.getString("url"));
            }

            detail.setArguments(args);
        }


        // On recreation the fragment manager restores the existing fragment, so the new instance
        // built above is only added on first creation.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_placeholder, detail);
            ft.show(detail);
            ft.commit();
        }
    }
}
