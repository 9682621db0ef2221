/*
 * Shows one ticket in a screen with a toolbar, a custom title and a close button, hosting an
 * ActiveTicketsFragmentSlider in R.id.fragment. onCreate builds the toolbar first, then copies the
 * ticket passed in the launching intent into the fragment's arguments, and finally swaps the
 * fragment in with one committed transaction. The fragment reads its ticket from "ticket_info"
 * whichever extra carried it, so the value may be either a PurchasedTicket or a Ticket.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;

import app.support.AppHelper;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.Ticket;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

public class ActiveTicketsActivity extends BaseAnalyticsActivity {
    City city;
    protected TextView titleView;
    protected Toolbar toolbar;
    /**
     * Typed as Object because it holds whichever ticket extra was found, a PurchasedTicket or a
     * Ticket; it stays null when neither is present.
     */
    protected Object ticketInfo;
    protected TextView closeButton;

    private void closeActivity(View view) {
        finish();
    }
    /**
     * Looks the tab strip up in the current layout on every call rather than caching it.
     */
    public TabLayout getTabLayout() {
        return findViewById(R.id.tabs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_tickets);

        city = AppHelper.instance.getCity(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // The built-in title is hidden because the inflated toolbar_title view below is installed
        // as the action bar's custom view and shows the activity title at 18sp instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = layoutInflater.inflate(R.layout.toolbar_title, null, false);
        titleView = inflatedLayout.findViewById(R.id.title);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(inflatedLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        closeButton = findViewById(R.id.closeButton);
        // Tapping close just finishes the activity; the clicked view is ignored.
        closeButton.setOnClickListener((view) -> ActiveTicketsActivity.this.closeActivity(view));

        ActiveTicketsFragmentSlider activeTicketsFragmentSlider = new ActiveTicketsFragmentSlider();

        Bundle b = getIntent().getExtras();
        if(b!=null) {
            Bundle args = new Bundle();
            // PurchasedTicket wins when both extras are present, and the casts require the stored
            // value to have the expected type. Extras with neither key still give the fragment an
            // empty argument bundle; with no extras at all, setArguments is never called.
            if (b.get("PurchasedTicket") != null) {
                ticketInfo = b.getSerializable("PurchasedTicket");
                args.putSerializable("ticket_info", (PurchasedTicket) ticketInfo);
            } else if (b.get("Ticket") != null) {
                ticketInfo = b.getSerializable("Ticket");
                args.putSerializable("ticket_info", (Ticket) ticketInfo);
            }
            activeTicketsFragmentSlider.setArguments(args);
        }

        FragmentManager fragmentsManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentsManager.beginTransaction();
        transaction.replace(R.id.fragment,activeTicketsFragmentSlider);
        transaction.show(activeTicketsFragmentSlider);
        transaction.commit();
    }
}
