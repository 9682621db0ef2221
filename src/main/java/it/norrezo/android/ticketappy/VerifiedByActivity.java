/*
 * Hosts a VerifiedByWebViewFragment under a toolbar whose custom title view shows the activity
 * title. A "url" extra from the launching intent is forwarded to the fragment.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class VerifiedByActivity extends BaseAnalyticsActivity {

    protected Toolbar toolbar;
    protected TextView titleView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_by);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent and added to the toolbar later by addView.
        View mCustomView = mInflater.inflate(R.layout.actionbar_title, null);

        titleView = (TextView)mCustomView.findViewById(R.id.titleTextView);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.addView(mCustomView);

        Fragment fragment = new VerifiedByWebViewFragment();

        Bundle extras = getIntent().getExtras();

        // With no extras the fragment receives no arguments at all.
        if (extras != null) {
            Bundle bundle = new Bundle();
            // "item" is always an empty bundle; only "url" carries data, and only when the
            // launching intent had it.
            bundle.putBundle("item", (Bundle) new Bundle());
            if (extras.containsKey("url")) {
                Log.i("VerifiedByActivity", "URL Found");
                bundle.putString("url", extras.getString("url"));
            }

            fragment.setArguments(bundle);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replace swaps out any fragment already in main_container.
        ft.replace(R.id.main_container, fragment);
        ft.show(fragment);
        ft.commit();
    }
}
