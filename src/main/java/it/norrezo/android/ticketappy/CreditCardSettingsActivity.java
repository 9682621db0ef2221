/*
 * Hosts the credit card settings screen. It puts a custom title view, showing the activity title
 * at 18sp, into the toolbar and then places a CreditCardSettingsFragment in the content frame. The
 * toolbar setup matches the consents screen, but there are no save or review buttons and no
 * arguments are passed to the fragment.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/*
 * credit card settings activity
 */
public class CreditCardSettingsActivity extends BaseAnalyticsActivity {

    protected Toolbar toolbar;

    protected TextView titleView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credit_card_settings);

        toolbar = findViewById(R.id.custom_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        // The built-in title and home button are turned off so only the custom title view shows.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbarCustomView = inflater.inflate(R.layout.toolbar_custom, null);

        titleView = (TextView) toolbarCustomView.findViewById(R.id.textToolbarTitle);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        toolbar = (Toolbar) this.findViewById(R.id.custom_toolbar);
        toolbar.addView(toolbarCustomView);
        Fragment partSummaryFragment = new CreditCardSettingsFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out any fragment already in content_frame. The transaction is not added to
        // the back stack.
        fragmentTransaction.replace(R.id.content_frame, partSummaryFragment);
        fragmentTransaction.show(partSummaryFragment);
        fragmentTransaction.commit();
    }
}
