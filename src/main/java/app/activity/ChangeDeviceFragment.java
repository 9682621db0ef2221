/*
 * Runs a device-change flow on one layout, switching its title, message and two buttons between
 * request, pending, approve, error and approved screens. The first screen comes from the fragment
 * arguments in onCreateView; later screens come from Broadcaster notifications and from
 * ApiViewModel results that reach handleResponse. Button and dialog actions send
 * requestChangeDevice or permitChangeDevice, hiding the content behind a loading view until the
 * result returns. An expiry timer, set from the change record's timestamp plus timeout, and a
 * five-second post-login timer are reset together by clearTimers. The flow ends by setting a
 * result on the host activity and finishing it.
 */
package app.activity;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import response.ApiResponse;

import kotlin.Unit;

import app.model.ApiResult;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.ticketappy.ChangeDeviceActivity;
import it.norrezo.android.ticketappy.R;
import it.norrezo.android.ticketappy.model.ChangeDevice;
import it.norrezo.android.ticketappy.model.api.ClearChangeDevice;
import it.norrezo.android.ticketappy.model.api.PermitChangeDevice;
import it.norrezo.android.ticketappy.model.api.RequestChangeDevice;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ChangeDeviceFragment extends Fragment implements BackButtonPressedListener, BroadcasterObserver {

	protected static String TAG = "ChangeDeviceFragment";
	/**
	 * Static, so every instance of this fragment shares it; onResume sets it, onPause clears it,
	 * and the post-login task reads it when it fires.
	 */
	private static boolean resumed = false;
	/**
	 * Change record behind the screens; it is parsed from the arguments in onCreateView or stored
	 * by scheduleExpiry, and read by cancelAndFinish and expireDevice.
	 */
	protected ChangeDevice changeDevice;
	/**
	 * Argument value compared with "request" and "approve" in onCreateView, and only when a change
	 * record was parsed.
	 */
	protected String mode;
	private FrameLayout rootLayout;
	protected ScrollView scrollView;
	protected TextView titleView;
	protected TextView messageView;
	protected Button primaryButton;
	protected Button secondaryButton;
	protected ImageView backButton;
	/**
	 * A non-null handler marks the expiry timer as scheduled; scheduleExpiry does nothing while it
	 * is set.
	 */
	private Handler timeoutHandler;
	private Runnable timeoutTask;
	/**
	 * Handler and task for the one-shot post-login callback posted by showPendingState.
	 */
	private Handler autoLogoutHandler;
	private Runnable autoLogoutTask;
	/**
	 * Taken from the host activity's ViewModelProvider in onViewCreated, so the instance is shared
	 * with that activity.
	 */
	ApiViewModel viewModel = null;
	private LinearLayout loadingView;
	/**
	 * Set by the error and approved screens; it makes back finish at once instead of asking for
	 * confirmation.
	 */
	private boolean isErrorState = false;

	public ChangeDeviceFragment() {
		super();
		Log.d(TAG, "ChangeDeviceFragment Constructor");
	}

	@Override
	public void backButtonPressed() {
		// Routes the back key through the toolbar button's listener, onBackClicked, so both behave
		// the same; the key only reaches here between onResume and onPause.
		backButton.performClick();
	}

	/**
	 * Cancels both pending callbacks and nulls the handlers, which also lets scheduleExpiry arm a
	 * new expiry timer later.
	 */
	private void clearTimers() {
		if (autoLogoutHandler != null) {
			autoLogoutHandler.removeCallbacks(autoLogoutTask);
			autoLogoutHandler = null;
			autoLogoutTask = null;
		}
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler = null;
			timeoutTask = null;
		}
	}

	private void scheduleExpiry(ChangeDevice changeDeviceData) {

		// Only the first call schedules a timer. Later calls, even with new data, are ignored
		// until the handler is cleared, and they do not update changeDevice either.
		if (timeoutHandler != null) {
			return;
		}

		this.changeDevice = changeDeviceData;

		String deviceId = AppHelper.INSTANCE.getDeviceId(requireContext());

		// No timer is set without a timeout, a timestamp or a non-empty device id, but the record
		// stays in changeDevice.
		if ((changeDeviceData == null) || (changeDeviceData.getTimeout() == null) || (changeDeviceData.getTimestamp() == null) || (deviceId == null || deviceId.length() <= 0)) {
			return;
		}

		// Deadline in epoch seconds, compared with the current time in seconds. For example,
		// timestamp 1000 and timeout 300 give 1300; at now 1200 the task is posted after 100 s,
		// that is 100000 ms. A deadline that has already passed schedules nothing.
		long timestamp = changeDeviceData.getTimeout() + changeDeviceData.getTimestamp();
		long nowTime = Calendar.getInstance().getTime().getTime() / 1000;

		if (timestamp > nowTime) {
			long duration = timestamp - nowTime;
			Log.i(TAG, "Starting device change timer with duration " + duration);
			timeoutHandler = new Handler();
			// The device id is captured now, so expiry checks the record against the id read at
			// scheduling time.
			timeoutTask = () -> expireDevice(deviceId);
			timeoutHandler.postDelayed(timeoutTask, 1000 * duration);
		}

	}

	private void finishWithResult() {
		// Timers are cleared first so no expiry or post-login callback runs after finishing; when
		// detached, nothing else happens.
		clearTimers();
		if (getActivity() != null) {
			Intent returnIntent = new Intent();
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
	}

	/**
	 * Gives an OK result carrying mMustShowLoginView; getActivity() is used without a null check,
	 * so the fragment must be attached.
	 */
	private void finishWithLoginRequired() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("mMustShowLoginView", true);

		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}


	/**
	 * Only an "ok" status reaches the per-request handling. A failed permitChangeDevice shows the
	 * approve content again; a failed requestChangeDevice is broadcast as an init failure.
	 */
	private void handleResponse(ApiResult response) {
		if ((response.getResponse() != null) && (((ApiResponse) response.getResponse()).getStatus().equals("ok"))) {

			// A successful result without a request name is ignored.
			if (response.getRequestName() == null) {
				return;
			}

			String requestName = response.getRequestName();
			switch (requestName) {
				case "permitChangeDevice":
					// The permit succeeded only when the nested change_device map has status "ok".
					// The fragment then broadcasts a logout and shows the error screen, whose
					// dismiss button finishes with the login-required result.
					if ((((PermitChangeDevice) response.getResponse()).getChangeDevice() != null) && (((PermitChangeDevice) response.getResponse()).getChangeDevice() instanceof Map) && ((Map) (((PermitChangeDevice) response.getResponse()).getChangeDevice())).get("status").equals("ok")) {
						Broadcaster.INSTANCE.send("Notification_Logout", null);
						showErrorState();
					} else {
						restoreAfterPermitFailure();
					}
					break;
				case "requestChangeDevice":
					// The pending screen needs this device's id to compare with the returned
					// record.
					String deviceId = AppHelper.INSTANCE.getDeviceId(requireContext());

					if ((((RequestChangeDevice) response.getResponse()).getChangeDevice() != null) && (((RequestChangeDevice) response.getResponse()).getChangeDevice() instanceof Map) && (deviceId != null && deviceId.length() > 0)) {
						Map changeDeviceDict = (Map) ((RequestChangeDevice) response.getResponse()).getChangeDevice();
						// Numbers in the untyped map arrive as Double and are truncated to int, so
						// 1300.0 becomes 1300; the map must hold both timestamp and timeout.
						ChangeDevice responseChangeDevice = new ChangeDevice((String) changeDeviceDict.get("status"), ((Double) changeDeviceDict.get("timestamp")).intValue(), ((Double) changeDeviceDict.get("timeout")).intValue(), (String) changeDeviceDict.get("device_id"), (String) changeDeviceDict.get("method"), (String) changeDeviceDict.get("code"));

						// Only a pending change for this same device moves to the pending screen;
						// otherwise the screen is left as it is.
						if ((responseChangeDevice.getStatus() != null) && (responseChangeDevice.getDeviceId() != null) && (responseChangeDevice.getStatus().equals("pending")) && (responseChangeDevice.getDeviceId().equals(deviceId))) {
							showPendingState(responseChangeDevice);
						}
					}
					break;
			}

		} else {
			if ((response.getRequestName() != null) && (response.getRequestName().equals("permitChangeDevice"))) {
				restoreAfterPermitFailure();
			}
			if ((response.getRequestName() != null) && (response.getRequestName().equals("requestChangeDevice"))) {
				// The map is sent even when empty, so listeners get a value with no reason unless
				// the C002 code matched.
				HashMap<String, Object> errorDict = new HashMap<>();
				//se code C002 device cambiato non permesso perche' ce n'e' uno in pending
				if (((ApiResponse) response.getResponse()) != null && ((ApiResponse) response.getResponse()).getCode() != null && ((ApiResponse) response.getResponse()).getCode().equals("C002")) {
					errorDict.put("reason", "device_change_pending");
				}

				Broadcaster.INSTANCE.send("Notification_AtacInitializeSDKFailed", errorDict);
			}
		}
	}

	// Hides loading and shows the approve content again after a failed permit.
	private void restoreAfterPermitFailure() {
		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
	}

	// Dialog action; always returns null.
	private Unit cancelAndFinish() {

		// Acts only when attached and a device id exists. mClearChangeDevice is set whenever a
		// record is held, and mMustShowLoginView when none is held or the held one is pending for
		// this device. For example, a pending record for another device yields the clear flag
		// only.
		String deviceId = AppHelper.INSTANCE.getDeviceId(requireContext());

		if ((getActivity() != null) && (deviceId != null && deviceId.length() > 0)) {
			Intent returnIntent = new Intent();

			if (changeDevice != null) {
				returnIntent.putExtra("mClearChangeDevice", true);
			}

			if (changeDevice == null || ((changeDevice.getDeviceId() != null) && deviceId.equals(changeDevice.getDeviceId()) && (changeDevice.getStatus() != null) && (changeDevice.getStatus().equals("pending")))) {
				returnIntent.putExtra("mMustShowLoginView", true);
			}

			// Ends with RESULT_CANCELED, unlike the OK results of finishWithResult and
			// finishWithLoginRequired.
			getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
			getActivity().finish();
		}
		return null;
	}

	/**
	 * Runs from the expiry timer with the id captured at scheduling. It finishes with a canceled,
	 * login-required result only if the held record is still pending for that device; otherwise it
	 * does nothing.
	 */
	private void expireDevice(String deviceId) {
		if (changeDevice != null && ((changeDevice.getDeviceId() != null) && changeDevice.getStatus() != null && deviceId.equals(changeDevice.getDeviceId()) && (changeDevice.getStatus() != null) && (changeDevice.getStatus().equals("pending")))) {
			if (getActivity() != null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("mMustShowLoginView", true);
				getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
				getActivity().finish();
			}
		}
	}

	// Dialog action; always returns null.
	private Unit requestPermit() {


		scrollView.setVisibility(View.GONE);

		// The expiry timer is cancelled before the request, so it cannot finish the activity while
		// the permit is in flight; the post-login timer keeps running.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler = null;
			timeoutTask = null;
		}

		loadingView.setVisibility(View.VISIBLE);
		// Sends a GET with no arguments; the result arrives in handleResponse under the name
		// permitChangeDevice.
		viewModel.request("permitChangeDevice", PermitChangeDevice.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);

		return null;
	}

	/**
	 * changeDeviceData must be non-null, since its code fills the message.
	 */
	public void showApproveState(ChangeDevice changeDeviceData) {
		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		titleView.setText(getResources().getString(R.string.fragment_change_device_view_approve_title));
		// The code is substituted into the string resource first, and the result is then parsed as
		// HTML.
		messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.fragment_change_device_view_approve_text), changeDeviceData.getCode())));
		primaryButton.setText(getResources().getString(R.string.change_device_view_approve_button));
		secondaryButton.setText(getResources().getString(R.string.change_device_view_decline_button));
		primaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setVisibility(View.VISIBLE);

		primaryButton.setOnClickListener(v -> {
			onApproveClicked(v);
		});

		secondaryButton.setOnClickListener(v -> {
			onDeclineClicked(v);
		});

		// Starts the expiry countdown unless one is already running.
		scheduleExpiry(changeDeviceData);
	}

	/**
	 * Asks for confirmation: requestPermit is passed as the action next to the approve label, and
	 * no action goes with the decline label.
	 */
	private void onApproveClicked(View v) {
		((ChangeDeviceActivity) getActivity()).showAlertDialog(getResources().getString(R.string.change_device_are_you_sure_title), getResources().getString(R.string.change_device_are_you_sure_description), true, getResources().getString(R.string.change_device_view_decline_button), null, getResources().getString(R.string.change_device_view_approve_button), this::requestPermit, null, null);
	}

	private void onDeclineClicked(View v) {
		showCancelConfirmation();
	}

	// Dialog action; always returns null.
	private Unit cancelFromDialog() {
		finishWithLoginRequired();
		return null;
	}

	public void showPendingState(ChangeDevice changeDeviceData) {

		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		titleView.setText(getResources().getString(R.string.fragment_change_device_view_pending_title));

		// The pending title is set even for null data or a null method; in that case the message,
		// buttons and timers are left untouched.
		if ((changeDeviceData == null) || (changeDeviceData.getMethod() == null)) {
			return;
		}

		// A method other than device or email leaves the previous message in place.
		if (changeDeviceData.getMethod().equals("device")) {
			messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.fragment_change_device_view_pending_device_text), changeDeviceData.getCode())));
		} else if (changeDeviceData.getMethod().equals("email")) {
			messageView.setText(Html.fromHtml(String.format(getResources().getString(R.string.fragment_change_device_view_pending_email_text), changeDeviceData.getCode())));
		}

		primaryButton.setVisibility(View.GONE);
		secondaryButton.setVisibility(View.GONE);

		// No-op listeners replace the earlier approve or request actions, so the hidden buttons do
		// nothing if triggered.
		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		secondaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		scheduleExpiry(changeDeviceData);

		// Any earlier post-login callback is removed, so repeated pending screens keep only the
		// newest one.
		if (autoLogoutHandler != null) {
			autoLogoutHandler.removeCallbacks(autoLogoutTask);
		}
		autoLogoutHandler = new Handler();
		autoLogoutTask = () -> {
			// Fires once, 5000 ms after posting, and sends the post-login broadcast only if a
			// fragment of this class is resumed at that moment.
			if (resumed) {
				Broadcaster.INSTANCE.send("Notification_PerformPostLogin", null);
			}
		};

		autoLogoutHandler.postDelayed(autoLogoutTask, 5000);
	}

	/**
	 * Hides the content, stops the expiry timer, shows loading and posts method=device; the reply
	 * reaches handleResponse under requestChangeDevice.
	 */
	private void requestDeviceCode(View v) {
		scrollView.setVisibility(View.GONE);

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler = null;
			timeoutTask = null;
		}

		loadingView.setVisibility(View.VISIBLE);


		HashMap<String, Object> args = new HashMap<>();
		args.put("method", "device");
		viewModel.request("requestChangeDevice", RequestChangeDevice.class, ResponseType.JSON, args, HTTPMethod.POST, "appyservices", false, null, null);
	}

	/**
	 * Does the same as requestDeviceCode but posts method=email.
	 */
	private void requestEmailCode(View v) {
		scrollView.setVisibility(View.GONE);

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
			timeoutHandler = null;
			timeoutTask = null;
		}

		loadingView.setVisibility(View.VISIBLE);
		HashMap<String, Object> args = new HashMap<>();
		args.put("method", "email");
		viewModel.request("requestChangeDevice", RequestChangeDevice.class, ResponseType.JSON, args, HTTPMethod.POST, "appyservices", false, null, null);
	}

	/**
	 * Unlike the other screens, it changes neither the loading and content visibility nor any
	 * timer.
	 */
	public void showRequestState() {

		titleView.setText(getResources().getString(R.string.fragment_change_device_view_request_title));
		messageView.setText(getResources().getString(R.string.fragment_change_device_view_request_text));
		primaryButton.setText(getResources().getString(R.string.change_device_view_request_by_device_button));
		secondaryButton.setText(getResources().getString(R.string.change_device_view_request_by_email_button));
		primaryButton.setVisibility(View.VISIBLE);
		secondaryButton.setVisibility(View.VISIBLE);

		primaryButton.setOnClickListener(v -> {
			requestDeviceCode(v);
		});

		secondaryButton.setOnClickListener(v -> {
			requestEmailCode(v);
		});


	}

	/**
	 * Dismiss action on the approved screen: an OK result with no extras.
	 */
	private void onErrorOkClicked(View v) {
		finishWithResult();
	}

	/**
	 * Both timers are cancelled at the end. Back then finishes with an OK result, and dismiss with
	 * the login-required result.
	 */
	public void showErrorState() {
		isErrorState = true;
		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		titleView.setText(getResources().getString(R.string.fragment_change_device_view_error_title));
		messageView.setText(getResources().getString(R.string.fragment_change_device_view_error_text));
		primaryButton.setVisibility(View.VISIBLE);
		primaryButton.setText(getResources().getString(R.string.generic_dismiss));
		primaryButton.setOnClickListener(v -> {
			onCancelClicked(v);
		});
		secondaryButton.setVisibility(View.GONE);

		clearTimers();
	}

	private void onCancelClicked(View v) {
		cancelFromDialog();
	}

	/**
	 * Reuses the error title, the success text and the error-state back handling, then sends
	 * clearChangeDevice. handleResponse has no case for that name, so its result changes nothing
	 * on screen.
	 */
	public void showApprovedState() {
		isErrorState = true;
		loadingView.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);

		titleView.setText(getResources().getString(R.string.fragment_change_device_view_error_title));
		messageView.setText(getResources().getString(R.string.fragment_change_device_view_success_text));
		primaryButton.setVisibility(View.VISIBLE);
		primaryButton.setText(getResources().getString(R.string.generic_dismiss));
		primaryButton.setOnClickListener(v -> {
			onErrorOkClicked(v);
		});

		secondaryButton.setVisibility(View.GONE);
		clearTimers();
		viewModel.request("clearChangeDevice", ClearChangeDevice.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
	}


	/**
	 * On the error or approved screens back leaves at once; otherwise it asks whether to give up.
	 */
	private void onBackClicked(View v) {
		if (isErrorState) {
			finishWithResult();
		} else {
			showCancelConfirmation();
		}
	}

	/**
	 * The only action is OK, which finishes with the login-required result.
	 */
	private void showCanceledFromOtherDevice() {
		((ChangeDeviceActivity) getActivity()).showAlertDialog(null, getResources().getString(R.string.change_device_canceled_from_another_device_description), true, getResources().getString(R.string.alert_ok_button), this::cancelFromDialog, null, null, null, null);
	}

	/**
	 * cancelAndFinish is passed next to the give-up label, and the keep label has no action.
	 */
	private void showCancelConfirmation() {
		((ChangeDeviceActivity) getActivity()).showAlertDialog(null, getResources().getString(R.string.change_device_are_you_sure_decline_description), true, getResources().getString(R.string.change_device_view_keep_button), null, getResources().getString(R.string.change_device_view_give_up_button), this::cancelAndFinish, null, null);
	}

	/**
	 * Registers for the six screen-switching notifications, which stay registered until onDetach.
	 */
	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);

		Broadcaster broadcaster = Broadcaster.INSTANCE;
		broadcaster.addObserver("Notification_ShowChangeDeviceRequest", this);
		broadcaster.addObserver("Notification_ShowChangeDeviceApprove", this);
		broadcaster.addObserver("Notification_ShowChangeDeviceApproved", this);
		broadcaster.addObserver("Notification_ChangeDeviceCanceledFromOtherDevice", this);
		broadcaster.addObserver("Notification_ShowChangeDevicePending", this);
		broadcaster.addObserver("Notification_CancelChangeDevice", this);


	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Unregisters this fragment from the shared Broadcaster.
		Broadcaster.INSTANCE.removeObserver(this);
	}


	@Override
	public void onPause() {
		super.onPause();

		// Clearing the shared flag stops a queued post-login callback from broadcasting while the
		// fragment is paused.
		resumed = false;

		// The back-key listener is released only if the host is a BaseActivity.
		if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
			((BaseActivity) getActivity()).setBackButtonListener(null);
		}
	}

	@Override
	public void onReceiveBroadcast(String name, HashMap value) {

		// The pending and approve cases need a non-null response entry holding a ChangeDevice and
		// are ignored without one; unknown names match no case.
		switch (name) {

			case "Notification_ShowChangeDeviceRequest":
				showRequestState();
				break;
			case "Notification_ShowChangeDevicePending":
				if ((value != null) && (value.get("response") != null)) {
					showPendingState((ChangeDevice) value.get("response"));
				}
				break;
			case "Notification_ShowChangeDeviceApprove":
				if ((value != null) && (value.get("response") != null)) {
					showApproveState((ChangeDevice) value.get("response"));
				}
				break;
			case "Notification_ShowChangeDeviceApproved":
				showApprovedState();
				break;
			case "Notification_ChangeDeviceCanceledFromOtherDevice":
				showCanceledFromOtherDevice();
				break;
			case "Notification_CancelChangeDevice":
				finishWithLoginRequired();
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		resumed = true;

		if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
			((BaseActivity) getActivity()).setBackButtonListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView!");

		setHasOptionsMenu(true);

		View view = layoutInflater.inflate(R.layout.fragment_change_device, viewGroup, false);
		rootLayout = (FrameLayout) view.findViewById(R.id.fragment_change_device_root);

		// Parses the JSON argument into changeDevice with Moshi; if parsing throws IOException, no
		// view is returned.
		if ((getArguments() != null) && getArguments().containsKey("change_device_dict")) {

			Log.i(TAG, "CHANGE DEVICE DICT RECEIVED");

			Moshi config = new Moshi.Builder().build();
			JsonAdapter<ChangeDevice> mapper = config.adapter(ChangeDevice.class);
			try {
				changeDevice = mapper.fromJson(getArguments().getString("change_device_dict"));
			} catch (IOException ignored) {
				return null;
			}
		}

		if ((getArguments() != null) && getArguments().containsKey("change_device_view")) {
			mode = getArguments().getString("change_device_view");
		}

		scrollView = (ScrollView) rootLayout.findViewById(R.id.fragment_change_device_scroll_view);
		titleView = (TextView) scrollView.findViewById(R.id.fragment_change_device_title);
		messageView = (TextView) scrollView.findViewById(R.id.fragment_change_device_message);
		primaryButton = (Button) scrollView.findViewById(R.id.fragment_change_device_primary_button);
		secondaryButton = (Button) scrollView.findViewById(R.id.fragment_change_device_secondary_button);
		backButton = (ImageView) rootLayout.findViewById(R.id.fragment_change_device_toolbar_back_button);
		backButton.setOnClickListener(this::onBackClicked);
		loadingView = (LinearLayout) rootLayout.findViewById(R.id.loading_view);

		// Keeps this instance, with its timers and fields, across configuration changes of the
		// host.
		setRetainInstance(true);

		// Without a record the request screen is shown. With one, mode "request" shows the pending
		// screen and "approve" the approve screen; any other mode leaves the layout as inflated.
		if (changeDevice == null) {
			showRequestState();
		} else {
			if (mode.equals("request")) {
				showPendingState(changeDevice);
			} else if (mode.equals("approve")) {
				showApproveState(changeDevice);
			}
		}

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Fetched only when not yet set, so a retained instance keeps the model it first obtained.
		if (viewModel == null) {
			viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
		}

		// Bound to the view's lifecycle owner, so each newly created view registers its own
		// observer.
		viewModel.getResult().observe(getViewLifecycleOwner(), this::handleResponse);
	}
}
