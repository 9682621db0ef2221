/*
 * Hosts the consents screen. It puts a custom title view in the toolbar, then places a
 * ConsentsSettingsFragment in the content frame. The fragment drives the toolbar's save and review
 * buttons through the public methods and fields here, so onCreate must have found both buttons
 * before the fragment touches them. A non-null "review" intent extra switches the fragment into
 * review mode.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import android.content.Context;
import android.graphics.Color;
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
 * consents settings activity
 */
public class ConsentsSettingsActivity extends BaseAnalyticsActivity {

    protected Toolbar toolbar;

    protected TextView titleView;
    /**
     * Public so the fragment can attach its click listener. It is looked up in the toolbar layout
     * itself, not in the custom view inflated below.
     */
    public TextView saveButton;
    public TextView reviewButton;

    /**
     * Grey text marks the disabled state. The fragment also clears the click listener before
     * calling this.
     */
    public void disableSaveButton () {
        saveButton.setEnabled(false);
        saveButton.setTextColor(Color.LTGRAY);
    }

    public void enableSaveButton () {
        saveButton.setEnabled(true);
        saveButton.setTextColor(Color.WHITE);
    }

    public void showReviewButton () { reviewButton.setVisibility(View.VISIBLE); }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consents_settings);

        toolbar = findViewById(R.id.custom_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The title view is inflated without a parent and only joins the toolbar at the addView
        // call further down.
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbarCustomView = inflater.inflate(R.layout.toolbar_custom, null);

        saveButton = (TextView)toolbar.findViewById(R.id.textSaveButton);
        reviewButton = (TextView)toolbar.findViewById(R.id.textReviewButton);

        titleView = (TextView) toolbarCustomView.findViewById(R.id.textToolbarTitle);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        toolbar = (Toolbar) this.findViewById(R.id.custom_toolbar);
        toolbar.addView(toolbarCustomView);
        Fragment partSummaryFragment = new ConsentsSettingsFragment();
        Bundle bundle = getIntent().getExtras();
        // Any non-null value of the extra counts. The fragment only checks that the "review" key
        // exists, so "1" is just a marker.
        if (bundle != null && bundle.get("review") != null) {
            Bundle fbundle = new Bundle();
            fbundle.putString("review", "1");
            partSummaryFragment.setArguments(fbundle);

        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment already sits in content_frame. The transaction is not
        // added to the back stack.
        fragmentTransaction.replace(R.id.content_frame, partSummaryFragment);
        fragmentTransaction.show(partSummaryFragment);
        fragmentTransaction.commit();
    }

    public void showSaveButton () {
        saveButton.setVisibility(View.VISIBLE);
    }

}
