/*
 * Shows the logged-in user's wallet: a Code 128 barcode built from the user id, a euro balance,
 * and a list of wallet transactions under a header that collapses as the list scrolls. Once a user
 * id is available, from session data, the app helper or a later user-data broadcast, setupBarcode
 * draws the barcode, waits for the first layout to measure the header and wire the scroll
 * animation, then requests transactions through the view model. Each wallet response reaches
 * handleWalletResponse, which fills the adapter and balance and arms a one-shot 60 s timer whose
 * callback requests again, so the list keeps polling while the fragment is resumed. A failed
 * wallet request is broadcast, and this fragment, as an observer of that broadcast, arms the same
 * timer. Screen brightness is forced to full on resume and handed back to the system on pause,
 * back, destroy and detach.
 */
package it.norrezo.android.ticketappy;

import app.model.ApiResult;
import response.ApiResponse;
import kotlin.Unit;
import app.support.ApiViewModel;
import app.support.AppHelper;
import header.GuideTourBuilder;
import animation.HeaderAnimation;
import animation.HeaderAnimator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.ticketappy.model.User;
import it.norrezo.android.ticketappy.model.api.Config;
import it.norrezo.android.ticketappy.model.api.GetAtacWalletTransactions;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as back-button listener only between onResume and onPause, as click listener for the
 * transaction list, and as Broadcaster observer from onAttach until onDetach.
 */
public class RecycleFragment extends Fragment implements BackButtonPressedListener, WalletTransactionsAdapter.ItemClickListener, BroadcasterObserver {

    protected static String TAG = "RecycleFragment";
    protected WalletTransactionsAdapter transactionAdapter;
    /**
     * Created lazily in onViewCreated and kept across view recreation because the instance is
     * retained; its result LiveData feeds handleWalletResponse.
     */
    ApiViewModel viewModel = null;

    private static boolean isResumed = false;

    private FrameLayout headerView;
    private FrameLayout anchorView;
    private RecyclerView transactionList;
    private ImageView barcodeImage;
    private TextView barcodeText;
    private TextView titleText;
    private TextView balanceTitle;
    private TextView balanceValue;
    private TextView balanceLabel;
    private LinearLayout logoLayout;
    private LinearLayout summaryLayout;
    private LinearLayout walletSection;
    /**
     * Pixel height passed to the barcode encoder, computed in setupBarcode from the screen width.
     */
    private int barcodeHeight;

    private CollapsingHeaderBehavior transitionState;
    /**
     * One minus the animator's progress; drives the balance text sizes in onScrolled.
     */
    private double collapseProgress;
    private int headerHeight;
    /**
     * Scroll distance over which the header collapses, measured once after the first layout.
     */
    private int collapseDistance;
    private int topSpacing;
    private int marginPx;

    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Delay before each single polling request; the timer posts once and the next response re-arms
     * it.
     */
    private int refreshIntervalMs = 60000;

    /**
     * Set only after setupBarcode had a code and issued the first request; gates the request in
     * onResume and stops a later user-data broadcast from repeating setup.
     */
    private boolean dataLoaded;
    /**
     * Progress dialog shown while user data is fetched; Notification_UserDataReceived dismisses
     * and clears it.
     */
    private AlertDialog loadingDialog = null;

    public RecycleFragment() {
        Log.d(TAG, "RecycleFragment Constructor");
    }


    /**
     * Needs onCreateView to have bound the header views. When neither source yields a user id it
     * only sets empty barcode text and leaves dataLoaded false, so a later user-data broadcast
     * retries.
     */
    private void setupBarcode() {
        String code = null;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // convert 15dp margin to pixels
        marginPx = (int) (15 * metrics.density);

        int width = metrics.widthPixels;
        // The barcode spans the full screen width and is 29% as tall, e.g. 1080 px wide gives 1080
        // * 29 / 100 = 313 px.
        barcodeHeight = width  * 29 / 100;

        // barcode value: "3" followed by the user id padded to 11 digits
        if(SessionData.INSTANCE.get("SD_LoggedUser") != null) {
            // Example: user id "42" gives "300000000042", twelve characters. The id must parse as
            // an int, otherwise Integer.parseInt throws NumberFormatException.
            code = String.format("3%011d", Integer.parseInt(((User)SessionData.INSTANCE.get("SD_LoggedUser")).getId()));
        } else {
            // Falls back to the id stored by AppHelper when the session holds no user object.
            if (AppHelper.INSTANCE.getUserId(requireContext()) != null) {
                code = String.format("3%011d", Integer.parseInt(AppHelper.INSTANCE.getUserId(requireContext())));
            }
        }
        barcodeText.setText(code);

        if (code != null) {
            try {
                Bitmap bitmap = createBarcodeBitmap(code, BarcodeFormat.CODE_128, width, barcodeHeight);
                barcodeImage.setImageBitmap(bitmap);
            } catch (WriterException e) {
                // An encoding failure leaves the image empty, but the layout listener and the
                // transaction request below still run.
                e.printStackTrace();
            }

            // Heights are known only after layout, so the measurements wait for the first global
            // layout pass.
            anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the header behaviour is built a single time even though
                    // layout passes repeat.
                    anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int measured = anchorView.getMeasuredHeight();
                    Log.i(TAG, "HEIGHT " + measured);
                    Log.i(TAG, "HEIGHT LOGO " + logoLayout.getMeasuredHeight());
                    headerHeight = measured;
                    // Collapse range covers the wallet section, a 20 dp gap, the summary and the
                    // 15 dp margin; e.g. at density 3 with heights of 300 and 150 px it is 300 +
                    // 60 + 150 + 45 = 555 px.
                    collapseDistance = (int) (walletSection.getMeasuredHeight() + (20*metrics.density) + summaryLayout.getMeasuredHeight() + marginPx);
                    topSpacing = (int) (20*metrics.density);

                    // CollapsingHeaderBehavior reads topSpacing and the measured heights, so it is
                    // created only after they are set above.
                    transitionState = new CollapsingHeaderBehavior();
                    GuideTourBuilder.forRecycler(transactionList)
                            .anchor(R.id.anchor, headerView)
                            .scrollRange(collapseDistance)
                            .animator(transitionState)
                            .build();

                    transactionList.scrollToPosition(0);
                }
            });

            // Issued right after the listener is registered, without waiting for layout, so the
            // response may arrive before or after the header is wired.
            requestWalletTransactions();
            dataLoaded = true;
        }
    }

    /**
     * Success means the result is an ApiResponse whose status is "ok"; results for any other
     * action are ignored in both branches. A successful result is then cast to
     * GetAtacWalletTransactions, so this action's response must be of that type.
     */
    private void handleWalletResponse(ApiResult result) {
        boolean success = false;
        if(result.getResult() != null && result.getResult() instanceof ApiResponse) {
            if(((ApiResponse)result.getResult()).getStatus().equals("ok")) {
                success = true;
            }
        }

        if (!success && (result.getAction() != null && result.getAction().equals("getAtacWalletTransactions"))) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).progressBar.setVisibility(View.GONE);
            }
            // This fragment observes the notification and arms the refresh timer, so a failed
            // request is retried after refreshIntervalMs.
            Broadcaster.INSTANCE.send("Notification_AtacErrorReceivingWalletTransactions", null);
        } else if(success && (result.getAction() != null && result.getAction().equals("getAtacWalletTransactions"))) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).progressBar.setVisibility(View.GONE);
            }
            if(((GetAtacWalletTransactions) result.getResult()).getResults() != null) {
                List transactions  = ((GetAtacWalletTransactions) result.getResult()).getResults();
                // The first response builds the adapter and attaches it; later responses only swap
                // the data and notify every section.
                if (transactionAdapter == null) {
                    Log.i(TAG, "CREO L'ADAPTER");
                    if (getContext() != null) {
                        transactionAdapter = new WalletTransactionsAdapter(getContext());
                        transactionAdapter.setListener(this);
                    }
                    // Turns off the change cross-fade of the default item animator so rebound rows
                    // update in place on each refresh.
                    if (transactionList.getItemAnimator() != null) {
                        ((SimpleItemAnimator)transactionList.getItemAnimator()).setSupportsChangeAnimations(false);
                    }
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                    transactionList.setLayoutManager(layoutManager);
                    transactionList.setAdapter(transactionAdapter);
                    transactionAdapter.setTransactions(transactions);
                } else {
                    transactionAdapter.setTransactions(transactions);
                    transactionAdapter.notifyAllSectionsDataSetChanged();
                }
            }
            // The balance is a decimal string formatted as euros in the device locale, e.g. "12.5"
            // shows as €12.50 under a US English locale; a missing balance shows zero.
            NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.getDefault());
            fmt.setCurrency(Currency.getInstance("EUR"));
            if(((GetAtacWalletTransactions) result.getResult()).getBalance() != null) {
                balanceValue.setText(fmt.format(Double.parseDouble(((GetAtacWalletTransactions) result.getResult()).getBalance())));
            } else {
                balanceValue.setText(fmt.format(Double.parseDouble("0.00")));
            }

            // Re-arms polling; requestWalletTransactions cleared the handler, so the null check in
            // startRefreshTimer lets this post again.
            startRefreshTimer();
        }
    }

    /**
     * Writes -1 under recycle_notice_notify, the value showRecycleNoticeIfNeeded treats as
     * permanently dismissed. Returns null to satisfy the Kotlin Unit callback type.
     */
    private Unit dismissRecycleNotice() {
        PrefsHelper.INSTANCE.write(getContext(), "user_data", "recycle_notice_notify", -1);
        return null;
    }

    /**
     * Casts the host to HomeActivity, so call it only while attached, as the isAdded check in
     * showRecycleNoticeIfNeeded ensures.
     */
    private void showRecycleNotice(String recycle_notice) {

        ((HomeActivity) getActivity()).showAlertDialog(null, recycle_notice, true,
                getResources().getString(R.string.remind_later), null, getResources().getString(R.string.dismiss),
                () -> dismissRecycleNotice(), null, null);
    }

    /**
     * Timer callback; it runs once per arming, and the next response decides whether to arm again.
     */
    private void refreshData() {
        Log.i(TAG, "Updating data...");
        requestWalletTransactions();
    }

    /**
     * -1 is the WindowManager.LayoutParams value that hands brightness back to the user's setting,
     * and 1 forces full brightness. It needs an attached activity.
     */
    private void setScreenBrightness(int brightness) {

        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // Set the brightness level (ranges from 0.0 (off) to 1.0 (full))
        layoutParams.screenBrightness = brightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    /**
     * Posts a single delayed run, not a repeating one. A non-null handler means a run is already
     * pending, so repeated calls don't stack posts.
     */
    private void startRefreshTimer() {
        if (refreshHandler == null) {
            Log.i(TAG, "Starting timer");
            refreshHandler = new Handler();
            refreshRunnable = () -> refreshData();
            refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs);
        }
    }

    /**
     * Cancels a pending run and nulls the handler so startRefreshTimer can arm again later.
     */
    private void stopRefreshTimer() {
        if (refreshHandler != null) {
            Log.i(TAG, "Stopping timer");
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
            refreshRunnable = null;
        }
    }

    /**
     * Cancels any pending poll first, so a request from onResume or setup leaves no second one
     * queued and the response can re-arm the timer. Skipped while APIClient reports this action in
     * flight, which avoids duplicate concurrent requests.
     */
    private void requestWalletTransactions() {

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler = null;
            refreshRunnable = null;
        }

        if (!APIClient.INSTANCE.isPerformingAction("getAtacWalletTransactions")) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).progressBar.setVisibility(View.VISIBLE);
            }
            // The result arrives through the view model's LiveData observed in onViewCreated, not
            // as a return value, so viewModel must already exist.
            viewModel.request("getAtacWalletTransactions", GetAtacWalletTransactions.class, ResponseType.JSON, null, HTTPMethod.GET,
                    "appyservices", false, null, null);
        }
    }

    /**
     * Returns null for a null code or for content the encoder rejects with
     * IllegalArgumentException; WriterException is left to the caller.
     */
    Bitmap createBarcodeBitmap(String code, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        if (code == null) {
            return null;
        } else {
            Map<EncodeHintType, Object> hintsMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // A zero margin drops the quiet zone so the bars fill the requested width.
            hintsMap.put(EncodeHintType.MARGIN, 0);
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result;
            try {
                result = writer.encode(code, format, desiredWidth, desiredHeight, hintsMap);
            } catch (IllegalArgumentException iae) {
                return null;
            }
            // Sizes the pixel array from the matrix's own dimensions rather than the requested
            // ones.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Row-major layout: pixel (x, y) sits at y * width + x, e.g. x 3, y 2 in a
                // 100-wide matrix lands at index 203.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            // ARGB_8888 matches the packed int colours written into the array above.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }
    }

    /**
     * Shows the notice unless its preference is -1 or the activity's suppressAutoOpen flag is
     * already set. The text comes from the session Config when the activity has loaded config and
     * it holds a notice, otherwise from the cached preference; with no text nothing is shown.
     */
    public void showRecycleNoticeIfNeeded() {
        Log.e(TAG, "Showing recycle notice");

        if(getContext() != null) {
            Object pref = PrefsHelper.INSTANCE.read(getContext(), "user_data", "recycle_notice_notify", 0);
            // The preference defaults to 0 when absent, so only an explicit dismissal stops the
            // notice.
            if (!pref.equals(-1)) {
                HomeActivity activity = (HomeActivity)getActivity();
                String recycle_notice = null;
                Config config = (Config)SessionData.INSTANCE.get("SD_Config");
                if (activity.configLoaded && config != null && config.getRecycleNotice() != null) {
                    recycle_notice = config.getRecycleNotice();
                } else {
                    recycle_notice = (String) PrefsHelper.INSTANCE.read(requireContext(), "recycle_notice", "recycle_notice", null);
                }
                if (activity.suppressAutoOpen || recycle_notice == null) {
                    Log.e(TAG, "not found recycle notice");
                    return;
                }
                // Set before posting, so a resume within the delay returns early and doesn't queue
                // a second dialog.
                activity.suppressAutoOpen = true;

                if (getActivity() != null) {
                    String finalRecycle_notice = recycle_notice;
                    // The notice is posted 400 ms later rather than shown during onResume. A
                    // fragment left by then shows it on its next opening.
                    new Handler().postDelayed(() -> {
                        if (isAdded()) {
                            showRecycleNotice(finalRecycle_notice);
                        } else {
                            activity.suppressAutoOpen = false;
                        }
                    }, 400);
                }
            } else {
                Log.d(TAG, "PREF FOUND " + PrefsHelper.INSTANCE.read(getContext(), "user_data", "recycle_notice_notify", 0));
            }
        }
    }

    @Override
    public void onItemClick(View view, int section, int position) {
        Log.i(TAG, "CLICKED AT SECTION " + section + " POSITION " + position);
    }

    /**
     * With an empty back stack the activity switches to its first section; otherwise the top entry
     * is popped. Brightness is restored either way.
     */
    @Override
    public void backButtonPressed() {
        if(getParentFragmentManager().getBackStackEntryCount() == 0) {
            if(getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity)getActivity()).selectFirstSection();
            }
        } else {
            getParentFragmentManager().popBackStack();
        }
        setScreenBrightness(-1);
    }

    /**
     * Without a known user it shows a blocking progress dialog and asks HomeActivity for user data
     * unless that request is already running; Notification_UserDataReceived later dismisses the
     * dialog and runs setupBarcode.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SessionData.INSTANCE.get("SD_LoggedUser") != null || AppHelper.INSTANCE.getUserId(requireContext()) != null) {
            setupBarcode();
        } else {
            loadingDialog = AlertDialogKt.showProgressDialog(requireContext(), false, null, true);
            if(!APIClient.INSTANCE.isPerformingAction("userData")) {
                ((HomeActivity)getActivity()).fetchUserData();
            }
        }
    }

    /**
     * Observers are registered on each attach and removed together in onDetach. Only two of these
     * notifications have a case in onReceiveBroadcast; the rest match no case and are ignored.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        Broadcaster.INSTANCE.addObserver("Notification_AtacErrorReceivingWalletTransactions", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketsDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_ErrorDownloadingTickets", this);
        Broadcaster.INSTANCE.addObserver("Notification_UserDataReceived", this);
        Broadcaster.INSTANCE.addObserver("Notification_AtacShowPurchaseURL", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketPurchased", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_recycle, container, false);

        headerView = view.findViewById(R.id.topView);
        anchorView = view.findViewById(R.id.anchor);
        transactionList = view.findViewById(R.id.transactionsList);

        barcodeImage = headerView.findViewById(R.id.barcodeImage);
        barcodeText = headerView.findViewById(R.id.barcodeText);
        logoLayout = headerView.findViewById(R.id.logoLayout);
        titleText = headerView.findViewById(R.id.atacSmartCardText);
        balanceTitle = headerView.findViewById(R.id.balanceTitle);
        balanceValue = headerView.findViewById(R.id.balanceValue);
        balanceLabel = headerView.findViewById(R.id.subtitleText);
        summaryLayout = headerView.findViewById(R.id.summaryLayout);
        walletSection = headerView.findViewById(R.id.walletSection);

        // Gives the list a layout manager before any adapter exists; handleWalletResponse installs
        // a fresh one when it creates the adapter.
        transactionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A retained fragment's adapter is handed on to the list of its new view.
        transactionList.setAdapter(transactionAdapter);

        // Keeps this instance, with its adapter, view model field and timer state, across
        // configuration changes while only the views are rebuilt.
        setRetainInstance(true);
        return view;
    }

    /**
     * Stopping the timer here, in onDetach and in onPause leaves no pending poll once the fragment
     * is gone; each later call does nothing because the handler is already null.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "DESTROY RECYCLE FRAGMENT");
        stopRefreshTimer();
        setScreenBrightness(-1);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        stopRefreshTimer();
        setScreenBrightness(-1);
        Broadcaster.INSTANCE.removeObserver(this);
    }

    /**
     * Drops the back listener and stops polling while the fragment is not visible; onResume
     * restores both.
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        ((BaseActivity)getActivity()).setBackButtonListener(null);

        stopRefreshTimer();
        setScreenBrightness(-1);
        Log.i(TAG, "ON PAUSE");
        setScreenBrightness(-1);
    }

    @Override
    public void onReceiveBroadcast(String notification, HashMap payload) {

        // Error notifications re-arm polling. A user-data notification ends the loading state and
        // runs setup only while dataLoaded is false, which prevents a second barcode setup and
        // request.
        switch(notification) {
            case "Notification_AtacErrorReceivingWalletTransactions":
                startRefreshTimer();
                break;

            case "Notification_UserDataReceived":
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (!dataLoaded) {
                    setupBarcode();
                }
                break;

        }
    }

    /**
     * Refreshes at once only after setup has succeeded; before that, setupBarcode issues the first
     * request itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        if(dataLoaded) {
            requestWalletTransactions();
        }
        showRecycleNoticeIfNeeded();
        setScreenBrightness(1);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The null check keeps the same ApiViewModel across view recreations of the retained
        // fragment.
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }

        // Tied to the view lifecycle owner, so a recreated view doesn't leave an earlier observer
        // delivering results into stale views.
        viewModel.getResult().observe(getViewLifecycleOwner(), result -> {
            handleWalletResponse(result);
        });
    }

    /**
     * Header scroll animator built in setupBarcode's layout callback; it reads the fragment's
     * measured views, which hold real sizes only after layout.
     */
    public class CollapsingHeaderBehavior extends HeaderAnimator {

        @Override
        public void onScrolled(int bottomSheetOffset) {
            super.onScrolled(bottomSheetOffset);
            // Example: when getProgress returns 0, collapseProgress is 1 and the title and value
            // are 17 sp and 30 sp; when it returns 1 they shrink to 12 sp and 21 sp.
            collapseProgress = 1.0 - super.getProgress();

            balanceTitle.setTextSize(12 + 5 * (float) collapseProgress);
            balanceValue.setTextSize(21 + 9 * (float) collapseProgress);
        }

        /**
         * All offsets are vertical, with x set to 0. The summary is offset by the wallet section
         * height plus topSpacing, the title and subtitle by 80% of the summary height, and the
         * logo by the title height; the logo, title and subtitle fade to alpha 0.
         */
        @Override
        public HeaderAnimation createAnimation() {
            // Start offsets
            final Point startListSize = new Point(0, 0);
            final Point startSyncSize = new Point(0, walletSection.getMeasuredHeight() + topSpacing);
            final Point startLogoSize = new Point(0, titleText.getMeasuredHeight());
            final Point startTicketCountSize = new Point(0, (int)(0.8f*summaryLayout.getMeasuredHeight()));

            // Views to animate
            return HeaderAnimation.create()
                    .translate(walletSection, startListSize)
                    .translate(summaryLayout, startSyncSize)
                    .translate(titleText, startTicketCountSize)
                    .translate(balanceLabel, startTicketCountSize)
                    .translate(logoLayout, startLogoSize)
                    .alpha(logoLayout, 0.f)
                    .alpha(titleText, 0.f)
                    .alpha(balanceLabel, 0.f);
        }
    }
}
