/*
 * Shows the invoice profile form inside this screen. onCreate installs the toolbar as the support
 * action bar with its own title, up button and home button turned off. It then adds an inflated
 * title view that shows the activity title at 18sp. The form fragment is placed into
 * fragment_container only on first creation.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class InvoiceProfileSelectionActivity extends BaseAnalyticsActivity {
    protected Toolbar toolbar;
    protected TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_profile_selection);

        toolbar = findViewById(R.id.toolbar_invoice_selection_fragment_container);

        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // disabilita il titolo di default
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toolbarTitleView = inflater.inflate(R.layout.toolbar_titleview, null);
        titleView = (TextView) toolbarTitleView.findViewById(R.id.toolbar_title);
        // getTitle() is the activity's title, so the custom view shows the same text the default
        // title would have shown.
        titleView.setText(getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);

        toolbar = (Toolbar) findViewById(R.id.toolbar_invoice_selection_fragment_container);
        toolbar.addView(toolbarTitleView);

        // savedInstanceState is null only on first creation. On recreation the FragmentManager
        // restores the fragment and its state by itself, and replacing it again would swap in a
        // fresh, empty form.
        if (savedInstanceState == null) {
            loadInvoiceSelectionFragment();
        }
    }

    private void loadInvoiceSelectionFragment() {
        InvoiceProfileSelectionFragment selectionFragment = new InvoiceProfileSelectionFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in fragment_container before adding the form, so
        // only one form is ever attached there by this method.
        transaction.replace(R.id.fragment_container, selectionFragment);
        transaction.show(selectionFragment);
        transaction.commit();
    }

}
