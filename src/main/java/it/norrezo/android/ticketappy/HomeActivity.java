/*
 * Runs the app's main screen. It builds a navigation drawer from sections that come with the
 * server configuration, swaps fragments in a single content frame, and drives the session checks
 * that follow login. At startup onCreate calls continueLogin, which first requests the
 * configuration and, once that result arrives, the post-login check. The activity's own requests
 * go through ApiViewModel.request, and each result returns to handleApiResponse, which dispatches
 * on the action name the request was given. State shared with other screens lives in the
 * AppHelper, SessionData, PrefsHelper and Broadcaster singletons. A 15 s home timer, a 60 s
 * connection timer and a 15 s ping timeout put the app offline and probe the server until a ping
 * succeeds.
 */
package it.norrezo.android.ticketappy;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import app.activity.BaseAnalyticsActivity;

import app.support.ApiViewModel;

import app.support.AppHelper;

import app.model.ApiResult;

import response.ApiErrorResponse;
import response.ApiResponse;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Unit;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.configuration.Section;
import it.norrezo.android.appengine.library.configuration.SectionType;
import it.norrezo.android.ticketappy.model.AcceptanceRequest;
import it.norrezo.android.ticketappy.model.ChangeDevice;
import it.norrezo.android.ticketappy.model.City;
import it.norrezo.android.ticketappy.model.PaymentMethod;
import it.norrezo.android.ticketappy.model.User;
import it.norrezo.android.ticketappy.model.api.ClearChangeDevice;
import it.norrezo.android.ticketappy.model.api.Config;
import it.norrezo.android.ticketappy.model.api.GetAtacPasses;
import it.norrezo.android.ticketappy.model.api.GetCities;
import it.norrezo.android.ticketappy.model.api.GetPasses;
import it.norrezo.android.ticketappy.model.api.GetPurchasedTickets;
import it.norrezo.android.ticketappy.model.api.GetUserData;
import it.norrezo.android.ticketappy.model.api.Logout;
import it.norrezo.android.ticketappy.model.api.Ping;
import it.norrezo.android.ticketappy.model.api.PostLogin;
import it.norrezo.android.ticketappy.model.api.PurchaseTicket;
import it.norrezo.android.ticketappy.model.api.SaveFCMToken;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import sdk.APIProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

@SuppressWarnings("ConstantConditions")
public class HomeActivity extends BaseAnalyticsActivity implements FragmentManager.OnBackStackChangedListener, BroadcasterObserver {

    HashMap extraParams;
    /**
     * Obtained in onCreate from the activity's ViewModelProvider. Its result LiveData is observed
     * with observeForever, which is not tied to the lifecycle, so the observer has to be removed
     * by hand. onDestroy, openLoginScreen and the city-change broadcast handler each do that.
     */
    ApiViewModel mViewModel = null;
    /**
     * Read only by onHomeTimerExpired. While it is false when the 15 s home timer fires, and
     * nothing else accounts for it, the app is marked offline and the connection timer starts.
     */
    public boolean homeInitialized;
    /**
     * A single progress dialog shared by the connection test and both payment checks. Every
     * dismissal also sets it to null, so that startConnectionTest can tell whether a dialog is
     * already up before it opens another.
     */
    public AlertDialog loadingDialog = null;
    protected TextView titleView;
    protected View headerView;
    protected Toolbar toolbar;

    protected final long delayMs = 1000L;
    /**
     * The four push fields hold one notification waiting to be shown. handleStartIntent and the
     * ShowPush broadcast fill them, and showPendingPush clears all four at the end of every call.
     */
    private String mPushTitle = null;
    private String mPushBody = null;
    private String mPushUrl = null;
    private String mPushInvoiceId = null;

    protected static String TAG = "HomeActivity";
    protected ProgressBar progressBar;
    protected ObjectAnimator badgeAnimator;
    protected TextView ticketCountView;
    protected boolean changeDeviceHandled = false;
    /**
     * Copied from the start intent extra canShowChangeDeviceRequest. It lets the first "permitted"
     * post-login answer open the change-device request screen, and it is cleared after that one
     * use.
     */
    protected boolean mCanShowChangeDeviceRequest = false;
    /**
     * Set when the change-device screen returns canceled with mMustShowLoginView. A later
     * "permitted" answer then logs out straight to the login screen instead of staying here.
     */
    protected boolean mMustShowLoginView = false;
    /**
     * True while the change-device screen is open. It is set before the screen is launched and
     * cleared by the launcher callback or by the ChangeDeviceClosed broadcast. While it is true,
     * new change-device states are broadcast to the open screen instead of launching it again.
     */
    protected boolean changeDeviceShowing = false;
    /**
     * Set by onLoginCompleted. After that, onResume shows any waiting push, and a post-login
     * answer can deliver a ticket refresh owed by mustDownloadTickets.
     */
    boolean loginCompleted = false;
    /**
     * Read from the start intent. It makes onLoginCompleted send one updateCurrentCity request,
     * which refreshes the stored city from the server's list.
     */
    boolean mustUpdateCityDetails = false;
    boolean mustDownloadTickets = false;
    protected String fragmentTag = null;
    protected AccessTokenTracker accessTokenTracker;
    protected AccessToken currentAccessToken;
    protected CallbackManager facebookCallbackManager;
    protected HashMap sessionMap;
    /**
     * Follows the lock time in post-login answers. While it is true, the recycle section is
     * hidden, the user-data fetch is skipped and the home timer treats the home as settled.
     */
    boolean accountLocked = false;
    protected Context appContext = this;
    /**
     * A retained headless fragment that owns the drawer's SectionItem list, so the items and each
     * folder's collapsed state survive activity recreation.
     */
    protected DrawerItemsFragment drawerItemsHolder = null;
    protected SectionAdapter drawerAdapter;
    /**
     * The drawer position selected first, once sections exist. onResume turns a null value into 0
     * before using it.
     */
    protected Integer startSection = 0;
    /**
     * The drawer position drawn as selected. syncDrawerSelection moves it whenever the list is
     * rebuilt, so that it keeps pointing at the same section id.
     */
    protected int selectedPosition = 0;
    /**
     * Set in onCreate. It stays true until a first section has actually been selected, either by
     * onResume or by the configuration handler once sections arrive.
     */
    protected boolean needsFirstSection = false;
    protected String firstFragmentName = null;
    protected Bundle firstFragmentArgs = null;
    public boolean suppressAutoOpen = false;
    public boolean pendingRestart = false;
    protected Intent startIntent = null;
    protected String startIntentAction = "";
    protected Bundle startIntentExtras = null;
    private CharSequence currentTitle;
    private CharSequence appTitle;
    /**
     * A cache built by getSections; passing reset true rebuilds it from session data.
     */
    private ArrayList sections;
    /**
     * Read by onDrawerOpened. Only an opening that happens while this is false records
     * drawer_menu_learnt, and every opening resets it to false.
     */
    protected boolean drawerAutoOpen = false;
    protected boolean unusedFlag = false;
    /**
     * Set in onSaveInstanceState and cleared in onResume. While it is true, replaceFragment and
     * showPendingPush do nothing, because a fragment transaction committed after state has been
     * saved throws IllegalStateException.
     */
    protected boolean inBackground = false;
    /**
     * Once true, showActiveTicketsIfNeeded no longer opens the active tickets screen. It is set by
     * the TicketActivated broadcast or by the first automatic opening.
     */
    protected boolean ticketActivated = false;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ConnectivityReceiver connectivityReceiver;

    protected Runnable timerRunnable;
    protected Handler timerHandler;
    City currentCity;
    /**
     * Counters for the current connection-test round. evaluateConnection judges the round only
     * once requests are matched by answers, and it resets all six counters together.
     */
    int pingRequests = 0;
    int pingSuccesses = 0;
    int pingFailures = 0;
    int timeRequests = 0;
    int timeSuccesses = 0;
    int timeFailures = 0;
    /**
     * The 15 s ping timeout posted on connectionHandler. Whichever concludes the round first, a
     * successful answer or onPingTimeout, removes it and nulls both fields.
     */
    Runnable connectionTimeoutRunnable;
    Runnable connectionTimerRunnable;
    private Handler connectionHandler;
    /**
     * Marks the current ping round as concluded, so a late answer or timeout cannot conclude it a
     * second time.
     */
    private boolean connectionTestDone = false;
    boolean connectionTestRunning = false;
    Handler connectionTimerHandler;
    /**
     * Chooses the next step in continueLogin and in the PerformPostLogin broadcast: fetch the
     * configuration while false, send post-login once true.
     */
    protected boolean configLoaded = false;
    /**
     * Remaining re-polls of a pending payment, one counter per payment kind. A status request sent
     * while its counter is 0 carries last_request=1.
     */
    int satispayRetries = 0;
    int creditCardRetries = 0;
    /**
     * Cleared by both the success and the failure of a ticket download. Only while it is true does
     * a failed download show an alert.
     */
    boolean ticketsDownloadPending = false;
    /**
     * Together with accountLocked, the current city and a stored preference, decides whether
     * getSections keeps the section with id recycle.
     */
    boolean recycleVisible = false;
    /**
     * Keeps the timestamp error screen from opening twice. A post-login answer with an acceptable
     * clock clears it, except for the special-cased city.
     */
    boolean timestampErrorShown = false;
    /**
     * Set from the change-device result. The next onResume then performs a logout that opens the
     * login screen.
     */
    boolean mustShowLoginOnResume = false;
    /**
     * When true, a CityChanged broadcast finishes this activity. It is set when the city picker is
     * opened and on every resume.
     */
    boolean cityPickerOpened = false;
    /**
     * True between onResume and onPause. startConnectionTimer schedules nothing while it is false.
     */
    boolean resumed = false;
    /**
     * Set when a configuration arrives. Until then, every connectivity change retries fetchConfig.
     */
    boolean configDownloaded = false;
    /**
     * Either this flag or postLoginPaused makes the PerformPostLogin broadcast do nothing.
     */
    boolean postLoginDisabled = false;
    /**
     * Registered in onCreate. Results from the change-device screen arrive in
     * onChangeDeviceResult.
     */
    private ActivityResultLauncher<Intent> changeDeviceLauncher;
    /**
     * Held as a single instance so the exact same reference can later be passed to removeObserver.
     */
    private Observer<ApiResult> loginObserver = this::onApiEvent;
    boolean loginSucceeded = false;
    protected boolean hasFocus = false;
    /**
     * When focus arrives while this is set, setFocusReady clears it and runs onPendingStart.
     */
    protected boolean pendingStart = false;
    boolean deviceReady = false;
    boolean postLoginPaused = false;

    /**
     * Each row view carries its adapter position as its id, set in SectionAdapter.getView, so the
     * clicked view's id is the position that selectSection receives.
     */
    private class DrawerItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Drawer Item Selected = " + view.getId());
            selectSection(view.getId());
        }
    }

    /**
     * Display model for one drawer row, built from a Section by buildSectionItems. sectionId ties
     * the row back to the configuration, and syncDrawerSelection uses it to keep the selection.
     */
    public class SectionItem {
        public int folder = 0; // 0 Section, 1 Folder
        public int collapsed = 0; // 0 Not collapsed, 1 collapsed
        public SectionItem parentItem;
        public String sectionId;
        public String title;
        public String imageUrl;
        public String color;
    }

    /**
     * Draws SectionItem rows using a view holder. The highlight follows the activity's
     * selectedPosition, and a child's visibility follows its parent's collapsed flag.
     */
    public class SectionAdapter extends ArrayAdapter {
        protected int layoutRes;
        protected View.OnClickListener itemClickListener;
        private LayoutInflater inflater;

        public SectionAdapter(Context context, int layoutRes, SectionItem[] objects, View.OnClickListener listener) {
            super(context, layoutRes, objects);
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemClickListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionItem item = (SectionItem) this.getItem(position);
            ViewHolder viewHolder;

            // A fresh or untagged row is inflated and gets a holder; a recycled row reuses its
            // cached child views. Every branch below therefore has to set each property an earlier
            // item may have changed.
            if (convertView == null || convertView.getTag() == null) {
                convertView = (RelativeLayout) inflater.inflate(this.layoutRes, null);
                viewHolder = new ViewHolder();

                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
                viewHolder.labelView = (TextView) convertView.findViewById(R.id.drawer_item_label);
                viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.drawer_item_arrow);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.drawer_item_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The id doubles as the position for DrawerItemClickListener, and it is set on each
            // bind because recycled rows move between positions.
            convertView.setId(position);
            if (this.itemClickListener != null) {
                convertView.setOnClickListener(this.itemClickListener);
            }

            if (item.folder == 1) {
                viewHolder.arrowView.setVisibility(View.VISIBLE);
                // Clears any rotation left by toggleFolder before the arrow image is chosen from
                // the collapsed flag.
                viewHolder.arrowView.clearAnimation();
                if (item.collapsed == 0) {
                    viewHolder.arrowView.setImageDrawable(getResources().getDrawable(R.drawable.s_arrow_down));
                } else {
                    viewHolder.arrowView.setImageDrawable(getResources().getDrawable(R.drawable.s_arrow_right));
                }
            } else {
                viewHolder.arrowView.setVisibility(View.GONE);
            }

            if (item.parentItem != null) {
                // Converts dp to px, rounded to the nearest pixel. At density 2.0, 20 dp gives
                // 40.5, which truncates to 40 px. Child rows get 20 dp of left padding and
                // top-level rows 10 dp.
                int padding_in_dp = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
                viewHolder.labelView.setPadding(padding_in_dp,
                        viewHolder.labelView.getPaddingTop(),
                        viewHolder.labelView.getPaddingRight(), viewHolder.labelView.getPaddingBottom());
            } else {
                int padding_in_dp = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
                viewHolder.labelView.setPadding(padding_in_dp,
                        viewHolder.labelView.getPaddingTop(),
                        viewHolder.labelView.getPaddingRight(), viewHolder.labelView.getPaddingBottom());
            }

            viewHolder.labelView.setText(item.title);

            // Row 0 is also flagged selected in its view state. Its colours below still depend on
            // selectedPosition.
            if (position == 0) {
                convertView.setSelected(true);
            }

            int backgroundColor;
            int textColor;

            // The selected style is checked first, so a selected folder is drawn with the selected
            // background and text colour.
            if (position == selectedPosition) {
                backgroundColor = R.drawable.listview_background_selected;
                textColor = R.color.drawerItemSelectedTextColor;
            } else if (item.folder == 1) {
                backgroundColor = R.drawable.listview_background_folder;
                textColor = R.color.drawerItemTextColor;
            } else {
                backgroundColor = R.drawable.listview_background_normal;
                textColor = R.color.drawerItemTextColor;
            }

            viewHolder.labelView.setTextColor(getResources().getColor(textColor));

            // A child of a collapsed folder keeps its row, but every child view is hidden and the
            // background removed, so the row shows nothing.
            if (item.parentItem != null) {
                if (item.parentItem.collapsed == 1) {
                    for (int i = 0; i < ((ViewGroup) convertView).getChildCount(); i++) {
                        View child = ((ViewGroup) convertView).getChildAt(i);
                        child.setVisibility(View.GONE);
                    }
                    convertView.setBackgroundResource(0);
                } else {
                    // The arrow is skipped here because its visibility was already set from the
                    // folder flag above.
                    for (int i = 0; i < ((ViewGroup) convertView).getChildCount(); i++) {
                        View child = ((ViewGroup) convertView).getChildAt(i);
                        if (child.getId() != R.id.drawer_item_arrow) {
                            child.setVisibility(View.VISIBLE);
                        }
                    }
                    convertView.setBackgroundResource(backgroundColor);
                }
            } else {
                for (int i = 0; i < ((ViewGroup) convertView).getChildCount(); i++) {
                    View child = ((ViewGroup) convertView).getChildAt(i);
                    if (child.getId() != R.id.drawer_item_arrow) {
                        child.setVisibility(View.VISIBLE);
                    }
                }

                convertView.setBackgroundResource(backgroundColor);
            }

            if (item.imageUrl != null || item.color != null) {
                String url = item.imageUrl;

                if (url != null) {
                    // A value that starts with http is treated as a remote image loaded with
                    // Picasso. Any other value is treated as the name of a drawable resource.
                    if (url.indexOf("http") == 0) {
                        if (position == selectedPosition) {
                            int pos = url.lastIndexOf(".");

                            if (pos != -1) {
                                url = url.substring(0, pos) + "_hover" + url.substring(pos);
                            }
                        }

                        Log.d(TAG, "Section image = " + url);

                        viewHolder.iconView.setVisibility(View.VISIBLE);

                        Picasso.get()
                                .load(url)
                                .into(viewHolder.iconView);
                    } else {
                        String drawableName = item.imageUrl;
                        // For resource names the suffix is simply appended, so ic_tickets becomes
                        // ic_tickets_hover on the selected row.
                        if (position == selectedPosition) {
                            drawableName = drawableName + "_hover";
                        }
                        Resources res = getResources();
                        int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());

                        // getIdentifier returns 0 when no drawable has that name. In that case the
                        // icon view keeps whatever drawable it already showed.
                        if (resId != 0) {
                            viewHolder.iconView.setImageDrawable(res.getDrawable(resId));
                        }
                    }
                } else {
                    Log.d(TAG, "Section image IS NULL");
                    viewHolder.iconView.setVisibility(View.GONE);
                }

                // The colour fills the icon's parent layout. Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                if (item.color != null)
                    ((RelativeLayout) viewHolder.iconView.getParent()).setBackgroundColor(Color.parseColor(item.color));
            } else {
                ((RelativeLayout) viewHolder.iconView.getParent()).setVisibility(View.GONE);
                // A row with neither image nor colour hides the icon container and returns before
                // the badge block, so its count view is left as it was.
                return convertView;
            }

            viewHolder.countView.setTextColor(getResources().getColor(textColor));

            // getSectionBadge returns null in this class, so the count stays hidden unless that
            // method is overridden to supply numbers.
            if (getSectionBadge(item.sectionId) != null) {
                viewHolder.countView.setText(String.valueOf(getSectionBadge(item.sectionId)));
                viewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.countView.setText("");
                viewHolder.countView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            TextView labelView;
            ImageView arrowView;
            TextView countView;
        }
    }

    /**
     * Returns true when at least one activity matches the intent, queried with no flags.
     * selectSection uses it to choose between starting an installed app and opening a URL.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    /**
     * Marks login as done and resumes any stored pending payment check of either kind. It also
     * shows a waiting push and, when the start intent asked for it, refreshes the current city
     * once from the server list.
     */
    void onLoginCompleted() {
        Log.d(TAG, "login completed");
        loginCompleted = true;
        checkPendingCreditCard();
        checkPendingSatispay();
        showPendingPush();

        if (mustUpdateCityDetails) {
            mustUpdateCityDetails = false;
            mViewModel.request("updateCurrentCity", GetCities.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, "getCities", null);
        }
    }

    /**
     * Empty hook. onHomeTimerExpired calls it when the home is initialized, the account is locked
     * or the change-device screen is showing.
     */
    void onHomeInitialized() {

    }

    /**
     * Empty hook. setFocusReady runs it when focus arrives after a pending start, and
     * onHomeTimerExpired runs it for the special-cased city.
     */
    void onPendingStart() {

    }

    /**
     * Mirrors the active network into AppHelper's offline flag. It retries the configuration
     * request until one succeeds, so a start without network recovers once a network appears.
     */
    void onConnectivityChanged(Context context) {
        boolean connected = isNetworkConnected(context);

        AppHelper.instance.setOffline(!connected);

        if (!configDownloaded) {
            fetchConfig();
        }
    }

    public void selectFirstSection() {
        selectSection(0);
    }

    /**
     * Back at the root of a section (SettingsFragment): the first section, as the other sections'
     * fragments go back.
     */
    public void onBackButtonPressed() {
        selectFirstSection();
    }

    /**
     * Runs 15 s after fetchConfig armed the timer. If the home is still not initialized and
     * neither a lock nor the change-device screen explains it, the app is marked offline and the
     * 60 s connection timer starts. While a session is being restored, or after the timestamp
     * error has shown, the home timer just runs another 15 s.
     */
    private void onHomeTimerExpired() {
        Log.i(TAG, "Timer ran out");
        Log.i(TAG, "HOME IS INIT " + homeInitialized);

        Log.i(TAG, "USER LOCKED " + accountLocked);
        Log.i(TAG, "SHOWING DEVICE " + changeDeviceShowing);

        if (!homeInitialized && !accountLocked && !changeDeviceShowing) {
            if (!isSessionRestored() && !timestampErrorShown) {
                Log.i(TAG, "------------ H O M E   N O T   I N I T I A L I Z E D -----------");

                AppHelper.instance.setOffline(true);

                // The special-cased city runs the pending-start hook, while other cities only hide
                // the recycle section. currentCity must be non-null here.
                if (currentCity.getName().equals("Atac")) {
                    onPendingStart();
                } else {
                    clearRecycleVisible();
                }

                startConnectionTimer();

            } else {
                Log.i(TAG, "------------ R E S T A R T I N G   T I M E R -----------");

                // Both fields are nulled first, because startHomeTimer schedules only when
                // timerHandler is null.
                timerHandler = null;
                timerRunnable = null;

                startHomeTimer();
            }
        } else {
            Log.i(TAG, "------------ H O M E   I S   I N I T I A L I Z E D -----------");
            onHomeInitialized();
        }
    }

    /**
     * Concludes the current ping round if its timeout is still scheduled. It then reschedules the
     * 60 s probe for as long as the app stays offline.
     */
    private void onConnectionFailed() {
        if (connectionHandler != null) {
            connectionHandler.removeCallbacks(connectionTimeoutRunnable);

            connectionHandler = null;
            connectionTimeoutRunnable = null;

            connectionTestDone = true;
        }

        // Once the app is back online no further test is scheduled; otherwise the 60 s timer
        // restarts.
        if (!AppHelper.instance.isOffline()) {
            return;
        }

        Log.i(TAG, "CONNECTION TEST FAILED...");

        startConnectionTimer();
    }

    /**
     * Fires 15 s after a ping was sent. If no answer concluded the round in the meantime, the
     * round counts as failed.
     */
    private void onPingTimeout() {
        if (!connectionTestDone) {
            if (connectionHandler != null) {
                connectionHandler.removeCallbacks(connectionTimeoutRunnable);
            }

            connectionTestDone = true;
            connectionHandler = null;
            connectionTimeoutRunnable = null;

            onConnectionFailed();
        }
    }

    void onConnectionTestStarted() {

    }

    void onConnectionOk() {

    }

    /**
     * Each tick of the 60 s timer starts one ping round, subject to the checks in
     * startConnectionTest.
     */
    private void onConnectionTimerExpired() {
        Log.i(TAG, "Connection Timer ran out");
        startConnectionTest();
    }

    /**
     * A null context falls back to the activity. A network that is still connecting counts as
     * connected, and the result is false when there is no active network at all.
     */
    boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = context == null ? (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) :
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Opens the timestamp error screen only once, until a post-login answer with an acceptable
     * clock clears timestampErrorShown.
     */
    private void openTimestampErrorScreen() {
        if (!timestampErrorShown) {
            timestampErrorShown = true;

            Intent intent = new Intent();

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.setClassName("it.norrezo.android.ticketappy",
                    "it.norrezo.android.ticketappy.TimestampErrorActivity");

            startActivity(intent);
        }
    }

    private void selectSection(int position) {
        selectSection(position, null);
    }

    /**
     * Shows a link in a WebViewFragment pushed on the back stack under fragmentName, so Back
     * returns to the fragment underneath. The caller's item is passed through as the nested "item"
     * bundle and must be non-null.
     */
    public void onLinkSelected(String url, String date, Bundle item, String fragmentName) {

        final WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();

        args.putBundle("item", item);

        args.putString("url", url);
        args.putString("date", date);

        webViewFragment.setArguments(args);

        Log.d(TAG, "onLinkSelected");

        if (item.containsKey("link")) {
            Log.e(TAG, "onLinkSelected link IS THERE");
        } else {
            Log.e(TAG, "onLinkSelected link IS NOT there");
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.replace(R.id.content_frame, webViewFragment, fragmentName);
        transaction.addToBackStack(fragmentName);
        transaction.commit();
    }

    /**
     * Clears the whole back stack before swapping the content, so the new fragment becomes the
     * root. The swap is skipped while the activity is in the background, because committing after
     * onSaveInstanceState throws.
     */
    private void replaceFragment(Fragment fragment) {
        if (!inBackground) {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction.replace(R.id.content_frame, fragment).commit();
        }
    }

    /**
     * Unlike replaceFragment, this keeps the back stack and does not check inBackground. onResume
     * and onNewIntent use it for the fragment named by firstFragmentName.
     */
    public void replaceFragmentWithArgs(Fragment fragment, Bundle args) {
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.content_frame, fragment).commit();
    }

    public void openInvoice(String invoiceId) {
        Log.d(TAG, "Invoice ID to open: " + invoiceId);

        Bundle self_args = new Bundle();
        self_args.putString("invoice_id", invoiceId);
    }

    /**
     * name must be a class in it.norrezo.android.ticketappy with a public no-argument constructor,
     * and it must be a Fragment. A non-Fragment class throws ClassCastException, which is not
     * caught. Other failures return null.
     */
    private Fragment createFragmentByName(String name) {
        Fragment fragment = null;

        try {
            Class fragmentClass = Class.forName("it.norrezo.android.ticketappy." + name);
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal access  - " + e.getMessage());
            fragment = null;
        } catch (InstantiationException e) {
            Log.e(TAG, "Error during instantiation - " + e.getMessage());
            fragment = null;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class NOT FOUND - " + e.getMessage());
            fragment = null;
        }

        return fragment;
    }

    /**
     * Acts on a drawer position. Logout and city switch are matched by id first; after that, the
     * section type chooses between a named fragment, a web view, an external app or custom tab, a
     * folder toggle, the credits page or a share sheet. position indexes both getSections(false)
     * and the drawer items, so both lists must hold the same sections in the same order. args
     * become the new fragment's arguments and gain section_number.
     */
    private void selectSection(int position, Bundle args) {
        // With no sections nothing is selected. needsFirstSection then stays set, and the
        // configuration handler makes the selection later.
        if (getSections(false).size() == 0) {
            Log.d(TAG, "AppSections are NULL");
            return;
        }

        Fragment fragment = null;
        Section section = (Section) getSections(false).get(position);

        if (section.getId().equals("logout")) {
            drawerLayout.closeDrawers();
            // The confirmation dialog appears 300 ms after the drawers start closing.
            new Handler().postDelayed(this::showLogoutDialog, 300);
            return;
        } else if (section.getId().equals("switchCity")) {
            drawerLayout.closeDrawers();
            openCitySelection();
            return;
        }

        SectionType type = section.getSectionType();
        String internalView = section.getController();

        if (internalView == null) {
            internalView = "";
        }

        // Custom sections name a fragment class in the controller field. An empty controller
        // returns here, before the drawer selection or the title changes.
        if (type == SectionType.CUSTOM_SECTION) {
            if (args == null) {
                args = new Bundle();
            }

            args.putInt("section_number", position);

            Log.d(TAG, "CUSTOM SECTION - InternalView = " + internalView);

            if (internalView.equals("")) {
                return;
            }

            if (currentCity != null) {
                // The generic home is specialised per city by prefixing the city name. For a city
                // named Foo, HomeFragment becomes FooHomeFragment, which is then looked up like
                // any other class name.
                if (internalView.equals("HomeFragment")) {
                    internalView = currentCity.getName() + "HomeFragment";

                    Log.d(TAG, "CUSTOM SECTION - InternalView changed to = " + internalView);
                }
            }

            fragment = createFragmentByName(internalView);

            if (fragment != null) {
                fragment.setArguments(args);

                Fragment f = fragment;

                // The swap goes through replaceFragment on the UI thread, so it is dropped while
                // the activity is in the background. f is an effectively final copy that the
                // lambda can capture.
                this.runOnUiThread(() -> replaceFragment(f));
            }
        } else if (type == SectionType.WEBVIEW) {
            Log.d(TAG, "AppSection SELECTED is  WEBVIEW");

            // Without a controller the class name is derived from the section id: news becomes
            // NewsFragment. When no such class exists, a plain WebViewFragment is used instead.
            if (internalView.equals("")) {
                internalView = section.getId().substring(0, 1).toUpperCase() + section.getId().substring(1) + "Fragment";
            }

            Log.i(TAG, "InternalView = " + internalView);

            fragment = createFragmentByName(internalView);

            if (fragment == null) {
                fragment = new WebViewFragment();
            }

            if (args == null) {
                args = new Bundle();
            }

            args.putString("url", section.getUrl());

            // The URL is also given under the link key of a nested item bundle, the same shape
            // onLinkSelected builds.
            Bundle linkObj = new Bundle();
            linkObj.putString("link", section.getUrl());

            args.putBundle("item", linkObj);
            args.putInt("section_number", position);

            fragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Clears the back stack like replaceFragment does, but commits directly, without the
            // inBackground check.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment).commit();
        } else if (type == SectionType.LINK) {
            // Here the controller is a package name. When that package has a launcher activity,
            // the app is started through its launch intent; otherwise the section's alternative
            // URL opens in a custom tab.
            if (section.getController() != null && section.getController().length() > 0) {
                Intent customTabsIntent = new Intent(Intent.ACTION_MAIN);
                customTabsIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                customTabsIntent.setPackage(section.getController());

                Log.d(TAG, "SECTION CONTROLLER " + section.getController());

                if (HomeActivity.canResolveIntent(this.getApplicationContext(), customTabsIntent)) {
                    startActivity(getApplicationContext().getPackageManager().getLaunchIntentForPackage(section.getController()));
                } else {
                    Log.d(TAG, "AppSection SELECTED is LINK");

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                    builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);

                    CustomTabsIntent customTabsIntent2 = builder.build();

                    // FLAG_ACTIVITY_CLEAR_TOP is added to the custom tab's intent before launch,
                    // and sharing is turned on in its menu.
                    customTabsIntent2.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    customTabsIntent2.launchUrl(this, Uri.parse(section.getAlternativeUrl()));
                }
            } else {
                Log.d(TAG, "AppSection SELECTED is LINK");

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setShareState(CustomTabsIntent.SHARE_STATE_ON);
                CustomTabsIntent customTabsIntent = builder.build();

                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                customTabsIntent.launchUrl(this, Uri.parse(section.getUrl()));
            }
        } else if (type == SectionType.FOLDER) {
            Log.d(TAG, "AppSection SELECTED is a FOLDER");
            Log.d(TAG, "Click the folder menu");

            toggleFolder(position);
        } else if (type == SectionType.CREDITS) {
            // Reads credits.html from assets, under the folder named by app_assets_directory when
            // that string is non-empty, for example dir/credits.html. The page is handed to the
            // web view as inline HTML that follows day/night mode.
            String assetsFolder = getResources().getString(R.string.app_assets_directory);
            String path = "credits.html";

            if (assetsFolder != null && !assetsFolder.equals("")) {
                path = assetsFolder + "/credits.html";
            }

            Log.d(TAG, "AppSection SELECTED is CREDITS");

            String html = AppHelper.instance.readAssetFile(this, path);

            fragment = new WebViewFragment();

            if (args == null) {
                args = new Bundle();
            }

            args.putString("html", html);

            Bundle linkObj = new Bundle();
            args.putInt("section_number", position);
            args.putBoolean("responds_to_daynight_mode", true);

            fragment.setArguments(args);

            FragmentManager fragmentManager = getSupportFragmentManager();

            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.replace(R.id.content_frame, fragment).commit();
        } else if (type == SectionType.SHARE) {
            // Shares the section URL as plain text through the system chooser, with an empty
            // subject.
            String shareUrl = section.getUrl();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "");
            share.putExtra(Intent.EXTRA_TEXT, shareUrl);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.commons_share_subject)));
        } else {
            // Any other type, ACTION included, does nothing on selection and leaves the drawer as
            // it is.
            return;
        }

        // Only sections that replace the content become the checked row and set the toolbar title:
        // links leave the screen and folders only expand or collapse. The title is read from the
        // drawer item at the same position.
        if (type != SectionType.LINK && type != SectionType.FOLDER) {
            drawerList.setItemChecked(position, true);

            selectedPosition = position;

            setTitle(((SectionItem) drawerItemsHolder.getItems().get(position)).title);
        }

        // Folders keep the drawer open, so a child row can be picked next.
        if (type != SectionType.FOLDER) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The no button closes the dialog, and the yes button is paired with logoutAfterConfirm, which
     * logs out and opens the login screen.
     */
    private void showLogoutDialog() {
        showAlertDialog(null, getResources().getString(R.string.logout_request), true, getResources().getString(R.string.no), null, getResources().getString(R.string.yes), this::logoutAfterConfirm, null, null);
    }

    private void showSimpleAlert(String title, String body) {
        showAlertDialog(title, body, true, getResources().getString(R.string.ok), null, null, null, null, null);
    }

    /**
     * A URL takes precedence over an invoice id. It returns null as the Unit that the dialog's
     * callback type expects.
     */
    private Unit openPushTarget(String url, String invoiceId) {
        if (url != null && !url.equals("")) {
            openPushUrl(url);
        } else if (invoiceId != null && !invoiceId.equals("")) {
            openInvoice(invoiceId);
        }

        return null;
    }

    private void showPushDialog(String title, String body, String url, String invoiceId) {
        // The details button runs openPushTarget with the values captured when the dialog was
        // built.
        showAlertDialog(title, body, true, getResources().getString(R.string.ok), null, getResources().getString(R.string.commons_show_details_button), () -> openPushTarget(url, invoiceId), null, null);
    }

    private Unit logoutAfterConfirm() {
        logout(true);
        return null;
    }

    /**
     * Posted 400 ms after a logout. It tells the change-device screen that the change was canceled
     * elsewhere, but only if that screen is still open.
     */
    private void notifyChangeDeviceCanceled() {
        if (changeDeviceShowing) {
            Broadcaster.INSTANCE.send("Notification_ChangeDeviceCanceledFromOtherDevice", null);
        }
    }

    private Unit onChangeDeviceLogoutDone() {
        openLoginScreen();
        return null;
    }

    /**
     * Looks in the databases folder next to the cache directory, inside the app's data directory.
     * Returns true on the first regular file ending in .db whose name does not contain google.
     */
    public boolean hasAppDatabases() {
        Context context = getApplicationContext();
        File cache = context.getCacheDir();
        File appDir = cache.getParentFile();

        if (appDir != null) {
            File dbDir = new File(appDir.getAbsolutePath() + "/databases");
            if (dbDir.exists()) {
                File[] dbs = dbDir.listFiles();

                if (dbs != null) {
                    for (File dbFile : dbs) {
                        if (dbFile.isFile() && !dbFile.getName().contains("google")) {
                            if (dbFile.getName().endsWith(".db")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Deletes local databases and most preference files. When the clean-up cannot be confirmed as
     * complete, it falls back to wiping all app data. Returns true only when at least one .db file
     * was deleted.
     */
    public boolean clearAtacDatabases() {
        Log.d(TAG, "Clearing ATAC databases");

        int totFiles = 0;
        int numFiles = 0;
        int dbDeletedFiles = 0;
        boolean hasDbDir = false, hasPrefsDir = false;

        try {
            Context context = getApplicationContext();
            File cache = context.getCacheDir();
            File appDir = cache.getParentFile();
            File dbDir;

            // Each regular .db file without google in its name adds to totFiles, and each one
            // actually deleted adds to numFiles and dbDeletedFiles.
            if (appDir != null && (dbDir = new File(appDir.getAbsolutePath() + "/databases")).exists()) {
                hasDbDir = true;
                File[] dbs = dbDir.listFiles();
                if (dbs != null) {
                    for (File dbFile : dbs) {
                        if (dbFile.isFile() && !dbFile.getName().contains("google")) {
                            if (dbFile.getName().endsWith(".db")) {
                                totFiles++;
                                if (dbFile.delete()) {
                                    Log.d(TAG, "DB removed");
                                    numFiles++;
                                    dbDeletedFiles++;
                                }
                            }
                        }
                    }
                }
            }

            // appDir may be null here; the resulting exception is caught below
            if ((dbDir = new File(appDir.getAbsolutePath() + "/shared_prefs")).exists()) {
                hasPrefsDir = true;
                File[] prefs = dbDir.listFiles();
                if (prefs != null) {
                    for (File prefFile : prefs) {
                        // A preference file is kept when its name contains any of the four
                        // excluded substrings. Every other regular file is counted and deleted.
                        if (prefFile.isFile() && !prefFile.getName().contains("com.google")) {
                            if (!prefFile.getName().contains("com.facebook")) {
                                if (!prefFile.getName().contains("ticketappy")) {
                                    if (!prefFile.getName().contains("user_data")) {
                                        totFiles++;
                                        if (prefFile.delete()) {
                                            Log.d(TAG, "SP removed");
                                            numFiles++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Calls clearApplicationUserData, which erases all of the app's data, when either folder
        // was missing or any delete failed. For example, 2 databases and 3 preference files with
        // one failed delete give totFiles 5 against numFiles 4. An exception thrown before the
        // preference folder was reached leaves hasPrefsDir false and so leads here as well.
        if (!(hasDbDir) || !(hasPrefsDir) || totFiles != numFiles) {
            ((ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
        }

        return dbDeletedFiles > 0;
    }

    /**
     * When a card payment is stored as pending, opens the progress dialog and sends the first
     * status request. With creditCardRetries at 0, that request carries last_request=1, and a
     * pending answer to it ends the check.
     */
    void checkPendingCreditCard() {
        Map p = AppHelper.instance.getPendingCreditCardPayment(this);

        if (p != null) {
            creditCardRetries = 0;
            loadingDialog = AlertDialogKt.showProgressDialog(this, false, getString(R.string.payment_check_in_progress), true);

            performCreditCardCheck();
        }
    }

    /**
     * Starting at 4 allows five status requests, sent with the counter at 4, 3, 2, 1 and 0. Each
     * follows a pending answer by 3 s, and only the last carries last_request=1.
     */
    void checkPendingSatispay() {
        Map p = AppHelper.instance.getPendingSatispayPayment(this);

        if (p != null) {
            satispayRetries = 4;
            loadingDialog = AlertDialogKt.showProgressDialog(this, false, getString(R.string.payment_check_in_progress), true);
            pollSatispayPayment();
        }
    }

    /**
     * Builds the status POST from the device id, the id of the first configured payment method
     * with the card type literal, and the pending payment's purchased item. Nothing is sent when
     * the pending entry, the stored config, its payment methods or the current city is missing.
     */
    private void performCreditCardCheck() {
        AppHelper appHelper = AppHelper.instance;
        Map p = appHelper.getPendingCreditCardPayment(this);
        Config config = (Config) SessionData.INSTANCE.get("SD_Config");

        if (p != null && config != null && config.getPaymentMethods() != null) {
            Log.d(TAG, "Need to check credit card payment");

            HashMap temp = new HashMap();

            String deviceId = appHelper.getDeviceId(this);
            temp.put("device_id", deviceId);
            for (PaymentMethod m : config.getPaymentMethods())
            {
                if (m.getType().equals("vivawallet")) {
                    // %1$d writes the method id as a decimal string. When no method matches,
                    // payment_method is simply absent.
                    temp.put("payment_method", String.format("%1$d", m.getId()));
                    break;
                }
            }

            temp.put("purchased_item", (String) p.get("purchased_item"));

            if (creditCardRetries == 0) {
                temp.put("last_request", "1");
            }

            if (currentCity != null) {
                Log.i(TAG, "PARAMS FOR CREDIT CARD " + temp);

                // Sent to the current city's endpoint. The answer comes back to handleApiResponse
                // under the action checkCreditCardPaymentStatus.
                mViewModel.request("checkCreditCardPaymentStatus", PurchaseTicket.class, ResponseType.JSON, temp, HTTPMethod.POST, "ticketappy", false, "purchaseTicket", currentCity.getEndpoint());
            }
        }
    }

    /**
     * Same as performCreditCardCheck for the other payment kind. It adds the stored payment_id and
     * matches the method with the other type literal.
     */
    private void pollSatispayPayment() {
        AppHelper appHelper = AppHelper.instance;
        Map p = appHelper.getPendingSatispayPayment(this);
        Config config = (Config) SessionData.INSTANCE.get("SD_Config");

        if (p != null && config != null && config.getPaymentMethods() != null) {
            Log.d(TAG, "Need to check satispay payment");

            HashMap temp = new HashMap();

            String deviceId = appHelper.getDeviceId(this);
            temp.put("device_id", deviceId);
            for (PaymentMethod m : config.getPaymentMethods())
            {
                if (m.getType().equals("satispay")) {
                    temp.put("payment_method", String.format("%1$d", m.getId()));
                    break;
                }
            }
            temp.put("payment_id", (String) p.get("payment_id"));
            temp.put("purchased_item", (String) p.get("purchased_item"));

            if (satispayRetries == 0) {
                temp.put("last_request", "1");
            }

            if (currentCity != null) {
                Log.i(TAG, "PARAMS FOR SATISPAY " + temp);

                mViewModel.request("checkSatispayPaymentStatus", PurchaseTicket.class, ResponseType.JSON, temp, HTTPMethod.POST, "ticketappy", false, "purchaseTicket", currentCity.getEndpoint());
            }
        }
    }

    private Unit onTokenExpiredLogoutDone() {
        openLoginScreen();
        return null;
    }

    /**
     * Reached on post-login code C002. It logs out without opening the login screen, then shows
     * the change-device alert, whose OK button leads to the login screen.
     */
    private void logoutForChangeDevice() {
        Log.i(TAG, "C'E' UN CAMBIO DEVICE IN CORSO. ESEGUO IL LOGOUT!");

        logout(false);

        showAlertDialog(getResources().getString(R.string.generic_dialog_title), getResources().getString(R.string.change_device_alert_message), true, getResources().getString(R.string.adialog_ok), () -> onChangeDeviceLogoutDone(), null, null, null, null);
    }

    /**
     * Reached on codes U007 or U008. clearSession with waitingForLogin true skips the SDK logout
     * and keeps stored data and pending payments. The alert's OK button opens the login screen.
     */
    private void logoutForExpiredToken() {
        Log.i(TAG, "TOKEN SCADUTO. ESEGUO IL LOGOUT!");

        clearSession(false, true);

        showAlertDialog(getResources().getString(R.string.change_device_token_expired_dialog_title), getResources().getString(R.string.change_device_token_expired_dialog_message), true, getResources().getString(R.string.adialog_ok), () -> onTokenExpiredLogoutDone(), null, null, null, null);
    }

    /**
     * Schedules onHomeTimerExpired after 15 s, unless timerHandler is already set. The expiry
     * handler nulls the fields only on its restart path, so after any other expiry, later
     * fetchConfig calls arm no new timer.
     */
    private void startHomeTimer() {
        if (timerHandler == null) {
            Log.i(TAG, "Starting timer");

            timerHandler = new Handler();
            timerRunnable = this::onHomeTimerExpired;
            timerHandler.postDelayed(timerRunnable, 15000);
        }
    }

    /**
     * Starts one ping round while the app is offline and no test is running. It counts the
     * request, shows the progress dialog if none is up, sends the ping and arms a 15 s timeout.
     * When AppHelper asks for a delay, it only reschedules the 60 s timer.
     */
    private void startConnectionTest() {
        AppHelper appHelper = AppHelper.instance;

        if (appHelper.isOffline() && !connectionTestRunning) {
            if (appHelper.shouldDelayConnectionTest()) {
                startConnectionTimer();
                return;
            }

            Log.i(TAG, "STARTING CONNECTION TEST...");

            pingRequests++;

            onConnectionTestStarted();

            if (loadingDialog == null) {
                loadingDialog = AlertDialogKt.showProgressDialog(this, false, getString(R.string.commons_loading), true);
            }

            mViewModel.request("pingCheck", Ping.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, "ping", null);

            // connectionTestDone goes back to false for the new round. Whichever of
            // evaluateConnection and onPingTimeout concludes the round first removes this timeout.
            connectionHandler = new Handler();
            connectionTimeoutRunnable = this::onPingTimeout;
            connectionTestDone = false;

            connectionHandler.postDelayed(connectionTimeoutRunnable, 15000);
        }
    }

    /**
     * Central handler for every ApiViewModel result. Branches are tried in order: an
     * ApiErrorResponse payload with status ok goes to the switch on the action, and any
     * ApiResponse with status ok handles user data, post-login and clear-change-device. Any other
     * ApiResponse checks error codes, any other ApiErrorResponse handles failures per action, and
     * a result with no data counts as a failed request.
     */
    void handleApiResponse(ApiResult data) {
        if (data.getData() != null) {
            if (data.getData() instanceof ApiErrorResponse && ((ApiErrorResponse) data.getData()).getStatus().equals("ok")) {
                if (data.getAction() != null) {
                    switch (data.getAction()) {
                        case "getPurchasedTickets":
                            Log.i(TAG, "Ticket list: " + ((GetPurchasedTickets) data.getData()).getTickets());

                            // A successful download clears the pending flag, replaces the stored
                            // ticket list and tells listeners through TicketsDownloaded.
                            ticketsDownloadPending = false;

                            AppHelper.instance.setPurchasedTickets(new ArrayList(((GetPurchasedTickets) data.getData()).getTickets()));

                            Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);

                            break;
                        case "getPasses":
                            // The payload is either GetPasses, stored per city name, or
                            // GetAtacPasses, with its own storage. Each branch compares the new
                            // list with the one stored before.
                            if (data.getData() instanceof GetPasses) {
                                ArrayList currentPassList = null;

                                if (currentCity != null && appContext != null) {
                                    currentPassList = AppHelper.instance.getStoredPasses(appContext, currentCity.getName());
                                }

                                List passList = ((GetPasses) data.getData()).getPassList();

                                // An empty or missing list leaves the stored passes untouched.
                                if (passList != null && !passList.isEmpty()) {
                                    AppHelper.instance.savePasses(this, new ArrayList(passList), currentCity.getName());
                                } else {
                                    Log.e(TAG, "No pass list");
                                }

                                HashMap<String, Object> extras2 = new HashMap();

                                // home_needs_redraw compares the old and new lists as sets, so
                                // order and duplicates are ignored: [A, B] against [B, A] gives
                                // false. The key is left out when there was no stored list.
                                if (currentPassList != null && passList != null) {
                                    Set<Object> set1 = new HashSet(currentPassList);
                                    Set<Object> set2 = new HashSet(passList);

                                    extras2.put("home_needs_redraw", !set1.equals(set2));
                                }

                                Broadcaster.INSTANCE.send("Notification_PassesDownloaded", extras2);
                            } else if (data.getData() instanceof GetAtacPasses) {
                                ArrayList currentPassList = null;

                                if (appContext != null) {
                                    currentPassList = AppHelper.instance.getStoredAtacPasses(appContext);
                                }

                                List passList = ((GetAtacPasses) data.getData()).getPassList();

                                if (passList != null && !passList.isEmpty()) {
                                    AppHelper.instance.saveAtacPasses(this, new ArrayList(passList));
                                } else {
                                    Log.e(TAG, "No pass list");
                                }

                                HashMap<String, Object> extras2 = new HashMap();

                                if (currentPassList != null && passList != null) {
                                    Set<Object> set1 = new HashSet(currentPassList);
                                    Set<Object> set2 = new HashSet(passList);

                                    extras2.put("home_needs_redraw", !set1.equals(set2));
                                }

                                Broadcaster.INSTANCE.send("Notification_PassesDownloaded", extras2);
                            }
                            break;
                        case "getConfig": {
                            // configDownloaded stops connectivity changes from refetching, and the
                            // configuration is kept in session data under SD_Config for the
                            // payment checks.
                            configDownloaded = true;

                            Config config = (Config) data.getData();

                            SessionData.INSTANCE.set("SD_Config", config, true);

                            String currentCityId = currentCity.getName();
                            // The old recycle section is offered only when it was visible and the
                            // account is not locked.
                            boolean showOldRecycleSection = recycleVisible && !accountLocked;

                            AppHelper.instance.configureSections(currentCityId, showOldRecycleSection);

                            Log.d(TAG, "Reset Drawer items");

                            // The selection is found again by section id before the adapter is
                            // rebuilt on the new sections, and the list is then redrawn.
                            syncDrawerSelection();

                            Log.d(TAG, "setDrawerAdapter menu");

                            rebuildDrawerAdapter();

                            Log.d(TAG, "Notify drawer menu data set changed");
                            drawerAdapter.notifyDataSetChanged();

                            // Used when onResume found no sections. The first section is selected
                            // here, once, with the start intent's extras as its arguments.
                            if (needsFirstSection) {
                                needsFirstSection = false;
                                selectSection(startSection, startIntentExtras);
                            }

                            // Non-empty values from this configuration block are copied into
                            // user_data preferences. A time offset is stored only when it is
                            // positive, written as a decimal string.
                            if (config.getAtacConfiguration() != null) {
                                if (config.getAtacConfiguration().getResellerId() != null && !config.getAtacConfiguration().getResellerId().isEmpty()) {
                                    Log.i(TAG, "reseller id is " + config.getAtacConfiguration().getResellerId());
                                    PrefsHelper.INSTANCE.write(this, "user_data", "ATAC_RESELLER_ID", config.getAtacConfiguration().getResellerId());
                                }

                                if (config.getAtacConfiguration().getConnectionKey() != null && !config.getAtacConfiguration().getConnectionKey().isEmpty()) {
                                    Log.i(TAG, "connection_key is " + config.getAtacConfiguration().getConnectionKey());
                                    PrefsHelper.INSTANCE.write(this, "user_data", "ATAC_CONNECTION_KEY", config.getAtacConfiguration().getConnectionKey());
                                }

                                if (config.getAtacConfiguration().getTimeOffset() != null && config.getAtacConfiguration().getTimeOffset() > 0) {
                                    Log.i(TAG, "time_offset is " + config.getAtacConfiguration().getTimeOffset());
                                    PrefsHelper.INSTANCE.write(this, "user_data", "ATAC_TIME_OFFSET", String.format("%d", config.getAtacConfiguration().getTimeOffset()));
                                }
                            }

                            // The first acceptance request with ask true opens the consents screen
                            // in review mode, and the loop stops there.
                            if (config.getAcceptanceRequests() != null) {
                                Log.i(TAG, "acceptance requests found");
                                for (int i = 0; i < config.getAcceptanceRequests().size(); i++) {
                                    AcceptanceRequest acceptanceRequest = (AcceptanceRequest) config.getAcceptanceRequests().get(i);
                                    if (acceptanceRequest.getAsk() != null && acceptanceRequest.getAsk()) {
                                        Intent intent = new Intent();

                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        intent.setClassName("it.norrezo.android.ticketappy",
                                                "it.norrezo.android.ticketappy.ConsentsSettingsActivity");

                                        Bundle b = new Bundle();
                                        b.putString("review", "1");

                                        intent.putExtras(b);

                                        startActivity(intent);
                                        break;
                                    }
                                }
                            }

                            // Each flag is written to its own preference file only when the
                            // configuration has it true.
                            if (Boolean.TRUE.equals(config.getRecycleConfermentEnabled())) {
                                PrefsHelper.INSTANCE.write(this, "recycle_conferment_enabled", "recycle_conferment_enabled", true);
                            }

                            if (Boolean.TRUE.equals(config.getRecycleCreditUsageEnabled())) {
                                PrefsHelper.INSTANCE.write(this, "recycle_credit_usage_enabled", "recycle_credit_usage_enabled", true);
                            }

                            if (config.getRecycleNotice() != null) {
                                PrefsHelper.INSTANCE.write(this, "recycle_notice", "recycle_notice", config.getRecycleNotice());
                            }

                            configLoaded = true;

                            Broadcaster.INSTANCE.send("Notification_ConfigDownloaded", null);
                            // With configLoaded now true, continueLogin sends the post-login
                            // request, so at startup the configuration always comes before it.
                            continueLogin();
                            break;
                        }
                        case "pingCheck":
                            // Counts the answer to the ping round. evaluateConnection decides
                            // whether the app is back online.
                            pingSuccesses++;
                            evaluateConnection();
                            break;
                        case "checkSatispayPaymentStatus": {
                            // A settled payment closes the dialog, forgets the pending entry and
                            // broadcasts the success message to listeners.
                            dismissLoadingDialog();
                            AppHelper.instance.clearPendingSatispayPayment(this);

                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("message", getResources().getString(R.string.purchase_alert_ok_title));

                            Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingSatispayTransaction", extras);
                            break;
                        }
                        case "checkCreditCardPaymentStatus": {
                            dismissLoadingDialog();

                            AppHelper.instance.clearPendingCreditCardPayment(this);

                            HashMap<String, Object> extras = new HashMap<>();
                            extras.put("message", getResources().getString(R.string.purchase_alert_ok_title));

                            Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingCreditCardTransaction", extras);
                            break;
                        }
                        // Replaces the stored city with the fresh entry of the same name, then
                        // reloads currentCity from storage, so nothing changes when no name
                        // matches.
                        case "updateCurrentCity":
                            for (int i = 0; i < ((GetCities) data.getData()).getCities().size(); i++) {
                                City temp = (City) ((GetCities) data.getData()).getCities().get(i);

                                if (temp.getName().equals(currentCity.getName())) {
                                    AppHelper.instance.saveCurrentCity(this, temp);
                                    break;
                                }
                            }

                            currentCity = AppHelper.instance.getCurrentCity(this);
                            break;
                        default:
                            break;
                    }
                }
            } else if (data.getData() instanceof ApiResponse && ((ApiResponse) data.getData()).getStatus().equals("ok")) {
                if (data.getAction() != null) {
                    if (data.getAction().equals("userData")) {
                        AppHelper appHelper = AppHelper.instance;
                        String oldId = appHelper.getStoredUserId(this);

                        // When the server's user differs from the stored id, all local data of the
                        // previous user, both pending payments and the SDK session are dropped
                        // before the new user is stored. A null stored id counts as no change.
                        if (oldId != null && !((GetUserData) data.getData()).getUser().getId().equals(oldId)) {
                            appHelper.clearUserData(this);
                            appHelper.clearStoredData(this);
                            appHelper.setLoginFlag(this, false);
                            appHelper.clearPendingSatispayPayment(this);
                            appHelper.clearPendingCreditCardPayment(this);

                            if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                                Log.i(TAG, "ESEGUO IL LOGOUT su Atac");

                                APIProvider.logOut();
                            }
                        }

                        SessionData.INSTANCE.set("SD_LoggedUser", ((GetUserData) data.getData()).getUser(), false);

                        appHelper.saveUserId(this, ((GetUserData) data.getData()).getUser().getId());

                        Broadcaster.INSTANCE.send("Notification_UserDataReceived", null);

                        clearRecycleVisible();

                        // Now that SD_LoggedUser is set, refreshDrawer adds the user header.
                        refreshDrawer();
                    } else if (data.getAction().equals("postLogin")) {
                        Date currentTimestamp = new Date();

                        // Accepts the clock when the server time, given in seconds, is within 10 s
                        // of local time. For example, server 100 s against local 112,000 ms
                        // differs by 12,000 ms and opens the timestamp error screen. The check is
                        // skipped with no city, for the special-cased city, or when the server
                        // sends no time.
                        if (currentCity == null || currentCity.getName().equals("Atac") || ((PostLogin) data.getData()).getServerTimestamp() == null || Math.abs(currentTimestamp.getTime() - ((PostLogin) data.getData()).getServerTimestamp() * 1000L) <= 10000L) {
                            // An acceptable clock hides an earlier timestamp error. The
                            // special-cased city is instead asked to check its server time again.
                            if (timestampErrorShown) {
                                if (currentCity != null && currentCity.getName().equals("Atac")) {
                                    Broadcaster.INSTANCE.send("Notification_AtacCheckServerTime", null);
                                } else {
                                    timestampErrorShown = false;

                                    Broadcaster.INSTANCE.send("Notification_HideTimestampError", null);
                                }
                            }

                            // The Moshi adapter turns ChangeDevice into the change_device_dict
                            // JSON string that the change-device screen receives.
                            JsonAdapter jsonAdapter = new Moshi.Builder().build().adapter(ChangeDevice.class);
                            boolean mustLogout = false;
                            ChangeDevice changeDeviceInfo = null;

                            if (((PostLogin) data.getData()).getChangeDevice() != null) {
                                // change_device is either the string permitted, which starts the
                                // logout path below, or a map describing a change in progress.
                                if (((PostLogin) data.getData()).getChangeDevice() instanceof String && ((PostLogin) data.getData()).getChangeDevice().equals("permitted")) {
                                    mustLogout = true;
                                } else if (((PostLogin) data.getData()).getChangeDevice() instanceof Map) {
                                    Map changeDevice = (Map) ((PostLogin) data.getData()).getChangeDevice();
                                    // timestamp and timeout are read as Double and truncated with
                                    // intValue. A missing number key throws NullPointerException.
                                    changeDeviceInfo = new ChangeDevice((String) changeDevice.get("status"), ((Double) changeDevice.get("timestamp")).intValue(), ((Double) changeDevice.get("timeout")).intValue(), (String) changeDevice.get("device_id"), (String) changeDevice.get("method"), (String) changeDevice.get("code"));
                                }
                            }

                            if (mustLogout) {
                                Log.d(TAG, "MUST LOGOUT AND SHOW REQUEST VIEW");

                                boolean dbDeleted = clearAtacDatabases();

                                boolean alreadyDeleted = PrefsHelper.INSTANCE.read(this, "app_data", "SP_DBJustDeleted", false);

                                // The first run that deletes databases sets SP_DBJustDeleted,
                                // restarts the app's task and exits the process. On the next run
                                // the set flag skips this block, and the flag is removed so a
                                // later deletion can restart again.
                                if (dbDeleted && !alreadyDeleted) {
                                    PrefsHelper.INSTANCE.write(this, "app_data", "SP_DBJustDeleted", true);

                                    Context context = getApplicationContext();
                                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                                    ComponentName componentName = intent.getComponent();
                                    Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                                    context.startActivity(mainIntent);
                                    Runtime.getRuntime().exit(0);
                                    return;
                                }

                                PrefsHelper.INSTANCE.remove(this, "app_data", "SP_DBJustDeleted");

                                changeDeviceHandled = false;

                                // Only a start that was given canShowChangeDeviceRequest opens the
                                // request screen, and only once. Otherwise the user is logged out,
                                // straight to the login screen when the earlier change-device
                                // screen asked for it.
                                if (mCanShowChangeDeviceRequest) {
                                    if (!changeDeviceShowing) {
                                        Log.d(TAG, "Must create...");

                                        changeDeviceShowing = true;

                                        Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);

                                        Intent intent = new Intent();

                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        intent.setClassName("it.norrezo.android.ticketappy",
                                                "it.norrezo.android.ticketappy.ChangeDeviceActivity");

                                        changeDeviceLauncher.launch(intent);
                                    } else {
                                        Log.d(TAG, "Already existing...");
                                        Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);
                                    }

                                    mCanShowChangeDeviceRequest = false;
                                } else {
                                    if (mMustShowLoginView) {
                                        logout(true);
                                    } else {
                                        logout(false);

                                        new Handler().postDelayed(this::notifyChangeDeviceCanceled, 400);
                                    }
                                }
                            } else {
                                Map userData = (Map) ((PostLogin) data.getData()).getUserData();
                                AppHelper appHelper = AppHelper.instance;

                                String deviceId = appHelper.getDeviceId(this);

                                if (userData != null) {
                                    // A user_data map without device_id or user_id ends the
                                    // handling with nothing else done.
                                    if (userData.get("device_id") == null || userData.get("user_id") == null) {
                                        Log.i(TAG, "No user found");
                                        return;
                                    }

                                    if (changeDeviceInfo != null) {
                                        // Same device and pending means this device asked for the
                                        // change and sees the request view. The return skips the
                                        // lock check and the user-data fetch for this answer.
                                        if (changeDeviceInfo.getDeviceId() != null && changeDeviceInfo.getStatus() != null && deviceId != null && deviceId.equals(changeDeviceInfo.getDeviceId()) && changeDeviceInfo.getStatus().equals("pending")) {
                                            Log.d(TAG, "1. MUST SHOW REQUEST VIEW");

                                            if (changeDeviceShowing) {
                                                HashMap<String, Object> extras2 = new HashMap<>();
                                                extras2.put("response", changeDeviceInfo);
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDevicePending", extras2);
                                            } else {
                                                Intent intent = new Intent();

                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                intent.setClassName("it.norrezo.android.ticketappy",
                                                        "it.norrezo.android.ticketappy.ChangeDeviceActivity");

                                                String changeDeviceDict = jsonAdapter.toJson(changeDeviceInfo);

                                                Bundle b = new Bundle();
                                                b.putString("change_device_dict", changeDeviceDict);
                                                b.putString("change_device_view", "request");

                                                intent.putExtras(b);

                                                changeDeviceLauncher.launch(intent);
                                            }

                                            changeDeviceHandled = false;
                                            return;
                                        } else if (changeDeviceInfo.getDeviceId() != null && changeDeviceInfo.getStatus() != null && deviceId != null && !deviceId.equals(changeDeviceInfo.getDeviceId()) && changeDeviceInfo.getStatus().equals("pending")) {
                                            Log.d(TAG, "1. MUST SHOW APPROVE VIEW");

                                            if (changeDeviceShowing) {
                                                HashMap<String, Object> extras2 = new HashMap<>();
                                                extras2.put("response", changeDeviceInfo);
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApprove", extras2);
                                            } else {
                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);

                                                Intent intent = new Intent();

                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                                intent.setClassName("it.norrezo.android.ticketappy",
                                                        "it.norrezo.android.ticketappy.ChangeDeviceActivity");

                                                String changeDeviceDict = jsonAdapter.toJson(changeDeviceInfo);

                                                Bundle b = new Bundle();
                                                b.putString("change_device_dict", changeDeviceDict);
                                                b.putString("change_device_view", "approve");

                                                intent.putExtras(b);

                                                changeDeviceLauncher.launch(intent);
                                            }
                                        } else if (changeDeviceInfo.getDeviceId() != null && changeDeviceInfo.getStatus() != null && deviceId != null && deviceId.equals(changeDeviceInfo.getDeviceId()) && changeDeviceInfo.getStatus().equals("ok")) {
                                            Log.i(TAG, "1. APPROVED");

                                            if (changeDeviceShowing) {
                                                HashMap<String, Object> extras2 = new HashMap<>();
                                                extras2.put("response", changeDeviceInfo);

                                                Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApproved", extras2);
                                            }
                                        }
                                    }

                                    if (!currentCity.getName().equals("Atac") && ((PostLogin) data.getData()).getLockedUntil() != null) {
                                        long lockUntil = (((PostLogin) data.getData()).getLockedUntil() * 1000L);

                                        // locked_until is in seconds, so 100 becomes 100,000 ms,
                                        // and the account stays locked while the local clock is
                                        // below that value.
                                        accountLocked = currentTimestamp.getTime() < lockUntil;

                                        if (accountLocked) {
                                            refreshDrawer();

                                            // The unlock time is shown in the AccountLockedOut
                                            // message, formatted with the Italian locale.
                                            DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ITALY);

                                            HashMap<String, Object> extras2 = new HashMap<>();
                                            extras2.put("message", formatter.format(new Date(lockUntil)));
                                            Broadcaster.INSTANCE.send("Notification_AccountLockedOut", extras2);
                                        }
                                    } else if (!currentCity.getName().equals("Atac")) {
                                        accountLocked = false;
                                    }

                                    // When unlocked: fetch the user if none is in session.
                                    // Otherwise, before login completes, hide the recycle section;
                                    // after it completes, deliver a ticket refresh owed by
                                    // mustDownloadTickets.
                                    if (!accountLocked) {
                                        if (SessionData.INSTANCE.get("SD_LoggedUser") == null) {
                                            fetchUserData();
                                        } else {
                                            if (!loginCompleted) {
                                                clearRecycleVisible();
                                            } else {
                                                if (mustDownloadTickets) {
                                                    mustDownloadTickets = false;

                                                    Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
                                                }
                                            }
                                        }
                                    }
                                } else if (changeDeviceInfo != null) {
                                    if (changeDeviceInfo.getDeviceId() != null && changeDeviceInfo.getStatus() != null && deviceId != null && deviceId.equals(changeDeviceInfo.getDeviceId()) && changeDeviceInfo.getStatus().equals("pending")) {
                                        Log.d(TAG, "2. MUST SHOW REQUEST VIEW");

                                        changeDeviceHandled = false;

                                        if (changeDeviceShowing) {
                                            HashMap<String, Object> extras2 = new HashMap<>();
                                            extras2.put("response", changeDeviceInfo);
                                            Broadcaster.INSTANCE.send("Notification_ShowChangeDevicePending", extras2);
                                        } else {
                                            Intent intent = new Intent();

                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                            intent.setClassName("it.norrezo.android.ticketappy",
                                                    "it.norrezo.android.ticketappy.ChangeDeviceActivity");

                                            String changeDeviceDict = jsonAdapter.toJson(changeDeviceInfo);

                                            Bundle b = new Bundle();
                                            b.putString("change_device_dict", changeDeviceDict);
                                            b.putString("change_device_view", "request");

                                            intent.putExtras(b);

                                            changeDeviceLauncher.launch(intent);
                                        }
                                    } else if (changeDeviceInfo.getDeviceId() != null && changeDeviceInfo.getStatus() != null && deviceId != null && !deviceId.equals(changeDeviceInfo.getDeviceId()) && changeDeviceInfo.getStatus().equals("pending")) {
                                        Log.d(TAG, "2. MUST SHOW APPROVE VIEW");

                                        if (changeDeviceShowing) {
                                            HashMap<String, Object> extras2 = new HashMap<>();
                                            extras2.put("response", changeDeviceInfo);
                                            Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceApprove", extras2);
                                        } else {
                                            Broadcaster.INSTANCE.send("Notification_ShowChangeDeviceRequest", null);

                                            Intent intent = new Intent();

                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                            intent.setClassName("it.norrezo.android.ticketappy",
                                                    "it.norrezo.android.ticketappy.ChangeDeviceActivity");

                                            String changeDeviceDict = jsonAdapter.toJson(changeDeviceInfo);

                                            Bundle b = new Bundle();
                                            b.putString("change_device_dict", changeDeviceDict);
                                            b.putString("change_device_view", "approve");

                                            intent.putExtras(b);

                                            changeDeviceLauncher.launch(intent);
                                        }
                                    }
                                }
                            }
                        } else {
                            openTimestampErrorScreen();
                            return;
                        }
                    } else if (data.getAction().equals("clearChangeDevice")) {
                        // Once the server has cleared a change-device request, post-login runs
                        // again to read the new state.
                        sendPostLogin();
                    }
                }
            } else if (data.getData() != null && data.getData() instanceof ApiResponse) {
                if (data.getAction() != null) {
                    if (data.getAction().equals("userData")) {
                        if (((GetUserData) data.getData()).getCode() != null) {
                            // Either code on the user-data request ends the session through
                            // logoutForExpiredToken.
                            if (((GetUserData) data.getData()).getCode().equals("U007") || ((GetUserData) data.getData()).getCode().equals("U008")) {
                                logoutForExpiredToken();
                                return;
                            }
                        }
                    } else if (data.getAction().equals("postLogin")) {
                        if (((PostLogin) data.getData()).getCode() != null) {
                            if (((PostLogin) data.getData()).getCode().equals("U007") || ((PostLogin) data.getData()).getCode().equals("U008")) {
                                changeDeviceHandled = false;
                                logoutForExpiredToken();
                                return;
                            }
                        }

                        // Code C002 on post-login ends the session through logoutForChangeDevice.
                        if (((PostLogin) data.getData()).getCode() != null) {
                            if (((PostLogin) data.getData()).getCode().equals("C002")) {
                                logoutForChangeDevice();
                                return;
                            }
                        }

                        changeDeviceHandled = false;
                    }
                }
            } else if (data.getData() != null && data.getData() instanceof ApiErrorResponse) {
                if (data.getAction() != null) {
                    if (data.getAction().equals("getPasses")) {
                        // Any code except ATAC001 shows an alert. Its text is the server's
                        // message, then the result's error when that is a String, then the generic
                        // message.
                        if (((ApiErrorResponse) data.getData()).getCode() != null && !((ApiErrorResponse) data.getData()).getCode().equals("ATAC001")) {
                            String errorMessage = getString(R.string.commons_generic_error_message);

                            if (((ApiErrorResponse) data.getData()).getMessage() != null) {
                                errorMessage = ((ApiErrorResponse) data.getData()).getMessage();
                            } else if (data.getError() != null) {
                                if (data.getError() instanceof String) {
                                    errorMessage = (String) data.getError();
                                }
                            }

                            showAlertDialog(getResources().getString(R.string.generic_dialog_title),
                                    errorMessage,
                                    true,
                                    getResources().getString(R.string.commons_ok),
                                    null, null, null, null, null);
                        } else {
                            // No code, or the code ATAC001, counts as an empty download: listeners
                            // get PassesDownloaded with null extras and no alert is shown.
                            HashMap<String, Object> extras2 = null;
                            Broadcaster.INSTANCE.send("Notification_PassesDownloaded", extras2);
                        }
                    } else if (data.getAction().equals("getConfig")) {
                        Broadcaster.INSTANCE.send("Notification_ConfigError", null);
                    } else if (data.getAction().equals("checkCreditCardPaymentStatus")) {
                        if (data.getData() != null) {
                            PurchaseTicket purchase = (PurchaseTicket) data.getData();

                            if (purchase.getPaymentStatus() != null) {
                                // A pending card payment is polled again after 3 s while retries
                                // remain. Once none remain, the check ends with the failure
                                // message.
                                if (purchase.getPaymentStatus().equalsIgnoreCase("pending")) {
                                    if (creditCardRetries > 0) {
                                        creditCardRetries--;
                                        new Handler().postDelayed(this::performCreditCardCheck, 3000);
                                    } else {
                                        dismissLoadingDialog();

                                        AppHelper.instance.clearPendingCreditCardPayment(this);

                                        HashMap<String, Object> extras2 = new HashMap<>();
                                        extras2.put("message", getResources().getString(R.string.purchase_alert_ko_title));

                                        Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingCreditCardTransaction", extras2);
                                    }
                                } else if (purchase.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                    dismissLoadingDialog();

                                    AppHelper.instance.clearPendingCreditCardPayment(this);

                                    HashMap<String, Object> extras2 = new HashMap<>();
                                    extras2.put("message", getResources().getString(R.string.purchase_alert_canceled_title));

                                    Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingCreditCardTransaction", extras2);
                                }
                            }
                        }
                    } else if (data.getAction().equals("checkSatispayPaymentStatus")) {
                        if (data.getData() != null) {
                            PurchaseTicket purchase = (PurchaseTicket) data.getData();

                            if (purchase.getPaymentStatus() != null) {
                                // Same retry scheme as the card check, driven by satispayRetries
                                // and pollSatispayPayment.
                                if (purchase.getPaymentStatus().equalsIgnoreCase("pending")) {
                                    if (satispayRetries > 0) {
                                        satispayRetries--;
                                        new Handler().postDelayed(this::pollSatispayPayment, 3000);
                                    } else {
                                        dismissLoadingDialog();

                                        AppHelper.instance.clearPendingSatispayPayment(this);

                                        HashMap<String, Object> extras2 = new HashMap<>();
                                        extras2.put("message", getResources().getString(R.string.purchase_alert_ko_title));

                                        Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingSatispayTransaction", extras2);
                                    }
                                } else if (purchase.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                    dismissLoadingDialog();

                                    AppHelper.instance.clearPendingSatispayPayment(this);

                                    HashMap<String, Object> extras2 = new HashMap<>();
                                    extras2.put("message", getResources().getString(R.string.purchase_alert_canceled_title));

                                    Broadcaster.INSTANCE.send("Notification_CompletedProcessingPendingSatispayTransaction", extras2);
                                }
                            }
                        }
                    } else if (data.getAction().equals("getPurchasedTickets")) {
                        // A failed ticket download alerts only once for each pending download.
                        if (ticketsDownloadPending) {
                            ticketsDownloadPending = false;
                            showAlertDialog(null, getResources().getString(R.string.wallet_load_ticket_list_error), true, getResources().getString(R.string.adialog_ok), null, null, null, null, null);
                        }
                    }
                }
            }
        } else {
            // Reached when a result carries no data (the request failed). getAction() must be
            // non-null here; getConfig and pingCheck react.
            if (data.getAction().equals("getConfig")) {
                // A failed configuration request is reported to listeners as ConfigError.
                Broadcaster.INSTANCE.send("Notification_ConfigError", null);
            } else if (data.getAction().equals("pingCheck")) {
                // A failed ping counts toward the round. Alone it never sets the app online, so
                // the round waits for the 15 s timeout.
                pingFailures++;
                evaluateConnection();
            }
        }
    }

    /**
     * Shows a waiting push. With a URL or invoice id it uses a two-button dialog whose details
     * button opens the target; otherwise a plain alert. A missing title falls back to
     * new_fine_dialog_title. It shows only when no alert is up and the activity is in the
     * foreground, but the fields are cleared either way, so a push that could not be shown is
     * dropped.
     */
    void showPendingPush() {
        if (!isShowingAlertDialog() && !inBackground) {
            if (mPushTitle != null || mPushBody != null || mPushUrl != null || mPushInvoiceId != null) {
                Log.d(TAG, "CAN SHOW");

                boolean simpleAlert = false;

                if (mPushUrl != null && !mPushUrl.equals("")) {
                    if (mPushTitle == null || mPushTitle.length() == 0) {
                        mPushTitle = getResources().getString(R.string.new_fine_dialog_title);
                    }

                    Log.d(TAG, "MSG_NEW_ITEM - Open a push URL : " + mPushUrl);
                } else if (mPushInvoiceId != null && !mPushInvoiceId.equals("")) {
                    if (mPushTitle == null || mPushTitle.length() == 0) {
                        mPushTitle = getResources().getString(R.string.new_fine_dialog_title);
                    }

                    Log.d(TAG, "MSG_NEW_ITEM - Open a push Invoice : " + mPushInvoiceId);
                } else {
                    if (mPushTitle == null || mPushTitle.length() == 0) {
                        mPushTitle = getResources().getString(R.string.new_fine_dialog_title);
                    }

                    Log.d(TAG, "Simple alert");
                    simpleAlert = true;
                }

                // The lambdas get copies because the fields are cleared below, before the UI
                // thread runs them.
                String pTitle = mPushTitle, pBody = mPushBody, pUrl = mPushUrl, pInvoiceId = mPushInvoiceId;

                if (simpleAlert) {
                    runOnUiThread(() -> showSimpleAlert(pTitle, pBody));

                } else {
                    runOnUiThread(() -> showPushDialog(pTitle, pBody, pUrl, pInvoiceId));
                }
            }
        }

        mPushTitle = null;
        mPushInvoiceId = null;
        mPushBody = null;
        mPushUrl = null;
    }

    /**
     * Records focus. The first focus after a pending start runs onPendingStart once.
     */
    void setFocusReady(boolean focusReady) {
        hasFocus = focusReady;

        if (hasFocus && pendingStart) {
            pendingStart = false;
            onPendingStart();
        }
    }

    /**
     * Records the intent as the start intent. It takes the push extras title, body, invoice_id and
     * url only when no push is already waiting, so one set by the ShowPush broadcast is not
     * overwritten.
     */
    protected void handleStartIntent(Intent intent) {
        setStartIntent(intent);

        if (mPushTitle == null && mPushBody == null && mPushInvoiceId == null && mPushUrl == null) {
            mPushTitle = intent.getStringExtra("title");
            mPushBody = intent.getStringExtra("body");
            mPushInvoiceId = intent.getStringExtra("invoice_id");
            mPushUrl = intent.getStringExtra("url");
        }

        Log.d(TAG, "Push title is " + mPushTitle);
    }

    /**
     * Registered on the application context in onCreate for connectivity and Wi-Fi state changes.
     * Changes arriving while a connection test is running are ignored.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!connectionTestRunning) {
                Log.i(TAG, "RECEIVED CONNECTIVITY CHANGE");

                onConnectivityChanged(context);
            }
        }
    }

    /**
     * Rebuilds the retained items from freshly reset sections and keeps the selection on the same
     * section id. When the adapter is missing or empty, the drawer items and adapter are built
     * first.
     */
    public void syncDrawerSelection() {
        if (drawerAdapter == null || drawerAdapter.isEmpty()) {
            initDrawerItems();
            rebuildDrawerAdapter();
        }

        if (drawerAdapter.getCount() > selectedPosition) {
            SectionItem selectionItem = (SectionItem) drawerAdapter.getItem(selectedPosition);

            ArrayList currentItems = buildSectionItems(getSections(true), null);

            drawerItemsHolder.setItems(currentItems);

            Iterator i = currentItems.iterator();
            boolean found = false;
            int pos = -1;

            // Finds the old selected id in the rebuilt list. For example, tickets at position 3
            // moves to 2 when a section before it was dropped. When the id is gone,
            // selectedPosition keeps its old value.
            while (i.hasNext() && !found) {
                ++pos;

                SectionItem checkedItem = (SectionItem) i.next();

                if (checkedItem.sectionId.equals(selectionItem.sectionId)) {
                    selectedPosition = pos;
                    found = true;
                }
            }
        }
    }

    /**
     * A headless fragment kept across configuration changes by setRetainInstance, holding the
     * drawer items. onCreate looks it up by the tag drawerItemsStorage before creating a new one.
     */
    public static class DrawerItemsFragment extends Fragment {
        private ArrayList items;

        public ArrayList getItems() {
            return items;
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }
    }

    /**
     * The result arrives as userData, which stores the user, saves its id and refreshes the
     * drawer.
     */
    protected void fetchUserData() {
        if (mViewModel != null) {
            mViewModel.request("userData", GetUserData.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
        }
    }

    /**
     * Maps sections of the seven drawer types to SectionItems, skipping any other type, and
     * localizes titles through AppHelper. Folders start collapsed. Both calls in this class pass a
     * null parent, so every item is top level.
     */
    protected ArrayList buildSectionItems(ArrayList copySections, SectionItem parent) {
        if (copySections == null) {
            return new ArrayList();
        }

        ArrayList currentSections = new ArrayList();

        for (int i = 0; i < copySections.size(); i++) {
            Log.d(TAG, "Checking section " + copySections.get(i));
            Section jsonItem = (Section) copySections.get(i);

            SectionType type = jsonItem.getSectionType();

            if (type == SectionType.WEBVIEW || type == SectionType.LINK || type == SectionType.FOLDER || type == SectionType.CUSTOM_SECTION || type == SectionType.CREDITS || type == SectionType.ACTION || type == SectionType.SHARE) {
                SectionItem item = new SectionItem();
                item.sectionId = jsonItem.getId();

                if (jsonItem.getColor() != null) {
                    item.color = jsonItem.getColor();
                }

                if (jsonItem.getImage() != null) {
                    item.imageUrl = jsonItem.getImage();
                }

                item.title = AppHelper.instance.localizeTitle(this, jsonItem.getTitle());
                item.parentItem = parent;

                if (type == SectionType.FOLDER) {
                    item.folder = 1;
                    item.collapsed = 1;
                } else {
                    item.folder = 0;
                    item.collapsed = 0;
                }

                currentSections.add(item);
            }
        }

        return currentSections;
    }

    /**
     * Asks for the in-app review flow at most once per session. SD_AlreadyShownReviewSheet is set
     * before the request, so repeat calls do nothing even if the request fails.
     */
    protected void requestInAppReview() {
        SessionData sessionData = SessionData.INSTANCE;
        if (sessionData.get("SD_AlreadyShownReviewSheet") == null) {
            sessionData.set("SD_AlreadyShownReviewSheet", true, false);

            reviewManager = ReviewManagerFactory.create(this);

            Task request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(this::onReviewInfoReceived);
        }
    }

    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;

    /**
     * A failed request ends quietly; on success the review flow is launched over this activity.
     */
    private void onReviewInfoReceived(Task task) {
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();

            reviewManager.launchReviewFlow(this, reviewInfo);
        }
    }

    public void initDrawerItems() {
        // Items are built only when the retained holder has none (or none yet, before the
        // configuration's menu arrived), so after recreation the stored items, including folder
        // collapse state, are reused.
        if (drawerItemsHolder != null && (drawerItemsHolder.getItems() == null || drawerItemsHolder.getItems().isEmpty())) {
            Log.i(TAG, "initDrawerItems..");

            ArrayList sectionItems = getSections(true);

            if (sectionItems == null) {
                AppHelper.instance.reloadSections();
            }

            Log.i(TAG, "root sections count = " + sectionItems.size());
            drawerItemsHolder.setItems(buildSectionItems(sectionItems, null));
        } else {
            Log.i(TAG, "Drawer Items already called");
        }
    }

    /**
     * Empty hook, called from onCreate after the toolbar and drawer are set up.
     */
    void setupContent() {

    }

    /**
     * Builds the adapter, then a drawer toggle that swaps the title: the app title while the
     * drawer is open, the section title once it closes. The drawer indicator is replaced by the
     * back arrow, and clicking the arrow opens or closes the drawer.
     */
    protected void setupDrawer() {
        HomeActivity self = this;

        rebuildDrawerAdapter();

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                Log.d(TAG, "User has closed the menu on his own");

                getSupportActionBar().setTitle(currentTitle);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Log.d(TAG, "User has opened the menu on his own");

                // Only an opening the user made records drawer_menu_learnt in user_data.
                if (!drawerAutoOpen) {
                    PrefsHelper.INSTANCE.write(self, "user_data", "drawer_menu_learnt", true);
                }

                drawerAutoOpen = false;
                getSupportActionBar().setTitle(appTitle);
                supportInvalidateOptionsMenu();
            }
        };

        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.arrow_back);
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });

        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Creates a fresh SectionAdapter from the retained items and wraps it for the list. The user
     * header is added when a user is in session and removed when none is. Null items give an empty
     * menu.
     */
    protected void rebuildDrawerAdapter() {
        SectionItem[] objects;

        if (drawerItemsHolder.getItems() == null) {
            objects = new SectionItem[]{};
        } else {
            ArrayList items = drawerItemsHolder.getItems();

            if (SessionData.INSTANCE.get("SD_LoggedUser") != null) {
                addUserHeader();
            } else {
                if (headerView != null) {
                    drawerList.removeHeaderView(headerView);
                    headerView = null;
                }
            }

            objects = (SectionItem[]) items.toArray(new SectionItem[items.size()]);
        }

        drawerAdapter = new SectionAdapter(this, R.layout.drawer_menu_row, objects, new DrawerItemClickListener());
        drawerList.setAdapter(new HeaderViewListAdapter(null, null, drawerAdapter));
    }

    /**
     * Inflates the header only while none exists and registers it as not selectable. The card
     * shows the name and surname separated by a space, and shows the private_email text instead of
     * the address when the user's email is private.
     */
    private void addUserHeader() {
        User loggedInUser = (User) SessionData.INSTANCE.get("SD_LoggedUser");
        if (headerView == null && loggedInUser != null) {
            headerView = getLayoutInflater().inflate(R.layout.drawer_menu_header, null);
            drawerList.addHeaderView(headerView, null, false);

            TextView userNameView = (TextView) headerView.findViewById(R.id.user_card_user_name);
            TextView userEmailView = (TextView) headerView.findViewById(R.id.user_card_user_email);

            userNameView.setText(String.format("%s %s", loggedInUser.getName(), loggedInUser.getSurname()));

            if (loggedInUser.isPrivateEmail()) {
                userEmailView.setText(getResources().getString(R.string.private_email));
            } else {
                userEmailView.setText(loggedInUser.getEmail());
            }
        }
    }

    /**
     * Puts XAO-DEVICE-ID into AppHelper's shared headers for this and later requests, then posts
     * device_id to fetch the configuration and arms the 15 s home timer.
     */
    protected void fetchConfig() {

        AppHelper appHelper = AppHelper.instance;
        String deviceId = appHelper.getDeviceId(this);

        appHelper.getHeaders().put("XAO-DEVICE-ID", deviceId);

        HashMap extras = new HashMap<>();
        extras.put("device_id", deviceId);

        mViewModel.request("getConfig", Config.class, ResponseType.JSON, extras, HTTPMethod.POST, "ticketappy", false, null, null);

        startHomeTimer();
    }

    /**
     * Judges a ping round after each answer. A concluded round only has its counters reset once
     * every request has answered. A running round, once every request has answered, goes online
     * when it has at least one success. For example, 1 request and 1 success with no time checks
     * set the app online, dismiss the dialog and conclude the round; 1 request and 1 failure
     * change nothing.
     */
    void evaluateConnection() {
        if (connectionTestDone) {
            if (pingRequests <= pingFailures + pingSuccesses && timeRequests <= timeFailures + timeSuccesses) {
                Log.i(TAG, "RESETTING...");

                pingRequests = 0;
                pingSuccesses = 0;
                pingFailures = 0;

                timeRequests = 0;
                timeSuccesses = 0;
                timeFailures = 0;
            }
        } else if (pingRequests <= pingFailures + pingSuccesses && timeRequests <= timeFailures + timeSuccesses) {
            Log.i(TAG, "CHECKING CONNECTION...");

            if (pingRequests <= (pingFailures + pingSuccesses) && (timeRequests <= timeFailures + timeSuccesses)) {
                // Going online needs at least one successful ping and, when the round asked for the
                // time, at least one successful time check in the same round.
                if ((pingSuccesses > 0) && (timeSuccesses > 0 || timeRequests == 0)) {
                    Log.i(TAG, "CONNECTION OK!");

                    AppHelper.instance.setOffline(false);

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    onConnectionOk();

                    pingRequests = 0;
                    pingSuccesses = 0;
                    pingFailures = 0;

                    timeRequests = 0;
                    timeSuccesses = 0;
                    timeFailures = 0;

                    if (!connectionTestDone) {
                        if (connectionHandler != null) {
                            connectionHandler.removeCallbacks(connectionTimeoutRunnable);
                        }

                        connectionHandler = null;
                        connectionTimeoutRunnable = null;

                        connectionTestDone = true;
                    }
                }
            }
        } else {
            Log.i(TAG, "STILL CHECKING...");

            Log.i(TAG, "PING: REQUESTS " + pingRequests + ", SUCCESS " + pingSuccesses + ", FAILED " + pingFailures);
            Log.i(TAG, "TIME: REQUESTS " + timeRequests + ", SUCCESS " + timeSuccesses + ", FAILED " + timeFailures);
        }
    }

    void clearRecycleVisible() {
        recycleVisible = false;
    }

    /**
     * Returns the cached section list, rebuilding it from SD_Sections when none exists or reset is
     * true. The section with id recycle is kept only when recycleVisible is set, the account is
     * unlocked, the current city is the special-cased one and the recycle_conferment_enabled
     * preference is true.
     */
    public ArrayList getSections(boolean reset) {
        if (sections == null || reset) {
            ArrayList currentSections = (ArrayList) SessionData.INSTANCE.get("SD_Sections");
            sections = new ArrayList<Section>();

            if (currentSections != null) {
                for (int i = 0; i < currentSections.size(); i++) {
                    Section section = (Section) currentSections.get(i);
                    if (section.getId().equals("recycle")) {
                        if (!recycleVisible || accountLocked || !currentCity.getName().equals("Atac") || !section.getId().equals("recycle")) {
                            continue;
                        } else if (!PrefsHelper.INSTANCE.read(this, "recycle_conferment_enabled", "recycle_conferment_enabled", false)) {
                            continue;
                        }
                    }
                    sections.add(section);
                }
            }
        }
        return sections;
    }

    @Override
    public void onBackStackChanged() {
        Log.i(TAG, "onBackStackChanged");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle is told about configuration changes so it can update its state.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Wires the screen in order: ViewModel and observer, current city, stored tokens as request
     * headers, retained drawer items, start-intent flags, toolbar, drawer, result launcher,
     * broadcast observers and connectivity receiver. It ends with continueLogin.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreate!");

        if (mViewModel == null) {
            mViewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }

        // observeForever is not bound to the lifecycle, so loginObserver must be removed by hand
        // on every path that ends this activity.
        mViewModel.getResult().observeForever(loginObserver);

        currentCity = AppHelper.instance.getCurrentCity(this);

        // currentCity is read from AppHelper before this call, and the header map is filled right
        // after it.
        AppHelper.instance.initialize();

        setContentView(R.layout.activity_main);

        currentTitle = appTitle = getTitle();

        PrefsHelper prefsHelper = PrefsHelper.INSTANCE;
        String token = prefsHelper.read(this, "user_data", "LOGIN_TOKEN", null);
        String fbToken = prefsHelper.read(this, "user_data", "FB_LOGIN_TOKEN", null);

        // Stored login tokens become request headers. The Facebook app id header is sent only
        // together with a Facebook token.
        if (token != null && token.length() > 0) {
            AppHelper.instance.getHeaders().put("XAO-TOKEN", token);
        }

        if (fbToken != null && fbToken.length() > 0) {
            AppHelper.instance.getHeaders().put("XAO-FB-TOKEN", fbToken);
            AppHelper.instance.getHeaders().put("XAO-FB-APPID", getResources().getString(R.string.facebook_app_key));
        }

        currentAccessToken = AccessToken.getCurrentAccessToken();

        // The token tracker exists only when a valid Facebook access token is present. It copies
        // each refreshed token into the header and into user_data.
        if (currentAccessToken != null && (!currentAccessToken.isExpired())) {
            facebookCallbackManager = CallbackManager.Factory.create();

            HomeActivity self = this;

            accessTokenTracker = new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    // Set the access token using
                    // currentAccessToken when it's loaded or set.

                    if (currentAccessToken != null) {
                        AppHelper.instance.getHeaders().put("XAO-FB-TOKEN", currentAccessToken.getToken());

                        PrefsHelper.INSTANCE.write(self, "user_data", "FB_LOGIN_TOKEN", currentAccessToken.getToken());
                    }
                }
            };
        }

        sessionMap = new HashMap();

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the retained holder is found by its tag; otherwise a new one is added
        // through a commit.
        drawerItemsHolder = (DrawerItemsFragment) fm.findFragmentByTag("drawerItemsStorage");

        if (drawerItemsHolder == null) {
            Log.i(TAG, "Items Storage is NULL");

            // add the fragment
            drawerItemsHolder = new DrawerItemsFragment();
            fm.beginTransaction().add(drawerItemsHolder, "drawerItemsStorage").commit();
        }

        // Runs once the holder is set, because initDrawerItems stores the items on it.
        initDrawerItems();

        if (getIntent().getExtras() == null) {
            Log.d(TAG, "Intent Extras are NULL");
        } else {
            Log.d(TAG, "Intent Extras are NOT NULL");

            setStartIntent(getIntent());

            if (startIntentAction != null) {
                Log.i(TAG, "mStartIntentAction is NOT NULL");
            } else {
                Log.i(TAG, "mStartIntentAction is NULL");
            }

            // Two optional boolean extras steer the login flow: one lets the change-device request
            // screen open once, the other asks for a city refresh after login.
            if (startIntentExtras.containsKey("canShowChangeDeviceRequest")) {
                Log.d(TAG, "CAN SHOW CHANGE DEVICE");

                mCanShowChangeDeviceRequest = startIntentExtras.getBoolean("canShowChangeDeviceRequest");
            }

            if (startIntentExtras.containsKey("mustUpdateCityDetails")) {
                Log.d(TAG, "MUST UPDATE CITY DETAILS");

                mustUpdateCityDetails = startIntentExtras.getBoolean("mustUpdateCityDetails");
            }
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customToolbar = layoutInflater.inflate(R.layout.s_toolbar_light, null);

        titleView = (TextView) customToolbar.findViewById(R.id.toolbar_title);

        titleView.setText(getTitle());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_back));
        toolbar.setLogo(getResources().getDrawable(R.drawable.s_ic_logo));
        toolbar.setVisibility(View.VISIBLE);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setupDrawer needs drawerLayout, drawerList and the toolbar, all assigned above.
        setupDrawer();

        progressBar = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_bar);

        // Remove default padding
        toolbar.setContentInsetsAbsolute(0, 0);

        setupContent();

        Log.d(TAG, "savedInstanceState IS NULL");

        // Set on every create, so the next onResume picks the first section.
        needsFirstSection = true;

        HomeActivity self = this;

        // An activity result launcher must be registered before the activity reaches STARTED, and
        // registering it in onCreate satisfies that.
        changeDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                self.onChangeDeviceResult(result);
            }
        });

        // These nine notifications reach onReceiveBroadcast. onDestroy removes the activity from
        // every one of them.
        Broadcaster.INSTANCE.addObserver("Notification_TicketActivated", this);
        Broadcaster.INSTANCE.addObserver("Notification_PerformPostLogin", this);
        Broadcaster.INSTANCE.addObserver("Notification_TimestampError", this);
        Broadcaster.INSTANCE.addObserver("Notification_SaveFCMToken", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowErrorDialog", this);
        Broadcaster.INSTANCE.addObserver("Notification_ChangeDeviceClosed", this);
        Broadcaster.INSTANCE.addObserver("Notification_OtherDeviceCanceled", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowPush", this);
        Broadcaster.INSTANCE.addObserver("Notification_CityChanged", this);

        IntentFilter f = new IntentFilter();

        f.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        f.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        connectivityReceiver = new ConnectivityReceiver();
        // Registered on the application context, so onDestroy unregisters it on the same context.
        getApplicationContext().registerReceiver(connectivityReceiver, f);

        continueLogin();
    }

    /**
     * Stops the token tracker, the home and connection timers and the connectivity receiver. It
     * then removes the forever-observer, clears the ViewModelStore, so a recreated activity gets a
     * new ApiViewModel, and drops every Broadcaster registration.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "On Destroy");

        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }

        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);

            timerHandler = null;
            timerRunnable = null;
        }

        if (connectionTimerHandler != null) {
            connectionTimerHandler.removeCallbacks(connectionTimerRunnable);

            connectionTimerHandler = null;
            connectionTimerRunnable = null;
        }

        if (connectivityReceiver != null) {
            getApplicationContext().unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        mViewModel.getResult().removeObserver(loginObserver);

        getViewModelStore().clear();

        Broadcaster.INSTANCE.removeObserver(this);

        super.onDestroy();
    }

    /**
     * A new intent may carry a push. When firstFragmentName is set, that fragment replaces the
     * content with firstFragmentArgs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getAction() != null) {
            Log.d(TAG, "ON NEW INTENT.. action is = " + intent.getAction());
        } else {
            Log.d(TAG, "ON NEW INTENT.. action is NULL");
        }

        handleStartIntent(intent);

        if (firstFragmentName != null) {
            Log.i(TAG, "On NEW INTENT mFirstFragmentName NOT NULL = " + firstFragmentName);

            Fragment firstFragment = createFragmentByName(firstFragmentName);

            replaceFragmentWithArgs(firstFragment, firstFragmentArgs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the home button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null intent resets the action to an empty string and the extras to null.
     */
    protected void setStartIntent(Intent intent) {
        if (intent != null) {
            startIntent = intent;
            startIntentAction = intent.getAction();
            startIntentExtras = intent.getExtras();
        } else {
            startIntent = null;
            startIntentAction = "";
            startIntentExtras = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "On Pause");
        // Stops connection timers from being scheduled while paused and stops the badge pulse,
        // which onResume restarts.
        resumed = false;

        if (badgeAnimator != null) {
            badgeAnimator.cancel();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the toggle after the restored drawer state has been applied.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the drawer is open, every menu item except the timestamp error action is hidden.
        boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() != R.id.action_show_timestamp_error) {
                item.setVisible(!drawerOpen);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the Broadcaster notifications this activity observes. Each command maps to one
     * reaction on this screen.
     */
    @Override
    public void onReceiveBroadcast(String command, HashMap extras) {
        switch (command) {
            case "Notification_CityChanged":
                Log.i(TAG, "RECEIVED CITY CHANGED NOTIFICATION..");

                // Finishes this screen when the city picker had been opened, removing the
                // forever-observer first.
                if (cityPickerOpened) {
                    Log.i(TAG, "GONNA DISMISS THIS..");

                    mViewModel.getResult().removeObserver(loginObserver);
                    finish();
                } else {
                    Log.i(TAG, "BUT DIDN'T PROCESS IT..");
                }

                break;
            // Marks the app offline, starts a new counting round and schedules the 60 s probe.
            case "Notification_PingActivationTimeout":
                AppHelper.instance.setOffline(true);

                pingRequests = 0;
                pingSuccesses = 0;
                pingFailures = 0;

                timeRequests = 0;
                timeSuccesses = 0;
                timeFailures = 0;

                startConnectionTimer();

                break;
            case "Notification_ShowErrorDialog":
                if (extras == null || extras.get("error_message") == null || !(extras.get("error_message") instanceof String)) {
                    return;
                }

                String errorMessage = (String) extras.get("error_message");

                showAlertDialog(getResources().getString(R.string.generic_dialog_title), errorMessage, true, getResources().getString(R.string.adialog_ok), null, null, null, null, null);

                break;
            case "Notification_SaveFCMToken":
                registerFcmToken();
                break;
            case "Notification_ShowPush":
                if (extras != null) {
                    mPushTitle = (String) extras.get("title");
                    mPushBody = (String) extras.get("body");
                    mPushInvoiceId = (String) extras.get("invoice_id");
                    mPushUrl = (String) extras.get("url");

                    Log.d(TAG, "Push title is " + mPushTitle);

                    showPendingPush();
                }
                break;
            case "Notification_PerformPostLogin":
                // Skipped while post-login is disabled or paused, or while a postLogin request is
                // already in flight, so two post-logins never overlap.
                if (postLoginDisabled || (postLoginPaused) || APIClient.INSTANCE.isPerformingAction("postLogin")) {
                    if (APIClient.INSTANCE.isPerformingAction("postLogin")) {
                        Log.d(TAG, "Already performing post login");
                    }

                    return;
                }

                Log.d(TAG, "Eseguo il post login di ritorno dal background");

                // Returning from the background repeats the startup order: configuration first
                // when it never loaded, otherwise post-login only.
                if (!configLoaded) {
                    fetchConfig();
                } else {
                    sendPostLogin();
                }

                break;
            case "Notification_TicketActivated":
                ticketActivated = true;
                break;
            case "Notification_OtherDeviceCanceled":
                Broadcaster.INSTANCE.send("Notification_CancelChangeDevice", null);

                // The cancel broadcast goes out first; the alert follows 700 ms later on the main
                // looper.
                new Handler(Looper.getMainLooper()).postDelayed(this::showOtherDeviceCanceledAlert, 700);

                break;
            case "Notification_ChangeDeviceClosed":
                changeDeviceShowing = false;
                break;
            case "Notification_TimestampError":
                openTimestampErrorScreen();
                break;
        }
    }

    /**
     * Resumes state and may pick the first section. It handles an unconsumed start intent once,
     * then performs a pending logout or shows a waiting push.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "On Resume");

        resumed = true;

        inBackground = false;

        // Set on every resume, so a later CityChanged broadcast finishes this activity.
        cityPickerOpened = true;

        if (badgeAnimator != null) {
            badgeAnimator.start();
        }

        if (drawerList != null) {
            // Redraws the drawer so badges and the selection reflect changes made while the screen
            // was away.
            drawerAdapter.notifyDataSetChanged();
        }

        // An activity relaunched from recents, or whose intent was already handled, does not handle
        // its old intent again, so an old push is not replayed.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Log.i(TAG, ":: Activity  STARTED FROM HISTORY or INTENT  CONSUMED");
        } else {
            Log.i(TAG, ":: Activity NOT STARTED FROM HISTORY and INTENT NOT CONSUMED");

            handleStartIntent(getIntent());
            // Adding the flag to the stored intent marks it as handled for later resumes.
            getIntent().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        }

        if (firstFragmentName != null) {
            Fragment firstFragment = createFragmentByName(firstFragmentName);
            replaceFragmentWithArgs(firstFragment, firstFragmentArgs);
        } else if (needsFirstSection) {
            if (startSection == null) {
                Log.d(TAG, "mFirstFragment IS NULL so set as 0");

                startSection = 0;
            }

            Log.d(TAG, "selectDrawerItem = " + startSection);
            Log.d(TAG, "Set first fragment");

            // The first section is selected once, with the start intent's extras as its arguments;
            // without sections yet, once the configuration's menu arrives.
            selectSection(startSection, startIntentExtras);

            needsFirstSection = getSections(false).isEmpty();
        }

        // Set by a change-device result that asked for the login screen.
        if (mustShowLoginOnResume) {
            mustShowLoginOnResume = false;
            logout(true);
        }

        // Pushes that arrive before login completes wait until login has completed.
        if (loginCompleted) {
            showPendingPush();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the state is saved, so later fragment swaps and push dialogs wait for
        // onResume.
        inBackground = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Requests the ticket list from the current city's endpoint. Nothing is sent without a city or
     * when the endpoint is empty.
     */
    void fetchPurchasedTickets() {
        if (mViewModel != null && currentCity != null) {
            if (!currentCity.getEndpoint().isEmpty()) {
                mViewModel.request("getPurchasedTickets", GetPurchasedTickets.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, currentCity.getEndpoint());
            }
        }
    }

    /**
     * Requests passes from the current city's endpoint. The result is stored and compared in
     * handleApiResponse under getPasses.
     */
    void fetchPasses() {
        if (mViewModel != null && currentCity != null) {
            if (!currentCity.getEndpoint().isEmpty()) {
                mViewModel.request("getPasses", GetPasses.class, ResponseType.JSON, null, HTTPMethod.GET, "ticketappy", false, null, currentCity.getEndpoint());
            }
        }
    }

    /**
     * Tints the toolbar image white and makes its layout open the city picker.
     */
    void setupToolbarIcon(Drawable drawable) {
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.toolbar_image);
        imageView.setImageDrawable(drawable);
        Drawable mDrawable = DrawableCompat.wrap(imageView.getDrawable());
        DrawableCompat.setTint(mDrawable, Color.WHITE);

        LinearLayout parentImageV = (LinearLayout) toolbar.findViewById(R.id.toolbar_image_layout);
        parentImageV.setOnClickListener(v -> onSwitchCityClicked(v));
    }

    /**
     * Opens the city picker and sets cityPickerOpened, so the CityChanged broadcast that follows
     * finishes this screen.
     */
    void openCitySelection() {
        cityPickerOpened = true;

        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setClassName("it.norrezo.android.ticketappy",
                "it.norrezo.android.ticketappy.CitySelectionActivity");

        startActivity(intent);
    }

    /**
     * Writes the title into the custom toolbar view and keeps it to restore when the drawer
     * closes.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        titleView.setText(title);
    }

    void refreshHome() {
        onHomeRefresh(false);
    }

    /**
     * Empty hook that refreshHome calls with fromTimer false.
     */
    void onHomeRefresh(boolean fromTimer) {

    }

    /**
     * Replaces any pending probe with one that runs onConnectionTimerExpired after 60 s. Nothing
     * is scheduled while the activity is not resumed.
     */
    void startConnectionTimer() {
        if (!resumed) {
            return;
        }

        if (connectionTimerHandler != null) {
            connectionTimerHandler.removeCallbacks(connectionTimerRunnable);

            connectionTimerHandler = null;
            connectionTimerRunnable = null;
        }

        Log.i(TAG, "STARTING CONNECTION TEST TIMER");

        connectionTimerHandler = new Handler();
        connectionTimerRunnable = this::onConnectionTimerExpired;

        connectionTimerHandler.postDelayed(connectionTimerRunnable, 60000);
    }

    public void showActiveTickets(View view) {
        // Opens the active tickets screen only while the ticket badge is visible.
        if (ticketCountView.getVisibility() == View.VISIBLE) {
            Intent intent = new Intent();

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.setClassName("it.norrezo.android.ticketappy",
                    "it.norrezo.android.ticketappy.ActiveTicketsActivity");

            startActivity(intent);
        }
    }

    /**
     * Opens the active tickets screen automatically, once, when the badge is visible and no
     * payment of either kind is pending.
     */
    public void showActiveTicketsIfNeeded() {
        if (ticketCountView != null && ticketCountView.getVisibility() == View.VISIBLE) {
            if (!ticketActivated) {
                AppHelper appHelper = AppHelper.instance;
                Map satispay = appHelper.getPendingSatispayPayment(this);
                Map creditCard = appHelper.getPendingCreditCardPayment(this);

                if (satispay == null && creditCard == null) {
                    ticketActivated = true;

                    showActiveTickets(null);
                }
            }
        }
    }

    /**
     * Order matters: the selection is found again in the new sections before the adapter is
     * rebuilt from them.
     */
    protected void refreshDrawer() {
        syncDrawerSelection();

        rebuildDrawerAdapter();
    }

    private void showOtherDeviceCanceledAlert() {
        showAlertDialog(null, getResources().getString(R.string.change_device_request_canceled_message), true, getResources().getString(R.string.adialog_ok), null, null, null, null, null);
    }

    /**
     * Stops observing results, drops the token header, opens the login screen and finishes this
     * activity.
     */
    protected void openLoginScreen() {
        Log.d(TAG, "GONNA FINISH THIS...");

        mViewModel.getResult().removeObserver(loginObserver);

        AppHelper.instance.getHeaders().remove("XAO-TOKEN");

        Intent intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setClassName("it.norrezo.android.ticketappy",
                "it.norrezo.android.ticketappy.LoginActivity");

        startActivity(intent);

        finish();
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException when no app does.
     */
    public void openPushUrl(String pushUrl) {
        Log.d(TAG, "openPushUrl: " + pushUrl);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(pushUrl));
        startActivity(i);
    }

    private void onSwitchCityClicked(View v) {
        openCitySelection();
    }

    /**
     * Returns false in this class. When it is true, onHomeTimerExpired restarts the home timer
     * instead of going offline.
     */
    boolean isSessionRestored() {
        return false;
    }

    public Integer getSectionBadge(String param) {
        return null;
    }

    /**
     * Count 0 hides the badge and stops its pulse. Otherwise the text reads the count followed by
     * the singular label for 1 and the plural label for any other number, e.g. 3 with the plural
     * label.
     */
    public void updateTicketBadge(int count) {
        TextView badgeView = (TextView) findViewById(R.id.ticket_count);

        ticketCountView = badgeView;

        if (badgeView != null) {
            if (count == 0) {
                badgeView.setVisibility(View.GONE);

                if (badgeAnimator != null) {
                    badgeAnimator.cancel();
                    badgeAnimator = null;
                }
            } else {
                if (count != 1) {
                    badgeView.setText(String.format("%d %s", count, getResources().getString(R.string.tickets_badge_plural)));
                } else {
                    badgeView.setText(String.format("%d %s", count, getResources().getString(R.string.tickets_badge_singular)));
                }

                if (badgeAnimator == null) {
                    // The pulse fades alpha to 0.7 and back over 1 s, repeating without end. It is
                    // created once and reused until the count drops to 0.
                    PropertyValuesHolder propertyValuesHolder = PropertyValuesHolder.ofFloat("alpha", 0.7f);

                    badgeAnimator = ObjectAnimator.ofPropertyValuesHolder(ticketCountView, propertyValuesHolder);
                    badgeAnimator.setDuration(1000);
                    badgeAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    badgeAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    badgeAnimator.start();
                }

                ticketCountView.setVisibility(View.VISIBLE);
                showActiveTicketsIfNeeded();
            }
        }
    }

    protected void toggleFolder(int position) {
        // getChildAt counts the rows currently laid out, header rows first, so the first visible
        // position is subtracted from the adapter position plus the header count.
        RelativeLayout itemView = (RelativeLayout) drawerList.getChildAt(position + drawerList.getHeaderViewsCount() - drawerList.getFirstVisiblePosition());
        // For example, adapter position 3 with one header row and first visible position 2 selects
        // child 2.
        ImageView arrowView = (ImageView) itemView.findViewById(R.id.drawer_item_arrow);

        Animation animTranslate;

        // The collapsed flag flips at once. When the arrow's rotation ends, its image is swapped
        // and the list redrawn, and getView then hides or shows the folder's children.
        if (((SectionItem) drawerItemsHolder.getItems().get(position)).collapsed == 0) {
            Log.d(TAG, "CLOSE MENU!");

            ((SectionItem) drawerItemsHolder.getItems().get(position)).collapsed = 1;
            animTranslate = AnimationUtils.loadAnimation(appContext, R.anim.translate_rotation_right);

            animTranslate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    arrowView.setImageDrawable(getResources().getDrawable(R.drawable.s_arrow_right));
                    drawerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            Log.d(TAG, "OPEN MENU!");

            ((SectionItem) drawerItemsHolder.getItems().get(position)).collapsed = 0;
            animTranslate = AnimationUtils.loadAnimation(appContext, R.anim.translate_rotation_down);

            animTranslate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    arrowView.setImageDrawable(getResources().getDrawable(R.drawable.s_arrow_down));
                    drawerAdapter.notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        arrowView.startAnimation(animTranslate);
    }

    /**
     * The result arrives as postLogin, which checks the clock, change-device state, account lock
     * and user data.
     */
    void sendPostLogin() {
        mViewModel.request("postLogin", PostLogin.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
    }

    /**
     * Chooses the next login step: the configuration first if it has not loaded, since its handler
     * calls this again; otherwise post-login.
     */
    void continueLogin() {
        if (!configLoaded) {
            fetchConfig();
        } else {
            sendPostLogin();
        }
    }

    public void registerFcmToken() {
        // The token arrives asynchronously in onFcmTokenReceived.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenReceived);
    }

    private void onFcmTokenReceived(Task task) {
        if (task.isSuccessful()) {
            String fcmToken = (String) task.getResult();
            // A successful task with a null token throws NullPointerException here; a failed task
            // sends nothing.
            Objects.requireNonNull(fcmToken);

            HashMap params = new HashMap<>();
            params.put("token", fcmToken);

            mViewModel.request("saveFCMToken", SaveFCMToken.class, ResponseType.JSON, params, HTTPMethod.POST, "appyservices", false, null, null);
        }
    }

    /**
     * Always marks the change-device screen as closed. RESULT_OK can schedule a logout to the
     * login screen for the next resume. Canceled with data can ask the server to clear the change,
     * which leads to a new post-login, and can set mMustShowLoginView.
     */
    private void onChangeDeviceResult(ActivityResult activityResult) {
        changeDeviceShowing = false;

        Intent intent = activityResult.getData();

        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            loginSucceeded = true;

            if (intent != null && intent.getBooleanExtra("mMustShowLoginView", false)) {
                mustShowLoginOnResume = true;
                recycleVisible = false;
            }
        } else if (activityResult.getResultCode() == Activity.RESULT_CANCELED && intent != null) {
            if (intent.getBooleanExtra("mClearChangeDevice", false)) {
                mViewModel.request("clearChangeDevice", ClearChangeDevice.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
            }

            if (intent.getBooleanExtra("mMustShowLoginView", false)) {
                mMustShowLoginView = true;
            }
        }
    }

    private void onApiEvent(ApiResult data) {
        // The single entry point for every ApiViewModel result while loginObserver is attached.
        handleApiResponse(data);
    }

    void logout(boolean showLogin) {
        // A full logout: the SDK session and all stored data are cleared as well.
        clearSession(showLogin, false);
    }

    /**
     * Always sends the logout request, broadcasts UserLoggedOut, removes the session user, the
     * stored tokens and their headers, and refreshes the drawer. waitingForLogin true keeps stored
     * data and pending payments and skips the SDK logout. showLogin then opens the login screen
     * and finishes this one.
     */
    void clearSession(boolean showLogin, boolean waitingForLogin) {
        if (!waitingForLogin && APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
            Log.i(TAG, "ESEGUO IL LOGOUT su Atac");

            APIProvider.logOut();
            APIProvider.close();
        }

        recycleVisible = false;

        mViewModel.request("logout", Logout.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);

        Broadcaster.INSTANCE.send("Notification_UserLoggedOut", null);

        SessionData.INSTANCE.remove("SD_LoggedUser");

        if (!waitingForLogin) {
            AppHelper appHelper = AppHelper.instance;
            appHelper.clearUserData(this);
            appHelper.clearStoredData(this);
            appHelper.setLoginFlag(this, false);
            appHelper.clearPendingSatispayPayment(this);
            appHelper.clearPendingCreditCardPayment(this);
        }

        PrefsHelper.INSTANCE.remove(this, "user_data", "LOGIN_TOKEN");
        PrefsHelper.INSTANCE.remove(this, "user_data", "FB_LOGIN_TOKEN");

        AppHelper.instance.getHeaders().remove("XAO-TOKEN");
        AppHelper.instance.getHeaders().remove("XAO-FB-TOKEN");
        AppHelper.instance.getHeaders().remove("XAO-FB-APPID");

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        // The Facebook session is closed only when a valid access token exists.
        if (currentAccessToken != null && (!currentAccessToken.isExpired())) {
            LoginManager.getInstance().logOut();
        }

        refreshDrawer();

        if (showLogin) {
            openLoginScreen();
        }
    }
}
