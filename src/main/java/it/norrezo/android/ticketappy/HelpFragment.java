/*
 * Builds the help list, a support section and an instructions section shown through a
 * SectionAdapter in a RecyclerView. Each row is a map with a display "name" and an "action" or
 * "view" key. onItemClick reads the clicked row back from the adapter and then does one of three
 * things: starts an activity named by "view", composes a support email, or replaces the content
 * frame with an instruction fragment pushed on the back stack. backButtonPressed pops that stack
 * and, when it is empty, returns the home activity to its first section.
 */
package it.norrezo.android.ticketappy;

import header.GuideTourBuilder;

import app.support.AppHelper;
import app.support.DeviceInfo;

import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * help fragment
 */
public class HelpFragment extends Fragment implements BackButtonPressedListener, SectionAdapter.OnItemClickListener {

    protected static String TAG = "HelpFragment";

    protected FrameLayout footerContainer;
    private FrameLayout adContainer;

    protected RecyclerView recyclerView;
    protected SectionAdapter adapter;

    public HelpFragment() {
        Log.d(TAG, "SettingsFragment Constructor");
    }

    @Override
    public void onItemClick (View view, int section, int position) {

        Log.i(TAG, "CLICKED AT SECTION " + section + " POSITION " + position);

        // A "view" value is a class name inside the app package and is started as an activity.
        // Rows built in onCreateView carry only "action", so they take the branch below.
        if (adapter.getItem(section, position).get("view") != null) {
            Intent in = new Intent();
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            in.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy." + (String) adapter.getItem(section, position).get("view"));
            startActivity(in);
        }
        else if (adapter.getItem(section, position).get("action") != null) {

            if (adapter.getItem(section, position).get("action").equals("support")) {
                // The body is filled with the user id, the Android release, the device model and a
                // fixed version string, so support requests arrive with device details.
                String subject = getActivity().getResources().getString(R.string.app_support_mail_subject);
                String body = getActivity().getResources().getString(R.string.app_support_mail_body,
                        AppHelper.instance.getUserId(this.requireContext()),
                        DeviceInfo.androidRelease,
                        DeviceInfo.deviceModel,
                        "1.3.31"
                );
                Intent emailMe = new Intent(Intent.ACTION_SEND);
                emailMe.setType("text/plain");
                emailMe.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
                emailMe.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailMe.putExtra(Intent.EXTRA_TEXT, body);
                // A chooser lets the user pick the mail app, with subject and body prefilled.
                startActivity(Intent.createChooser(emailMe, ""));
            }
            else if (adapter.getItem(section, position).get("action").equals("activation_instructions")) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                ActivationInstructionsFragment activationInstructionsFragment = new ActivationInstructionsFragment();
                fragmentTransaction.replace(R.id.content_frame, activationInstructionsFragment);
                // Added to the back stack so backButtonPressed can pop back to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.show(activationInstructionsFragment);
                fragmentTransaction.commit();
            }
            else if (adapter.getItem(section, position).get("action").equals("nfc_instructions")) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                NFCInstructionsFragment nfcInstructionsFragment = new NFCInstructionsFragment();
                fragmentTransaction.replace(R.id.content_frame, nfcInstructionsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.show(nfcInstructionsFragment);
                fragmentTransaction.commit();
            }
        }
    }

    public void backButtonPressed () {
        // With nothing to pop, back does not close the activity. Inside HomeActivity it switches
        // to the first section; in any other host it does nothing.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).selectFirstSection();
            }
            return;
        }
        getParentFragmentManager().popBackStack();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_help_l, container, false);

        this.adContainer = (FrameLayout) rootView.findViewById(R.id.ad_container);
        this.footerContainer = (FrameLayout) rootView.findViewById(R.id.list_footer_container);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        List<Map<String, Object>> supportItems = new ArrayList<>();
        // row is reassigned to a new map before each entry, so the rows never share state.
        HashMap<String, Object> row = new HashMap<>();

        row.put("name", getResources().getString(R.string.app_support));
        row.put("action", "support");
        supportItems.add(row);

        List<Map<String, Object>> instructionItems = new ArrayList<>();
        row = new HashMap<>();
        row.put("name", getResources().getString(R.string.instructions_title));
        row.put("action", "activation_instructions");
        instructionItems.add(row);

        // The NFC instructions row appears only on devices that report the host card emulation
        // feature. The loop stops at the first match, so the row is added once.
        for (FeatureInfo f : this.requireContext().getPackageManager().getSystemAvailableFeatures()) {
            if (f.name != null && f.name.equals("android.hardware.nfc.hce")) {
                row = new HashMap<>();
                row.put("name", getResources().getString(R.string.nfc_instructions_title));
                row.put("action", "nfc_instructions");
                instructionItems.add(row);
                break;
            }
        }
        this.adapter = new SectionAdapter(this.getContext());
        this.recyclerView.setAdapter(this.adapter);
        this.adapter.setOnItemClickListener(HelpFragment.this);
        // The support section has no header title; the instructions section gets one.
        this.adapter.addSection(supportItems, null);
        this.adapter.addSection(instructionItems, getResources().getString(R.string.section_instructions));

        GuideTourBuilder.forView(this.recyclerView)
                .attach(R.id.list_footer_container, this.adContainer)
                .build();

        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        Log.i(TAG, "onResume");
    }
}
