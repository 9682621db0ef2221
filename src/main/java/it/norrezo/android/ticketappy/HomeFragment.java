/*
 * Shows the current city's passes as animated circles with per-pass ticket counts, plus a buy
 * button, an error panel with retry, a loader with a 20-second timeout and a one-time overlay.
 * Broadcasts handled in onReceiveBroadcast drive the flow: downloaded tickets go through
 * processTickets, which rebuilds ticketCounts. renderPasses then either draws the grid or, once
 * circles exist and no redraw is pending, refreshes the existing views through updateCounts. A
 * pass key is "name_amount" for an AtacPass and the code for a Pass, and the same keys index
 * passViewIds, ticketCounts and purchase categories. renderPasses and renderGroupList return early
 * unless the static resumed flag set in onResume is true.
 */
package it.norrezo.android.ticketappy;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver;
import it.norrezo.android.ticketappy.model.AtacPass;
import it.norrezo.android.ticketappy.model.Pass;
import it.norrezo.android.ticketappy.model.Ticket;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import sdk.APIProvider;

public class HomeFragment extends Fragment implements BackButtonPressedListener, BroadcasterObserver {

    protected static String TAG = "HomeFragment";
    /**
     * When true, renderPasses shows the group list from renderGroupList first and draws passes
     * only after a group is picked.
     */
    protected Boolean sectionMode = false;
    /**
     * The group chosen in the group list. While it is non-null, getVisiblePasses keeps only that
     * group's passes and the back button clears it instead of leaving.
     */
    protected domain.PassGroup selectedGroup = null;
    ApiViewModel viewModel = null;
    protected boolean attached = false;
    protected RelativeLayout rootLayout;
    protected LinearLayout loaderLayout;
    protected LinearLayout emptyLayout;
    protected LinearLayout noTicketsLayout;

    protected LinearLayout passContainer;
    protected int thickStrokeWidth;
    protected int thinStrokeWidth;
    /**
     * Set by processTickets. Until then renderPasses and renderGroupList return without drawing,
     * and reloadTicketsSafely does nothing.
     */
    protected boolean ticketsLoaded;
    /**
     * Set from the passes-downloaded broadcast payload; it tells renderPasses to clear and rebuild
     * the grid instead of only updating counts.
     */
    protected boolean needsRedraw;
    /**
     * True after renderPasses builds the grid. clearContent resets it, and while it stays true
     * (and no redraw is pending) renderPasses only calls updateCounts.
     */
    protected boolean circlesDrawn;
    protected LinearLayout errorLayout;
    protected Button retryButton;

    protected Button buyButton;
    /**
     * Re-entry guard for reloadTicketsSafely: a nested call made while the reload runs returns at
     * once.
     */
    private boolean refreshing = false;
    private SessionDataKeyObserver offlineObserver;

    protected RelativeLayout overlayLayout;
    protected Button overlayCloseButton;

    protected Button noTicketsButton;
    /**
     * Tickets returned by fetchStoredTickets. It may hold PurchasedTicket or Ticket objects, which
     * the code tells apart with instanceof.
     */
    protected List tickets;
    /**
     * Maps a pass key to a map of Integer counts under "total", "active", "inactive" and
     * "expired". It is replaced on every processTickets call.
     */
    protected HashMap ticketCounts;
    private Handler timerHandler;
    /**
     * Maps a generated pass view id to its running pulse AnimatorSet. startPulse uses it to skip
     * views that already pulse, and onPause uses it to cancel every pulse.
     */
    private HashMap circleAnimators;
    boolean pendingSync = false;
    private boolean overlayVisible;
    /**
     * Totals over all tickets from the last processTickets run. activeCount drives the badge and
     * the expiry timer, and both totals decide the in-app review request.
     */
    int activeCount = 0;
    int expiredCount = 0;
    private boolean noTicketsShown;
    private Runnable timerRunnable;
    protected LayoutInflater inflater;
    protected TextView messageText;
    protected Animation appearAnimation;
    /**
     * Maps a pass key to the view id generated in renderPasses; animateCountIncrease and
     * updateCounts find pass views through it.
     */
    protected HashMap passViewIds;
    /**
     * A purchase map with "category", "price" and "quantity" strings. It is held until the next
     * processTickets animates it and clears it.
     */
    protected HashMap pendingPurchase;
    protected ArrayList passes;
    /**
     * Static, so it is shared by every HomeFragment instance; onResume sets it and onPause clears
     * it.
     */
    protected static boolean resumed;
    /**
     * Set by showAccountError. While it is true, onResume skips its login and reload work, and its
     * inverse is passed as the city state.
     */
    boolean errorShown;
    private AlertDialog progressDialog = null;
    private Handler loaderHandler;
    private Runnable loaderRunnable;

    public HomeFragment() {
        Log.d(TAG, "HomeFragment Constructor");
    }

    /**
     * These static accessors let the listener classes reach private state:
     * PassAnimationEndListener reads and sets noTicketsShown, reveals the overlay and starts
     * pulses through them.
     */
    static boolean isNoTicketsShown(HomeFragment fragment) {
        return fragment.noTicketsShown;
    }

    static void setNoTicketsShown(HomeFragment fragment, boolean shown) {
        fragment.noTicketsShown = shown;
    }

    static void revealOverlay(HomeFragment fragment) {
        fragment.showOverlay();
    }

    static void startPulseAt(HomeFragment fragment, int viewId, Circle pulse, Circle ring) {
        fragment.startPulse(viewId, pulse, ring);
    }

    /**
     * Reloads only when tickets were loaded before. The refreshing flag drops a nested call made
     * while processTickets runs.
     */
    private void reloadTicketsSafely()
    {
        if (refreshing) {
            return;
        }
        refreshing = true;

        if (ticketsLoaded) {
            reloadTickets();
        }

        refreshing = false;
    }

    /**
     * Leaves a chosen group. With selectedGroup null, renderPasses goes back to the group list
     * when sectionMode is set, or to all passes otherwise.
     */
    private void resetSelection() {
        selectedGroup = null;
        clearContent();
        renderPasses();
    }

    /**
     * Fades the overlay to transparent over 400 ms and sets it GONE only when the fade ends, so it
     * stays laid out during the fade. The touch blocker that showOverlay installed is removed at
     * once.
     */
    private void hideOverlay() {
        if (overlayVisible) {
            overlayLayout.animate().alpha(0.0F).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    overlayLayout.setVisibility(View.GONE);
                }
            }).setDuration(400);

            overlayVisible = false;
            overlayLayout.setOnTouchListener(null);
        }
    }

    /**
     * Retry handler that showAccountError installs. The AtacHomeFragment branch resets its view
     * state and calls onPendingStart on the activity. Otherwise the loader shows only when no
     * session is active, every status panel and the buy button are hidden, and the activity sends
     * the login request.
     */
    private void onMainButtonClick(View v) {
        if (this instanceof AtacHomeFragment) {
            ((AtacHomeFragment) this).resetViewState();
            ((HomeActivity) getActivity()).onPendingStart();
        } else {
            // START LOADER
            if (!AppHelper.instance.isSessionActive()) {
                startLoader();
            } else {
                stopLoader();
            }

            errorLayout.setVisibility(View.GONE);
            noTicketsLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            ((HomeActivity) getActivity()).sendPostLogin();
        }
    }

    private void onResetClick(View v) {
        resetSelection();
    }

    /**
     * Picking a group clears the grid, so renderPasses rebuilds it with only that group's passes
     * instead of updating old views.
     */
    private void onGroupClick(domain.PassGroup group, View view) {
        selectedGroup = group;
        clearContent();
        renderPasses();
    }

    /**
     * Starts TicketListActivity with CLEAR_TOP and SINGLE_TOP, so an existing instance on top is
     * reused. The pass goes into the extras under "AtacPass" or "Pass", depending on its runtime
     * type.
     */
    private void openTicketList(Object pass, View view) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setClassName("it.norrezo.android.ticketappy",
                "it.norrezo.android.ticketappy.TicketListActivity");

        Bundle extras = new Bundle();

        if (pass instanceof AtacPass)
            extras.putSerializable("AtacPass", (AtacPass) pass);
        else
            extras.putSerializable("Pass", (Pass) pass);

        intent.putExtras(extras);
        startActivity(intent);
    }

    private void onShowAllClick(View v) {
        switchToAllPasses();
    }

    /**
     * Needs an active or connecting network; without one, only the no-internet alert is shown.
     * Before startPurchase asks the activity to fetch user data, the button is disabled against
     * repeat taps and the overlay is hidden.
     */
    private void onBuyClick(View v) {
        ConnectivityManager cm =
                (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting()) {
            Log.i(TAG, "Clicked Buy TICKET");
            buyButton.setEnabled(false);

            if (overlayVisible) {
                hideOverlay();
            }

            startPurchase();
        } else {
            if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
                ((HomeActivity) getActivity()).showAlertDialog(getResources().getString(R.string.app_name), getResources().getString(R.string.no_internet), true, getResources().getString(R.string.close_button_label), null, null, null, null, null);
        }
    }

    private void onOverlayDismiss(View v) {
        hideOverlay();
    }

    /**
     * Stores -1 under HOME_NOTICKETS_VIEW. PassAnimationEndListener reads that value and stops
     * revealing the overlay once it is -1.
     */
    private void onNoTicketsDismiss(View v) {
        if (getContext() != null)
            PrefsHelper.INSTANCE.write(getContext(), "user_data", "HOME_NOTICKETS_VIEW", -1);

        hideOverlay();
    }

    /**
     * Both payment dialog close handlers cancel the dialog, then let the activity show active
     * tickets if needed.
     */
    private void onSatispayDialogClose(DialogInterface dialog, int id) {
        dialog.cancel();

        if (getActivity() != null)
            ((HomeActivity) getActivity()).showActiveTicketsIfNeeded();
    }

    private void onCreditCardDialogClose(DialogInterface dialog, int id) {
        dialog.cancel();

        if (getActivity() != null)
            ((HomeActivity) getActivity()).showActiveTicketsIfNeeded();
    }

    /**
     * Runs 500 ms after the purchased broadcast. When the fragment is resumed, it stores the
     * purchase for processTickets to animate and asks the activity to refresh. When it is not
     * resumed, it only sets postLoginDisabled on the activity. The stored map is the same object
     * as purchase, so the category rewrite below changes pendingPurchase too.
     */
    private void handlePurchase(HashMap purchase) {
        if (resumed) {
            pendingPurchase = purchase;

            Log.d(TAG, "Purchase " + purchase);

            if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
                if (((HomeActivity) getActivity()).currentCity.getName().equals("Atac"))
                    if ((purchase != null) && (purchase.get("category") != null) && (purchase.get("price") != null) && (purchase.get("quantity") != null)) {
                        // Unit price for the category key, so that it matches the AtacPass
                        // "name_amount" form. Price "300" and quantity "2" give 150, and category
                        // "X" becomes "X_150". Integer division drops any remainder, and a
                        // non-numeric string throws NumberFormatException.
                        int price = Integer.parseInt((String) purchase.get("price")) / Integer.parseInt((String) purchase.get("quantity"));
                        purchase.put("category", String.format("%1$s_%2$s", ((String) purchase.get("category")).trim(), price));
                        Log.i(TAG, "Ticket purchased IS NOW " + pendingPurchase);
                    }

            if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                ((HomeActivity) getActivity()).onHomeRefresh(true);
            }
        } else {
            Log.i(TAG, "ACTIVITY NOT VISIBLE");

            if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                ((HomeActivity) getActivity()).postLoginDisabled = true;
            }
        }
    }

    /**
     * Shows the loader and asks the activity to refetch passes. It then hides the error panel and
     * the retry button and detaches the handler until a status method sets one again.
     */
    private void onRetryClick(View v) {
        if (getActivity() instanceof HomeActivity) {
            startLoader();
            ((HomeActivity) getActivity()).fetchPasses();
        }

        errorLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(null);
    }

    /**
     * Posted by startLoader 20 s ahead, and stopLoader removes it first if loading finishes in
     * time. The alert shows only if the fragment is resumed and the loader is still visible.
     */
    private void onInitTimeout() {
        Log.d(TAG, "Initialization timeout error");

        if (resumed && (loaderLayout.getVisibility() == View.VISIBLE) && (getActivity() != null) && (getActivity() instanceof HomeActivity)) {
            ((HomeActivity) getActivity()).showAlertDialog(null, getResources().getString(R.string.open_error), true, getResources().getString(R.string.close_button_label), null, null, null, null, null);
        }
    }

    /**
     * Fires at the soonest expected expiry among active tickets. The timer is cleared first, so
     * the reload's processTickets can schedule a new one for the next expiry.
     */
    private void onTimerFired() {
        Log.i(TAG, "Checking active tickets...");
        stopExpiryTimer();
        reloadTicketsSafely();
    }

    private void onCountAnimationRequested(String category, Integer quantity) {
        animateCountIncrease(category, quantity);
    }

    private void reloadTickets()
    {
        processTickets();
    }

    /**
     * Empties the pass grid and resets circlesDrawn, so the next renderPasses builds new views
     * rather than updating old ones.
     */
    private void clearContent() {
        Log.i(TAG, "RESET CONTENTS");

        if (overlayVisible)
            hideOverlay();

        passContainer.removeAllViews();
        circlesDrawn = false;
        buyButton.setVisibility(View.GONE);
    }

    /**
     * Reuses the error panel for the no-data case. Retry is wired to onRetryClick here, instead of
     * the login retry that showAccountError uses.
     */
    private void showEmptyState() {
        messageText.setText(getString(R.string.no_data_available));

        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setText(getResources().getString(R.string.refresh_filter));
        retryButton.setOnClickListener(this::onRetryClick);
    }

    /**
     * Makes the overlay visible, fades it in over 400 ms and consumes every touch on it, so views
     * underneath receive none.
     */
    private void showOverlay() {
        if (!overlayVisible) {
            overlayLayout.setVisibility(View.VISIBLE);
            overlayLayout.animate().alpha(1.0F).setListener(null).setDuration(400L);
            overlayVisible = true;
            overlayLayout.setOnTouchListener((v, event) -> true);
        }
    }

    /**
     * Starts an endless pulse for one pass view. The pulse circle fades between 0 and 1 while the
     * ring color swings in step, both reversing every 1000 ms. A view id already in
     * circleAnimators is skipped, so repeated calls do not stack animations.
     */
    private void startPulse(int viewId, Circle pulse, Circle ring) {
        if (((circleAnimators == null) || (circleAnimators.get(viewId) == null))) {
            pulse.setStrokeWidth(thickStrokeWidth);
            pulse.setStrokeColor(getResources().getColor(R.color.colorate));
            pulse.setAngle(360.0F);
            pulse.setFinalSize(1.0F);
            pulse.setAlpha(0.0F);
            pulse.setVisibility(View.VISIBLE);
            ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(pulse, View.ALPHA, 1);
            alphaAnimator.setDuration(1000L);
            alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
            // The ring color moves between the active stroke color and white in step with the pulse
            // alpha.
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#b90101"), Color.WHITE);
            colorAnimator.setDuration(1000L);
            colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
            colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
            colorAnimator.addUpdateListener(updatedAnimation -> ring.setStrokeColor((Integer) updatedAnimation.getAnimatedValue()));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(alphaAnimator).with(colorAnimator);
            animatorSet.start();

            // The map is created lazily because onPause sets it to null after canceling every
            // pulse.
            if (circleAnimators == null)
                circleAnimators = new HashMap();

            if (circleAnimators.get(viewId) == null)
                circleAnimators.put(viewId, animatorSet);

        }
    }

    /**
     * Schedules a single reload at the soonest expiry among active tickets, and does nothing while
     * a timer is already pending.
     */
    private void startExpiryTimer() {
        if (timerHandler == null) {
            Calendar cal = Calendar.getInstance();
            Date currentDate = cal.getTime();
            // Zero means no candidate yet. Any later non-negative result replaces a zero;
            // otherwise only a smaller result wins.
            long minSecond = 0;

            for (int i = 0; i < tickets.size(); i++) {
                long result;

                if (tickets.get(i) instanceof PurchasedTicket) {
                    if (((PurchasedTicket) tickets.get(i)).getTicketState() != PurchasedTicket.TicketStateEnum.ACTIVE)
                        continue;

                    // Seconds left, treating validity as minutes: validity times 60 minus the
                    // seconds since activation. Validity 90 and activation 1000 s ago give 5400 -
                    // 1000 = 4400.
                    result = 60 * ((PurchasedTicket) tickets.get(i)).getTimeOfValidity() - (currentDate.getTime() - ((PurchasedTicket) tickets.get(i)).getActivationTime().getTime()) / 1000;

                    if ((result < 0) || ((minSecond != 0) && (result >= minSecond)))
                        continue;
                } else {
                    if (((Ticket) tickets.get(i)).getState() != status.TicketState.ACTIVE)
                        continue;

                    Date validUntilDate = null;

                    try {
                        // The valid-until text is parsed as yyyy-MM-dd HH:mm:ss in the default
                        // time zone. An unparsable value leaves the date null, and the ticket is
                        // skipped.
                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        validUntilDate = timeFormat.parse(((Ticket) tickets.get(i)).getValidUntil());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (validUntilDate == null)
                        continue;

                    // Seconds until the valid-until time. A negative result means the ticket is
                    // already past and is skipped below.
                    result = (validUntilDate.getTime() - currentDate.getTime()) / 1000;

                    if ((result < 0) || ((minSecond != 0) && (result >= minSecond)))
                        continue;
                }

                minSecond = result;
            }

            // No timer starts when no ticket qualified or when the soonest result is zero.
            if (minSecond > 0) {
                Log.i(TAG, "Starting timer with duration " + minSecond);
                timerHandler = new Handler();
                timerRunnable = this::onTimerFired;
                // Handler() binds to the calling thread's looper. The delay is in milliseconds, so
                // 4400 s becomes 4400000 ms.
                timerHandler.postDelayed(timerRunnable, minSecond * 1000L);
            }
        }
    }

    private void stopExpiryTimer() {
        if (timerHandler != null) {
            Log.i(TAG, "Stopping timer");
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }
    }

    /**
     * Shows the account-locked message. For AtacHomeFragment it first logs out and closes the SDK,
     * marks the session inactive and clears the activity's SDK state. It then replaces the message
     * when it holds a timestamp, shows the error panel with retry wired to onMainButtonClick, and
     * updates the city state and the drawer.
     */
    void showAccountError(String message) {
        errorShown = true;

        if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
            ((HomeActivity) getActivity()).accountLocked = true;

        if (this instanceof AtacHomeFragment) {
            if (APIProvider.doesInstanceExist()) {
                if (APIProvider.isLoggedIn())
                    APIProvider.logOut();

                APIProvider.close();
            }

            AppHelper.instance.setSessionActive(false);

            if (getActivity() != null) {
                ((AtacHomeActivity) getActivity()).clearAtacSdk();
                ((AtacHomeActivity) getActivity()).setUpdateNeeded(false);
            }
        }

        stopLoader();
        emptyLayout.setVisibility(View.GONE);
        noTicketsLayout.setVisibility(View.GONE);
        retryButton.setOnClickListener(null);
        messageText.setText(message);

        // Extracts a yyyy/MM/dd HH:mm:ss timestamp from the message. The greedy leading .* means
        // the last timestamp wins when several appear.
        Pattern pattern = Pattern.compile(".*([0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}).*");
        Matcher matcher = pattern.matcher(message);

        if (matcher.matches()) {
            String resultDate = matcher.group(1);

            if (resultDate != null) {
                // One fixed timestamp value is shown as the no-timestamp text instead of being
                // formatted.
                if (resultDate.equals("1970/01/01 01:00:00"))
                    messageText.setText(getResources().getString(R.string.no_timestamp));
                else {
                    try {
                        // Parsed with the Italian locale. For this all-numeric pattern, the locale
                        // matters only for the month name formatted below.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ITALY);
                        Date receivedTimestamp = simpleDateFormat.parse(resultDate);

                        if (receivedTimestamp != null) {
                            simpleDateFormat.applyPattern("yyyyMMdd");
                            Date currentTime = new Date();
                            Resources appResources = requireActivity().getApplicationContext().getResources();

                            // Same day is decided by comparing yyyyMMdd strings. A timestamp from
                            // today shows only the time; one from another day shows the time plus
                            // a d MMM yyyy date.
                            if (simpleDateFormat.format(receivedTimestamp).equals(simpleDateFormat.format(currentTime))) {
                                simpleDateFormat.applyPattern("HH:mm:ss");
                                messageText.setText(appResources.getString(R.string.consolidated_date, simpleDateFormat.format(receivedTimestamp)));
                            } else {
                                simpleDateFormat.applyPattern("HH:mm:ss");
                                SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.ITALY);
                                messageText.setText(getResources().getString(R.string.previous_date, simpleDateFormat.format(receivedTimestamp), _simpleDateFormat.format(receivedTimestamp)));
                            }
                        }
                    } catch (ParseException e) {
                        // On a parse failure, the raw message set above stays shown.
                        Log.i(TAG, "EXCEPTION");
                    }
                }
            }
        }

        errorLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        retryButton.setText(getResources().getString(R.string.refresh_filter));
        retryButton.setOnClickListener(this::onMainButtonClick);

        buyButton.setVisibility(View.GONE);

        if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
            // The city state is the inverse of errorShown, so here it is false because errorShown
            // was just set.
            AppHelper.instance.setCityState(((HomeActivity) getActivity()).currentCity.getName(), !errorShown);
            ((HomeActivity) getActivity()).refreshDrawer();
        }
    }

    /**
     * Animates one or more ticket badges after a purchase is completed.
     *
     * @param type The type of ticket for which you are executing animation
     * @param count The number of new tickets purchased
     */
    protected void animateCountIncrease(String type, int count) {
        // Only visible passes are scanned, so a purchase for a pass outside the selected group
        // finds no view and animates nothing.
        ArrayList list = getVisiblePasses();

        for (int i = 0; i < list.size(); i++) {
            String label;
            Integer itemId = null;
            boolean jumpToTest = false;

            if (list.get(i) instanceof AtacPass) {
                // The AtacPass key is the trimmed name, an underscore, then the amount: the same
                // form that handlePurchase and processTickets build.
                String compId = String.format("%1$s_%2$s", ((AtacPass) list.get(i)).getName().trim(), ((AtacPass) list.get(i)).getAmount());

                if (compId.equals(type)) {
                    itemId = (Integer) passViewIds.get(String.format("%1$s_%2$s", ((AtacPass) list.get(i)).getName().trim(), ((AtacPass) list.get(i)).getAmount()));
                    jumpToTest = true;
                }
            }

            if (!jumpToTest && (list.get(i) instanceof Pass)) {
                label = ((Pass) list.get(i)).getCode();

                if (label.equals(type)) {
                    itemId = (Integer) passViewIds.get(label);
                    jumpToTest = true;
                }
            }

            // The search stops at the first pass whose key matches. A missing view id or view also
            // ends it, since no other pass can carry the same key.
            if (jumpToTest && (itemId != null)) {
                View itemLayout = passContainer.findViewById(itemId);

                if (itemLayout == null)
                    break;

                Circle strokeCircle = itemLayout.findViewById(R.id.strokeCircle);
                Circle fillCircle = itemLayout.findViewById(R.id.fillCircle);
                // The fill starts almost transparent and the count label starts invisible at ten
                // times its size. The set brings the fill to 0.9 alpha and the label to normal
                // size and full alpha over 400 ms, then ScaleEndListener runs the fade-out chain.
                fillCircle.setStrokeWidth(0);
                fillCircle.setFinalSize(1.0F);
                fillCircle.setBackgroundColor(Color.parseColor("#007aff"));
                fillCircle.setAlpha(0.01F);
                fillCircle.setVisibility(View.VISIBLE);
                TextView countLabel = itemLayout.findViewById(R.id.countLabel);
                countLabel.setVisibility(View.VISIBLE);
                // A count of 3 shows "+3".
                countLabel.setText(String.format(Locale.ITALY, "+%1$d", count));
                countLabel.setAlpha(0.0F);
                countLabel.setScaleX(10.0F);
                countLabel.setScaleY(10.0F);
                ValueAnimator fillAlpha = ObjectAnimator.ofFloat(fillCircle, View.ALPHA, 0.9F);
                ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(countLabel, PropertyValuesHolder.ofFloat("scaleX", 1.0F), PropertyValuesHolder.ofFloat("scaleY", 1.0F));
                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(countLabel, View.ALPHA, 1);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(400L);
                animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorSet.play(fillAlpha).with(scaleAnimator).with(alphaAnimator);
                animatorSet.addListener(new ScaleEndListener(this, fillCircle, countLabel, strokeCircle));
                animatorSet.start();

                break;
            }

            if (jumpToTest)
                break;
        }
    }

    /**
     * Builds one full-width row per distinct pass group, and tapping a row selects that group. It
     * returns early when not resumed, while passes are still downloading without a session, or
     * before tickets are loaded. It shows the empty state when no passes are stored.
     */
    void renderGroupList() {
        if (!resumed)
            return;

        clearContent();

        if (!AppHelper.instance.isSessionActive() && APIClient.INSTANCE.isPerformingAction("getPasses")) {
            Log.i(TAG, "Is performing GET_ATAC_PASSES!");
            return;
        }

        if (!ticketsLoaded || (APIClient.INSTANCE.isPerformingAction("getPasses") && !AppHelper.instance.isSessionActive()))
            return;

        stopLoader();

        if ((getActivity() != null) && (((HomeActivity) getActivity()).currentCity != null) && (getContext() != null)) {
            // Copies the stored passes for the current city into a new list. If storage returns
            // null, the previous passes field is kept.
            if (((HomeActivity) getActivity()).currentCity.getName().equals("Atac") && (AppHelper.instance.getAtacPasses(getContext()) != null))
                this.passes = new ArrayList<>(AppHelper.instance.getAtacPasses(getContext()));
            else if (AppHelper.instance.getPasses(getContext(), ((HomeActivity) getActivity()).currentCity.getName()) != null)
                this.passes = new ArrayList<>(AppHelper.instance.getPasses(getContext(), ((HomeActivity) getActivity()).currentCity.getName()));
        }

        if ((passes == null) || (passes.isEmpty()) || (getContext() == null)) {
            showEmptyState();
            return;
        }

        ArrayList arrangedGroups = new ArrayList<>();

        for (int i = 0; i < passes.size(); i++) {
            Pass pass = (Pass) passes.get(i);

            // A pass without both a group id and a group name is left out of the group list.
            if ((pass.getGroupId() == null) || (pass.getGroupName() == null))
                continue;

            domain.PassGroup group = new domain.PassGroup(pass.getGroupId(), pass.getGroupName());

            // Duplicates are judged by PassGroup's equals, and the first appearance of a group
            // fixes its order.
            if (!arrangedGroups.contains(group))
                arrangedGroups.add(group);
        }

        // The 20 dp outer padding and 15 dp spacing are converted to pixels; at density 3 they
        // become 60 and 45.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int outerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.containerLayout) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.containerLayout).getLayoutParams());
            marginParams.setMargins(0, verticalSpacing, 0, verticalSpacing);
        }

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.greetingsLabel) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.greetingsLabel).getLayoutParams());
            marginParams.setMargins(outerPadding, 0, 0, 0);
        }

        // The show-all button, the reset label and the selected-group label are hidden in the
        // group list; renderPasses shows them again.
        if ((rootLayout != null) && (rootLayout.findViewById(R.id.showAllTicketsBtn) != null))
            rootLayout.findViewById(R.id.showAllTicketsBtn).setVisibility(View.GONE);

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.resetBtn) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.resetBtn).getLayoutParams());
            marginParams.setMargins(outerPadding, 0, 0, 0);
            TextView label = rootLayout.findViewById(R.id.resetBtn);
            label.setVisibility(View.GONE);

            label.setOnClickListener(this::onResetClick);
        }

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.selectedGroup) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.selectedGroup).getLayoutParams());
            marginParams.setMargins(outerPadding, 0, 0, 6);
            ((TextView) rootLayout.findViewById(R.id.selectedGroup)).setVisibility(View.GONE);
        }

        buyButton.setVisibility(View.GONE);
        passContainer.setVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.containerLayout).setVisibility(View.VISIBLE);

        for (int i = 0; i < arrangedGroups.size(); i++) {
            domain.PassGroup currentGroup = (domain.PassGroup) arrangedGroups.get(i);
            View itemView;
            Log.i(TAG, "Adding item " + i);
            LinearLayout rowLayout = new LinearLayout(getContext());
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            passContainer.addView(rowLayout);
            // The row is inflated without a parent, so its layout params are set by hand; the
            // margins are then changed on that same params object after addView.
            itemView = inflater.inflate(R.layout.pass_group_item, null);
            itemView.setId(View.generateViewId());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            itemView.setOnClickListener(view -> onGroupClick(currentGroup, view));

            TextView groupName = itemView.findViewById(R.id.groupNameLabel);
            groupName.setText(currentGroup.getName());
            rowLayout.addView(itemView);

            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams());
            marginParams.setMargins(outerPadding, verticalSpacing, outerPadding, verticalSpacing);
        }
    }

    /**
     * Draws the two-column pass grid, or only refreshes counts when the grid is already drawn and
     * no redraw is pending. In sectionMode it hands over to renderGroupList until a group is
     * picked. Each ring sweep starts with a staggered offset, and PassAnimationListener continues
     * a pass's animation when its sweep ends.
     */
    void renderPasses() {
        if (!resumed)
            return;

        if (!AppHelper.instance.isSessionActive() && APIClient.INSTANCE.isPerformingAction("getPasses")) {
            Log.i(TAG, "Is performing GET_ATAC_PASSES!");
            return;
        }

        if (sectionMode) {
            if (selectedGroup == null) {
                renderGroupList();
                return;
            }

            rootLayout.findViewById(R.id.resetBtn).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.selectedGroup).setVisibility(View.VISIBLE);
            ((TextView) rootLayout.findViewById(R.id.selectedGroup)).setText(selectedGroup.getName());

            // The buy button shows only without an active session, the same rule processTickets
            // uses.
            if (!AppHelper.instance.isSessionActive())
                buyButton.setVisibility(View.VISIBLE);
        }

        if (!ticketsLoaded || (APIClient.INSTANCE.isPerformingAction("getPasses") && !AppHelper.instance.isSessionActive()))
            return;

        stopLoader();

        // Fast path: the existing views are kept, and updateCounts rewrites their labels, strokes
        // and pulses.
        if (circlesDrawn && !needsRedraw) {
            passContainer.setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.containerLayout).setVisibility(View.VISIBLE);

            updateCounts();
            return;
        }

        // A redraw requested by the passes broadcast empties the grid first, so the new views
        // replace the old ones.
        if (needsRedraw) {
            clearContent();
            needsRedraw = false;
        }

        if ((getActivity() != null) && (((HomeActivity) getActivity()).currentCity != null) && (getContext() != null)) {
            if (((HomeActivity) getActivity()).currentCity.getName().equals("Atac") && (AppHelper.instance.getAtacPasses(getContext()) != null))
                this.passes = new ArrayList<>(AppHelper.instance.getAtacPasses(getContext()));
            else if (AppHelper.instance.getPasses(getContext(), ((HomeActivity) getActivity()).currentCity.getName()) != null)
                this.passes = new ArrayList<>(AppHelper.instance.getPasses(getContext(), ((HomeActivity) getActivity()).currentCity.getName()));
        }

        if ((passes == null) || (passes.isEmpty()) || (getContext() == null)) {
            showEmptyState();
            return;
        }

        ArrayList list = getVisiblePasses();
        // The currency is fixed to EUR, while the symbol placement follows the device locale.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormat.setCurrency(Currency.getInstance("EUR"));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int outerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int verticalSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.containerLayout) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.containerLayout).getLayoutParams());
            marginParams.setMargins(0, verticalSpacing, 0, verticalSpacing);
        }

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.greetingsLabel) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.greetingsLabel).getLayoutParams());
            marginParams.setMargins(outerPadding, 0, 0, 0);
        }

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.showAllTicketsLabel) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.showAllTicketsLabel).getLayoutParams());
            marginParams.setMargins(0, 0, outerPadding, 0);
        }

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.showAllTicketsBtn) != null)) {
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) rootLayout.findViewById(R.id.showAllTicketsBtn).getLayoutParams());
            marginParams.setMargins(0, 0, outerPadding, 0);
            rootLayout.findViewById(R.id.showAllTicketsBtn).setVisibility(View.VISIBLE);

            rootLayout.findViewById(R.id.showAllTicketsBtn).setOnClickListener(this::onShowAllClick);
        }

        // With no activity, getWindowManager throws NullPointerException. That leaves display null
        // and ends drawing before any view is added.
        Display display = null;

        try {
            display = getActivity().getWindowManager().getDefaultDisplay();
        } catch (NullPointerException e) {
        }

        if (display == null)
            return;

        Point size = new Point();
        display.getSize(size);
        // The circle width is half the screen minus three paddings, capped at 110 dp, and the
        // leftover width is split into three gaps. At 1080 px wide and density 3: padding 60,
        // (1080-180)/2 = 450 capped to 330, gaps (1080-660)/3 = 140, half gap 70.
        int maxCircleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, metrics);
        int useWidth = Math.min((size.x - outerPadding * 3) / 2, maxCircleWidth);
        Log.i(TAG, "CIRCLE WIDTH " + useWidth);
        int horizontalSpacing = (size.x - useWidth * 2) / 3;
        int halfSpacing = horizontalSpacing / 2;
        int pixelValue;
        passContainer.setVisibility(View.VISIBLE);
        rootLayout.findViewById(R.id.containerLayout).setVisibility(View.VISIBLE);

        // An even pass count adds 80 dp of bottom padding to the container; an odd count leaves
        // the padding as it was.
        if ((list.size() % 2) == 0) {
            pixelValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
            Log.i(TAG, "PIXEL " + pixelValue);
            passContainer.setPadding(0, 0, 0, pixelValue);
        }

        LinearLayout rowLayout = null;

        for (int i = 0; i < list.size(); i++) {
            View view;
            Object currentItem = list.get(i);
            Log.i(TAG, "Adding item " + i);

            // Every even index opens a new horizontal row with weight sum 2, so each pass takes
            // half of the row.
            if ((i % 2) == 0) {
                rowLayout = new LinearLayout(getContext());
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setWeightSum(2.0F);
                passContainer.addView(rowLayout);
            }

            view = inflater.inflate(R.layout.pass_item, null);
            int viewId = View.generateViewId();
            view.setId(viewId);
            view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
            
            ImageView iconView = view.findViewById(R.id.typeIcon);
            int drawable;

            // The key and the icon depend on the runtime type. An item that is neither an AtacPass
            // in the city checked by name nor a Pass is skipped, and no view is added for it.
            if (((HomeActivity) getActivity()).currentCity.getName().equals("Atac") && (currentItem instanceof AtacPass)) {
                String compId = String.format("%1$s_%2$s", ((AtacPass) currentItem).getName().trim(), ((AtacPass) currentItem).getAmount());
                passViewIds.put(compId, viewId);
                drawable = R.drawable.ic_ticket;
            }
            else if (currentItem instanceof Pass) {
                passViewIds.put(((Pass) currentItem).getCode(), viewId);
                drawable = R.drawable.ic_bike;
            } else {
                continue;
            }

            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawable, null));
            ImageViewCompat.setImageTintList(iconView, null);
            view.setOnClickListener(view2 -> openTicketList(currentItem, view2));
            int activeTickets = 0;
            int inactiveTickets = 0;
            int expiredTickets = 0;
            boolean isData = false;

            // Counts are read from ticketCounts under the same pass key; a pass with no entry
            // keeps zeros.
            if (ticketCounts != null) {
                HashMap data;

                if (currentItem instanceof AtacPass) {
                    String customKey = String.format("%1$s_%2$s", ((AtacPass) currentItem).getName().trim(), ((AtacPass) currentItem).getAmount());
                    data = (HashMap) ticketCounts.get(customKey);
                } else {
                    data = (HashMap) ticketCounts.get(((Pass) currentItem).getCode());
                }

                if (data != null) {
                    activeTickets = (int) data.get("active");
                    inactiveTickets = (int) data.get("inactive");
                    expiredTickets = (int) data.get("expired");
                    isData = true;
                }
            }

            Circle strokeCircle = view.findViewById(R.id.strokeCircle);

            // A pass with a ticketCounts entry gets the thick active-color ring; one without gets
            // the thin ring.
            if (isData) {
                strokeCircle.setStrokeWidth(thickStrokeWidth);
                strokeCircle.setStrokeColor(Color.parseColor("#b90101"));
            } else {
                strokeCircle.setStrokeWidth(thinStrokeWidth);
                strokeCircle.setStrokeColor(Color.parseColor("#adadad"));
            }

            if (activeTickets > 0) {
                TextView validTicketsLabel = view.findViewById(R.id.validTicketsLabel);
                validTicketsLabel.setVisibility(View.VISIBLE);
                // The wording depends on the count: 1 uses the singular string, and any other
                // count uses the plural.
                validTicketsLabel.setText(Html.fromHtml("<b><font color='#007aff'>" + activeTickets + "</font></b> " + (activeTickets == 1 ? getActivity().getResources().getString(R.string.ticket_valid) : getActivity().getResources().getString(R.string.tickets_valid))));
            }

            TextView availableTicketsLabel = view.findViewById(R.id.availableTicketsLabel);

            if (inactiveTickets > 0) {
                availableTicketsLabel.setVisibility(View.VISIBLE);
                availableTicketsLabel.setText(Html.fromHtml("<b>" + inactiveTickets + "</b> " + (inactiveTickets == 1 ? getActivity().getResources().getString(R.string.ticket_not_convalidated) : getActivity().getResources().getString(R.string.tickets_not_convalidated))));
            } else {
                // With no unvalidated tickets the label reads 0, and its visibility stays as the
                // layout sets it.
                availableTicketsLabel.setText(Html.fromHtml("<b>0</b> " + getActivity().getResources().getString(R.string.tickets_not_convalidated)));
            }

            if (expiredTickets > 0) {
                TextView expiredTicketsLabel = view.findViewById(R.id.expiredTicketsLabel);
                expiredTicketsLabel.setVisibility(View.VISIBLE);
                expiredTicketsLabel.setText(Html.fromHtml("<b><font color='red'>" + expiredTickets + "</font></b> " + (expiredTickets == 1 ? getActivity().getResources().getString(R.string.ticket_convalidated) : getActivity().getResources().getString(R.string.tickets_convalidated))));
            }

            RelativeLayout contentLayout = view.findViewById(R.id.passContent);
            // The content and footer start transparent and the info block starts GONE;
            // PassAnimationListener and PassAnimationEndListener reveal them after the sweep.
            contentLayout.setAlpha(0.0F);
            contentLayout.setVisibility(View.VISIBLE);
            RelativeLayout infoLayout = view.findViewById(R.id.passInfo);
            infoLayout.setVisibility(View.GONE);

            TicketNameLabel priceLabel = view.findViewById(R.id.p2);
            TextView titleLabel = view.findViewById(R.id.p1);

            if (currentItem instanceof AtacPass) {
                titleLabel.setText(((AtacPass) currentItem).getName().trim());
                // The AtacPass amount is divided by 100, so 150 formats as 1.50 in euro. A Pass
                // price is parsed from a decimal string.
                priceLabel.setText(String.format("%s", currencyFormat.format(((AtacPass) currentItem).getAmount() / 100.0)));
            } else {
                titleLabel.setText(((Pass) currentItem).getTitle().trim());
                priceLabel.setText(currencyFormat.format(Float.parseFloat(((Pass) currentItem).getPrice())));
            }

            ImageView notesImage = view.findViewById(R.id.notesIcon);
            boolean hasNotes = false;

            if (currentItem instanceof AtacPass) {
                if ((((AtacPass) currentItem).getInfo() != null) && (!((AtacPass) currentItem).getInfo().isBlank()))
                    hasNotes = true;
            }

            if (!hasNotes && (currentItem instanceof Pass)) {
                if ((((Pass) currentItem).getNotes() != null) && (!((Pass) currentItem).getNotes().isBlank()))
                    hasNotes = true;
            }

            if (hasNotes) {
                notesImage.setVisibility(View.VISIBLE);
            } else {
                notesImage.setVisibility(View.GONE);
            }

            LinearLayout formatLayout = view.findViewById(R.id.formatLayout);
            formatLayout.setAlpha(0.0F);
            formatLayout.setVisibility(View.VISIBLE);
            rowLayout.addView(view);
            ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());

            // A left cell gets a full gap on its left and half a gap on its right, and a right
            // cell gets the mirror of that; a lone last cell adds two half gaps on its right. With
            // gaps of 140 and 70: left 140/70, right 70/140, lone 140/280.
            if ((i % 2) == 0) {
                if (i == (list.size() - 1))
                    marginParams.setMargins(horizontalSpacing, verticalSpacing, horizontalSpacing + halfSpacing * 2, verticalSpacing);
                else
                    marginParams.setMargins(horizontalSpacing, verticalSpacing, halfSpacing, verticalSpacing);
            } else {
                marginParams.setMargins(halfSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
            }

            contentLayout.setPadding(10, 10, 10, 10);
            // Sweeps the ring to 360 degrees in 400 ms, starting i times 150 ms late, so the
            // fourth pass (i = 3) starts at 450 ms.
            HomeFragment.CircleAngleAnimation circleAnimation = new HomeFragment.CircleAngleAnimation(strokeCircle, 360);
            circleAnimation.setDuration(400L);
            circleAnimation.setStartOffset(i * 150L);
            circleAnimation.setInterpolator(new DecelerateInterpolator());
            circleAnimation.setFillAfter(true);
            circleAnimation.setFillEnabled(true);
            circleAnimation.setAnimationListener(new PassAnimationListener(this, i, view, strokeCircle, priceLabel, contentLayout, infoLayout, formatLayout, list, activeTickets, viewId));
            strokeCircle.startAnimation(circleAnimation);
        }

        circlesDrawn = true;
    }

    /**
     * An Animation that moves a Circle's stroke width linearly, from its width at construction to
     * the target. At interpolated time 0.5, going from 4 to 10, it sets 7.
     */
    protected static class CircleStrokeAnimation extends Animation {
        private final float startWidth;
        private final float targetWidth;
        private final Circle circle;

        public CircleStrokeAnimation(Circle circle, int width) {
            this.startWidth = circle.getStrokeWidth();
            this.targetWidth = (float) width;
            this.circle = circle;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float currWidth = this.startWidth + (this.targetWidth - this.startWidth) * interpolatedTime;
            // The width is truncated to int, and requestLayout makes the circle lay out and draw
            // again with the new width.
            this.circle.setStrokeWidth((int) currWidth);
            this.circle.requestLayout();
        }
    }

    /**
     * Follows the same pattern for the arc angle, and also grows the final size from 0 to 1 with
     * the interpolated time, so the circle sweeps and grows at once.
     */
    protected static class CircleAngleAnimation extends Animation {
        private final float startAngle;
        private final float targetAngle;
        private final Circle circle;

        public CircleAngleAnimation(Circle circle, int angle) {
            this.startAngle = circle.getAngle();
            this.targetAngle = (float) angle;
            this.circle = circle;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float currAngle = this.startAngle + (this.targetAngle - this.startAngle) * interpolatedTime;
            this.circle.setAngle(currAngle);
            this.circle.setFinalSize(interpolatedTime);
            this.circle.requestLayout();
        }
    }

    /**
     * With a group selected, returns a new list of the Pass items whose group id equals the
     * group's id. Otherwise returns the passes field itself, which is null until a render loads
     * it.
     */
    protected ArrayList getVisiblePasses() {
        if (selectedGroup != null) {
            ArrayList filtered = new ArrayList();

            for (int i = 0; i < passes.size(); i++) {
                if (passes.get(i) instanceof Pass) {
                    if ((((Pass) passes.get(i)).getGroupId() != null) && (((Pass) passes.get(i)).getGroupId().equals(selectedGroup.getId()))) {
                        filtered.add(passes.get(i));
                    }
                }
            }

            return filtered;
        } else {
            return passes;
        }
    }

    /**
     * Returns null here, so processTickets finds no tickets unless a subclass overrides this.
     */
    List fetchStoredTickets() {
        return null;
    }

    /**
     * Back first leaves a selected group. Otherwise it pops the parent back stack, or moves the
     * task to the background when that stack is empty.
     */
    @Override
    public void backButtonPressed() {
        if (selectedGroup != null) {
            resetSelection();
        } else {
            Log.d(TAG, "BACK BUTTON PRESSED!!");

            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
                    getActivity().moveTaskToBack(true);
            } else {
                getParentFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Acts only when the activity reports a network: it swaps the show-all button for its label,
     * marks the session inactive and asks the activity to refresh home.
     */
    void switchToAllPasses() {
        if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
            if (((HomeActivity) getActivity()).isNetworkConnected(null)) {
                rootLayout.findViewById(R.id.showAllTicketsBtn).setVisibility(View.GONE);
                rootLayout.findViewById(R.id.showAllTicketsLabel).setVisibility(View.VISIBLE);

                if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                    AppHelper.instance.setSessionActive(false);
                    ((HomeActivity) getActivity()).refreshHome();
                }
            }
        }
    }

    void reloadFromActivity() {
        if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
            ((HomeActivity) getActivity()).recycleVisible = true;
            AppHelper.instance.setCityState(((HomeActivity) getActivity()).currentCity.getName(), !errorShown);
            ((HomeActivity) getActivity()).refreshDrawer();
        }
    }

    /**
     * Shows the loader and schedules onInitTimeout after 20000 ms on the calling thread's looper;
     * stopLoader removes that callback.
     */
    void startLoader() {
        Log.d(TAG, "Start animating loader");
        loaderLayout.setVisibility(View.VISIBLE);
        loaderHandler = new Handler();
        loaderRunnable = this::onInitTimeout;
        loaderHandler.postDelayed(loaderRunnable, 20000);
    }

    void startPurchase() {
        ((HomeActivity) getActivity()).fetchUserData();
    }

    /**
     * Registers for the ten broadcast tags that onReceiveBroadcast handles; onDetach removes this
     * fragment as an observer.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appearAnimation = AnimationUtils.loadAnimation(context, R.anim.overlay_appear);
        attached = true;
        Log.i(TAG, "onAttach");
        Broadcaster.INSTANCE.addObserver("Notification_AccountLockedOut", this);
        Broadcaster.INSTANCE.addObserver("Notification_HideTimestampError", this);
        Broadcaster.INSTANCE.addObserver("Notification_UserLoggedOut", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketsDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_ErrorDownloadingTickets", this);
        Broadcaster.INSTANCE.addObserver("Notification_PassesDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_CompletedProcessingPendingSatispayTransaction", this);
        Broadcaster.INSTANCE.addObserver("Notification_CompletedProcessingPendingCreditCardTransaction", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketPurchased", this);
        Broadcaster.INSTANCE.addObserver("Notification_StartedDownloadingTickets", this);
        if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
            ((HomeActivity) getActivity()).setFocusReady(true);
    }

    /**
     * Finds every view the other methods touch, so none of them may run before this. It also
     * converts stroke widths of 4 dp and 2 dp to pixels and starts an empty passViewIds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");
        setHasOptionsMenu(true);
        // The inflater kept for pass rows comes from the activity's system service, not from the
        // method parameter.
        this.inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        rootLayout = view.findViewById(R.id.relativeLayout);
        loaderLayout = rootLayout.findViewById(R.id.loaderLayout);
        buyButton = rootLayout.findViewById(R.id.buyButton);
        emptyLayout = rootLayout.findViewById(R.id.emptyLayout);
        noTicketsLayout = rootLayout.findViewById(R.id.noTicketsLayout);
        errorLayout = rootLayout.findViewById(R.id.errorLayout);
        messageText = rootLayout.findViewById(R.id.messageText);
        retryButton = rootLayout.findViewById(R.id.retryButton);
        passContainer = rootLayout.findViewById(R.id.groupContainer);
        buyButton.setOnClickListener(this::onBuyClick);
        buyButton.setVisibility(View.GONE);
        overlayLayout = rootLayout.findViewById(R.id.overlayLayout);
        overlayCloseButton = rootLayout.findViewById(R.id.closeBtn);
        noTicketsButton = rootLayout.findViewById(R.id.noTicketsButton);
        overlayCloseButton.setOnClickListener(this::onOverlayDismiss);
        noTicketsButton.setOnClickListener(this::onNoTicketsDismiss);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        thickStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        thinStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);
        passViewIds = new HashMap();
        return view;
    }

    /**
     * Registers a subclass view's SD_IsOffline observer; onDestroyView removes it with the view.
     */
    protected void observeOffline(SessionDataKeyObserver observer) {
        offlineObserver = observer;
        SessionData.INSTANCE.addObserver("SD_IsOffline", observer);
    }

    @Override
    public void onDestroyView() {
        // The SD_IsOffline observer is removed before super, so it is not left registered past the
        // view.
        if (offlineObserver != null) {
            SessionData.INSTANCE.removeObserverForKey("SD_IsOffline", offlineObserver);
            offlineObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * Cancels the expiry timer, resets the activity's login and lock flags, and dismisses any
     * progress dialog.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        stopExpiryTimer();
        ((HomeActivity) getActivity()).loginCompleted = false;
        ((HomeActivity) getActivity()).accountLocked = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach!");
        Broadcaster.INSTANCE.removeObserver(this);
        if ((getActivity() != null) && (getActivity() instanceof HomeActivity))
            ((HomeActivity) getActivity()).setFocusReady(false);
    }

    /**
     * Clears resumed first, so drawing and purchase handling stop. It then stops the timer and
     * loader, cancels every pulse, drops the pulse map and unregisters the back listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        resumed = false;
        stopExpiryTimer();
        stopLoader();

        if (circleAnimators != null) {
            Iterator it = circleAnimators.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                AnimatorSet animatorSet = (AnimatorSet) pair.getValue();
                animatorSet.cancel();
            }

            // Once the map is null, the next startPulse builds a new one, so pulses restart after
            // the fragment is resumed.
            circleAnimators.clear();
            circleAnimators = null;
        }

        if ((getActivity() != null) && (getActivity() instanceof BaseActivity)) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }
    }

    /**
     * Dispatches on the tag. Download results are processed at once when the fragment is resumed;
     * otherwise they are marked for later through mustDownloadTickets on the activity.
     */
    @Override
    public void onReceiveBroadcast(String tag, HashMap payload) {
        // A lock-out broadcast without a message is ignored.
        if (tag.equals("Notification_AccountLockedOut")) {
            if (payload != null) {
                if (payload.get("message") != null) {
                    showAccountError((String) payload.get("message"));
                }
            }
        } else if (tag.equals("Notification_HideTimestampError")) {
            // Clears the activity's recycle-visible flag only before circles are drawn and after
            // login has completed.
            if (!this.circlesDrawn && (getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                if (((HomeActivity) getActivity()).loginCompleted)
                    ((HomeActivity) getActivity()).clearRecycleVisible();
            }
        } else if (tag.equals("Notification_UserLoggedOut")) {
            clearContent();
        } else if (tag.equals("Notification_TicketsDownloaded") || tag.equals("Notification_ErrorDownloadingTickets")) {
            if ((getActivity() != null) && (getActivity() instanceof HomeActivity)) {
                ((HomeActivity) getActivity()).postLoginDisabled = false;
            }

            if (resumed) {
                // The progress dialog stays while either payment retry counter is non-zero.
                if ((progressDialog != null) && (((HomeActivity) requireActivity()).satispayRetries == 0) && (((HomeActivity) requireActivity()).creditCardRetries == 0)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The error alert needs a network and no active session. With a pending purchase
                // it says that tickets could not be updated; otherwise it shows a generic error.
                if ((getActivity() != null) && (getActivity() instanceof HomeActivity) && ((HomeActivity) getActivity()).isNetworkConnected(null) && !AppHelper.instance.isSessionActive()) {
                    if (tag.equals("Notification_ErrorDownloadingTickets")) {
                        String message = (pendingPurchase != null) ? getResources().getString(R.string.update_tickets_error) : getResources().getString(R.string.generic_error);
                        ((HomeActivity) getActivity()).showAlertDialog(null, message, true, getResources().getString(R.string.close_button_label), null, null, null, null, null);
                    }
                }

                // Processed even after a download error, so the counts redraw from whatever
                // tickets are stored.
                processTickets();
            } else {
                ((HomeActivity) getActivity()).mustDownloadTickets = true;
            }
        } else if (tag.equals("Notification_PassesDownloaded")) {
            if ((getActivity() != null) && (((HomeActivity) getActivity()).currentCity != null) && (getContext() != null)) {
                if (payload != null) {
                    if (payload.get("home_needs_redraw") != null) {
                        // Only a Boolean TRUE sets the flag; any other non-null value clears it.
                        needsRedraw = Boolean.TRUE.equals(payload.get("home_needs_redraw"));
                    }
                }

                Log.d(TAG, "REDRAW " + needsRedraw);
                // Drawing is delayed 500 ms on the main looper.
                new Handler(getContext().getMainLooper()).postDelayed(this::renderPasses, 500);
            }
        } else if (tag.equals("Notification_CompletedProcessingPendingSatispayTransaction")) {
            // Both payment-completion branches show a non-cancelable dialog with a single close
            // button that cancels it and checks active tickets.
            if ((payload != null) && payload.containsKey("message")) {
                if (getContext() == null)
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(null)
                        .setMessage((String) payload.get("message"))
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.close_button_label), this::onSatispayDialogClose);

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (tag.equals("Notification_CompletedProcessingPendingCreditCardTransaction")) {
            if ((payload != null) && payload.containsKey("message")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(null)
                        .setMessage((String) payload.get("message"))
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.close_button_label), this::onCreditCardDialogClose);

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else if (tag.equals("Notification_TicketPurchased")) {
            // Handled 500 ms later, and handlePurchase checks resumed again at that time.
            HashMap purchase = (HashMap) payload.get("purchase");
            new Handler().postDelayed(() -> handlePurchase(purchase), 500);
        } else if (tag.equals("Notification_StartedDownloadingTickets")) {
            // Replaces any progress dialog already showing, so only one stays open.
            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.please_wait), true);
        }
    }

    /**
     * Registers the back listener and sets resumed. Unless an account error is shown, it either
     * consumes a paused post-login, or starts the loader and login as needed and reloads known
     * tickets. It refreshes the drawer in every case.
     */
    @Override
    public void onResume() {
        super.onResume();

        if ((getActivity() != null) && (getActivity() instanceof BaseActivity))
            ((BaseActivity) getActivity()).setBackButtonListener(this);

        resumed = true;
        Log.i(TAG, "onResume");
        boolean connected = false;

        if (!errorShown) {
            ConnectivityManager cm =
                    (ConnectivityManager) requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Counts a connecting network as connected.
            connected = ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting());

            // After a paused post-login, a download deferred through mustDownloadTickets is
            // replayed for one city checked by name, by sending the tickets-downloaded broadcast
            // again.
            if (((HomeActivity) getActivity()).postLoginPaused) {
                ((HomeActivity) getActivity()).postLoginPaused = false;

                if (((HomeActivity) getActivity()).currentCity.getName().equals("SGM") && ((HomeActivity) getActivity()).mustDownloadTickets) {
                    ((HomeActivity) getActivity()).mustDownloadTickets = false;
                    Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
                }
            } else {
                // VERIFICO SE STA SCARICANDO LA CONFIGURAZIONE
                if (connected && APIClient.INSTANCE.isPerformingAction("getConfig")) {
                    Log.i(TAG, "WAITING FOR CONFIG");

                    // The loader is not shown while the activity's recycle view is visible.
                    if (!((HomeActivity) getActivity()).recycleVisible)
                        startLoader();
                } else if (connected && !((HomeActivity) getActivity()).loginSucceeded && !APIClient.INSTANCE.isPerformingAction("clearChangeDevice") && !APIClient.INSTANCE.isPerformingAction("postLogin") && !((HomeActivity) getActivity()).postLoginDisabled) {
                    // Login is sent only when connected and not yet succeeded, with no
                    // change-device or login call running and post-login not disabled. A running
                    // connection test also holds it back.
                    if (!((HomeActivity) getActivity()).recycleVisible)
                        startLoader();

                    if (!((HomeActivity) getActivity()).connectionTestRunning) {
                        Log.i(TAG, "WILL PERFORM POST LOGIN");
                        ((HomeActivity) getActivity()).sendPostLogin();
                    }
                } else if (((HomeActivity) getActivity()).loginSucceeded) {
                    ((HomeActivity) getActivity()).loginSucceeded = false;
                }

                if ((getActivity() != null) && (((HomeActivity) getActivity()).currentCity != null)) {
                    // For the city checked by name, tickets reload only with a logged-in SDK and
                    // tickets already loaded; for other cities they reload whenever a ticket list
                    // exists.
                    if (((HomeActivity) getActivity()).currentCity.getName().equals("Atac") && APIProvider.doesInstanceExist() && APIProvider.isLoggedIn() && ticketsLoaded) {
                        Log.i(TAG, "Already logged in; receiving tickets");
                        reloadTickets();
                    } else if (tickets != null)
                        reloadTickets();
                }
            }
        }

        ((HomeActivity) getActivity()).refreshDrawer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Gets the activity-scoped ApiViewModel, which is shared with anything else that asks the
        // same activity for it.
        if (viewModel == null)
            viewModel = new ViewModelProvider(requireActivity()).get(ApiViewModel.class);
    }

    /**
     * Hides the loader and cancels the pending timeout; when no timeout is scheduled, it only
     * hides the loader.
     */
    void stopLoader() {
        Log.d(TAG, "Stop animating loader");
        loaderLayout.setVisibility(View.GONE);

        if (loaderHandler != null) {
            loaderHandler.removeCallbacks(loaderRunnable);
            loaderHandler = null;
            loaderRunnable = null;
        }
    }

    /**
     * Rebuilds ticketCounts from fetchStoredTickets, resets the status panels, animates any
     * pending purchase, redraws, and updates the badge and the expiry timer. On the first run
     * after deviceReady, it also animates count increases against the totals saved on the
     * activity.
     */
    void processTickets() {
        tickets = fetchStoredTickets();

        HashMap ticketSets = new HashMap();
        activeCount = 0;
        expiredCount = 0;

        // The loader stays up while passes are still downloading.
        if (ticketsLoaded && !APIClient.INSTANCE.isPerformingAction("getPasses"))
            stopLoader();

        errorLayout.setVisibility(View.GONE);
        noTicketsLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);

        if (!AppHelper.instance.isSessionActive())
            buyButton.setVisibility(View.VISIBLE);

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.showAllTicketsLabel) != null))
            rootLayout.findViewById(R.id.showAllTicketsLabel).setVisibility(View.GONE);

        if ((rootLayout != null) && (rootLayout.findViewById(R.id.showAllTicketsBtn) != null))
            rootLayout.findViewById(R.id.showAllTicketsBtn).setVisibility(View.VISIBLE);

        Log.d(TAG, "Stored tickets: " + tickets);
        ticketCounts = new HashMap();

        if ((tickets != null) && (tickets.size() > 0)) {

            for (int i = 0; i < tickets.size(); i++) {
                int activeNum;
                int inactiveNum;
                int expiredNum;
                String category = null;

                if (tickets.get(i) instanceof PurchasedTicket) {
                    // Groups ticket ids by sale id; this map feeds only the log lines below.
                    if (ticketSets.get(((PurchasedTicket) tickets.get(i)).getSaleId()) == null)
                        ticketSets.put(((PurchasedTicket) tickets.get(i)).getSaleId(), new ArrayList());

                    ArrayList stored = (ArrayList) ticketSets.get(((PurchasedTicket) tickets.get(i)).getSaleId());
                    stored.add(((PurchasedTicket) tickets.get(i)).getTicketId());
                    ticketSets.put(((PurchasedTicket) tickets.get(i)).getSaleId(), stored);
                    // A purchased ticket is keyed like an AtacPass: the trimmed type name plus the
                    // price truncated to int, so name "X" at 150.0 gives "X_150".
                    category = String.format("%1$s_%2$s", ((PurchasedTicket) tickets.get(i)).getTicketTypeName().trim(), (int) ((PurchasedTicket) tickets.get(i)).getPrice());
                } else {
                    category = ((Ticket) tickets.get(i)).getCategory();
                }

                // The first ticket of a category creates its counter map, with all four counts at
                // zero.
                if (ticketCounts.get(category) == null) {
                    HashMap innerCounts = new HashMap();
                    innerCounts.put("total", 0);
                    innerCounts.put("active", 0);
                    innerCounts.put("inactive", 0);
                    innerCounts.put("expired", 0);
                    ticketCounts.put(category, innerCounts);
                }

                HashMap currCounts = (HashMap) ticketCounts.get(category);
                currCounts.put("total", (int) currCounts.get("total") + 1);

                // Each ticket adds one to the total and at most one to a state count; a state
                // other than the three raises only the total.
                if (tickets.get(i) instanceof PurchasedTicket) {
                    if (((PurchasedTicket) tickets.get(i)).getTicketState() == PurchasedTicket.TicketStateEnum.ACTIVE) {
                        activeNum = (int) currCounts.get("active") + 1;
                        activeCount++;
                        currCounts.put("active", activeNum);
                    } else if (((PurchasedTicket) tickets.get(i)).getTicketState() == PurchasedTicket.TicketStateEnum.INACTIVE) {
                        inactiveNum = (int) currCounts.get("inactive") + 1;
                        currCounts.put("inactive", inactiveNum);
                    } else if (((PurchasedTicket) tickets.get(i)).getTicketState() == PurchasedTicket.TicketStateEnum.EXPIRED) {
                        expiredNum = (int) currCounts.get("expired") + 1;
                        expiredCount++;
                        currCounts.put("expired", expiredNum);
                    }
                } else {
                    if (((Ticket) tickets.get(i)).getState().equals(status.TicketState.ACTIVE)) {
                        activeNum = (int) currCounts.get("active") + 1;
                        activeCount++;
                        currCounts.put("active", activeNum);
                    } else if (((Ticket) tickets.get(i)).getState().equals(status.TicketState.INACTIVE)) {
                        inactiveNum = (int) currCounts.get("inactive") + 1;
                        currCounts.put("inactive", inactiveNum);
                    } else if (((Ticket) tickets.get(i)).getState().equals(status.TicketState.EXPIRED)) {
                        expiredNum = (int) currCounts.get("expired") + 1;
                        expiredCount++;
                        currCounts.put("expired", expiredNum);
                    }
                }

                ticketCounts.put(category, currCounts);
            }
        }

        Log.d(TAG, "LISTA BIGLIETTI: " + ticketSets);
        Log.d(TAG, "TOTALE " + ticketSets.size());
        ticketsLoaded = true;

        // A pending purchase is matched against all passes, not just the visible ones. It is
        // cleared afterwards whether or not a pass matched.
        if (pendingPurchase != null) {
            if ((passes != null) && !passes.isEmpty()) {
                for (int i = 0; i < passes.size(); i++) {
                    Object pass = passes.get(i);
                    boolean jumpToTest = false;

                    if (pass instanceof AtacPass) {
                        String ticketName = String.format("%1$s_%2$s", ((AtacPass) pass).getName().trim(), ((AtacPass) pass).getAmount());

                        if (ticketName.equals(pendingPurchase.get("category"))) {
                            jumpToTest = true;
                        }
                    }

                    if (!jumpToTest && (pass instanceof Pass)) {
                        if (((Pass) pass).getCode().equals(pendingPurchase.get("category")))
                            jumpToTest = true;
                    }

                    if (jumpToTest) {
                        // The quantity is the increase to show. Without one, the price divided by
                        // the pass amount stands in: price "300" and amount 150 give +2.
                        if (pendingPurchase.get("quantity") != null) {
                            int newItems = Integer.parseInt((String) pendingPurchase.get("quantity"));
                            animateCountIncrease((String) pendingPurchase.get("category"), newItems);
                        } else {
                            if ((pendingPurchase.get("price") != null) && (pass instanceof AtacPass)) {
                                int price = Integer.parseInt((String) pendingPurchase.get("price")) / ((AtacPass) pass).getAmount();
                                animateCountIncrease((String) pendingPurchase.get("category"), price);
                            } else {
                                Log.d(TAG, "NOT ENTERING...");
                            }
                        }

                        break;
                    }
                }
            }

            pendingPurchase = null;
        }

        if (getActivity() != null) {
            ((HomeActivity) getActivity()).homeInitialized = true;
        }

        // Drawn after the counts are rebuilt, so renderPasses and updateCounts read the new
        // ticketCounts.
        renderPasses();
        Log.d(TAG, "GET ACTIVITY " + getActivity());
        ((HomeActivity) getActivity()).updateTicketBadge(activeCount);

        // The expiry timer runs only while some ticket is active; with none, it is cancelled.
        if (activeCount > 0) {
            startExpiryTimer();
        } else {
            stopExpiryTimer();
        }

        // Runs once per deviceReady. Each category total is compared with the total saved in
        // extraParams, and any gain is animated after 500 ms: saved 2 and now 5 shows +3. The
        // totals are then saved and deviceReady is cleared.
        if (((HomeActivity) getActivity()).deviceReady) {
            if (ticketCounts != null) {
                if (((HomeActivity) getActivity()).extraParams != null) {
                    HashMap passSnapshots = ((HomeActivity) getActivity()).extraParams;
                    Iterator iterator = ticketCounts.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry pair = (Map.Entry) iterator.next();
                        HashMap passRecord = (HashMap) pair.getValue();

                        if (passRecord != null) {
                            if (passRecord.get("total") != null) {
                                if ((int) passRecord.get("total") > 0) {
                                    String pass = (String) pair.getKey();
                                    // A category missing from the snapshot counts as 0, so its
                                    // whole total is animated.
                                    Integer previousTotal = (passSnapshots.get(pass) != null) ? (Integer) passSnapshots.get(pass) : 0;
                                    Integer difference = (int) passRecord.get("total") - previousTotal;
                                    Log.d(TAG, "DIFFERENCE FOR " + pass + " is " + difference);

                                    if (difference > 0) {
                                        new Handler(getContext().getMainLooper()).postDelayed(() -> onCountAnimationRequested(pass, difference), 500);
                                    }
                                }
                            }
                        }
                    }
                }

                // The new snapshot replaces the old one even when extraParams was null, giving the
                // next comparison its baseline.
                HashMap snapshotData = new HashMap();
                Iterator iterator = ticketCounts.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    HashMap wrapper = (HashMap) pair.getValue();

                    if ((wrapper != null) && (wrapper.get("total") != null))
                        snapshotData.put(pair.getKey(), (int) wrapper.get("total"));
                }

                ((HomeActivity) getActivity()).extraParams = snapshotData;
                ((HomeActivity) getActivity()).deviceReady = false;
            }
        }
    }

    /**
     * Refreshes the ticket counters and circles of the pass views that are already drawn.
     */
    protected void updateCounts() {
        ArrayList list = getVisiblePasses();

        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                HashMap data;
                Object currentItem = list.get(i);

                if (currentItem instanceof AtacPass) {
                    String compId = String.format("%1$s_%2$s", ((AtacPass) currentItem).getName().trim(), ((AtacPass) currentItem).getAmount());

                    // A pass without a generated view id has no view to update and is skipped.
                    if (passViewIds.get(compId) == null)
                        continue;
                }

                if ((currentItem instanceof Pass) && (passViewIds.get(((Pass) currentItem).getCode()) == null))
                    continue;

                if ((getActivity() == null) || (getActivity().getResources() == null))
                    continue;

                Object nameObj = null;

                if (currentItem instanceof AtacPass) {
                    String compId = String.format("%1$s_%2$s", ((AtacPass) currentItem).getName().trim(), ((AtacPass) currentItem).getAmount());
                    nameObj = passViewIds.get(compId);
                } else if (currentItem instanceof Pass) {
                    nameObj = passViewIds.get(((Pass) currentItem).getCode());
                }

                if (nameObj != null) {
                    Log.i(TAG, "Updating item " + i);
                    View itemLayout = passContainer.findViewById((int) nameObj);

                    int activeTickets = 0;
                    int inactiveTickets = 0;
                    int expiredTickets = 0;
                    boolean isData = false;

                    if (ticketCounts != null) {
                        if (currentItem instanceof AtacPass) {
                            String compId = String.format("%1$s_%2$s", ((AtacPass) currentItem).getName().trim(), ((AtacPass) currentItem).getAmount());
                            data = (HashMap) ticketCounts.get(compId);
                        } else {
                            data = (HashMap) ticketCounts.get(((Pass) currentItem).getCode());
                        }

                        if (data != null) {
                            activeTickets = (int) data.get("active");
                            inactiveTickets = (int) data.get("inactive");
                            expiredTickets = (int) data.get("expired");
                            isData = true;
                        }
                    }

                    Circle strokeCircle = itemLayout.findViewById(R.id.strokeCircle);
                    Circle pulseCircle = itemLayout.findViewById(R.id.pulseCircle);
                    // The pulse circle is reset to transparent before deciding whether this pass
                    // pulses.
                    pulseCircle.setAlpha(0.0F);

                    if (isData) {
                        strokeCircle.setStrokeWidth(thickStrokeWidth);
                        strokeCircle.setStrokeColor(Color.parseColor("#b90101"));
                    } else {
                        strokeCircle.setStrokeWidth(thinStrokeWidth);
                        strokeCircle.setStrokeColor(Color.parseColor("#adadad"));
                    }

                    TextView validTicketsLabel = itemLayout.findViewById(R.id.validTicketsLabel);

                    // Unlike renderPasses, a zero count here hides and empties the valid and
                    // expired labels, so stale text from an earlier count does not stay.
                    if (activeTickets > 0) {
                        validTicketsLabel.setVisibility(View.VISIBLE);
                        validTicketsLabel.setText(Html.fromHtml("<b><font color='#007aff'>" + activeTickets + "</font></b> " + (activeTickets == 1 ? getActivity().getResources().getString(R.string.ticket_valid) : getActivity().getResources().getString(R.string.tickets_valid))));
                    } else {
                        validTicketsLabel.setVisibility(View.GONE);
                        validTicketsLabel.setText("");
                    }

                    TextView availableTicketsLabel = itemLayout.findViewById(R.id.availableTicketsLabel);

                    if (inactiveTickets > 0) {
                        availableTicketsLabel.setVisibility(View.VISIBLE);
                        availableTicketsLabel.setText(Html.fromHtml("<b>" + inactiveTickets + "</b> " + (inactiveTickets == 1 ? getActivity().getResources().getString(R.string.ticket_not_convalidated) : getActivity().getResources().getString(R.string.tickets_not_convalidated))));
                    } else {
                        availableTicketsLabel.setText(Html.fromHtml("<b>0</b> " + getActivity().getResources().getString(R.string.tickets_not_convalidated)));
                    }

                    TextView expiredTicketsLabel = itemLayout.findViewById(R.id.expiredTicketsLabel);

                    if (expiredTickets > 0) {
                        expiredTicketsLabel.setVisibility(View.VISIBLE);
                        expiredTicketsLabel.setText(Html.fromHtml("<b><font color='red'>" + expiredTickets + "</font></b> " + (expiredTickets == 1 ? getActivity().getResources().getString(R.string.ticket_convalidated) : getActivity().getResources().getString(R.string.tickets_convalidated))));
                    } else {
                        expiredTicketsLabel.setVisibility(View.GONE);
                        expiredTicketsLabel.setText("");
                    }

                    // Only a pass with exactly one active ticket pulses here; any other count
                    // cancels that view's pulse and removes it from the map.
                    if (activeTickets == 1) {
                        startPulse((int) nameObj, pulseCircle, strokeCircle);
                    } else if ((circleAnimators != null) && (circleAnimators.get((int) nameObj) != null)) {
                        AnimatorSet animatorSet = (AnimatorSet) circleAnimators.get((int) nameObj);
                        animatorSet.cancel();
                        circleAnimators.remove((int) nameObj);
                    }
                }
            }
        }
    }
}
