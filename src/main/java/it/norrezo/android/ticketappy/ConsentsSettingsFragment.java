/*
 * Shows one switch per consent request taken from the cached session config and sends changed
 * answers to the server. populateAcceptanceRequests builds the switches and records saved answers
 * in savedResponses. In normal mode each switch change runs refreshSubmitState, which enables the
 * activity's save button only while some switch differs from its saved answer.
 * submitAcceptanceRequests posts the answers through the activity-scoped ApiViewModel.
 * onUpdateResult, fed by the observer set in onViewCreated, writes the server's returned list back
 * into the session config. In review mode only requests marked ask are shown, back is ignored, and
 * the activity closes after a successful update.
 */
package it.norrezo.android.ticketappy;

import app.support.ApiViewModel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import response.ApiResponse;

import app.model.ApiResult;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.AcceptanceRequest;
import it.norrezo.android.ticketappy.model.AcceptanceRequestSavedResponse;
import it.norrezo.android.ticketappy.model.AcceptanceRequestValue;
import it.norrezo.android.ticketappy.model.api.AcceptanceRequests;
import it.norrezo.android.ticketappy.model.api.Config;

import java.util.HashMap;
import java.util.List;

/*
 * consents settings fragment
 */
public class ConsentsSettingsFragment extends Fragment implements BackButtonPressedListener {

    protected static String TAG = "ConsentsSettingsFragment";

    private LinearLayout switchContainer;

    /**
     * Set from the "review" argument in onCreateView before the switches are built. It changes
     * which requests appear, what gets sent and how back behaves.
     */
    public boolean reviewMode;
    /**
     * Raw list of AcceptanceRequest. It is replaced by the server's list after each successful
     * update.
     */
    protected List acceptanceRequests;
    /**
     * Maps a request id, as a decimal string, to its saved Integer answer, which is compared
     * against 0 and 1. Only requests that have a saved response get an entry.
     */
    protected HashMap savedResponses;

    /**
     * Shown while an update is pending; onUpdateResult dismisses it and sets it to null.
     */
    private AlertDialog progressDialog;

    /**
     * Obtained in onViewCreated from the activity scope, so other screens of the same activity
     * share it and results must be filtered by action.
     */
    ApiViewModel viewModel = null;

    protected LayoutInflater inflater;

    public ConsentsSettingsFragment() {
        Log.d(TAG, "ConsentsSettingsFragment Constructor");
    }

    /**
     * Enables save as soon as any switch differs from its saved answer: checked with a saved 0, or
     * unchecked with a saved 1. For example, with saved {"7":0}, turning switch 7 on enables save.
     * Turning it off again disables save, because the loop then finds no difference. Switches with
     * no saved entry never enable save.
     */
    private void refreshSubmitState () {
        if (switchContainer.getChildCount() > 0) {
            for (int i = 0; i < switchContainer.getChildCount(); i++) {
                View switchContainerChild = switchContainer.getChildAt(i);
                AcceptanceRequestSwitch sw = (AcceptanceRequestSwitch) switchContainerChild.findViewById(R.id.acceptance_request_switch);
                if (sw.isChecked() && (savedResponses != null && savedResponses.get(sw.id) != null && ((Integer) savedResponses.get(sw.id)) == 0)) {
                    enableSubmit();
                    return;
                }
                else if (!sw.isChecked() && (savedResponses != null && savedResponses.get(sw.id) != null && ((Integer) savedResponses.get(sw.id)) == 1)) {
                    enableSubmit();
                    return;
                }
            }
        }
        disableSubmit();
    }

    /**
     * Clearing the listener as well as greying the button stops a tap from submitting. The
     * getActivity check covers calls made after the fragment is detached.
     */
    private void disableSubmit () {
        if (getActivity() != null) {
            ((ConsentsSettingsActivity)getActivity()).saveButton.setOnClickListener(null);
            ((ConsentsSettingsActivity)getActivity()).disableSaveButton();
        }
    }

    private void enableSubmit () {
        if (getActivity() != null) {
            ((ConsentsSettingsActivity) getActivity()).saveButton.setOnClickListener(view -> onSubmitClicked(view));
            ((ConsentsSettingsActivity) getActivity()).enableSaveButton();
        }
    }

    private void onSubmitClicked (View view) {
        submitAcceptanceRequests();
    }

    /**
     * Review button path. It uses the same submission; the review rules live in
     * submitAcceptanceRequests.
     */
    private void onReviewSubmitClicked (View view) {
        submitAcceptanceRequests();
    }

    /**
     * Handles every result posted to the shared view model. The progress dialog is closed first,
     * whatever the outcome.
     */
    private void onUpdateResult (ApiResult r) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (r.getData() != null && ((ApiResponse) r.getData()).getStatus().equals("ok")) {
            // Successful results of other actions on the shared view model are ignored here.
            if (r.getAction() != null && "updateAcceptanceRequests".equals(r.getAction())) {
                acceptanceRequests = ((AcceptanceRequests) r.getData()).getAcceptanceRequests();
                if (acceptanceRequests != null) {
                    // Rebuilt from the server's list so that refreshSubmitState compares against
                    // what was just saved.
                    savedResponses = new HashMap();
                    for (int i = 0; i < acceptanceRequests.size(); i++) {
                        AcceptanceRequest req = (AcceptanceRequest) acceptanceRequests.get(i);
                        if (req.getSavedResponse() != null)
                            savedResponses.put(String.format("%s", req.getId()), req.getSavedResponse().getValue());
                    }
                    // The Config is rebuilt with every other field copied and only the acceptance
                    // requests replaced, so a later onCreateView reads the updated answers from
                    // the session.
                    Config config = (Config) SessionData.INSTANCE.get("SD_Config");
                    if (config != null) {
                        SessionData.INSTANCE.set("SD_Config", new Config(
                                config.getApiAction(),
                                config.getStatus(),
                                config.getCode(),
                                config.getMessage(),
                                config.getAtacConfiguration(),
                                config.getPaymentMethods(),
                                config.getMenu(),
                                acceptanceRequests,
                                config.getRecycleConfermentEnabled(),
                                config.getRecycleCreditUsageEnabled(),
                                config.getRecycleNotice(),
                                config.getSubscriptionThresholds(),
                                config.getTimeOffset(),
                                config.getLineCFlag(),
                                config.getLineCMessage()
                        ), false);
                    }

                    // In review mode the screen closes. Otherwise the switches now match the saved
                    // answers, so save goes back to disabled.
                    if (reviewMode) {
                        getActivity().finish();
                    }
                    else {
                        disableSubmit();
                    }
                }
            }
        }
        else {
            // Error text precedence: the response's own message first, then a String error, then
            // the generic message.
            String error = getString(R.string.generic_error_message);
            if (r.getData() != null && r.getData() instanceof ApiResponse && ((ApiResponse) r.getData()).getMessage() != null) {
                error = ((ApiResponse) r.getData()).getMessage();
            }
            else if (r.getError() != null && r.getError() instanceof String) {
                error = (String) r.getError();
            }
            // Only failures of the update request raise a dialog; failures of other actions are
            // passed over silently.
            if (r.getAction() != null && r.getAction().equals("updateAcceptanceRequests")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (getActivity() != null)
                    ((BaseActivity)getActivity()).showAlertDialog(
                            getResources().getString(R.string.dialog_sorry), error,
                            true,
                            getResources().getString(R.string.dialog_ok), null,
                            null, null, null, null
                    );
            }
        }
    }

    /**
     * Opens the link of the request at list index idx in a Custom Tab with sharing turned off. idx
     * indexes acceptanceRequests, not the switch container, because review mode skips some
     * requests when building rows.
     */
    private void openAcceptanceDocument (int idx, View view) {

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(this.requireContext(), Uri.parse(((AcceptanceRequest) acceptanceRequests.get(idx)).getLink()));

    }

    private void onSwitchChanged (CompoundButton buttonView, boolean isChecked) {
        refreshSubmitState();
    }

    /**
     * Collects answers as user_acceptance_requests[id] = "1" or "0". In normal mode required
     * switches are skipped and only answers that differ from the saved one are sent. In review
     * mode every shown switch is sent. For example, in review mode a required checked switch 3 and
     * an optional unchecked switch 5 give [3]="1" and [5]="0".
     */
    private void submitAcceptanceRequests () {
        HashMap<String, Object> parameters = new HashMap<>();
        boolean requiredOk = true;
        if (switchContainer.getChildCount() > 0) {
            for (int i = 0; i < switchContainer.getChildCount(); i++) {
                View switchContainerChild = switchContainer.getChildAt(i);
                AcceptanceRequestSwitch sw = (AcceptanceRequestSwitch) switchContainerChild.findViewById(R.id.acceptance_request_switch);

                if (reviewMode || !sw.required) {
                    if (sw.isChecked()) {
                        if (!reviewMode) {
                            if (savedResponses != null && savedResponses.get(sw.id) != null && ((Integer) savedResponses.get(sw.id)) == 0)
                                parameters.put(String.format("user_acceptance_requests[%s]", sw.id), "1");
                        }
                        else {
                            parameters.put(String.format("user_acceptance_requests[%s]", sw.id), "1");
                        }
                    }
                    else {
                        if (!reviewMode) {
                            if (savedResponses != null && savedResponses.get(sw.id) != null && ((Integer) savedResponses.get(sw.id)) == 1)
                                parameters.put(String.format("user_acceptance_requests[%s]", sw.id), "0");
                        }
                        else {
                            parameters.put(String.format("user_acceptance_requests[%s]", sw.id), "0");
                        }
                    }
                    // Only reachable in review mode, because outside it required switches are
                    // filtered out above. An unchecked required switch shows an alert and stops
                    // the loop, and requiredOk blocks the request even though some parameters were
                    // already collected.
                    if (sw.required && !sw.isChecked()) {
                        requiredOk = false;
                        ((ConsentsSettingsActivity) getActivity()).showAlertDialog(
                                null, getActivity().getResources().getString(R.string.required_alert_msg), true,
                                getActivity().getResources().getString(R.string.required_alert_button), null,
                                null, null, null, null
                        );
                        break;
                    }
                }
            }
        }
        // Nothing is posted when no answer changed, so tapping save with no difference does
        // nothing.
        if (parameters.size() > 0 && requiredOk) {
            progressDialog = AlertDialogKt.showProgressDialog(this.requireContext(), false, null, true);
            // The result returns through the observer set in onViewCreated, tagged with the action
            // name that onUpdateResult checks.
            viewModel.request("updateAcceptanceRequests", AcceptanceRequests.class, ResponseType.JSON, parameters, HTTPMethod.POST, "appyservices", false, null, null);
        }
    }

    /**
     * Builds one row per request into switchContainer. Every row is inflated, but a row is
     * attached only if shown: all requests outside review mode, and only those with ask true in
     * review mode.
     */
    private void populateAcceptanceRequests () {
        if (acceptanceRequests != null) {
            savedResponses = new HashMap();
            for (int i = 0; i < acceptanceRequests.size(); i++) {
                View acceptanceItemView = inflater.inflate(R.layout.acceptance_item, null);
                if (!reviewMode || (((AcceptanceRequest) acceptanceRequests.get(i)).getAsk() != null && ((AcceptanceRequest) acceptanceRequests.get(i)).getAsk())) {
                    switchContainer.addView(acceptanceItemView);
                    TextView requestText = (TextView) acceptanceItemView.findViewById(R.id.acceptance_request_text);
                    AcceptanceRequestSwitch sw = (AcceptanceRequestSwitch) acceptanceItemView.findViewById(R.id.acceptance_request_switch);
                    if (((AcceptanceRequest) acceptanceRequests.get(i)).getLink() != null) {
                        // Copied into an effectively final local so the lambda can capture the
                        // index.
                        int idx = i;
                        requestText.setOnClickListener(view -> openAcceptanceDocument(idx, view));
                    }
                    // In review mode switches get no change listener, since the save button is not
                    // used there.
                    if (!reviewMode)
                        sw.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(buttonView, isChecked));
                    // This id string is both the key into savedResponses and the index in the
                    // posted parameter name.
                    sw.id = String.format("%d", ((AcceptanceRequest) acceptanceRequests.get(i)).getId());
                    if (((AcceptanceRequest) acceptanceRequests.get(i)).getTitle() != null)
                        sw.title = ((AcceptanceRequest) acceptanceRequests.get(i)).getTitle();
                    if (((AcceptanceRequest) acceptanceRequests.get(i)).getValues() != null) {
                        for (AcceptanceRequestValue rv : (List<AcceptanceRequestValue>) ((AcceptanceRequest) acceptanceRequests.get(i)).getValues()) {
                            // A default value of 1 pre-checks the switch. Outside review mode, a
                            // saved answer below can override it.
                            if (rv.isDefault() && rv.getValue() == 1)
                                sw.setChecked(true);
                        }
                        // A request with exactly one allowed value is treated as required and its
                        // text gets a trailing asterisk.
                        if (((AcceptanceRequest) acceptanceRequests.get(i)).getValues().size() == 1) {
                            sw.required = true;
                            requestText.setText(String.format("%s *", ((AcceptanceRequest) acceptanceRequests.get(i)).getText()));
                        } else {
                            sw.required = false;
                            requestText.setText(((AcceptanceRequest) acceptanceRequests.get(i)).getText());
                        }
                        sw.setContentDescription(requestText.getText());
                    }
                    // In review mode required switches start unchecked, so the user has to tick
                    // them. Outside it they are locked and show the saved state.
                    if (reviewMode) {
                        if (sw.required)
                            sw.setChecked(false);
                    }
                    else {
                        if (sw.required)
                            sw.setEnabled(false);
                        if (((AcceptanceRequest) acceptanceRequests.get(i)).getSavedResponse() != null) {
                            AcceptanceRequestSavedResponse rs = ((AcceptanceRequest) acceptanceRequests.get(i)).getSavedResponse();
                            // Recorded only outside review mode, so in review mode savedResponses
                            // stays empty.
                            savedResponses.put(String.format("%s", sw.id), rs.getValue());
                            sw.setChecked(rs.getValue() == 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void backButtonPressed () {
        if (reviewMode) {
            return;
        }
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        }
        else {
            getActivity().finish();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);
        View bookView = inflater.inflate(R.layout.fragment_consents_settings_l, container, false);

        // Kept for populateAcceptanceRequests, which inflates rows without a parent.
        this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView scrollView = (ScrollView) bookView.findViewById(R.id.outer_scroll_view);
        switchContainer = (LinearLayout) scrollView.findViewById(R.id.switch_container);

        // Only the presence of the key matters, not its value.
        if (getArguments() != null && getArguments().containsKey("review"))
            reviewMode = true;

        setRetainInstance(true);

        // Requests come from the session config; with no config or no list, no switches are built.
        Config config = (Config)SessionData.INSTANCE.get("SD_Config");
        if (config != null && config.getAcceptanceRequests() != null) {
            Log.i(TAG, "acceptance requests found");
            acceptanceRequests = config.getAcceptanceRequests();
        }
        populateAcceptanceRequests();

        // Review mode wires the review button. Normal mode shows save and starts it disabled until
        // a switch changes.
        if (reviewMode) {
            ((ConsentsSettingsActivity) getActivity()).showReviewButton();
            ((ConsentsSettingsActivity) getActivity()).reviewButton.setOnClickListener(view -> onReviewSubmitClicked(view));
        }
        else {
            ((ConsentsSettingsActivity) getActivity()).showSaveButton();
            disableSubmit();
        }
        return bookView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back listener is held only while the fragment is resumed, so back presses reach the
        // visible fragment.
        if (getActivity() != null && getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setBackButtonListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setBackButtonListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        //process viewmodel
        if (viewModel == null) {
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
        }
        viewModel.getResult().observe(getViewLifecycleOwner(), r -> onUpdateResult(r));
    }
}
