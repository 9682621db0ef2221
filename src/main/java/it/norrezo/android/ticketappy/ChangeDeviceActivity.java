/*
 * Hosts a ChangeDeviceFragment under a toolbar whose title comes from an inflated toolbar_title
 * view. onCreate sets up the toolbar, copies up to two string extras from the launching intent
 * into the fragment's arguments, then swaps the fragment into R.id.fragment in one committed
 * transaction.
 */
package it.norrezo.android.ticketappy;

import app.activity.BaseAnalyticsActivity;
import app.activity.ChangeDeviceFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ChangeDeviceActivity extends BaseAnalyticsActivity {
    ChangeDeviceFragment changeDeviceFragment;
    protected TextView titleView;
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_device);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        // The built-in title is turned off because the inflated title view, added below as a
        // direct child of the toolbar, shows the activity title at 18sp instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = layoutInflater.inflate(R.layout.toolbar_title, null, false);
        titleView = inflatedLayout.findViewById(R.id.title);
        titleView.setText(this.getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        toolbar.addView(inflatedLayout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        changeDeviceFragment = new ChangeDeviceFragment();

        // Only change_device_dict and change_device_view are forwarded, each when present; extras
        // lacking both still give the fragment an empty bundle, and no extras at all leave it
        // without arguments.
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            Bundle a = new Bundle();
            if (b.containsKey("change_device_dict")) {
                Log.d("ChangeDeviceActivity","changeDeviceDict Found");
                a.putString("change_device_dict", b.getString("change_device_dict"));
            }
            if (b.containsKey("change_device_view")) {
                Log.d("ChangeDeviceActivity","changeDeviceView Found");
                a.putString("change_device_view", b.getString("change_device_view"));
            }
            changeDeviceFragment.setArguments(a);
        }

        FragmentManager fragmentsManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentsManager.beginTransaction();
        transaction.replace(R.id.fragment,changeDeviceFragment);
        transaction.show(changeDeviceFragment);
        transaction.commit();
    }
}
