/*
 * Shows the purchased tickets of one ticket type, given as the "ticket_info" argument, under a
 * collapsing header with the type's icon, price and optional details. On resume it gathers tickets
 * from the operator's store, keeps those matching the type, groups them as active, not activated
 * or expired, and feeds them to TicketListAdapter. A 1 s timer refreshes the active rows.
 * Broadcaster notifications drive reloads, purchase URLs, removal of expired tickets and the
 * purchase animation. That animation hands off through PurchaseAnimationListener,
 * PurchaseFinishListener and StrokeResetListener, and it sets the animating flag that
 * DetailsSheetBehavior checks to freeze header scrolling.
 */
package it.norrezo.android.ticketappy;

import animation.HeaderAnimator;
import animation.HeaderAnimation;

import app.model.ApiResult;
import status.TicketState;

import app.support.ApiViewModel;
import app.support.AppHelper;
import app.support.DeviceInfo;

import header.GuideTourBuilder;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import response.ApiErrorResponse;

import kotlin.Unit;

import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver;
import it.norrezo.android.appengine.library.configuration.APIItem;
import it.norrezo.android.appengine.library.configuration.ConfigurationManager;
import it.norrezo.android.ticketappy.model.AtacPass;
import it.norrezo.android.ticketappy.model.Pass;
import it.norrezo.android.ticketappy.model.Ticket;
import it.norrezo.android.ticketappy.model.api.HideTicket;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import modules.ticketManagerModule.TicketData.PurchasedTicket;

import sdk.APIProvider;

public class TicketListFragment extends Fragment implements BackButtonPressedListener, TicketListAdapter.OnItemClickListener, BroadcasterObserver, SessionDataKeyObserver {
    protected static String TAG = "TicketListFragment";
    /**
     * Static, so a single flag is shared by every instance of this fragment. onResume sets it and
     * onPause clears it, and broadcast handlers use it to decide whether to show dialogs, open
     * URLs or animate.
     */
    private static boolean visible = false;

    /**
     * Either an AtacPass or a Pass, read from the arguments in onCreateView. Most methods branch
     * on its runtime type and treat anything other than an AtacPass as a Pass.
     */
    protected Object ticketInfo;
    /**
     * Purchase data stored by onTicketPurchased and consumed once by handlePurchase, which sets it
     * back to null.
     */
    protected HashMap purchaseInfo;
    /**
     * Indexes in displayedTickets of the active tickets. Active tickets are added first, so these
     * are always 0 to n-1.
     */
    ArrayList activeTicketPositions;
    /**
     * True from the start of animatePurchase until the fade-in ends. While it is set,
     * DetailsSheetBehavior ignores scrolling and builds no header animation.
     */
    boolean animating;
    protected RecyclerView recyclerView;
    protected FrameLayout listContainer;
    protected TicketListAdapter adapter;
    ApiViewModel viewModel = null;

    private FrameLayout headerLayout;
    protected RelativeLayout buyContainer;
    protected Button buyButton;
    protected RelativeLayout noTicketView;

    /**
     * offsetStart and offsetEnd are the header's expanded and collapsed heights in pixels (150 dp
     * and 80 dp). Their difference is the collapse distance.
     */
    private int offsetStart;
    private int offsetEnd;
    /**
     * strokeWidth is the ring width used once tickets exist (4 dp); initialStrokeWidth is the
     * width for an empty list (2 dp). Both are in pixels.
     */
    protected int strokeWidth;
    protected int initialStrokeWidth;

    /**
     * Last collapse progress computed by DetailsSheetBehavior.scrollTo, running from 0 to 1. The
     * scroll listener uses it to snap the header when scrolling stops.
     */
    private double scrollProgress;
    private int margin;
    private int cardHeight;
    private int minWidth;
    /**
     * Tracks whether noTicketView is shown, so that showNoTicketView and hideNoTicketView only
     * touch the view when the state actually changes.
     */
    boolean noTicketViewShown;

    private DetailsSheetBehavior detailsSheet;
    private ScrollView detailsScrollView;
    /**
     * True from showDetails until the reverse fade in backButtonPressed ends; it makes the back
     * button close the details instead of leaving.
     */
    private boolean detailsShown;
    private String detailsUrl;

    protected ArrayList purchasedTickets;
    protected ArrayList displayedTickets;
    private Handler timerHandler;
    private final int timerInterval = 1000;
    Runnable timerRunnable;

    /**
     * Set for the whole of loadTickets so that refreshActiveTickets skips refreshes while the
     * lists and positions are being rebuilt.
     */
    private boolean updatingTickets = false;

    public TicketListFragment() {
        super();
        Log.d(TAG, "TicketListFragment Constructor");
    }

    // use runnable to refresh active tickets expiration time
    private void refreshActiveTickets() {
        // Each tick refreshes only the active rows, by their stored positions in section 0. The
        // expired and inactive rows have no countdown to update.
        if (activeTicketPositions.size() > 0 && adapter != null && !updatingTickets) {
            for (int i = 0; i < activeTicketPositions.size(); i++) {
                adapter.refreshItem(0, (int) activeTicketPositions.get(i));
            }
        }
    }

    // remove expired tickets
    private void removeExpiredTickets() {
        // All paths below need the hosting TicketListActivity and its current city. If the city is
        // null, nothing is removed.
        if (getActivity() == null || ((TicketListActivity)getActivity()).currentCity == null) return;
        if (((TicketListActivity)getActivity()).currentCity.getOperator().equals("Atac")) {
            // SDK failures are swallowed, and the broadcast below is still sent. This fragment
            // handles that broadcast itself: it dismisses dialogs and reloads the list through
            // handlePurchase.
            try { APIProvider.deleteAllExpiredTickets(); }
            catch (Exception error) { /* ignore exceptions */ }
            Broadcaster.INSTANCE.send("Notification_TicketsDownloaded", null);
        }
        else if (((TicketListActivity)getActivity()).currentCity.getOperator().equals("SGM")) {
            ((TicketListActivity)getActivity()).progressDialog = AlertDialogKt.showProgressDialog(getActivity(), false, getString(R.string.loading_msg), true);
            HashMap params = new HashMap<>();
            params.put("city_id", ((TicketListActivity)getActivity()).currentCity.getId());
            // The SGM branch casts ticketInfo to Pass and sends the type id, so the request covers
            // the ticket type rather than a single ticket.
            params.put("ticket_type_id", ((Pass) ticketInfo).getId());
            viewModel.request("hideTicket", HideTicket.class, ResponseType.JSON, params, HTTPMethod.POST, "ticketappy", false, null, ((TicketListActivity)getActivity()).currentCity.getApiKey());
        }
    }

    private void hideNoTicketView() {
        if (noTicketViewShown) {
            noTicketView.setVisibility(View.GONE);
            noTicketViewShown = false;
        }
    }

    /**
     * Needs recyclerView, headerLayout, listContainer, ticketInfo and initialStrokeWidth, so
     * onCreateView calls it only after those are set. Sizes are in pixels scaled by density. At
     * density 2, cardHeight is 240, minWidth is ceil(98.4) = 99, offsetStart is 300, offsetEnd is
     * 160 and margin is 30.
     */
    private void buildHeaderView() {
        float density = getResources().getDisplayMetrics().density;
        cardHeight = (int) (120 * density);
        // 0.41 is the same factor used in buildAnimation to scale the circle. So when collapsed,
        // the circle is about minWidth pixels wide.
        minWidth = (int) Math.ceil(cardHeight * 0.41f);
        offsetStart = (int) (150 * density);
        offsetEnd = (int) (80 * density);
        margin = (int) (15 * density);

        detailsSheet = new DetailsSheetBehavior();
        // Attaches headerLayout to the list with offsetEnd as its smallest height and detailsSheet
        // as the behavior. Scrolling the list then drives DetailsSheetBehavior.scrollTo.
        GuideTourBuilder.with(recyclerView)
                        .setHeader(R.id.rl_main_container, headerLayout)
                        .setMinHeight(offsetEnd)
                        .setBehavior(detailsSheet)
                        .build();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.fragment_ticket_list_header, null);

        Circle circleView = headerView.findViewById(R.id.cv_circle);
        // An empty list shows the thin ring in the first color. loadTickets switches it to
        // strokeWidth and the second color once matching tickets exist.
        circleView.setStrokeWidth(initialStrokeWidth);
        circleView.setStrokeColor(Color.parseColor("#adadad"));
        circleView.setAngle(360.0f);
        circleView.setFinalSize(1);
                
        RelativeLayout headerBox = headerView.findViewById(R.id.rl_header_box);
        headerBox.setAlpha(1.0f);
        headerBox.setVisibility(View.VISIBLE);
        RelativeLayout activeTicketHeaderBox = headerView.findViewById(R.id.rl_active_ticket_box);
        activeTicketHeaderBox.setVisibility(View.VISIBLE);
        // The integer arithmetic truncates. At cardHeight 240, 240 * 33 / 100 = 79, so the box
        // moves 79 px up.
        activeTicketHeaderBox.setTranslationY(-(cardHeight * 33 / 100));
        
        // The currency is always EUR; only the format follows the device locale.
        NumberFormat numFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        numFormat.setCurrency(Currency.getInstance("EUR"));
        ImageView iconView = headerView.findViewById(R.id.iv_header_icon);
        TicketNameLabel descLabel = headerView.findViewById(R.id.tv_product);
        descLabel.setMaxLines(1);
        int imgId;
        if (ticketInfo instanceof AtacPass) {
            // AtacPass prices are integer cents, for example 150 / 100.0 = 1.5, shown as 1.50
            // euro. Pass prices are strings parsed as euro amounts.
            descLabel.setText(String.format("%s", numFormat.format(((AtacPass) ticketInfo).getPrice() / (double) 100)));
            imgId = R.drawable.atac_big;
        }
        else {
            descLabel.setText(numFormat.format(Float.parseFloat(((Pass) ticketInfo).getPrice())));
            imgId = R.drawable.sgm_milano_big;
        }
        Drawable icon = ResourcesCompat.getDrawable(getResources(), imgId, null);
        iconView.setImageDrawable(icon);
        ImageViewCompat.setImageTintList(iconView, null);

        ViewGroup.MarginLayoutParams descLabelParams = (ViewGroup.MarginLayoutParams) descLabel.getLayoutParams();
        // Worked at cardHeight 240: iconSize = ceil(109.92) = 110, headerBoxWidth = ceil(149.69) =
        // 150, descLabelSize = ceil(97.92) = 98, minMargin = 6. descLabelTopMargin = 45 + 40 - 6 +
        // 6 = 85, and descLabelHeight = 40.
        double iconSize = Math.ceil(cardHeight * 45.8 / 100);
        double headerBoxWidth = Math.ceil(cardHeight * 62.37 / 100);
        double descLabelSize = Math.ceil(cardHeight * 40.8 / 100);
        double minMargin = (iconSize - descLabelSize) / 2;
        double descLabelTopMargin = Math.ceil((cardHeight - headerBoxWidth) / 2) + (headerBoxWidth - iconSize) - 6 + minMargin;
        double descLabelHeight = cardHeight / (double) 6;
        // setMargins takes left, top, right, bottom. So with the numbers above the label gets left
        // 85, top 0, right 6 and bottom 40.
        descLabelParams.setMargins((int) descLabelTopMargin, 0 , (int) minMargin, (int) descLabelHeight);

        // The label text shrinks from 20 sp down to 8 sp in 1 sp steps so that the price fits the
        // fixed width set just below.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(descLabel,
                8, 20, 1,
                TypedValue.COMPLEX_UNIT_SP);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) descLabel.getLayoutParams();
        params.width = (int) descLabelSize + 0;
        descLabel.setLayoutParams(params);

        LinearLayout mainContainer = listContainer.findViewById(R.id.fl_main_container);
        // Index 0 places the square header card (cardHeight by cardHeight) before any other
        // children of the main container.
        mainContainer.addView(headerView, 0, new LinearLayout.LayoutParams(cardHeight, cardHeight));

        // show ticket details button
        if ((ticketInfo instanceof AtacPass && !((AtacPass) ticketInfo).getDescription().isEmpty()) ||
             (ticketInfo instanceof Pass && !((Pass) ticketInfo).getDescription().isEmpty())) {            
            // A null or blank details URL leaves detailsUrl null. Then the details icon and button
            // stay as laid out, and the HTML text starts with an empty string.
            if (ticketInfo instanceof AtacPass && ((AtacPass) ticketInfo).getDetailsUrl() != null && !((AtacPass) ticketInfo).getDetailsUrl().isBlank()) detailsUrl = ((AtacPass) ticketInfo).getDetailsUrl();
            else if (ticketInfo instanceof Pass && ((Pass) ticketInfo).getDetailsUrl() != null && !((Pass) ticketInfo).getDetailsUrl().isBlank()) detailsUrl = ((Pass) ticketInfo).getDetailsUrl();
            else detailsUrl = null;
            if (detailsUrl != null) {
                headerLayout.findViewById(R.id.iv_details_icon).setVisibility(View.VISIBLE);
                headerLayout.findViewById(R.id.iv_details_button).setVisibility(View.VISIBLE);
            }
            TextView headerTitle = listContainer.findViewById(R.id.tv_header_title);
            detailsScrollView = headerLayout.findViewById(R.id.sv_details_box);
            TextView detailsTitle = detailsScrollView.findViewById(R.id.tv_details_title);
            TextView detailsContent = detailsScrollView.findViewById(R.id.tv_details_content);
            RelativeLayout detailsButton = listContainer.findViewById(R.id.rl_details_container);

            if (ticketInfo instanceof AtacPass) {
                // The title is detailsUrl (or "") followed directly by the description, both
                // parsed as HTML. The same text goes to the header title and the details title.
                String htmlText = String.format("%1$s%2$s", detailsUrl != null ? detailsUrl: "", ((AtacPass) ticketInfo).getDescription());
                headerTitle.setText(Html.fromHtml(htmlText));
                detailsTitle.setText(Html.fromHtml(htmlText));
                detailsContent.setText(((AtacPass) ticketInfo).getName().trim());
            }
            else {
                String htmlText = String.format("%1$s%2$s", detailsUrl != null ? detailsUrl: "", ((Pass) ticketInfo).getDescription());
                headerTitle.setText(Html.fromHtml(htmlText));
                detailsTitle.setText(Html.fromHtml(htmlText));
                detailsContent.setText(((Pass) ticketInfo).getName());
            }
        
            detailsButton.setOnClickListener(view -> {
                showDetails(view);
            });
        }
        recyclerView.scrollToPosition(0);
    }

    /**
     * Fades the details box in and the list, header, buy and no-ticket views out, all in 200 ms.
     * The box starts at alpha 0 and becomes visible first, so the fade-in starts from nothing.
     * DetailsAnimationListener sets the faded views to GONE at the end.
     */
    private void showDetails(View view) {
        Log.i(TAG, "CLICKED DETAILS");
        detailsShown = true;
        detailsScrollView.setAlpha(0.0f);
        detailsScrollView.setVisibility(View.VISIBLE);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(detailsScrollView, "alpha", 1.0f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(recyclerView, "alpha", 0.0f);
        ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(listContainer, "alpha", 0.0f);
        ObjectAnimator fadeOut3 = ObjectAnimator.ofFloat(buyContainer, "alpha", 0.0f);
        ObjectAnimator fadeOut4 = ObjectAnimator.ofFloat(noTicketView, "alpha", 0.0f);
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.setDuration(200);
        mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimationSet.play(fadeIn).with(fadeOut).with(fadeOut2).with(fadeOut3).with(fadeOut4);
        mAnimationSet.addListener(new DetailsAnimationListener(this));
        mAnimationSet.start();
    }

    private void onBuyClicked(View view) {
        // The connectivity check comes first, so an offline tap shows the dialog and leaves the
        // buy button enabled.
        ConnectivityManager cm = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (!isConnected) {
                ((TicketListActivity)requireActivity()).showAlertDialog(getResources().getString(R.string.no_connection), getResources().getString(R.string.internet_needed_msg), false,
                                                                        getResources().getString(R.string.close), null, getResources().getString(R.string.ok), null, null, null
                );
                return;
            }

        Log.i(TAG, "Clicked Buy TICKET");
        // The configuration is loaded on demand, because the web-shop branch below reads
        // ConfigurationManager.model.
        if (!ConfigurationManager.INSTANCE.isModelInitialized()) AppHelper.instance.initConfiguration();
        // The button stays disabled until openBuyUrl re-enables it, which blocks repeated taps
        // while a URL is being fetched.
        buyButton.setEnabled(false);
        if (getActivity() == null || ((TicketListActivity)getActivity()).currentCity == null) return;
        if (((TicketListActivity)getActivity()).currentCity.getOperator().equals("Atac")) {
            // For the Atac operator the URL is requested through APIProvider with Italian or
            // English by device locale. onReceiveBroadcast opens any URL that arrives with
            // Notification_AtacShowPurchaseURL while the fragment is visible.
            APIProvider.getPurchaseURL(new ApiResponseHandler(getContext()), DeviceInfo.locale.equals("it_IT") ? APIProvider.Language.ITA : APIProvider.Language.ENG);
        }
        else {
            // Purchases for other operators require the "ticketappy" API entry, but the shop URL
            // comes from the separate "ticketappy-web" entry.
            if (ConfigurationManager.model.getApi() == null || ConfigurationManager.model.getApi().get("ticketappy") == null) return;
            // web shop purchase
            APIItem api = ConfigurationManager.model.getApi().get("ticketappy-web");
            if (api != null && api.getEndpoints().get("ticketShopURL") != null) {
                if (DeviceInfo.locale.equals("it_IT")) {
                    // The ticketShopURL endpoint is a format string filled with the city id, the
                    // pass id and a language code ("it" for it_IT, else "en"), then appended to
                    // the API's base URL.
                    openBuyUrl(String.format("%1$s%2$s",api.getBaseURL(), String.format(api.getEndpoints().get("ticketShopURL"), ((TicketListActivity) getActivity()).currentCity.getId(), ((Pass) ticketInfo).getId(), "it")));
                } else openBuyUrl(String.format("%1$s%2$s",api.getBaseURL(), String.format(api.getEndpoints().get("ticketShopURL"), ((TicketListActivity) getActivity()).currentCity.getId(), ((Pass) ticketInfo).getId(), "en")));
            }
        }
    }
    
    /**
     * The return type is Unit because it is passed as a Kotlin lambda to showAlertDialog.
     * Reloading restores rows after the removal dialog is cancelled.
     */
    private Unit refreshAdapter() {
        adapter.reloadData();
            return null;
    }
    
	private Unit confirmRemoveExpired() {
        removeExpiredTickets();
        return null;
    }
    
    /**
     * Runs 500 ms after Notification_TicketPurchased. When visible, it stores the data for
     * handlePurchase and asks the activity to reload tickets. When not visible, it only sets
     * postLoginDisabled on a HomeActivity.
     */
    private void onTicketPurchased(HashMap purchaseInfo) {
        if (visible) {
            Log.i(TAG, "Ticket purchased IS VISIBLE " + purchaseInfo);
            if (getActivity() != null && getActivity() instanceof TicketListActivity) {
                if (((TicketListActivity) getActivity()).currentCity.getOperator().equals("Atac") &&
                    purchaseInfo != null && purchaseInfo.get("category") != null && purchaseInfo.get("price") != null && purchaseInfo.get("quantity") != null) {
                    // Turns the Atac category into the same key that loadTickets builds from name
                    // and unit price. For example, price "300", quantity "2" and category "X "
                    // become "X_150". The integer division drops any remainder.
                    int purchasePrice = Integer.parseInt((String) purchaseInfo.get("price")) / Integer.parseInt((String) purchaseInfo.get("quantity"));
                    purchaseInfo.put("category", String.format("%1$s_%2$s", ((String) purchaseInfo.get("category")).trim(), purchasePrice));
                    Log.i(TAG, "Ticket purchased IS NOW " + purchaseInfo);
                }
            }

            this.purchaseInfo = purchaseInfo;
            ((TicketListActivity) getActivity()).loadPurchasedTickets(true);
        } else {
            Log.i(TAG, "ACTIVITY NOT VISIBLE");
            if (getActivity() != null && getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).postLoginDisabled = true;
        }
    }
    
    /**
     * Acts only on a successful hideTicket reply. The reply must be an ApiErrorResponse with
     * status "ok" and request name "hideTicket". The ticket cache is then invalidated so that the
     * refresh fetches fresh data.
     */
    private void onHideTicketResult(ApiResult result) {
        if (result.getData() != null && result.getData() instanceof ApiErrorResponse &&
            ((ApiErrorResponse) result.getData()).getStatus().equals("ok") && result.getRequestName() != null && result.getRequestName().equals("hideTicket")) {
            AppHelper.instance.invalidateTicketCache();
            ((TicketListActivity) getActivity()).refreshTickets();
        }
    }
    
    /**
     * Rebuilds the list from stored tickets: it matches tickets to ticketInfo, splits them by
     * state, and updates the labels, the adapter and the ring. It also records active positions,
     * which it needs for the timer. For an operator other than Atac or SGM, purchasedTickets keeps
     * its previous contents.
     */
    private void loadTickets() {
        if (getActivity() == null) return;
        if (getActivity() != null && ((TicketListActivity) getActivity()).currentCity != null) {
            if (((TicketListActivity) getActivity()).currentCity.getOperator().equals("Atac")) {
                try {
                    // The list is replaced before the SDK calls. If updateTicketStates or the
                    // fetch throws, the list stays empty and the counts below become zero.
                    purchasedTickets = new ArrayList();
                    APIProvider.updateTicketStates();
                    List<PurchasedTicket> purchasedAtacTickets = APIProvider.getStoredPurchasedTickets();
                    purchasedTickets.addAll(purchasedAtacTickets);
                } catch (Exception error) {
                    // ignore exceptions
                }
            }
            else if (((TicketListActivity) getActivity()).currentCity.getOperator().equals("SGM")){
                purchasedTickets = AppHelper.instance.getStoredTickets();
            }
        }

        activeTicketPositions = new ArrayList<>();
        updatingTickets = true;
        int activeCount = 0;
        int availableCount = 0;
        int expiredCount = 0;
        TextView activeLabel = listContainer.findViewById(R.id.tv_active_tickets_label);
        TextView availableLabel = listContainer.findViewById(R.id.tv_available_tickets_label);
        TextView expiredLabel = listContainer.findViewById(R.id.tv_expired_tickets_label);
        if (purchasedTickets != null && purchasedTickets.size() > 0) {
            displayedTickets = new ArrayList();
            // The match key for AtacPass is trimmed name, "_", integer price, for example "X_150".
            // For Pass it is the type id, which is compared with Ticket.getTypeId.
            String ticketSearchString = ticketInfo instanceof AtacPass ? (((AtacPass) ticketInfo).getName().trim() + "_" + ((AtacPass) ticketInfo).getPrice()) :
                                                                          ((Pass) ticketInfo).getId();
            ArrayList activeTickets = new ArrayList();
            ArrayList notActivatedTickets = new ArrayList();
            ArrayList expiredTickets = new ArrayList ();
            // position of the next active ticket in the displayed list (active tickets come first)
            int position = 0;
            for (Object ticket : purchasedTickets) {
                // PurchasedTicket prices are cast to int before formatting, so 150.0 gives "X_150"
                // and matches an AtacPass priced 150. Any fractional part is truncated.
                if ((ticket instanceof PurchasedTicket && String.format("%1$s_%2$s", ((PurchasedTicket) ticket).getTicketTypeName().trim(), (int) ((PurchasedTicket) ticket).getPrice()).equals(ticketSearchString))
                    || (ticket instanceof Ticket && ((Ticket) ticket).getTypeId().equals(ticketSearchString))) {
                    // Matching tickets in any other state fall through all three branches: they
                    // are neither counted nor displayed.
                    if ((ticket instanceof PurchasedTicket && ((PurchasedTicket) ticket).getTicketState() == PurchasedTicket.TicketStateEnum.ACTIVE) ||
                        (ticket instanceof Ticket && ((Ticket) ticket).getStatusEnum().equals(TicketState.ACTIVE))) {
                        activeTickets.add(ticket);
                        activeCount += 1;
                    }
                    else if ((ticket instanceof PurchasedTicket && ((PurchasedTicket) ticket).getTicketState() == PurchasedTicket.TicketStateEnum.INACTIVE) ||
                             (ticket instanceof Ticket && ((Ticket) ticket).getStatusEnum().equals(TicketState.INACTIVE))) {
                        notActivatedTickets.add(ticket);
                        availableCount += 1;
                    }
                    else if ((ticket instanceof PurchasedTicket && ((PurchasedTicket) ticket).getTicketState() == PurchasedTicket.TicketStateEnum.EXPIRED) ||
                             (ticket instanceof Ticket && ((Ticket) ticket).getStatusEnum().equals(TicketState.EXPIRED))) {
                        expiredTickets.add(ticket);
                        expiredCount += 1;
                    }
                }

                // This repeats the match and active test, so position advances once per active
                // match. Because active tickets come first in displayedTickets, the recorded
                // positions are 0, 1, 2 and so on.
                if ((ticket instanceof PurchasedTicket && ((PurchasedTicket) ticket).getTicketState() == PurchasedTicket.TicketStateEnum.ACTIVE &&
                     String.format("%1$s_%2$s", ((PurchasedTicket) ticket).getTicketTypeName().trim(), (int) ((PurchasedTicket) ticket).getPrice()).equals(ticketSearchString)) ||
                     (ticket instanceof Ticket && ((Ticket) ticket).getStatusEnum().equals(TicketState.ACTIVE) && ((Ticket) ticket).getTypeId().equals(ticketSearchString))) {
                    activeTicketPositions.add(position);
                    position += 1;
                }
            }

            // The singular string is used only for a count of exactly 1; zero and larger counts
            // use the plural.
            activeLabel.setText(Html.fromHtml("<b><font color='#007aff'>" + activeTickets.size() + "</font></b> " + (activeTickets.size() == 1 ? getActivity().getResources().getString(R.string.active):getActivity().getResources().getString(R.string.actives))));
            availableLabel.setText(Html.fromHtml("<b>" + notActivatedTickets.size() + "</b> " + (notActivatedTickets.size() == 1 ? getActivity().getResources().getString(R.string.available_singular):getActivity().getResources().getString(R.string.available_plural))));
            expiredLabel.setText(Html.fromHtml("<b><font color='red'>" + expiredTickets.size() + "</font></b> " + (expiredTickets.size() == 1 ? getActivity().getResources().getString(R.string.expired_singular):getActivity().getResources().getString(R.string.expired_plural))));

            // The order is fixed: active first, then not activated, then expired.
            // activeTicketPositions relies on this order.
            displayedTickets.addAll(activeTickets);
            displayedTickets.addAll(notActivatedTickets);
            displayedTickets.addAll(expiredTickets);

            // The timer starts only while visible. onResume also starts it after its own
            // loadTickets call. startTimer ignores repeat calls.
            if (activeTicketPositions != null && activeTicketPositions.size() > 0 && visible) {
                startTimer();
            }

            // The adapter is built once, on the first non-empty load. Later loads only swap the
            // items and reload, so the listener and the swipe helper are attached a single time.
            if (adapter == null) {
                adapter = new TicketListAdapter(getContext());
                // Turning off change animations keeps the once-per-second refreshItem calls from
                // making the active rows flicker.
                if (recyclerView.getItemAnimator() != null) ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                recyclerView.setAdapter(adapter);
                // Swipe-to-hide is attached only for the SGM operator, because only that branch
                // sends the hideTicket request.
                if (getActivity() != null && getActivity() instanceof TicketListActivity && ((TicketListActivity) getActivity()).currentCity != null && ((TicketListActivity) getActivity()).currentCity.getOperator().equals("SGM")) {
                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeHelperCallback(adapter));
                    itemTouchHelper.attachToRecyclerView(recyclerView);
                }
                adapter.setListener(this);
                adapter.setItems(displayedTickets);
            }
            else {
                adapter.setItems(displayedTickets);
                adapter.reloadData();
            }

            // Any matching ticket switches the ring from the thin empty style set in
            // buildHeaderView to strokeWidth in the second color.
            if (activeTickets.size() > 0 || notActivatedTickets.size() > 0 || expiredTickets.size() > 0) {
                Circle circleView = headerLayout.findViewById(R.id.rl_circle_container).findViewById(R.id.cv_circle);
                circleView.setFinalSize(1);
                circleView.setStrokeWidth(strokeWidth);
                circleView.setStrokeColor(Color.parseColor("#b90101"));
            }
        }
        else {
            // With no stored tickets, all three labels show 0 with plural wording. The adapter
            // keeps whatever items it had before.
            activeLabel.setText(Html.fromHtml("<b><font color='#007aff'>0</font></b> " + getActivity().getResources().getString(R.string.actives)));
            availableLabel.setText(Html.fromHtml("<b>0</b> " + getActivity().getResources().getString(R.string.available_plural)));
            expiredLabel.setText(Html.fromHtml("<b><font color='red'>0</font></b> " + getActivity().getResources().getString(R.string.expired_plural)));
        }
        
        // The counts are still zero when purchased tickets exist but none matches this type, so
        // the no-ticket view is shown in that case too.
        if (activeCount > 0 || availableCount > 0 || expiredCount > 0) {
            Log.i(TAG, "HIDE NO TICKET VIEW");
            hideNoTicketView();
        }
        else {
            Log.i(TAG, "SHOW NO TICKET VIEW");
            showNoTicketView();
        }
        // Cleared only at the end, so timer ticks during the rebuild skip refreshActiveTickets and
        // do not read a half-built position list.
        updatingTickets = false;
    }

    private void showNoTicketView() {
        if (!noTicketViewShown) {
            noTicketView.setVisibility(View.VISIBLE);
            noTicketViewShown = true;
        }
    }

    /**
     * Opens BuyTicketActivity by explicit class name with the URL and the trimmed ticket type
     * name. CLEAR_TOP and SINGLE_TOP reuse an existing instance on the task if there is one.
     * Re-enabling the button here ends the lock set in onBuyClicked.
     */
    private void openBuyUrl(String url) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.BuyTicketActivity");

        Bundle b = new Bundle();
        b.putString("url", url);
        if (ticketInfo != null) {
            if (ticketInfo instanceof AtacPass) b.putString("TicketType", ((AtacPass) ticketInfo).getName().trim());
            else b.putString("TicketType", ((Pass) ticketInfo).getName());
        }
        intent.putExtras(b);
        startActivity(intent);
        buyButton.setEnabled(true);
    }
    
    // activate timers for auto-refresh of tickets validity
    private void startTimer() {
        // A null handler means no timer is running, so repeated calls from loadTickets and
        // onResume never post a second runnable.
        if (timerHandler == null) {
            Log.i(TAG, "Starting timer");
            timerHandler = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable posts itself again after each run, giving one refresh per
                    // second until stopTimer removes it.
                    refreshActiveTickets();
                    timerHandler.postDelayed(timerRunnable, 1000);
                }
            };
            // The first refresh runs at once, so the countdowns do not wait a full second after
            // resume.
            refreshActiveTickets();
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    }

    // cancel timers for auto-refresh of tickets validity
    private void stopTimer() {
        // Called from onPause, onDetach and onDestroy. Clearing both fields lets startTimer create
        // a fresh handler and runnable on the next resume.
        if (timerHandler != null) {
            Log.i(TAG, "Stopping timer");
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }
    }

    /**
     * Called on Notification_TicketsDownloaded and Notification_ErrorDownloadingTickets. It closes
     * any loading dialog and reloads the list. Then, if pending purchase data matches this ticket
     * type, it plays the "+n" animation.
     */
    private void handlePurchase(){
        if (getActivity() != null) {
            if (getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).dismissLoadingDialog();
            if (getActivity() instanceof TicketListActivity) ((TicketListActivity) getActivity()).dismissProgressDialog();
        }
        loadTickets();
        if (purchaseInfo != null) {
            Log.i(TAG, "PURCHASE " + purchaseInfo);
            // The category must equal this fragment's match key. For AtacPass that key is
            // name_price, which onTicketPurchased already rewrote; for Pass it is the id.
            if ((ticketInfo instanceof AtacPass && String.format("%1$s_%2$s", ((AtacPass) ticketInfo).getName().trim(), ((AtacPass) ticketInfo).getPrice()).equals(purchaseInfo.get("category"))) ||
            ticketInfo instanceof Pass && ((Pass) ticketInfo).getId().equals(purchaseInfo.get("category"))) {
                if (purchaseInfo.get("quantity") != null) animatePurchase(Integer.parseInt(((String) purchaseInfo.get("quantity")).toString()));
                else {
                    if (purchaseInfo.get("price") != null && ticketInfo instanceof AtacPass) {
                        // Without a quantity, the count is the total price divided by the unit
                        // price. For example, price "450" with an AtacPass price of 150 gives 3.
                        int quantity = Integer.parseInt(((String)purchaseInfo.get("price")).toString());
                        quantity = quantity / ((AtacPass) ticketInfo).getPrice();
                        animatePurchase(quantity);
                    }
                }
            }
            // purchaseInfo is cleared whether or not it matched, so a purchase animates at most
            // once.
            purchaseInfo = null;
        }
        else Log.i(TAG, "PURCHASE NULL");
    }

    /**
     * Offline always hides the buy area. Online, an AtacPass also needs Atac purchase enabled, and
     * both types need maxPurchasable above 0. Any other ticketInfo type leaves the visibility
     * unchanged.
     */
    private void updateBuyButtonVisibility() {
        if (!AppHelper.instance.isOffline()) {
            if (ticketInfo instanceof AtacPass) {
                if (AppHelper.instance.isAtacPurchaseEnabled() && ((AtacPass) ticketInfo).getMaxPurchasable() > 0) buyContainer.setVisibility(View.VISIBLE);
                else buyContainer.setVisibility(View.GONE);
            }
            else if (ticketInfo instanceof Pass) {
                if (Integer.valueOf(((Pass)ticketInfo).getMaxPurchasable()) > 0) buyContainer.setVisibility(View.VISIBLE);
                else buyContainer.setVisibility(View.GONE);
            }
        }
        else buyContainer.setVisibility(View.GONE);
    }

    // animate the purchase of tickets from the store
    protected void animatePurchase(int quantity) {
        // Both scroll calls come before animating is set. DetailsSheetBehavior.scrollTo does
        // nothing while animating is true, so the order lets the header expand first.
        recyclerView.scrollToPosition(0);
        detailsSheet.scrollTo(0);

        animating = true;
        View headerBox = headerLayout.findViewById(R.id.rl_circle_container);
        Circle circle = headerBox.findViewById(R.id.cv_circle);
        Circle circle3 = headerBox.findViewById(R.id.cv_circle3);
        circle3.setStrokeWidth(0);
        circle3.setFinalSize(1);
        circle3.setBackgroundColor(Color.parseColor("#007aff"));
        // The overlay starts at 0.01 alpha and ends at 0.9 alpha over the 400 ms set below.
        circle3.setAlpha(0.01f);
        circle3.setVisibility(View.VISIBLE);

        TextView countLabel = headerBox.findViewById(R.id.tv_count_label);
        countLabel.setVisibility(View.VISIBLE);
        // The label starts ten times its size and transparent, then shrinks to normal size while
        // fading in. For example, a quantity of 3 shows "+3".
        countLabel.setText(String.format(Locale.ITALY, "+%1$d", quantity));
        countLabel.setAlpha(0.0f);
        countLabel.setScaleX(10.0f);
        countLabel.setScaleY(10.0f);

        // animate circle fade in
        ObjectAnimator circleFadeIn = ObjectAnimator.ofFloat(circle3, "alpha", 0.9f);
        // animate count label scale
        ObjectAnimator labelScale = ObjectAnimator.ofPropertyValuesHolder(countLabel,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f));
        // animate count label alpha
        ObjectAnimator labelFadeIn = ObjectAnimator.ofFloat(countLabel,"alpha", 1.0f);
        AnimatorSet mAnimationSet = new AnimatorSet();
        mAnimationSet.setDuration(400);
        mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimationSet.play(circleFadeIn).with(labelScale).with(labelFadeIn);
        // Passing circle as the background ring lets the later stages highlight and reset its
        // stroke.
        mAnimationSet.addListener(new PurchaseAnimationListener(this, circle3, countLabel, circle));
        mAnimationSet.start();
    }

    // open ticket details when clicked
    @Override
    public void onItemClick(View view, int section, int position) {
        Log.i(TAG, "CLICKED AT SECTION " + section + " POSITION " + position);
        Object ticket = adapter.getItem(section,position);
        // Every PurchasedTicket opens the detail screen. A Ticket does too, unless it is expired
        // with no activation date and no start date.
        if (ticket instanceof PurchasedTicket || (ticket instanceof Ticket && !(((Ticket) ticket).getStatusEnum().equals(TicketState.EXPIRED) && ((Ticket) ticket).getActivationDate() == null && ((Ticket) ticket).getStartDate() == null))) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.ActiveTicketsActivity");

            Bundle b = new Bundle();
            if (ticket instanceof PurchasedTicket)
                b.putSerializable("PurchasedTicket", (PurchasedTicket) adapter.getItem(section, position));
            else if (ticket instanceof Ticket)
                b.putSerializable("Ticket", (Ticket) adapter.getItem(section, position));

            intent.putExtras(b);
            startActivity(intent);
        }
    }

    // go back to ticket list (manage details view)
    @Override
    public void backButtonPressed() {
        // Reverses showDetails: the list views are made visible (DetailsAnimationListener left
        // them GONE) and fade back in over 200 ms. The buy area's visibility is recomputed, not
        // forced on.
        if (detailsShown) {
            recyclerView.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.VISIBLE);
            updateBuyButtonVisibility();

            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(detailsScrollView, "alpha", 0.0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(recyclerView, "alpha", 1.0f);
            ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(listContainer, "alpha", 1.0f);
            ObjectAnimator fadeIn3 = ObjectAnimator.ofFloat(buyContainer, "alpha", 1.0f);
            ObjectAnimator fadeIn4 = ObjectAnimator.ofFloat(noTicketView, "alpha", 1.0f);
            AnimatorSet mAnimationSet = new AnimatorSet();
            mAnimationSet.setDuration(200);
            mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            mAnimationSet.play(fadeIn).with(fadeOut).with(fadeIn2).with(fadeIn3).with(fadeIn4);
            mAnimationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) {

                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // detailsShown is cleared only after the fade, so a second back press during
                    // it starts the same reverse fade again instead of leaving the screen.
                    detailsShown = false;
                    detailsScrollView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(final Animator animation) {

                }

                @Override
                public void onAnimationRepeat(final Animator animation) {

                }
            });
            mAnimationSet.start();
            return;
        }

        // With no fragment back stack, the back press finishes the activity; otherwise it pops
        // this fragment.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            if (getActivity() != null) getActivity().finish();
        }
        else getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Ten keys are registered here, and onDetach removes this observer, so broadcasts are
        // received only while the fragment is attached.
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceRequest", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceApprove", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketsDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_ErrorDownloadingTickets", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketActivated", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketExpired", this);
        Broadcaster.INSTANCE.addObserver("Notification_AtacShowPurchaseURL", this);
        Broadcaster.INSTANCE.addObserver("Notification_RemoveExpiredTickets", this);
        Broadcaster.INSTANCE.addObserver("Notification_TicketPurchased", this);
        Broadcaster.INSTANCE.addObserver("Notification_AtacSDKUpdated", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView!");
        // Must run before buildHeaderView, because that method reads the views, ticketInfo and
        // initialStrokeWidth set here.
        setHasOptionsMenu(true);
        
        View view = inflater.inflate(R.layout.fragment_ticket_list, container, false);

        headerLayout = view.findViewById(R.id.fl_header_container);
        if (getArguments() != null && getArguments().containsKey("ticket_info"))
            ticketInfo = getArguments().getSerializable("ticket_info");
        Log.i(TAG, "ticket info " + ticketInfo);
        listContainer = view.findViewById(R.id.rl_main_container);
        recyclerView = view.findViewById(R.id.rv_ticket_list);
        buyContainer = view.findViewById(R.id.rl_buy_container);
        buyButton = headerLayout.findViewById(R.id.bt_buy_button);
        noTicketView = headerLayout.findViewById(R.id.rl_info_view);

        buyButton.setOnClickListener(v -> onBuyClicked(v));

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Converts 4 dp and 2 dp to pixels, truncated. At density 2 this gives 8 and 4.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        initialStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // Retaining the instance keeps fields such as ticketInfo, adapter and purchaseInfo across
        // configuration changes, while the views are rebuilt.
        setRetainInstance(true);

        buildHeaderView();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops halfway, the header snaps. A progress of 0.5 or more (but
                // below 1) goes to state 0. A progress below 0.5 (but above 0) goes to offsetEnd -
                // offsetStart, which is -140 at density 2.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (scrollProgress >= 0.5 && scrollProgress != 1.0) detailsSheet.scrollTo(0);
                    else if (scrollProgress < 0.5 && scrollProgress != 0.0) {
                        detailsSheet.scrollTo(offsetEnd - offsetStart);
                    }
                }
            }
        });
        
        return view;
    }

    @Override
    public void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the SessionData observers added in onViewCreated, so updates never reach a
        // destroyed view.
        SessionData.INSTANCE.removeObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        stopTimer();
        super.onDetach();
        Broadcaster.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
        ((BaseActivity)getActivity()).setBackButtonListener(null);
        stopTimer();
    }

    @Override
    public void onReceiveBroadcast(final String key, final HashMap params) {
        if (key.equals("Notification_ShowChangeDeviceRequest") || key.equals("Notification_ShowChangeDeviceApprove")) {
            // close app
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
        else if (key.equals("Notification_TicketsDownloaded") || key.equals("Notification_ErrorDownloadingTickets")) {
            if (getActivity() != null && getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).postLoginDisabled = false;
            Log.i(TAG, "TICKETS READY");
            if (getActivity() != null) {
                if (getActivity() instanceof HomeActivity) ((HomeActivity) getActivity()).dismissLoadingDialog();
                if (getActivity() instanceof TicketListActivity) ((TicketListActivity) getActivity()).dismissProgressDialog();
            }
            
            // The download error dialog appears only while the fragment is visible. handlePurchase
            // still runs afterwards to reload any stored tickets.
            if (visible && key.equals("Notification_ErrorDownloadingTickets")) {
                ((TicketListActivity) getActivity()).showAlertDialog(null, getResources().getString(R.string.tickets_download_error), true,
                                                                     getResources().getString(R.string.ok), null, null, null, null, null
                );
            }
            handlePurchase();
        }
        else if (key.equals("Notification_TicketActivated") || key.equals("Notification_TicketExpired")) {
            loadTickets();
        }
        else if (key.equals("Notification_AtacShowPurchaseURL")) {
            if (visible) {
                String url = (String) params.get("url");
                if (url != null) openBuyUrl(url);
            }
        }
        else if (key.equals("Notification_RemoveExpiredTickets")) {
            // The dialog's cancel action reloads the adapter, and its confirm action runs
            // removeExpiredTickets.
            TicketListActivity activity = ((TicketListActivity) getActivity());
            String notificationMessage = getResources().getString(R.string.expired_tickets_removal_confirm);
            if (activity != null)
                activity.showAlertDialog(null, notificationMessage, false, getResources().getString(R.string.cancel), () -> refreshAdapter(), getResources().getString(R.string.confirm),() -> confirmRemoveExpired(), null, null);
        }
        else if (key.equals("Notification_TicketPurchased")) {
            HashMap purchaseData = (HashMap) params.get("purchase");
            // The 500 ms delay runs onTicketPurchased on a new main-thread handler. The purchase
            // data is captured now.
            new Handler().postDelayed(() -> onTicketPurchased(purchaseData), 500);
        }
        else if (key.equals("Notification_AtacSDKUpdated")) {
            updateBuyButtonVisibility();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // The list is reloaded on every resume before the timer check, so activeTicketPositions
        // reflects the current stored tickets.
        loadTickets();
        ((BaseActivity)getActivity()).setBackButtonListener(this);
        if (activeTicketPositions != null && activeTicketPositions.size() > 0) startTimer();
    }

    @Override
    public void onSessionDataUpdated(final String key) {
        if (key.equals("SD_AtacPurchaseEnabled") || key.equals("SD_IsOffline")) updateBuyButtonVisibility();
    }

    @Override
    public void onSessionDataUpdateFailed(final String keyName, final Object key) {

    }
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is created once per fragment instance, but an observer is added for each
        // view lifecycle. It is removed automatically when that view is destroyed.
        if (viewModel == null) viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        // observe api post responses data
        viewModel.getResult().observe(getViewLifecycleOwner(), result -> onHideTicketResult(result));
        updateBuyButtonVisibility();
        SessionData.INSTANCE.addObserver("SD_AtacPurchaseEnabled", this);
        SessionData.INSTANCE.addObserver("SD_IsOffline", this);
    }

    // resize the details box while the header collapses
    public class DetailsSheetBehavior extends HeaderAnimator {

        @Override
        public void scrollTo(final int state) {
            if (!animating) {
                super.scrollTo(state);
            }
            else return;
            
            // The progress is 1 minus the base progress and is also stored in scrollProgress for
            // the snapping logic.
            double progress = 1 - super.getProgress();
            View detailsView = getHeaderView().findViewById(R.id.rl_details_box);
            scrollProgress = progress;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) detailsView.getLayoutParams();
            // The width shrinks by up to cardHeight - minWidth as progress goes from 0 to 1. For
            // example, a 1080 px container with margin 30, minWidth 99 and cardHeight 240 gives
            // 921 at 0 and 780 at 1.
            layoutParams.width = listContainer.getWidth() - margin - margin - minWidth - (int)((cardHeight - minWidth) * progress);
            detailsView.setLayoutParams(layoutParams);
        }

        @Override
        public HeaderAnimation buildAnimation() {
            if (!animating) {
                View circleView = getHeaderView().findViewById(R.id.fl_main_container);
                TextView mainLabel = getHeaderView().findViewById(R.id.tv_product);
                RelativeLayout detailsLayout = getHeaderView().findViewById(R.id.rl_details_container);
                View headerView = getHeaderView().findViewById(R.id.ll_header);
                View detailsView = getHeaderView().findViewById(R.id.rl_details_box);
                Point offset1 = new Point(0,0);
                // The details box moves right by minWidth and up by the collapse distance plus
                // half the gap between minWidth and the header row height. With 140, 99 and 60,
                // that is -(140 + 19) = -159.
                Point offset2 = new Point(minWidth,-((offsetStart - offsetEnd) + (int) Math.floor((minWidth - headerView.getHeight()) / 2)));
                return HeaderAnimation.create()
                                        .translate(circleView, offset1)
                                        .translate(detailsView, offset2)
                                        .scale(circleView, 0.41f, 0.41f)
                                        .fade(mainLabel, 0.0f)
                                        .fade(detailsLayout, 0.0f);
            }
            // No animation is built during a purchase animation.
            return null;
        }
    }

    public class SwipeHelperCallback extends ItemTouchHelper.SimpleCallback {

        /**
         * This is the adapter passed in when the helper is attached in loadTickets. refreshAdapter
         * reloads the fragment's own adapter field instead.
         */
        private TicketListAdapter adapter;
        private Drawable deleteIcon;
        private final ColorDrawable background = new ColorDrawable(Color.RED);

        public SwipeHelperCallback(TicketListAdapter adapter) {
            // The constructor flags are overridden by getMovementFlags, which decides which rows
            // can be swiped.
            super(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);
            this.adapter = adapter;
            deleteIcon = ContextCompat.getDrawable(getContext(), R.drawable.trash);
        }

        private Unit refreshAdapter() {
            TicketListFragment.this.adapter.reloadData();
            return null;
        }
        
        /**
         * The row is removed from the adapter at once. The hideTicket request, sent with this
         * row's ticket id, is made only for the SGM operator. Its reply reaches onHideTicketResult
         * through the view model.
         */
        private Unit hideSwipedTicket(int position, RecyclerView.ViewHolder viewHolder) {
            adapter.removeItem(position);
            if (getActivity() == null || !(getActivity() instanceof TicketListActivity) || !((TicketListActivity) getActivity()).currentCity.getOperator().equals("SGM")) return null;
            ((TicketListActivity) getActivity()).progressDialog = AlertDialogKt.showProgressDialog(getActivity(), false, getString(R.string.loading_msg), true);
            HashMap params = new HashMap<>();
            params.put("city_id", ((TicketListActivity)getActivity()).currentCity.getId());
            params.put("ticket_id", ((TicketListAdapter.TicketViewHolder)viewHolder).ticketId);
            Log.d(TAG, "PARAMS: " + params);
            viewModel.request("hideTicket", HideTicket.class, ResponseType.JSON, params, HTTPMethod.POST, "ticketappy", false, null, ((TicketListActivity)getActivity()).currentCity.getApiKey());
            return null;
        }

        @Override
        public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof TicketListAdapter.TicketViewHolder) {
                // makeMovementFlags takes drag then swipe flags. Rows whose expiry view is not
                // GONE can be swiped toward START. Other rows get no swipe direction and cannot be
                // removed.
                return ((TicketListAdapter.TicketViewHolder)viewHolder).expiryView.getVisibility() != View.GONE ? ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT, ItemTouchHelper.START) :
                                                                                                                 ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT, 0);
            }
            else return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false rejects every reorder, so the drag flag never changes the order.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder instanceof TicketListAdapter.TicketViewHolder) {
                // The position is captured now, because the confirm action runs later from the
                // dialog. Cancelling reloads the adapter so the swiped row returns.
                int adapterPosition = viewHolder.getAdapterPosition();
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) activity.showAlertDialog(null, getResources().getString(R.string.remove_ticket_confirm), false,
                                                               getResources().getString(R.string.cancel), () -> refreshAdapter(), getResources().getString(R.string.confirm),
                                                               () -> hideSwipedTicket(adapterPosition, viewHolder), null, null
                );

            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            View itemView = viewHolder.itemView;
            // The red background reaches 20 px past the swipe offset, so it still shows under the
            // card's rounded corner.
            int backgroundCornerOffset = 20;
            // The icon is centered vertically and inset from the row's edge by the same amount.
            // For example, a 200 px row with a 64 px icon gives a 68 px inset.
            int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
            int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
            int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();
            if (dX > 0) { // Swiping to the right
                int iconLeft = itemView.getLeft() + iconMargin;
                int iconRight = itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth();
                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                background.setBounds(itemView.getLeft(), itemView.getTop(),
                        itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                        itemView.getBottom());
            } else if (dX < 0) { // Swiping to the left
                int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
                int iconRight = itemView.getRight() - iconMargin;
                deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                // For a left swipe of dX = -100 on a row whose right edge is 1080, the background
                // runs from 960 to 1080.
                background.setBounds(itemView.getRight() + ((int)dX) - backgroundCornerOffset,
                        itemView.getTop(), itemView.getRight(), itemView.getBottom());
            } else { // view is unSwiped
                // Empty bounds draw nothing, so a row at rest shows no background. The icon still
                // draws with whatever bounds it last had.
                background.setBounds(0, 0, 0, 0);
            }
            background.draw(c);
            deleteIcon.draw(c);
        }
    }

    // animates the circle's stroke width
    protected class CircleStrokeAnimation extends Animation {
        /**
         * Animates the circle's stroke width from its value at construction to endWidth by linear
         * interpolation on the interpolated time.
         */
        private float startStrokeWidth;
        private float endStrokeWidth;
        private Circle circle;

        public CircleStrokeAnimation(Circle circle, int endWidth) {
            startStrokeWidth = circle.getStrokeWidth();
            endStrokeWidth = endWidth;
            this.circle = circle;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // With a start of 8, an end of 10 and an interpolated time of 0.5, the new width is 9.
            // Casting to int truncates each frame's width.
            float newWidth = startStrokeWidth + ((endStrokeWidth - startStrokeWidth) * interpolatedTime);
            circle.setStrokeWidth((int) (newWidth));
            // Each frame requests a new layout so the circle is measured and drawn again at the
            // new stroke width.
            circle.requestLayout();
        }
    }
}
