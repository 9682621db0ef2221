/*
 * Shows the settings screen as a list and opens the activity behind each row. loadSettingsItems
 * builds rows as string maps: a privacy entry always, and a delete-data entry only while a logged
 * user is in SessionData. onItemClick turns a row's "view" value into an activity class in this
 * package. The delete activity is started through resultLauncher, so a RESULT_OK comes back to
 * handleActivityResult. That shows a completion dialog and, 4 seconds later, dismissDialog logs
 * out through HomeActivity. The host must be a BaseActivity, because onResume registers this
 * fragment as its back-button listener.
 */
package it.norrezo.android.ticketappy;

import header.GuideTourBuilder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends Fragment implements BackButtonPressedListener,
        SettingsAdapter.SettingsItemClickListener {

    protected static String TAG = "SettingsFragment";
    protected RecyclerView recyclerView;
    protected SettingsAdapter adapter;
    protected FrameLayout frameLayout;

    /**
     * The completion dialog that is waiting for its delayed dismissal, or null when none is
     * pending; dismissDialog uses it as a guard, so each shown dialog triggers at most one logout.
     */
    private AlertDialog dialog = null;
    /**
     * Registered in onCreateView and used only for the DeleteUserActivity row.
     */
    private ActivityResultLauncher resultLauncher;

    public SettingsFragment() {
        Log.d(TAG, "SettingsFragment Constructor");
    }

    /**
     * Runs 4000 ms after the success dialog appears. If the dialog is already gone it does
     * nothing; otherwise it dismisses it and asks HomeActivity to log out, and any other host
     * activity skips the logout.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            if (getActivity() != null) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).logout(true);
                }
            }
        }
    }

    private void handleActivityResult(ActivityResult result) {
        // Only RESULT_OK reacts; a cancelled or other result leaves the screen unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            dialog = AlertDialogKt.showCompletedDialog(requireContext(), getString(R.string.user_delete_request_ok), false);
            new Handler().postDelayed(this::dismissDialog, 4000);
        }
    }

    /**
     * Row count depends on the session: logged out gives one row (privacy), logged in gives two
     * (privacy, delete). Each row keys the label under "name" and the activity simple name under
     * "view".
     */
    private void loadSettingsItems() {
        List<HashMap<String, String>> data = new ArrayList<>();

        HashMap<String, String> item = new HashMap<>();
        item.put("name", getResources().getString(R.string.privacy_policy));
        item.put("view", "ConsentsSettingsActivity");
        data.add(item);

        User user = (User) SessionData.INSTANCE.get("SD_LoggedUser");

        if (user != null) {
            HashMap<String, String> item0 = new HashMap<>();
            item0.put("name", getResources().getString(R.string.delete_data_request));
            item0.put("view", "DeleteUserActivity");
            // Only the delete row carries "layout" = "delete", passed to the adapter with the row.
            item0.put("layout", "delete");
            data.add(item0);
        }

        // The first call creates the adapter and attaches it. Later calls reuse it, attach it to the
        // current list and swap the items.
        if (adapter == null) {
            adapter = new SettingsAdapter(getContext());
            recyclerView.setAdapter(adapter);
            // Setting the listener routes row taps back to onItemClick.
            adapter.setListener(this);
            adapter.setItems(data);
        }
        else {
            // The fragment is retained across configuration changes, so the adapter survives while
            // onCreateView creates a new RecyclerView; it must be reattached here.
            recyclerView.setAdapter(adapter);
            adapter.setItems(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Log.i(TAG, "CLICKED AT POSITION " + position);
        Intent i = new Intent();
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in the task instead
        // of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For example, "ConsentsSettingsActivity" becomes
        // "it.norrezo.android.ticketappy.ConsentsSettingsActivity".
        i.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy." + adapter.getItem(position).get("view"));
        // Only the delete request needs a result, so only it goes through the launcher; other rows
        // start without one.
        if (adapter.getItem(position).get("view").equals("DeleteUserActivity")) {
            resultLauncher.launch(i);
            return;
        }
        startActivity(i);
    }

    /*START BACK BUTTON HANDLER*/
    @Override
    public void backButtonPressed() {
        // With nothing on the parent back stack, back is passed to HomeActivity; otherwise only
        // the top fragment transaction is popped.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            if (getActivity() != null) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).onBackButtonPressed();
                }
            }
        }
        else {
            getParentFragmentManager().popBackStack();
        }
    }
    /*END BACK BUTTON HANDLER*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        FrameLayout l = v.findViewById(R.id.settings_layout_tour);
        frameLayout = v.findViewById(R.id.toolbar_menu_container);

        // The RecyclerView and its layout manager must exist before loadSettingsItems, which
        // attaches the adapter to it.
        recyclerView = v.findViewById(R.id.settings_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        loadSettingsItems();

        // The guide tour anchors on the list and adds one step for the toolbar menu container,
        // using the settings_layout_tour frame.
        GuideTourBuilder.forView(recyclerView).addStep(R.id.toolbar_menu_container, l).show();
        // Retaining the instance keeps the adapter field across configuration changes, which is
        // what sends later loadSettingsItems calls into the reuse branch.
        setRetainInstance(true);

        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (result) -> {
                    handleActivityResult(result);
                });

        return v;
    }

    @Override
    public void onResume() {
        // Casts the host to BaseActivity, so the fragment needs such a host; registering on every
        // resume makes it the back handler whenever it is visible.
        super.onResume();
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        Log.i(TAG, "onResume");
    }
}
