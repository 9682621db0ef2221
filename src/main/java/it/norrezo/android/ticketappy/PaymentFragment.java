/*
 * Runs the checkout overlay of the ticket purchase screen. A blurred backdrop holds one of three
 * sliding panels: a fiscal data form, an extra info form built from a field list, or a payment
 * panel with wallet balance, payment options, terms and pay button. After that it sends the
 * purchase request and polls its outcome. Public setters and show methods take the price, balance,
 * messages, terms and form config, and the host hears of progress through PaymentListener. Server
 * requests go through one ApiViewModel whose answers all reach onApiResult tagged by action name,
 * while SDK answers and the ticket token come back as Broadcaster notifications in
 * onReceiveBroadcast. A payment is saved through AppHelper before the user leaves for it, and
 * onResume polls its status whenever such a record exists, reading and updating the boolean fields
 * for shown panel, open panel, animation, selected method and awaited payment.
 */
package it.norrezo.android.ticketappy;

import app.support.ApiViewModel;
import app.support.AppHelper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import response.ApiResponse;
import response.ApiErrorResponse;

import app.model.ApiResult;

import kotlin.Unit;

import com.github.mmin18.widget.RealtimeBlurView;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.apiclient.HTTPMethod;
import it.norrezo.android.appengine.library.apiclient.ResponseType;
import it.norrezo.android.appengine.library.common.AlertDialogKt;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.appengine.library.common.PrefsHelper;
import it.norrezo.android.appengine.library.common.SessionData;
import it.norrezo.android.appengine.library.common.SessionDataKeyObserver;
import it.norrezo.android.ticketappy.model.PaymentMethod;
import it.norrezo.android.ticketappy.model.User;
import it.norrezo.android.ticketappy.model.api.Config;
import it.norrezo.android.ticketappy.model.api.GetUserData;
import it.norrezo.android.ticketappy.model.api.PurchaseTicket;
import it.norrezo.android.ticketappy.model.api.UpdateUserMetadata;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sdk.APIProvider;

/**
 * Observes Broadcaster for the notifications registered in onAttach and SessionData keys through
 * onSessionDataUpdated. Every getActivity() cast assumes the host is BuyTicketActivity, which
 * supplies the operator, the alert dialogs and the methods that open external payments.
 */
public class PaymentFragment extends Fragment implements BroadcasterObserver, SessionDataKeyObserver {

    /**
     * Callbacks to the host about panel visibility and purchase progress. onPurchaseRequested
     * receives a map built from selectedTicket once a payment is accepted: for the operator
     * matched by name it holds "category" and "price" (plus "quantity" on the card path); for
     * other operators it holds "category" and "quantity", all as strings.
     */
    public interface PaymentListener {
        void onPanelShown();
        void onPanelHidden();
        void onPurchaseStarted();
        void onPurchaseRequested(HashMap params);
        void onPaymentFailed();
    }

    /**
     * Set through setPaymentCallback; the panel and purchase paths call it without a null check,
     * so it has to be set before showSummaryPanel runs or any purchase starts.
     */
    private PaymentListener callback = null;

    private Button payButton;
    /**
     * Price formatted as euros by updatePaymentState and updateBalanceText; a value of zero or
     * less makes updatePaymentState skip every balance and message update.
     */
    private float totalPrice;
    private LinearLayout vivaOption;
    private LinearLayout satispayOption;
    private TextView primaryMessage;
    private TextView secondaryMessage;
    private TextView termsText;
    public String selectedPaymentType;
    /**
     * Copied into selectedTicket as "quantity" when the ticket token broadcast arrives, but only
     * when it is greater than zero.
     */
    public int ticketQuantity;
    private RelativeLayout walletLayout;
    private View paymentPanel;
    private RelativeLayout atacFormLayout;
    private RelativeLayout formContainer;
    /**
     * Backdrop behind the panels; its alpha goes from 0 to 1 when the overlay opens and back to 0
     * when it closes, and touching it can dismiss the overlay.
     */
    private RealtimeBlurView blurView;
    private View bottomPanel;
    private View rootView;
    private SwitchCompat useBalanceSwitch;
    private TextView balanceText;
    private TextView remainingText;
    private LinearLayout invoiceContainer;
    private SwitchCompat invoiceSwitch;

    private RelativeLayout extraInfoLayout;
    private LinearLayout dynamicFieldsContainer;

    private LinearLayout messageContainer;
    private LinearLayout balanceContainer;

    /**
     * Created once in onViewCreated and scoped to this fragment; every server request made here
     * goes through it, and each answer comes back to onApiResult tagged with the action name
     * passed to request.
     */
    ApiViewModel viewModel = null;
    /**
     * One progress dialog shared by all flows. Each path that ends a wait dismisses it and sets it
     * back to null, and startPurchase creates a new one only when the field is null, so the field
     * must be nulled after every dismiss.
     */
    private AlertDialog progressDialog = null;
    /**
     * Measured height of messageContainer, replaced by 128 when measuring gives zero; it sets how
     * far below the screen the payment panel starts before it slides in.
     */
    private int messageHeight = 0;

    /**
     * Extra info form configuration stored by buildFiscalFields. Its "fields" entry is an
     * ArrayList of maps with "name", "label", "type" and "required". When non-null, the extra info
     * panel comes before the payment panel.
     */
    private HashMap formConfig;
    private TextView titleView;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText fiscalCodeInput;
    /**
     * When true, showSummaryPanel opens the fiscal form (atacFormLayout) first instead of the
     * extra info form or the payment panel.
     */
    protected boolean needsFiscalInfo;
    /**
     * Ticket being bought. For the operator matched by name it is built in onReceiveBroadcast with
     * "price", "token", "name" and an optional "quantity"; for others startPurchase reads "id",
     * "amount" and "quantity". Null makes startPurchase ask for a ticket token first, and accepted
     * or abandoned payments reset it to null.
     */
    HashMap selectedTicket;
    /**
     * Holds a Float under "balance". Null hides the balance section and turns off every wallet
     * path, which is what setWalletBalance does when the preference is off or the balance is 0.
     */
    private HashMap userWallet;
    private int extraInfoHeight = 0;
    /**
     * Set the first time startPurchase finds no usable payment method and downloads the
     * configuration. A second miss then shows the unavailable alert instead of downloading again,
     * and Notification_ConfigDownloaded retries the purchase only while it is set.
     */
    private boolean configRequested = false;
    /**
     * Cleared when a ticket token arrives; from then on dismissPaymentOverlay does nothing, so a
     * tap on the backdrop cannot close the overlay in the middle of a purchase.
     */
    private boolean dismissEnabled = true;
    /**
     * Which panel is on screen: basicFormShown is the payment panel, atacFormShown the fiscal form
     * and dynamicFormShown the extra info form. Forward transitions clear one and set the next in
     * their animation end listeners, and hidePaymentOverlay acts only when one of them is set.
     */
    protected boolean basicFormShown = false;
    /**
     * True while the options are collapsed to the chosen method with terms and pay button visible;
     * startPurchase reads it as the user having already seen the terms.
     */
    protected boolean paymentPanelOpen = false;
    /**
     * Set after the first slide-out. While it is set, showSummaryPanel skips moving the panel
     * below the screen, so the panel slides up from where the hide animation left it.
     */
    protected boolean panelHidden = false;
    /**
     * False while the expanded payment panel has replaced the wallet actions; hidePaymentOverlay
     * then restores the actions first and slides the overlay out only on a later call.
     */
    protected boolean actionVisible = false;
    protected boolean atacFormShown = false;
    protected boolean dynamicFormShown = false;
    /**
     * Set while a show, hide or panel switch animation runs. showSummaryPanel and
     * hidePaymentOverlay return without doing anything while it is set, which keeps a second
     * animation from starting on top of the first and mixing up the panel flags.
     */
    private boolean animating = false;
    private boolean vivaSelected;
    private boolean satispaySelected;
    /**
     * True when the wallet switch is on and the balance is at least totalPrice; both payment
     * options are then hidden and startPurchase pays from the wallet alone.
     */
    private boolean balanceCoversPrice;
    /**
     * Set when fiscal information is available, from the SDK broadcast or, for one operator
     * matched by name, from the userData answer; checkFiscalInfoAndProceed waits for it together
     * with the logged user.
     */
    private boolean fiscalInfoRetrieved = false;
    /**
     * Set once new fiscal data has been sent. submitFiscalForm then lets the form through without
     * comparing its fields again, which is how continueAfterFiscalStored moves on after a
     * successful save.
     */
    private boolean fiscalInfoSubmitted = false;
    private boolean resumed = false;
    /**
     * True from sending a purchase or status request until its answer settles. onPause keeps
     * resumed while it is set, and Notification_CreditCardPaymentFailed is acted on only while it
     * is set.
     */
    private boolean awaitingPayment = false;
    /**
     * True when the fiscal code came from the account or profile, or was confirmed by the user.
     * The field is then locked and submitFiscalForm accepts the code without comparing it.
     */
    private boolean fiscalCodeKnown = false;
    /**
     * Set when onResume starts polling a saved payment and cleared when the status is final or
     * polling gives up; together with the handler fields it keeps onResume from starting a second
     * poll.
     */
    private boolean satispayInProgress = false;
    private boolean creditCardInProgress = false;
    /**
     * Set by updateFiscalCode so that the userData answer which follows a metadata save goes to
     * continueAfterFiscalStored instead of checkFiscalInfoAndProceed.
     */
    private boolean metadataUpdatePending = false;

    /**
     * Re-checks left while a status comes back pending. Each pending answer spends one and waits
     * 3000 ms, and a check made when the count is zero is flagged to the server as the last one.
     */
    private int satispayRetries;
    private int creditCardRetries;
    /**
     * Handler and Runnable of the delayed first status check scheduled by onResume; they are kept
     * so a later onResume can cancel that check and run it at once.
     */
    private Runnable satispayPoll;
    private Handler satispayHandler;
    private Runnable creditCardPoll;
    private Handler creditCardHandler;

    /**
     * Invoice profile returned by the selection screen. It is sent as "invoice_data" with the
     * purchase when non-null, and it is cleared when the switch is turned off or the selection is
     * canceled.
     */
    private String invoiceData;
    private ActivityResultLauncher<Intent> invoiceLauncher;
    /**
     * Sent as "purchased_item" with a purchase when non-null; every purchaseTicket answer handled
     * as an error resets it to null.
     */
    private String purchasedItem = null;

    /**
     * Registers for the seven notifications handled in onReceiveBroadcast; onDetach removes the
     * registration, so broadcasts arrive only while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Broadcaster obs = Broadcaster.INSTANCE;
        obs.addObserver("Notification_AtacTicketTokenReceived", this);
        obs.addObserver("Notification_FiscalInfoRetrieved", this);
        obs.addObserver("Notification_FiscalInfoStored", this);
        obs.addObserver("Notification_FiscalInfoNotRetrieved", this);
        obs.addObserver("Notification_FiscalInfoNotStored", this);
        obs.addObserver("Notification_CreditCardPaymentFailed", this);
        obs.addObserver("Notification_ConfigDownloaded", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Activity Result API requires registration before the fragment is started, so the
        // launcher is created here rather than when the invoice switch is toggled.
        invoiceLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onInvoiceResult
        );
    }

    /**
     * Inflates the overlay, looks up its views and wires every listener. viewModel is created
     * later in onViewCreated, and nothing called here makes a request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("PaymentFragment", "PaymentFragment onCreateView!");
        this.rootView = inflater.inflate(R.layout.fragment_payment, container, false);
        Log.i("PaymentFragment", "RootView is " + rootView);

        // Get references to parts of our layout
        this.payButton = rootView.findViewById(R.id.btn_buy);
        payButton.setOnClickListener(this::onPayClicked);

        blurView = rootView.findViewById(R.id.blurView);
        blurView.setOnTouchListener(this::onBlurTouch);

        walletLayout = rootView.findViewById(R.id.wallet_layout);
        vivaOption = rootView.findViewById(R.id.viva_option);
        satispayOption = rootView.findViewById(R.id.satispay_option);
        messageContainer = rootView.findViewById(R.id.message_container);
        primaryMessage = rootView.findViewById(R.id.primary_message);
        secondaryMessage = rootView.findViewById(R.id.secondary_message);
        paymentPanel = rootView.findViewById(R.id.payment_panel);
        bottomPanel = rootView.findViewById(R.id.actions_container);

        balanceContainer = rootView.findViewById(R.id.balance_info_container);
        // Each toggle recomputes through updatePaymentState whether the wallet covers the price,
        // and updates the options and the total to pay.
        useBalanceSwitch = balanceContainer.findViewById(R.id.use_wallet_balance_switch);
        useBalanceSwitch.setOnCheckedChangeListener(this::onBalanceSwitchChanged);
        balanceText = balanceContainer.findViewById(R.id.balance_info_text);
        remainingText = balanceContainer.findViewById(R.id.balance_remaining_text);

        // Returning true consumes touches on the action area, so they only hide the keyboard.
        bottomPanel.setOnTouchListener(this::onBottomPanelTouch);
        termsText = rootView.findViewById(R.id.payment_terms);
        // Lets long terms scroll inside the line limit that showPaymentPanel sets with
        // setMaxLines.
        termsText.setMovementMethod(new ScrollingMovementMethod());

        atacFormLayout = rootView.findViewById(R.id.form_layout);
        formContainer = rootView.findViewById(R.id.form_container);
        titleView = rootView.findViewById(R.id.form_title);
        Button formSubmitButton = rootView.findViewById(R.id.fiscal_confirm_button);
        firstNameInput = rootView.findViewById(R.id.first_name_input);
        lastNameInput = rootView.findViewById(R.id.last_name_input);
        fiscalCodeInput = rootView.findViewById(R.id.fiscal_code_input);

        // Invoice selection panel and switch
        invoiceContainer = rootView.findViewById(R.id.invoice_select_container);
        // The invoice switch is wired only when the operator's invoice mode is 1. Otherwise
        // invoiceSwitch stays null, which is why disableButtons and enableButtons check it.
        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getInvoiceMode() == 1) {
            invoiceContainer.setVisibility(View.VISIBLE);
            invoiceSwitch = rootView.findViewById(R.id.invoice_select_switch);
            invoiceSwitch.setOnCheckedChangeListener(this::onInvoiceSwitchChanged);
        } else {
            invoiceContainer.setVisibility(View.GONE);
        }
        formContainer.setOnTouchListener(this::onFormTouch);
        formSubmitButton.setOnClickListener(this::onFiscalConfirm);

        extraInfoLayout = rootView.findViewById(R.id.extra_info_layout);
        dynamicFieldsContainer = rootView.findViewById(R.id.dynamic_fields_container);
        Button extraInfoSubmitButton = rootView.findViewById(R.id.extra_info_submit_button);
        extraInfoSubmitButton.setOnClickListener(this::onFormSubmit);

        // Prefills the fiscal form from whatever account or profile is already available when the
        // view is built.
        fillFiscalFields();

        // Set up payment method options
        this.vivaOption.setOnClickListener(this::onVivaSelected);
        // Hidden by default and shown only if the stored config lists a payment method with the
        // matching code. getPaymentMethods returns null before any config exists, which leaves it
        // hidden.
        this.satispayOption.setVisibility(View.GONE);
        List<PaymentMethod> pms = getPaymentMethods();
        if (pms != null) {
            for (PaymentMethod pm : pms) {
                if (pm.getCode().equals("satispay")) {
                    this.satispayOption.setVisibility(View.VISIBLE);
                    this.satispayOption.setOnClickListener(this::onSatispaySelected);
                    break;
                }
            }
        }

        return rootView;
    }

    /**
     * Shows what would remain of the wallet after paying with it; userWallet must be non-null.
     * Example: balance 3.00 and totalPrice 1.50 leave 1.50, while balance 1.00 and totalPrice 1.50
     * leave 0.00, because min caps the amount taken at the balance.
     */
    private void updateBalanceText() {
        NumberFormat nf = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault());
        nf.setCurrency(Currency.getInstance("EUR"));

        if (this.useBalanceSwitch.isChecked()) {
            this.remainingText.setVisibility(View.VISIBLE);
            float remaining = (Float)userWallet.get("balance") - Math.min(totalPrice, (Float)userWallet.get("balance"));
            this.remainingText.setText(Html.fromHtml(String.format(getResources().getString(R.string.wallet_balance_remaining), nf.format(remaining))));
        } else {
            this.remainingText.setVisibility(View.GONE);
            // With the switch off the remaining line is hidden but still filled with the whole
            // balance.
            this.remainingText.setText(Html.fromHtml(String.format(getResources().getString(R.string.wallet_balance_remaining), nf.format(userWallet.get("balance")))));
        }
    }

    /**
     * Shows the wait dialog and posts the edited fields. It returns Unit so it can serve as the
     * Kotlin confirm action of showAlertDialog, and the answer reaches onApiResult as
     * "updateUserMetadata".
     */
    private Unit updateUserMetadata(HashMap params) {
        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
        viewModel.request("updateUserMetadata", UpdateUserMetadata.class, ResponseType.JSON, params, HTTPMethod.POST, "appyservices", false, null, null);
        return null;
    }

    /**
     * The ViewModel survives view recreation. Observing with the view lifecycle owner removes the
     * observer when the view is destroyed, so results are not delivered to a destroyed view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Create the ViewModel
        if (this.viewModel == null) {
            this.viewModel = new ViewModelProvider(this).get(ApiViewModel.class);
        }

        this.viewModel.getResult().observe(getViewLifecycleOwner(), this::onApiResult);
    }

    /**
     * Single sink for every request result, dispatched by action name. An ApiResponse with status
     * "ok" carries user data or a metadata save, an ApiErrorResponse carries a purchaseTicket
     * answer, and anything else with an action name is treated as failure. Final purchase outcomes
     * reset the dialog, buttons and awaitingPayment; pending ones with retries left schedule
     * another check instead.
     */
    private void onApiResult(ApiResult result) {
        Object data = result.getData();
        if (data != null && result.getData() instanceof ApiResponse && ((ApiResponse) result.getData()).getStatus().equals("ok")) {

            if (result.getAction() != null) {
                // Stores the fetched user in SessionData, then continues whichever flow asked for
                // it: the fiscal form, a pending metadata save, or the extra info check.
                if (result.getAction().equals("userData")) {
                    SessionData sessionData = SessionData.INSTANCE;
                    sessionData.set("SD_LoggedUser", ((GetUserData) result.getData()).getUser(), false);

                    if (!dynamicFormShown) {
                        // For this one operator, user data alone counts as the fiscal information,
                        // so checkFiscalInfoAndProceed can fill the form without waiting for the
                        // SDK broadcast.
                        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("SGM")) {
                            fiscalInfoRetrieved = true;
                        }
                        // A metadata save started by updateFiscalCode has finished: resubmit the
                        // fiscal form, which now passes because fiscalInfoSubmitted is set.
                        if (metadataUpdatePending) {
                            metadataUpdatePending = false;
                            continueAfterFiscalStored();
                        } else {
                            checkFiscalInfoAndProceed();
                        }
                    } else if (formConfig != null && formConfig.get("fields") != null && formConfig.get("fields") instanceof ArrayList) {
                        User user = (User)sessionData.get("SD_LoggedUser");
                        // Verify required fields
                        for (int i = 0; i < ((ArrayList)formConfig.get("fields")).size(); i++) {
                            Map field = (Map)((ArrayList)formConfig.get("fields")).get(i);
                            // If the field is required, we check for its presence in the user metadata
                            if (((Boolean)field.get("required")) && (!(user.getMetadata().containsKey((String)field.get("name"))) || user.getMetadata().get((String)field.get("name")).isEmpty())) {
                                showFiscalErrorDialog();
                                return;
                            }
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // All required fields are present, so slide from the extra info form to
                        // the payment panel.
                        closeExtraInfoPanel();
                    }
                } else if (result.getAction() != null && result.getAction().equals("updateUserMetadata")) {
                    // After a successful metadata save, fetch the user again so the required-field
                    // check above works on the saved values.
                    fetchUserData();
                }
            }
        } else if (result.getData() != null && result.getData() instanceof ApiErrorResponse) {

            // Purchase answers are read as PurchaseTicket. purchasedItem is cleared first, so it
            // is not added to the next purchase request.
            if (result.getAction() != null && result.getAction().equals("purchaseTicket")) {
                purchasedItem = null;
                PurchaseTicket response = (PurchaseTicket) result.getData();

                if (response != null) {
                    // Status "ok": the branch taken depends on the chosen method, checked in order
                    // vivaSelected, satispaySelected, then wallet. It also depends on whether the
                    // answer created a payment or reports the status of one.
                    if (response.getStatus().equalsIgnoreCase("ok")) {
                        // When terms and conditions come back, only a log line is written and this
                        // answer goes no further.
                        if (response.getTermsAndConditions() != null) {
                            Log.d("PaymentFragment", "SHOW ALERT OF TERMS AND CONDITION");
                        } else if (selectedTicket != null) {

                            // Credit card
                            if (vivaSelected) {
                                // Card payment: an answer with a purchased item means a payment
                                // was just created, while one with a payment status answers a
                                // checkCreditCardPayment poll.
                                Context ctx = requireContext();

                                // The payment was created: store it and open it
                                if (response.getPurchasedItem() != null) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    // The record saved here is what onResume finds when the user
                                    // comes back from the payment page, and it starts the status
                                    // poll.
                                    AppHelper.INSTANCE.saveCreditCardPayment(ctx, response.getPurchasedItem());
                                    // With zero retries, the first check after returning is
                                    // already flagged as the last request, and a pending answer to
                                    // it ends the wait.
                                    creditCardRetries = 0;

                                    BuyTicketActivity activity = (BuyTicketActivity)getActivity();
                                    if (activity != null) {
                                        String redirect = response.getPaymentUrl();
                                        // Without a redirect URL no payment page opens, although
                                        // the record stays saved for onResume.
                                        if (redirect != null) {
                                            activity.openCreditCardPayment(redirect);
                                        }
                                    }
                                } else if (response.getPaymentStatus() != null) {
                                    // Check the payment status
                                    if (response.getPaymentStatus().equalsIgnoreCase("accepted")) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        // The map's shape depends on the operator, matching the
                                        // ticket fields startPurchase sent.
                                        HashMap ticketData = new HashMap();

                                        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
                                            ticketData.put("category", ((String)selectedTicket.get("name")).trim());
                                            ticketData.put("price", ((String)selectedTicket.get("price")));
                                            // Quantity is passed only when the token broadcast
                                            // stored one, which it does when ticketQuantity is
                                            // above zero.
                                            if (selectedTicket.get("quantity") != null) {
                                                ticketData.put("quantity", ((String)selectedTicket.get("quantity")));
                                            }
                                        } else {
                                            // Pass along ticket category ID and quantity
                                            ticketData.put("category", ((String)selectedTicket.get("id")));
                                            ticketData.put("quantity", ((String)selectedTicket.get("quantity")));
                                        }
                                        Log.i("PaymentFragment", "EXTRA: " + ticketData);

                                        // Clear data
                                        creditCardInProgress = false;
                                        // Clears both the in-memory flag and the saved record, so
                                        // onResume does not poll this payment again.
                                        AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                        selectedTicket = null;

                                        awaitingPayment = false;
                                        // Buttons are enabled and awaitingPayment is cleared
                                        // before the callback, so the host takes over with the
                                        // fragment already idle.
                                        enableButtons();

                                        // Finally, trigger the callback so that the purchase can be completed
                                        callback.onPurchaseRequested(ticketData);
                                    } else if (response.getPaymentStatus().equalsIgnoreCase("pending")) {
                                        // Check again, since the payment is in progress
                                        if (creditCardRetries > 0) {
                                            // Still pending with checks left: spend one and poll
                                            // again in 3000 ms. new Handler() binds to the main
                                            // looper here, because LiveData delivers to observers
                                            // on the main thread.
                                            creditCardRetries -= 1;
                                            new Handler().postDelayed(this::checkCreditCardPayment, 3000);
                                        } else {
                                            // Pending with no checks left: stop waiting without a
                                            // message, dropping the saved record and the selected
                                            // ticket.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }
                                            // Clear data
                                            creditCardInProgress = false;
                                            AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                            selectedTicket = null;

                                            // Stop processing
                                            awaitingPayment = false;
                                            enableButtons();
                                        }
                                    } else if (response.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                        // Canceled: after the onPaymentFailed callback, a
                                        // non-cancelable dialog appears whose close button
                                        // finishes the activity.
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        // Clear data
                                        creditCardInProgress = false;
                                        AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                        selectedTicket = null;
                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                        callback.onPaymentFailed();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                        builder.setTitle(null)
                                                .setMessage(getResources().getString(R.string.payment_canceled_message))
                                                .setCancelable(false)
                                                .setNegativeButton(getResources().getString(R.string.payment_close_button), this::finishOnDialogCancelX);
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        // Any other status ends the wait with no message and no
                                        // callback.
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                        // Clear data
                                        creditCardInProgress = false;
                                        AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                        selectedTicket = null;

                                        // Stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                    }
                                } else {
                                    // Clear data
                                    creditCardInProgress = false;
                                    // Neither a purchased item nor a status came back: show the
                                    // generic error, report failure and let the user try again.
                                    AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                    awaitingPayment = false;

                                    BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.payment_error_title),
                                                getResources().getString(R.string.payment_error_message),
                                                true,
                                                getString(R.string.payment_close_button),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        );
                                    }
                                    callback.onPaymentFailed();

                                    // Re-enable buttons
                                    enableButtons();
                                }

                            } else if (satispaySelected) {
                                // Same states as the card path, but opening the external payment
                                // needs both a payment id and a purchased item.
                                Context ctx = requireContext();

                                // A Satispay payment was created: store it and open it
                                if (response.getPaymentId() != null && response.getPurchasedItem() != null) {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                    AppHelper.INSTANCE.saveSatispayPayment(ctx, response.getPaymentId(), response.getPurchasedItem());
                                    // Four retries allow five checks, at counts 4, 3, 2, 1 and 0,
                                    // each 3000 ms after the previous pending answer; only the
                                    // check at 0 carries last_request.
                                    satispayRetries = 4;

                                    BuyTicketActivity activity = (BuyTicketActivity)getActivity();
                                    if (activity != null) {
                                        activity.openSatispayPayment(response.getPaymentId());
                                    }
                                } else if (response.getPaymentStatus() != null) {
                                    // Check the payment status
                                    if (response.getPaymentStatus().equalsIgnoreCase("accepted")) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        // Unlike the card path, the map for the operator matched
                                        // by name carries no quantity here.
                                        HashMap ticketData = new HashMap();
                                        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
                                            ticketData.put("category", ((String)selectedTicket.get("name")).trim());
                                            ticketData.put("price", ((String)selectedTicket.get("price")));
                                        } else {
                                            // Pass along ticket category ID and quantity
                                            ticketData.put("category", ((String) selectedTicket.get("id")));
                                            ticketData.put("quantity", ((String) selectedTicket.get("quantity")));
                                        }
                                        Log.i("PaymentFragment", "EXTRA: " + ticketData);

                                        // Clear data
                                        satispayInProgress = false;
                                        AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                        selectedTicket = null;

                                        awaitingPayment = false;
                                        enableButtons();

                                        // Finally, trigger the callback so that the purchase can be completed
                                        callback.onPurchaseRequested(ticketData);
                                    } else if (response.getPaymentStatus().equalsIgnoreCase("pending")) {
                                        // Check again, since the payment is in progress
                                        if (satispayRetries > 0) {
                                            // Pending with retries left: spend one and poll again
                                            // in 3000 ms.
                                            satispayRetries -= 1;
                                            new Handler().postDelayed(this::checkSatispayPayment, 3000);
                                        } else {
                                            // Out of retries: clear the record, the flags and the
                                            // ticket without a message.
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                                progressDialog = null;
                                            }

                                            // Clear data
                                            satispayInProgress = false;
                                            AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                            selectedTicket = null;

                                            // Stop processing
                                            awaitingPayment = false;
                                            enableButtons();
                                        }
                                    } else if (response.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        // Clear data
                                        satispayInProgress = false;
                                        AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                        selectedTicket = null;

                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                        callback.onPaymentFailed();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                        builder.setTitle(null)
                                                .setMessage(getResources().getString(R.string.payment_canceled_message))
                                                .setCancelable(false)
                                                .setNegativeButton(getResources().getString(R.string.payment_close_button), this::finishOnDialogCancelY);
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        // Clear data
                                        satispayInProgress = false;
                                        AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                        selectedTicket = null;

                                        // Stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                    }
                                } else {
                                    // Clear data
                                    satispayInProgress = false;
                                    AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                    awaitingPayment = false;

                                    BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.payment_error_title),
                                                getResources().getString(R.string.payment_error_message),
                                                true,
                                                getString(R.string.payment_close_button),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        );
                                    }
                                    callback.onPaymentFailed();

                                    // Re-enable buttons
                                    enableButtons();
                                }

                            // Wallet balance
                            } else if (balanceCoversPrice && response.getPaymentStatus().equalsIgnoreCase("accepted")) {
                                // Wallet-only purchase: only an "accepted" status completes it,
                                // and the map is built the same way as for the other methods.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                HashMap ticketData = new HashMap();
                                if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
                                    ticketData.put("category", ((String)selectedTicket.get("name")).trim());
                                    ticketData.put("price", ((String)selectedTicket.get("price")));
                                } else {
                                    // Pass along ticket category ID and quantity
                                    ticketData.put("category", ((String) selectedTicket.get("id")));
                                    ticketData.put("quantity", ((String) selectedTicket.get("quantity")));
                                }
                                Log.i("PaymentFragment", "EXTRA: " + ticketData);

                                // Clear data
                                selectedTicket = null;
                                awaitingPayment = false;
                                enableButtons();

                                // Finally, trigger the callback so that the purchase can be completed
                                callback.onPurchaseRequested(ticketData);
                            }
                        }
                    } else {
                        // Status other than "ok": the server's message is shown when present,
                        // otherwise the generic payment error text.
                        Context ctx = requireContext();
                        String message = response.getMessage() != null ? response.getMessage() : getResources().getString(R.string.payment_error_message);

                        // Purchase failure
                        if (vivaSelected) {
                            // Credit card

                            // Need to check for a failed transaction
                            if (selectedTicket != null && response.getPaymentStatus() != null) {
                                // A failed answer can still report the payment as pending; the
                                // same retry budget applies as on the success path.
                                if (response.getPaymentStatus().equalsIgnoreCase("pending")) {
                                    // Check again, since the payment is in progress
                                    if (creditCardRetries > 0) {
                                        creditCardRetries -= 1;
                                        new Handler().postDelayed(this::checkCreditCardPayment, 3000);
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        // Clear data
                                        creditCardInProgress = false;
                                        AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                        selectedTicket = null;

                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();

                                        // Retries used up while still pending: the user is told
                                        // the payment is still pending, and the host gets
                                        // onPaymentFailed.
                                        BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                        if (activity != null) {
                                            activity.showAlertDialog(
                                                    null,
                                                    getResources().getString(R.string.payment_still_pending),
                                                    true,
                                                    getString(R.string.payment_close_button),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                            );
                                        }
                                        callback.onPaymentFailed();

                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                    }
                                } else if (response.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                    // Canceled: report failure, and the dialog's close button
                                    // finishes the activity.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    // Clear data
                                    creditCardInProgress = false;
                                    AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                    selectedTicket = null;

                                    // Error, stop processing
                                    awaitingPayment = false;
                                    enableButtons();
                                    callback.onPaymentFailed();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                    builder.setTitle(null)
                                            .setMessage(getResources().getString(R.string.payment_canceled_message))
                                            .setCancelable(false)
                                            .setNegativeButton(getResources().getString(R.string.payment_close_button), this::finishOnDialogCancelZ);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Any other status: drop the record, show the server's message
                                    // and report failure.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    // Clear data
                                    creditCardInProgress = false;
                                    AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                                    selectedTicket = null;

                                    // Error, stop processing
                                    awaitingPayment = false;
                                    enableButtons();

                                    BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.payment_error_title),
                                                message,
                                                true,
                                                getString(R.string.payment_close_button),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        );
                                    }
                                    callback.onPaymentFailed();
                                }
                            } else {
                                // No ticket or no status: show the message and report failure,
                                // leaving the saved card record as it is.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                if (activity != null) {
                                    activity.showAlertDialog(
                                            getResources().getString(R.string.payment_error_title),
                                            message,
                                            true,
                                            getString(R.string.payment_close_button),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                }
                                callback.onPaymentFailed();

                                // Error, stop processing
                                awaitingPayment = false;
                                enableButtons();
                            }
                        } else if (satispaySelected) {
                            // Satispay

                            if (selectedTicket != null && response.getPaymentStatus() != null) {
                                // Pending answers to the status poll spend the satispayRetries
                                // budget, just as on the success path.
                                if (response.getPaymentStatus().equalsIgnoreCase("pending")) {
                                    // Check again, since the payment is in progress
                                    if (satispayRetries > 0) {
                                        satispayRetries -= 1;
                                        new Handler().postDelayed(this::checkSatispayPayment, 3000);
                                    } else {
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }

                                        // Clear data
                                        satispayInProgress = false;
                                        AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                        selectedTicket = null;

                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();

                                        // Retries used up while still pending: tell the user and
                                        // report failure.
                                        BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                        if (activity != null) {
                                            activity.showAlertDialog(
                                                    null,
                                                    getResources().getString(R.string.payment_still_pending),
                                                    true,
                                                    getString(R.string.payment_close_button),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                            );
                                        }
                                        callback.onPaymentFailed();

                                        // Error, stop processing
                                        awaitingPayment = false;
                                        enableButtons();
                                    }
                                } else if (response.getPaymentStatus().equalsIgnoreCase("canceled")) {
                                    // Canceled: report failure and finish the activity when the
                                    // dialog is closed.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    // Clear data
                                    satispayInProgress = false;
                                    AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                    selectedTicket = null;

                                    // Error, stop processing
                                    awaitingPayment = false;
                                    enableButtons();
                                    callback.onPaymentFailed();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                                    builder.setTitle(null)
                                            .setMessage(getResources().getString(R.string.payment_canceled_message))
                                            .setCancelable(false)
                                            .setNegativeButton(getResources().getString(R.string.payment_close_button), this::finishOnDialogCancelA);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // Other status: drop the record, show the server's message and
                                    // report failure.
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                    // Clear data
                                    satispayInProgress = false;
                                    AppHelper.INSTANCE.clearSatispayPayment(ctx);
                                    selectedTicket = null;

                                    // Error, stop processing
                                    awaitingPayment = false;

                                    BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                    if (activity != null) {
                                        activity.showAlertDialog(
                                                getResources().getString(R.string.payment_error_title),
                                                message,
                                                true,
                                                getString(R.string.payment_close_button),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null
                                        );
                                    }
                                    callback.onPaymentFailed();
                                    enableButtons();
                                }
                            } else {
                                // No ticket or no status: show the message and report failure
                                // without touching the saved record.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }

                                BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                                if (activity != null) {
                                    activity.showAlertDialog(
                                            getResources().getString(R.string.payment_error_title),
                                            message,
                                            true,
                                            getString(R.string.payment_close_button),
                                            null,
                                            null,
                                            null,
                                            null,
                                            null
                                    );
                                }
                                callback.onPaymentFailed();

                                // Error, stop processing
                                awaitingPayment = false;
                                enableButtons();
                            }

                        } else if (balanceCoversPrice) {
                            // Wallet balance

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            // Wallet-only failure: show the message, report failure and re-enable
                            // the buttons.
                            BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                            if (activity != null) {
                                activity.showAlertDialog(
                                        getResources().getString(R.string.payment_error_title),
                                        message,
                                        true,
                                        getString(R.string.payment_close_button),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                );
                            }
                            callback.onPaymentFailed();

                            // Failure, stop processing
                            awaitingPayment = false;
                            enableButtons();
                        }
                    }
                }
            }
        } else if (result.getAction() != null) {
            // Metadata save failed: the extra info form shows the fiscal error and the fiscal form
            // shows the not-stored dialog, and both close the overlay.
            if (result.getAction().equals("updateUserMetadata")) {
                if (dynamicFormShown) {
                    showFiscalErrorDialog();
                } else {
                    showFiscalNotStoredDialog();
                }
            } else if (result.getAction().equals("purchaseTicket")) {
                // The purchase request failed outright: end the wait, alert and report failure.
                purchasedItem = null;
                // Failure, stop processing and dismiss progress dialog
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Message precedence: the transport error text first, then the response's message,
                // then the generic purchase error string.
                String message = result.getError() != null ? result.getError() : (result.getData() != null && ((ApiErrorResponse) result.getData()).getMessage() != null ? ((ApiErrorResponse) result.getData()).getMessage() : getString(R.string.purchase_error_message));
                Log.d("PaymentFragment", "error is " + result.getError());
                BuyTicketActivity activity = (BuyTicketActivity) getActivity();
                if (activity != null) {
                    activity.showAlertDialog(
                            getString(R.string.payment_error_title),
                            message,
                            true,
                            getString(R.string.payment_close_button),
                            null,
                            null,
                            null,
                            null,
                            null
                    );
                }
                callback.onPaymentFailed();

                // Failure, stop processing
                awaitingPayment = false;
                enableButtons();
            }
        }
    }

    /**
     * Polls the outcome of the saved card payment. It does nothing once detached or when no record
     * is saved, and sends nothing when no config is loaded; the answer returns to onApiResult as
     * "purchaseTicket".
     */
    private void checkCreditCardPayment() {
        if (getContext() != null) {
            AppHelper helper = AppHelper.INSTANCE;
            Map pending = helper.getPendingCreditCardPayment(requireContext());
            if (pending != null) {
                Log.d("PaymentFragment", "Need to check credit card payment");
                HashMap params = new HashMap();
                params.put("device_id", helper.getDeviceId(requireContext()));
                List<PaymentMethod> pms = getPaymentMethods();
                if (pms != null) {
                    for (PaymentMethod pm : pms) {
                        if (pm.getCode().equals("vivawallet")) {
                            // Formats the config's method id as a decimal string, so 7 becomes
                            // "7". If no method has the card code, the request goes out without
                            // payment_method.
                            params.put("payment_method", String.format("%1$d", pm.getId()));
                            break;
                        }
                    }
                    params.put("purchased_item", (String) pending.get("purchased_item"));
                    // Tell the server when this is the last check
                    if (creditCardRetries == 0) {
                        // When no retries remain the server is told this check is the last, and a
                        // pending answer to it then ends the wait.
                        params.put("last_request", "1");
                    }
                    if (getActivity() != null && ((BuyTicketActivity) getActivity()).operator != null) {
                        Log.i("PaymentFragment", "PARAMS FOR CREDIT CARD " + params);
                        // The buttons stay disabled until onApiResult handles the answer.
                        awaitingPayment = true;
                        disableButtons();
                        viewModel.request("purchaseTicket", PurchaseTicket.class, ResponseType.JSON, params, HTTPMethod.POST, "ticketappy", false, null, ((BuyTicketActivity) getActivity()).operator.getApiKey());
                    }
                }
            }
        }
    }

    /**
     * Polls the outcome of the saved app payment, sending its payment id and purchased item;
     * nothing is sent without a saved record or a loaded config.
     */
    private void checkSatispayPayment() {
        AppHelper helper = AppHelper.INSTANCE;
        Map pending = helper.getPendingSatispayPayment(requireContext());
        if (pending != null) {
            Log.d("PaymentFragment", "Need to check satispay payment");
            HashMap params = new HashMap();
            params.put("device_id", helper.getDeviceId(requireContext()));
            List<PaymentMethod> pms = getPaymentMethods();
            if (pms != null) {
                for (PaymentMethod pm : pms) {
                    if (pm.getCode().equals("satispay")) {
                        params.put("payment_method", String.format("%1$d", pm.getId()));
                        break;
                    }
                }
                params.put("payment_id", (String) pending.get("payment_id"));
                params.put("purchased_item", (String) pending.get("purchased_item"));
                // Tell the server when this is the last check
                if (satispayRetries == 0) {
                    // After a fresh save with four retries, this flag goes out on the fifth check.
                    params.put("last_request", "1");
                }
                if (getActivity() != null && ((BuyTicketActivity) getActivity()).operator != null) {
                    Log.i("PaymentFragment", "PARAMS FOR SATISPAY " + params);
                    awaitingPayment = true;
                    disableButtons();
                    viewModel.request("purchaseTicket", PurchaseTicket.class, ResponseType.JSON, params, HTTPMethod.POST, "ticketappy", false, null, ((BuyTicketActivity) getActivity()).operator.getApiKey());
                }
            }
        }
    }

    /**
     * Locks every input that could change the purchase while a request runs and greys both
     * options.
     */
    private void disableButtons() {
        vivaOption.setEnabled(false);
        satispayOption.setEnabled(false);
        payButton.setEnabled(false);
        if (invoiceSwitch != null) {
            invoiceSwitch.setEnabled(false);
        }
        if (useBalanceSwitch != null) {
            useBalanceSwitch.setEnabled(false);
        }
        vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_disabled, null));
        satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_disabled, null));
    }

    /**
     * Re-enables the inputs and restores the highlighting. The card option wins if both selection
     * flags are set, and with neither set both options get the plain background.
     */
    private void enableButtons() {
        vivaOption.setEnabled(true);
        satispayOption.setEnabled(true);
        payButton.setEnabled(true);
        if (invoiceSwitch != null) {
            invoiceSwitch.setEnabled(true);
        }
        if (useBalanceSwitch != null) {
            useBalanceSwitch.setEnabled(true);
        }
        if (vivaSelected) {
            vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_selected, null));
            satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
            return;
        }
        if (satispaySelected) {
            vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
            satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_selected, null));
            return;
        }
        vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
        satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
    }

    /**
     * Returns the payment methods from the config stored in SessionData, or null when no config or
     * no method list is stored; callers treat null as no method available.
     */
    private List<PaymentMethod> getPaymentMethods() {
        Config config = (Config) SessionData.INSTANCE.get("SD_Config");
        if (config != null && config.getPaymentMethods() != null) {
            return config.getPaymentMethods();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Matches the registration made in onAttach, so no broadcasts reach a detached fragment.
     */
    @Override
    public void onDetach() {
        Broadcaster.INSTANCE.removeObserver(this);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("PaymentFragment", "OnPause");
        if (!awaitingPayment) {
            this.resumed = false;
        }
    }

    /**
     * Handles the Broadcaster notifications registered in onAttach: the ticket token, fiscal
     * information fetched or not, fiscal data stored or not, a failed card payment, and a
     * downloaded config.
     */
    @Override
    public void onReceiveBroadcast(String identifier, HashMap object) {
        if (identifier.equals("Notification_AtacTicketTokenReceived")) {
            Log.i("PaymentFragment", "Ticket token received; proceeding with purchase");
            // This token is needed for Atac purchases to work
            this.selectedTicket = new HashMap();
            // Values are copied as strings; startPurchase later trims "name" and sends "price"
            // unchanged.
            this.selectedTicket.put("price", (String)object.get("price"));
            this.selectedTicket.put("token", (String)object.get("token"));
            this.selectedTicket.put("name", (String)object.get("name"));
            if (ticketQuantity > 0) {
                this.selectedTicket.put("quantity", String.valueOf(ticketQuantity));
            }
            // Prevent dismissing the panel and proceed with the purchase
            this.dismissEnabled = false;
            // startPurchase now finds a ticket. The condition that sent it down the token path
            // still holds, so it sends the purchase itself.
            callback.onPurchaseStarted();
            startPurchase();
        // Notifications about user data for fiscal code info
        } else if (identifier.equals("Notification_FiscalInfoRetrieved")) {
            // Whichever of the fiscal information and the logged user arrives second lets
            // checkFiscalInfoAndProceed fill the form.
            this.fiscalInfoRetrieved = true;
            checkFiscalInfoAndProceed();
        } else if (identifier.equals("Notification_FiscalInfoStored")) {
            // The SDK saved the fiscal data: resubmit the form, which passes because
            // fiscalInfoSubmitted is set.
            continueAfterFiscalStored();
        } else if (identifier.equals("Notification_FiscalInfoNotRetrieved")) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // No fiscal information: end the wait, close the overlay and tell the user.
            hidePaymentOverlay();
            if (getActivity() != null && getActivity() instanceof BuyTicketActivity) {
                ((BuyTicketActivity)getActivity()).showAlertDialog(
                        getResources().getString(R.string.fiscal_info_unavailable),
                        null,
                        true,
                        getResources().getString(R.string.alert_ok_button),
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }
        } else if (identifier.equals("Notification_FiscalInfoNotStored")) {
            showFiscalNotStoredDialog();
        } else if (identifier.equals("Notification_CreditCardPaymentFailed")) {
            Log.d("PaymentFragment", "ENTERING HERE...");
            // The payment failed
            if (awaitingPayment) {
                Log.d("PaymentFragment", "CONTINUING...");
                // Acted on only while awaitingPayment is set; it clears the saved card record,
                // re-enables the buttons and reports failure to the host.
                Context ctx = requireContext();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Clear data
                creditCardInProgress = false;
                AppHelper.INSTANCE.clearCreditCardPayment(ctx);
                awaitingPayment = false;

                // Re-enable buttons
                enableButtons();
                callback.onPaymentFailed();
            }
        // Config download
        } else if (identifier.equals("Notification_ConfigDownloaded")) {
            // Retries only when this fragment asked for the config.
            if (configRequested) {
                // Retry
                startPurchase();
            }
        }
    }

    /**
     * A saved payment record starts or speeds up the status poll when the fragment resumes. The
     * first resume after a save schedules a check, after 1000 ms for card and 3000 ms for the
     * other method. A later resume while that handler is set cancels the check and runs it at
     * once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("PaymentFragment", "OnResume");
        this.resumed = true;

        Context ctx = requireContext();
        Map pendingCreditCardTransaction = AppHelper.INSTANCE.getPendingCreditCardPayment(ctx);
        if (pendingCreditCardTransaction != null) {
            // The progress flag stays set until a final status. The handler stays non-null from
            // scheduling until a later resume clears it, so together they block a second poll.
            if (!creditCardInProgress && creditCardHandler == null) {
                // Start polling for the transaction outcome
                creditCardInProgress = true;
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_verification_in_progress), true);
                creditCardHandler = new Handler();
                creditCardPoll = this::checkCreditCardPayment;
                creditCardHandler.postDelayed(creditCardPoll, 1000);
            } else if (creditCardHandler != null) {
                // Check immediately instead of waiting
                creditCardHandler.removeCallbacks(creditCardPoll);
                // With the handler cleared and the flag still set, further resumes do nothing
                // until the poll ends.
                creditCardHandler = null;
                creditCardPoll = null;
                checkCreditCardPayment();
            }
        }

        Map pendingSatispayTransaction = AppHelper.INSTANCE.getPendingSatispayPayment(ctx);
        if (pendingSatispayTransaction != null) {
            // Same scheme for the app payment, with a 3000 ms first delay.
            if (!satispayInProgress && satispayHandler == null) {
                // Start polling for the transaction outcome
                satispayInProgress = true;
                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_verification_in_progress), true);
                satispayHandler = new Handler();
                satispayPoll = this::checkSatispayPayment;
                satispayHandler.postDelayed(satispayPoll, 3000);
            } else if (satispayHandler != null) {
                // Check immediately instead of waiting
                satispayHandler.removeCallbacks(satispayPoll);
                satispayHandler = null;
                satispayPoll = null;
                checkSatispayPayment();
            }
        }
    }

    /**
     * A config stored in SessionData under "SD_Config" retries the purchase.
     */
    @Override
    public void onSessionDataUpdated(String key) {
        if (key.equals("SD_Config")) {
            // Retry
            startPurchase();
        }
    }

    @Override
    public void onSessionDataUpdateFailed(String key, Object data) {}

    public void setPaymentCallback(PaymentListener callback) {
        this.callback = callback;
    }

    public void setTotalPrice(float price) {
        this.totalPrice = price;
    }

    /**
     * Only the operator matched by name keeps a wallet here, and only when the
     * "recycle_credit_usage_enabled" preference is on and the balance is nonzero; otherwise
     * userWallet becomes null. For other operators userWallet is left unchanged.
     */
    public void setWalletBalance(float balance) {
        // Only Atac uses the wallet balance
        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
            boolean walletEnabled = PrefsHelper.INSTANCE.read(requireContext(), "recycle_credit_usage_enabled", "recycle_credit_usage_enabled", false);
            if (walletEnabled && balance != 0) {
                if (userWallet == null) {
                    userWallet = new HashMap<String, Float>();
                    userWallet.put("balance", balance);
                } else {
                    userWallet.put("balance", balance);
                }
            } else {
                userWallet = null;
            }
        }
    }

    /**
     * Opens the overlay. It picks the first panel (fiscal form, extra info form or payment panel)
     * and places it below the screen, then fades in the blur and slides the panel up. It is
     * ignored while the payment panel is already shown or an animation runs.
     */
    public void showSummaryPanel() {
        if (!basicFormShown && !animating) {
            if (userWallet != null) {
                balanceContainer.setVisibility(View.VISIBLE);
                NumberFormat nf = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault());
                nf.setCurrency(Currency.getInstance("EUR"));
                balanceText.setText(Html.fromHtml(String.format(getResources().getString(R.string.wallet_balance_available), nf.format(userWallet.get("balance")))));

                // Applies the current switch state, so the total to pay and the option visibility
                // match the balance.
                updatePaymentState();
            } else {
                balanceContainer.setVisibility(View.GONE);
            }

            // Measuring with 0, 0 (unspecified size) gives natural heights even while the views
            // are hidden. A zero result falls back to 60 for the title and 128 for the other two.
            titleView.measure(0, 0);
            extraInfoLayout.measure(0, 0);
            messageContainer.measure(0, 0);

            int titleHeight = titleView.getMeasuredHeight();
            if (titleHeight <= 0) titleHeight = 60;

            messageHeight = messageContainer.getMeasuredHeight();
            if (messageHeight <= 0) messageHeight = 128;
            extraInfoHeight = extraInfoLayout.getMeasuredHeight();
            if (extraInfoHeight <= 0) extraInfoHeight = 128;

            // Show the payment panel with the blurred background
            if (needsFiscalInfo) {
                // Exactly one shown flag is set here, with the same precedence used below for the
                // animation target and visibility.
                atacFormShown = true;
            } else if (formConfig != null) {
                dynamicFormShown = true;
            } else {
                basicFormShown = true;
            }
            animating = true;
            actionVisible = true;

            ObjectAnimator blurAnim = ObjectAnimator.ofFloat(blurView, "alpha", new float[] { 1.0f });
            ObjectAnimator panelAnim = ObjectAnimator.ofFloat(needsFiscalInfo ? atacFormLayout : (formConfig != null ? extraInfoLayout : paymentPanel), "translationY", new float[] { 0.0f });
            AnimatorSet animSet = new AnimatorSet();
            animSet.setDuration(300);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
            // The blur fades in fully over 300 ms before the panel starts its own 300 ms slide,
            // about 600 ms in all.
            animSet.play(blurAnim).before(panelAnim);

            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                // Runs after both parts finish: it clears animating, tells the host, and for the
                // fiscal form starts loading whatever the form still lacks.
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    callback.onPanelShown();
                    if (needsFiscalInfo) {
                        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
                            // For the operator matched by name the form waits for both the logged
                            // user and the SDK fiscal information. Each missing piece is
                            // requested, and checkFiscalInfoAndProceed runs as each one arrives.
                            if (SessionData.INSTANCE.get("SD_LoggedUser") == null || !fiscalInfoRetrieved) {
                                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
                                // Start the request again if needed
                                if (SessionData.INSTANCE.get("SD_LoggedUser") == null) {
                                    fetchUserData();
                                }
                                if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac") && !fiscalInfoRetrieved) {
                                    // Request fiscal information
                                    APIProvider.getFiscalInformationForUser(new ApiResponseHandler(getContext()));
                                }
                            }
                        } else {
                            // Other operators only need the logged user, whose userData answer
                            // then reaches checkFiscalInfoAndProceed.
                            if (SessionData.INSTANCE.get("SD_LoggedUser") == null) {
                                progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
                                fetchUserData();
                            }
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });

            // Alpha is set to 0 before the views become visible, so the fade starts from
            // transparent.
            blurView.setAlpha(0);
            rootView.setVisibility(View.VISIBLE);
            blurView.setVisibility(View.VISIBLE);
            if (needsFiscalInfo) {
                atacFormLayout.setVisibility(View.VISIBLE);
                atacFormLayout.bringToFront();
            } else if (formConfig != null) {
                extraInfoLayout.setVisibility(View.VISIBLE);
                extraInfoLayout.bringToFront();
            } else {
                paymentPanel.setVisibility(View.VISIBLE);
                paymentPanel.bringToFront();
            }

            // Start offset in pixels is heightPixels/density + height*density + 20*density.
            // Example: heightPixels 1920, density 3 and the fallback message height 128 give 640 +
            // 384 + 60 = 1084.
            if (!panelHidden && getActivity() != null) {
                // Offset the panel
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                if (needsFiscalInfo) {
                    atacFormLayout.setTranslationY((metrics.heightPixels / metrics.density + titleHeight * metrics.density + 20 * metrics.density));
                } else if (formConfig != null) {
                    extraInfoLayout.setTranslationY((metrics.heightPixels / metrics.density + extraInfoHeight * metrics.density + 20 * metrics.density));
                } else {
                    paymentPanel.setTranslationY((metrics.heightPixels / metrics.density + messageHeight * metrics.density + 20 * metrics.density));
                }
            }

            animSet.start();
        }
    }

    /**
     * Null clears the terms, and with no terms startPurchase skips the terms step and goes
     * straight to the purchase.
     */
    public void setTermsText(String termsContent, boolean isHTML) {
        // Handle differently for HTML
        if (termsContent != null) {
            if (isHTML) {
                // FROM_HTML_MODE_COMPACT exists from API 24; older versions use the
                // single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    termsText.setText(Html.fromHtml(termsContent, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    termsText.setText(Html.fromHtml(termsContent));
                }
            } else {
                termsText.setText(termsContent);
            }
        } else {
            termsText.setText(null);
        }
    }

    public void showPrimaryMessage(String message) {
        // Dropped so a stale height is not reused; showSummaryPanel measures it again.
        this.messageHeight = 0;
        if (message != null) {
            messageContainer.setVisibility(View.VISIBLE);
            primaryMessage.setVisibility(View.VISIBLE);
            primaryMessage.setText(Html.fromHtml(message));
        } else {
            primaryMessage.setVisibility(View.GONE);
            primaryMessage.setText("");
            // The container is hidden only when both messages are gone.
            if (secondaryMessage.getVisibility() == View.GONE) {
                messageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same as showPrimaryMessage for the second line, which updatePaymentState uses for the total
     * to pay.
     */
    public void showSecondaryMessage(String message) {
        this.messageHeight = 0;
        if (message != null) {
            messageContainer.setVisibility(View.VISIBLE);
            secondaryMessage.setVisibility(View.VISIBLE);
            secondaryMessage.setText(Html.fromHtml(message));
        } else {
            secondaryMessage.setVisibility(View.GONE);
            secondaryMessage.setText("");
            if (primaryMessage.getVisibility() == View.GONE) {
                messageContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the payment panel. It highlights the chosen method and hides the other one, or hides
     * both when the wallet covers the price, then shows the pay button and fits the terms above
     * the actions.
     */
    public void showPaymentPanel() {
        // Already open: only a wallet that now covers the price changes anything, by hiding both
        // options.
        if (paymentPanelOpen) {
            if (balanceCoversPrice) {
                vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
                satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
                satispayOption.setVisibility(View.GONE);
                vivaOption.setVisibility(View.GONE);
            }
            return;
        }
        this.paymentPanelOpen = true;

        // Perform UI changes
        if (balanceCoversPrice) {
            vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
            satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
            satispayOption.setVisibility(View.GONE);
            vivaOption.setVisibility(View.GONE);
        } else if (vivaSelected) {
            vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_selected, null));
            satispayOption.setVisibility(View.GONE);
        } else if (satispaySelected) {
            satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background_selected, null));
            vivaOption.setVisibility(View.GONE);
        }

        payButton.setVisibility(View.VISIBLE);

        this.actionVisible = false;

        // Fit the terms text in the space left above the action panel
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int termsLength = (int)Math.floor((((float)(rootView.getHeight() - bottomPanel.getHeight()) - (float)Math.ceil(rootView.getHeight() * 9 / 100.0)) / metrics.density - 10.0f) / (float)Math.ceil(termsText.getLineHeight() / metrics.density));
        // Each opening shows the terms from their first line.
        termsText.setScrollY(0);
        termsText.setVisibility(View.VISIBLE);
        termsText.setMaxLines(termsLength);
    }

    /**
     * Used once the keyboard reports it has closed. The 100 ms delay comes before showPaymentPanel
     * reads the view heights.
     */
    protected void showPaymentPanelDelayed() {
        // Delay the show by 100 ms
        new Handler().postDelayed(this::showPaymentPanel, 100);
    }

    /**
     * Collapses the expanded panel back to the option list. When the wallet covers the price the
     * options stay hidden and the selection is kept; otherwise the selection is cleared and both
     * options are shown again.
     */
    public void hidePaymentPanel() {
        if (paymentPanelOpen) {
            this.paymentPanelOpen = false;
            this.actionVisible = true;

            termsText.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            if (getContext() != null) {
                vivaOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
                satispayOption.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.payment_option_background, null));
            }
            if (!balanceCoversPrice) {
                vivaSelected = false;
                satispaySelected = false;

                vivaOption.setVisibility(View.VISIBLE);
                satispayOption.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Marks the panel collapsed with the actions visible, so hidePaymentOverlay slides the whole
     * overlay out in one call.
     */
    public void cancelPayment() {
        this.paymentPanelOpen = false;
        this.actionVisible = true;
        hidePaymentOverlay();
    }

    /**
     * Steps back one level per call: an expanded panel collapses, a collapsed one restores the
     * wallet actions, and only then does the overlay slide out. Example: dismissPaymentOverlay on
     * an expanded panel clears paymentPanelOpen while actionVisible is still false, so the first
     * tap restores the wallet layout and the next one animates out.
     */
    public void hidePaymentOverlay() {
        hideKeyboard();

        // Nothing happens when no panel is shown or an animation is running.
        if ((basicFormShown || atacFormShown || dynamicFormShown) && !animating) {

            if (paymentPanelOpen) {
                hidePaymentPanel();
            } else {
                if (!actionVisible) {
                    if (userWallet != null) {
                        balanceContainer.setVisibility(View.VISIBLE);
                    } else {
                        balanceContainer.setVisibility(View.GONE);
                    }
                    walletLayout.setVisibility(View.VISIBLE);
                    payButton.setVisibility(View.GONE);
                    actionVisible = true;
                } else {
                    this.animating = true;

                    ObjectAnimator blurAnim = ObjectAnimator.ofFloat(blurView, "alpha", new float[] { 0.0f });
                    // The visible panel slides down by its container's height while the blur
                    // fades, both over 300 ms.
                    ObjectAnimator panelAnim = ObjectAnimator.ofFloat(atacFormShown ? atacFormLayout : (dynamicFormShown ? extraInfoLayout : paymentPanel), "translationY", new float[] { atacFormShown ? formContainer.getHeight() : (dynamicFormShown ? extraInfoLayout.getHeight() : bottomPanel.getHeight()) });
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.setDuration(300);
                    animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animSet.playTogether(blurAnim, panelAnim);

                    animSet.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {}
                        @Override public void onAnimationEnd(Animator animation) {
                            animating = false;
                            // Hide the panel and the background
                            rootView.setVisibility(View.GONE);
                            // The shown flag is cleared with the same precedence that was used to
                            // set it.
                            if (atacFormShown) {
                                atacFormLayout.setVisibility(View.GONE);
                            } else {
                                paymentPanel.setVisibility(View.GONE);
                            }
                            blurView.setVisibility(View.GONE);
                            if (atacFormShown) {
                                atacFormShown = false;
                            } else if (dynamicFormShown) {
                                dynamicFormShown = false;
                            } else {
                                basicFormShown = false;
                            }
                            // hidePaymentPanel acts only when the panel is marked open, so it is
                            // forced open here to reset the options and the selection.
                            paymentPanelOpen = true;
                            hidePaymentPanel();

                            callback.onPanelHidden();
                            // From now on showSummaryPanel reuses this slid-down position instead
                            // of the screen offset.
                            panelHidden = true;
                        }
                        @Override public void onAnimationCancel(Animator animation) {}
                        @Override public void onAnimationRepeat(Animator animation) {}
                    });
                    animSet.start();
                }
            }
        }
    }

    /**
     * Backdrop taps come through here; after a ticket token arrives dismissEnabled is false and
     * the taps are ignored.
     */
    public void dismissPaymentOverlay() {
        if (dismissEnabled) {
            this.paymentPanelOpen = false;
            hidePaymentOverlay();
        }
    }

    /**
     * Two-step purchase. A first call with terms present only opens the payment panel, so the
     * terms are shown. Once the panel is open, or there are no terms, it requests a ticket token
     * if none is selected and otherwise sends the purchase; with no usable payment method it
     * downloads the config once, then alerts.
     */
    protected void startPurchase() {
        if (this.termsText.getText() != null && this.termsText.getText().length() > 0 && !paymentPanelOpen) {
            // Hide the keyboard if it's showing, then show the payment panel
            InputMethodManager im = null;
            if (getActivity() != null) {
                im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            if (im != null && getActivity() != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                // A ResultReceiver built with a null Handler is called off the main thread, so the
                // panel is shown through runOnUiThread.
                boolean success = im.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(this::runShowPanel);
                        }
                    }

                    private void runShowPanel() {
                        showPaymentPanelDelayed();
                    }
                });
                if (!success) {
                    // Failure to hide the keyboard; we won't get notifications,
                    // but our current state is consistent
                    showPaymentPanel();
                }
            } else {
                // No focused view to take the keyboard from: open the panel at once.
                showPaymentPanel();
            }
        } else {
            // Close keyboard, if visible
            hideKeyboard();

            // Disable buttons until we have results
            payButton.setEnabled(false);

            // Without a selected ticket, request a ticket token first
            if (this.selectedTicket == null) {
                // Disable both payment buttons until we have results
                disableButtons();

                // The token answer comes back as the ticket token broadcast, which fills
                // selectedTicket and calls this method again.
                if (progressDialog == null) {
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
                }
                APIProvider.getTicketToken(new ApiResponseHandler(getContext()));
                return;
            }

            // Start the real purchase
            HashMap params = new HashMap();
            params.put("device_id", AppHelper.INSTANCE.getDeviceId(requireContext()));

            if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
                // ATAC tickets use the token received from the SDK
                params.put("dati[TicketToken]", (String)this.selectedTicket.get("token"));

                // ATAC tickets also use category names and prices
                params.put("dati[TicketTypeName]", ((String)this.selectedTicket.get("name")).trim());
                params.put("dati[Price]", ((String)this.selectedTicket.get("price")));
            } else {
                // All other tickets use the ticket category ID and quantity
                params.put("dati[ticketId]", ((String)this.selectedTicket.get("id")));
                params.put("dati[amount]", (String)this.selectedTicket.get("amount"));
                params.put("dati[quantity]", ((String)this.selectedTicket.get("quantity")));
            }

            // True once a way to pay is found, either the wallet alone or a configured method;
            // false sends the flow to the config download below.
            boolean bonusPurchase = false;

            // Example: a "price" of "150" sends "1.50" as the wallet amount, and Locale.ENGLISH
            // keeps a dot as the decimal separator.
            if (balanceCoversPrice && userWallet != null && userWallet.get("balance") != null) {
                // The wallet balance pays the whole price (given in cents)
                params.put("wallet[Coripet]", String.format(Locale.ENGLISH, "%.2f", Float.parseFloat((String)this.selectedTicket.get("price")) / 100.0f));
                bonusPurchase = true;
            } else {
                // Set the payment method; by default we assume Viva Wallet
                String paymentMethod = "vivawallet";
                // The card method is the default whenever satispaySelected is false, including
                // when nothing was chosen.
                if (satispaySelected) {
                    paymentMethod = "satispay";
                }

                List<PaymentMethod> pms = getPaymentMethods();
                if (pms != null) {
                    for (PaymentMethod pm : pms) {
                        if (pm.getCode().equals(paymentMethod)) {
                            params.put("payment_method", String.format("%1$d", pm.getId()));
                            bonusPurchase = true;
                            break;
                        }
                    }
                }

                // Add the wallet balance if the user chose to use it
                if (userWallet != null && userWallet.get("balance") != null && useBalanceSwitch != null && useBalanceSwitch.isChecked()) {
                    // Partial wallet use sends the whole balance, so 2.5 becomes "2.50". Locale.US
                    // keeps the dot even where the device locale uses a decimal comma.
                    params.put("wallet[Coripet]", String.format(Locale.US, "%.2f", (Float)userWallet.get("balance")));
                }
            }

            if (bonusPurchase) {
                Log.i("PaymentFragment", "PARAMS FOR BONUS " + params);
                // Add invoice data if needed
                if (invoiceData != null) {
                    params.put("invoice_data", invoiceData);
                }
                // Add the pending purchased item if any
                if (purchasedItem != null) {
                    params.put("purchased_item", purchasedItem);
                }

                // Disable buttons and monitor response
                awaitingPayment = true;
                disableButtons();

                // Start progress dialog
                if (progressDialog == null) {
                    // awaitingPayment and the disabled buttons hold the screen until onApiResult
                    // or the failure broadcast ends the wait.
                    progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
                }
                // onApiResult handles the answer under "purchaseTicket". For card and app payments
                // the first answer creates the payment to open, and later polls carry its status.
                viewModel.doRequest("purchaseTicket", PurchaseTicket.class, ResponseType.JSON, params, HTTPMethod.POST, "ticketappy", false, null, ((BuyTicketActivity) getActivity()).operator.getApiKey(), null);
            } else {
                // No payment method available: download the configuration once, then give up
                if (!APIClient.INSTANCE.isPerformingAction("getConfig")) {
                    // Skipped while a getConfig request is already running, so a repeated tap does
                    // not start a second download.
                    if (!configRequested) {
                        this.configRequested = true;
                        String device_id = AppHelper.INSTANCE.getDeviceId(requireContext());

                        HashMap<String, String> parameters = new HashMap<String, String>();
                        parameters.put("device_id", device_id);
                        viewModel.request("getConfig", Config.class, ResponseType.JSON, parameters, HTTPMethod.POST, "ticketappy", false, null, null);
                    } else {
                        // The config was already requested once and there is still no method, so
                        // give up with an alert.
                        BuyTicketActivity activity = (BuyTicketActivity)getActivity();
                        if (activity != null) {
                            activity.showAlertDialog(
                                    getResources().getString(R.string.payment_error_title),
                                    getResources().getString(R.string.payment_method_unavailable),
                                    true,
                                    getString(R.string.payment_close_button),
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the form configuration and rebuilds the extra info inputs, one view per field in list
     * order; submitExtraInfo relies on that order when it reads child i for field i. Without a
     * logged user the config is stored but no inputs are built.
     */
    void buildFiscalFields(HashMap formConfig) {
        this.formConfig = formConfig;

        // Build the dynamic input fields
        this.dynamicFieldsContainer.removeAllViews();
        SessionData sessionData = SessionData.INSTANCE;

        if (sessionData.get("SD_LoggedUser") != null) {
            User user = (User)sessionData.get("SD_LoggedUser");

            if (this.formConfig != null && this.formConfig.get("fields") != null && this.formConfig.get("fields") instanceof ArrayList) {
                for (int i = 0; i < ((ArrayList) this.formConfig.get("fields")).size(); i++) {
                    Map field = (Map)((ArrayList)this.formConfig.get("fields")).get(i);
                    // Each inflated field gets a freshly generated id before it is added to the
                    // container below.
                    View fieldView = getLayoutInflater().inflate(R.layout.payment_form_field, null);
                    fieldView.setId(View.generateViewId());

                    TextView label = fieldView.findViewById(R.id.form_field_label);
                    label.setText((String)field.get("label"));

                    EditText fieldInput = fieldView.findViewById(R.id.field_value);
                    // Only the "text" type changes the input type; any other type keeps the
                    // layout's default.
                    if (field.get("type").equals("text")) {
                        fieldInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    // Fill the field if the user metadata already has a value
                    if (user.getMetadata() != null && user.getMetadata().containsKey((String)field.get("name"))) {
                        // Prefilled fields are disabled, and submitExtraInfo sends only enabled
                        // fields, so existing metadata is not sent again.
                        fieldInput.setText(user.getMetadata().get((String)field.get("name")));
                        // Disable existing inputs
                        fieldInput.setEnabled(false);
                    } else {
                        fieldInput.setEnabled(true);
                    }
                    // Add to dynamic fields container
                    this.dynamicFieldsContainer.addView(fieldView);
                }
            }
        }
    }

    /**
     * Ends the wait after a failed extra info check or metadata save and closes the overlay before
     * alerting.
     */
    void showFiscalErrorDialog() {
        // Hide progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        hidePaymentOverlay();

        BuyTicketActivity activity = (BuyTicketActivity)getActivity();
        if (activity != null) {
            activity.showAlertDialog(
                    getResources().getString(R.string.fiscal_info_error),
                    null,
                    true,
                    getString(R.string.payment_close_button),
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Same shape as showFiscalErrorDialog, with the message for fiscal data that could not be
     * stored.
     */
    void showFiscalNotStoredDialog() {
        // Hide progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        hidePaymentOverlay();

        BuyTicketActivity activity = (BuyTicketActivity)getActivity();
        if (activity != null) {
            activity.showAlertDialog(
                    getResources().getString(R.string.fiscal_info_unavailable),
                    null,
                    true,
                    getString(R.string.payment_close_button),
                    null,
                    null,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Called after fiscal data is saved, either by the SDK broadcast or by the userData refresh.
     * fiscalInfoSubmitted is already set, so submitFiscalForm moves on to the next panel.
     */
    void continueAfterFiscalStored() {
        // Hide progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        this.submitFiscalForm();
    }

    /**
     * HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED open; with no focused view nothing
     * is hidden.
     */
    protected void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
                im.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Called as user data or fiscal information arrives. With both present it ends the wait and
     * prefills the form; with both missing it closes the overlay and alerts. With only one present
     * it keeps waiting for the other; the SDK account fields are only logged here.
     */
    private void checkFiscalInfoAndProceed() {
        if (needsFiscalInfo) {
            // Only the Atac account lives in the SDK, as in fillFiscalFields
            if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                modules.userAccountManagerModule.UserData.User user = APIProvider.getUserAccount();
                Log.i("PaymentFragment", "USER FIRST NAME " + user.getFirstName());
                Log.i("PaymentFragment", "USER LAST NAME " + user.getLastName());
                Log.i("PaymentFragment", "USER FISCAL CODE " + user.getPatronStateId());
            }
            if (SessionData.INSTANCE.get("SD_LoggedUser") != null && this.fiscalInfoRetrieved) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Prefill fields
                fillFiscalFields();
            } else if (SessionData.INSTANCE.get("SD_LoggedUser") == null && !this.fiscalInfoRetrieved) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                hidePaymentOverlay();
                ((BuyTicketActivity)getActivity()).showAlertDialog(
                        getResources().getString(R.string.fiscal_info_unavailable),
                        null,
                        true,
                        getString(R.string.payment_close_button),
                        null,
                        null,
                        null,
                        null,
                        null
                );
            }
        }
    }

    private void fillFiscalFields() {
        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
            if (APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                modules.userAccountManagerModule.UserData.User userData = APIProvider.getUserAccount();
                // The SDK code is used only when it is non-null, not the literal text "null" and
                // longer than 6 characters; the field is then locked.
                if (userData.getPatronStateId() != null && !userData.getPatronStateId().equalsIgnoreCase("null") && userData.getPatronStateId().length() > 6) {
                    // Set value and disable input
                    this.fiscalCodeInput.setText(userData.getPatronStateId());
                    this.fiscalCodeInput.setEnabled(false);
                    this.fiscalCodeKnown = true;
                }
            }
        } else {
            // Other operators prefill and lock both names from the session user, plus the fiscal
            // code when the metadata has "cod_fiscale".
            SessionData sessionData = SessionData.INSTANCE;
            if (sessionData.get("SD_LoggedUser") != null) {
                User user = (User) sessionData.get("SD_LoggedUser");
                this.firstNameInput.setText(user.getFirstName());
                this.firstNameInput.setEnabled(false);
                this.lastNameInput.setText(user.getLastName());
                this.lastNameInput.setEnabled(false);
                if (user.getMetadata() != null && user.getMetadata().containsKey("cod_fiscale")) {
                    this.fiscalCodeInput.setText(user.getMetadata().get("cod_fiscale"));
                    this.fiscalCodeInput.setEnabled(false);
                    this.fiscalCodeKnown = true;
                }
            }
        }
    }

    /**
     * No-op until onViewCreated has created viewModel; the answer arrives in onApiResult as
     * "userData".
     */
    void fetchUserData() {
        if (viewModel != null) {
            viewModel.request("userData", GetUserData.class, ResponseType.JSON, null, HTTPMethod.GET, "appyservices", false, null, null);
        }
    }

    /**
     * Updates the payment options depending on whether the wallet balance
     * covers the total price.
     */

    private void updatePaymentState() {
        // Nothing is updated for a total of zero or less; when the switch is on, userWallet must
        // be non-null.
        if (this.totalPrice > 0) {
            NumberFormat nf = NumberFormat.getCurrencyInstance(java.util.Locale.getDefault());
            nf.setCurrency(Currency.getInstance("EUR"));

            if (this.useBalanceSwitch.isChecked()) {
                updateBalanceText();

                // Example: balance 3.00 and total 2.00 cover the price, and the total to pay shows
                // 0.00; a balance of 0.50 leaves 1.50 to pay with a chosen method.
                if ((Float)userWallet.get("balance") >= this.totalPrice) {
                    // We can pay for the purchase using balance alone
                    balanceCoversPrice = true;

                    // Deactivate payment method choice
                    vivaSelected = false;
                    satispaySelected = false;

                    // panelHidden is cleared, so the next showSummaryPanel places the panel below
                    // the screen again.
                    if (panelHidden && walletLayout.getVisibility() == View.VISIBLE) {
                        panelHidden = false;
                    }

                    showPaymentPanel();
                } else {
                    // Part of the price still has to be paid with another method
                    balanceCoversPrice = false;

                    if (panelHidden && walletLayout.getVisibility() == View.GONE) {
                        panelHidden = false;
                    }
                }
                // Set message
                showSecondaryMessage(getResources().getString(R.string.payment_total_to_pay) + ": <b>" + nf.format((this.totalPrice - Math.min(this.totalPrice, (Float)userWallet.get("balance")))) + "</b>");
            } else {
                updateBalanceText();

                // Re-enable the payment option choice
                if (balanceCoversPrice) {
                    // Turning the switch off after the wallet covered the price collapses the
                    // panel, and hidePaymentPanel then clears the selection and shows both
                    // options.
                    balanceCoversPrice = false;
                    hidePaymentPanel();
                }

                // Reset message
                showSecondaryMessage(getResources().getString(R.string.payment_total_to_pay) + ": <b>" + nf.format(this.totalPrice) + "</b>");
            }
        }
    }

    private void onBalanceSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        updatePaymentState();
    }

    private boolean onBottomPanelTouch(View view, MotionEvent event) {
        hideKeyboard();
        return true;
    }


    /**
     * Closes the canceled-payment dialog and finishes the host activity; the four
     * finishOnDialogCancel methods share this body, each wired to one canceled branch.
     */
    private void finishOnDialogCancelX(DialogInterface dialog, int which) {
        dialog.cancel();
        this.requireActivity().finish();
    }

    private void finishOnDialogCancelY(DialogInterface dialog, int which) {
        dialog.cancel();
        this.requireActivity().finish();
    }

    private void finishOnDialogCancelZ(DialogInterface dialog, int which) {
        dialog.cancel();
        this.requireActivity().finish();
    }

    private void finishOnDialogCancelA(DialogInterface dialog, int which) {
        dialog.cancel();
        this.requireActivity().finish();
    }

    /**
     * Checks the extra info inputs against formConfig and, after confirmation, saves the edited
     * ones as user metadata. A required empty field gets focus and stops the submit. An enabled
     * optional field is sent even when empty, and disabled (prefilled) fields are skipped.
     */
    public void submitExtraInfo() {
        // Update user metadata if needed
        HashMap metadata = new HashMap();
        StringBuilder metadataStringBuilder = new StringBuilder();
        // Iterate over fields
        if (this.formConfig != null && this.formConfig.get("fields") != null && this.formConfig.get("fields") instanceof ArrayList) {
            for (int i = 0; i < ((ArrayList) this.formConfig.get("fields")).size(); i++) {
                Map field = (Map)((ArrayList)this.formConfig.get("fields")).get(i);
                EditText fieldInput = dynamicFieldsContainer.getChildAt(i).findViewById(R.id.field_value);
                // Check if the field is required; if the field is left blank, stop
                if (((Boolean) field.get("required")) && fieldInput.getText().toString().isEmpty()) {
                    fieldInput.requestFocus();
                    return;
                } else if (fieldInput.isEnabled()) {
                    // Keys take the form user_meta[x] for a field named x, and the confirmation
                    // text gets one "label: value" line per field.
                    metadata.put(String.format("user_meta[%1$s]", field.get("name")), fieldInput.getText().toString());
                    metadataStringBuilder.append(String.format("%1$s: %2$s\n", field.get("label"), fieldInput.getText().toString()));
                }
            }
        }

        // Hide keyboard if needed
        hideKeyboard();

        // Ask for confirmation before submitting the request to update the user metadata
        if (metadata.size() > 0) {
            // On confirm, updateUserMetadata posts the map; cancel leaves the form open.
            String message = String.format(getResources().getString(R.string.confirm_user_metadata), metadataStringBuilder);
            ((BuyTicketActivity)getActivity()).showAlertDialog(
                    null,
                    message,
                    true,
                    getActivity().getResources().getString(R.string.payment_cancel_button),
                    null,
                    getActivity().getResources().getString(R.string.payment_confirm_button),
                    ()-> updateUserMetadata(metadata),
                    null,
                    null
            );
        } else {
            // Nothing new to save: go straight on to the payment panel.
            closeExtraInfoPanel();
        }

    }

    /**
     * Slides the extra info form down by its own height, then slides the payment panel up from
     * below the screen, 400 ms each. The end listener marks the payment panel as the shown one.
     */
    void closeExtraInfoPanel() {
        // Animate the extra info panel out and the payment panel in
        Log.d("PaymentFragment", "COMPLETED EXTRA INFO");
        ObjectAnimator panelAnim = ObjectAnimator.ofFloat(paymentPanel, "translationY", new float[] { 0.0f });
        ObjectAnimator formAnim = ObjectAnimator.ofFloat(extraInfoLayout, "translationY", new float[] { extraInfoLayout.getHeight() });
        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(400);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.play(formAnim).before(panelAnim);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                basicFormShown = true;
                dynamicFormShown = false;
                animating = false;
                extraInfoLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        paymentPanel.setVisibility(View.VISIBLE);
        paymentPanel.bringToFront();
        if (getActivity() != null) {
            // Move the payment panel below the screen before animating it in
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: heightPixels 1920 at density 3 with messageHeight 128 gives 640 + 128 + 60
            // = 828 px.
            paymentPanel.setTranslationY(metrics.heightPixels / metrics.density + messageHeight + 20 * metrics.density);
        }
        animating = true;
        animSet.start();
    }

    /**
     * Advances from the fiscal form. An empty first name, last name or fiscal code gets focus and
     * stops. Data matching the account, a known code or an already submitted form slides to the
     * next panel; otherwise a valid new code is saved first (after confirmation unless already
     * known) and an invalid one is reported.
     */
    public void submitFiscalForm() {
        // Check if we have the first name, last name and fiscal code
        if (firstNameInput.getText().toString().length() == 0) {
            firstNameInput.requestFocus();
            return;
        }
        if (lastNameInput.getText().toString().length() == 0) {
            lastNameInput.requestFocus();
            return;
        }
        if (fiscalCodeInput.getText().toString().length() == 0) {
            fiscalCodeInput.requestFocus();
            return;
        }

        // Dismiss keyboard
        hideKeyboard();

        if (getActivity() != null && ((BuyTicketActivity)getActivity()).operator != null && ((BuyTicketActivity)getActivity()).operator.getName().equals("Atac")) {
            // Check whether the entered data matches the user account before proceeding
            modules.userAccountManagerModule.UserData.User userData = APIProvider.getUserAccount();
            // Both names must equal the SDK account's names. The code must equal the account's
            // code unless the code is already known; an account without a code passes only when
            // the code is known.
            if (fiscalInfoSubmitted ||
                    (userData.getFirstName() != null && userData.getFirstName().equals(firstNameInput.getText().toString()) &&
                    userData.getLastName() != null && userData.getLastName().equals(lastNameInput.getText().toString()) &&
                    (userData.getPatronStateId() != null || fiscalCodeKnown) &&
                    (userData.getPatronStateId() == null || userData.getPatronStateId().equals(fiscalCodeInput.getText().toString()) || fiscalCodeKnown))) {
                // Lock the fiscal code field once the account has a code
                if (userData.getPatronStateId() != null && userData.getPatronStateId().length() > 0) {
                    fiscalCodeInput.setEnabled(false);
                    fiscalCodeKnown = true;
                }

                // Animate the form out and the next panel in
                ObjectAnimator formAnim = ObjectAnimator.ofFloat(atacFormLayout, "translationY", new float[] { formContainer.getHeight() });
                ObjectAnimator panelAnim = ObjectAnimator.ofFloat(paymentPanel, "translationY", new float[] { 0.0f });
                ObjectAnimator panelAnim2 = ObjectAnimator.ofFloat(extraInfoLayout, "translationY", new float[] { 0.0f });
                AnimatorSet animSet = new AnimatorSet();
                animSet.setDuration(400);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                // The form slides out first, then the extra info form slides in when formConfig is
                // set, otherwise the payment panel.
                animSet.play(formAnim).before(this.formConfig != null ? panelAnim2 : panelAnim);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (formConfig != null) {
                            dynamicFormShown = true;
                        } else {
                            basicFormShown = true;
                        }
                        atacFormShown = false;
                        animating = false;
                        atacFormLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                if (this.formConfig != null) {
                    extraInfoLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout.bringToFront();
                } else {
                    paymentPanel.setVisibility(View.VISIBLE);
                    paymentPanel.bringToFront();
                }
                if (getActivity() != null) {
                    // Move the next panel below the screen before animating it in
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    if (this.formConfig != null) {
                        // The next panel starts below the screen, using the same formula as
                        // closeExtraInfoPanel.
                        extraInfoLayout.setTranslationY(metrics.heightPixels / metrics.density + extraInfoHeight + 20 * metrics.density);
                    } else {
                        paymentPanel.setTranslationY(metrics.heightPixels / metrics.density + messageHeight + 20 * metrics.density);
                    }
                }
                animating = true;
                animSet.start();
                return;
            } else {
                // We need to submit the new fiscal code before proceeding
                String fiscalCode = fiscalCodeInput.getText().toString().trim().replace(" ", "");
                // Spaces are removed before validation, so "AB CD " becomes "ABCD".
                if (AppHelper.INSTANCE.isValidFiscalCode(fiscalCode)) {
                    // Ask for confirmation before submitting a new fiscal code
                    if (!fiscalCodeKnown) {
                        // A new code is confirmed first, and submitFiscalInfo then saves it
                        // through the SDK.
                        String message = String.format(getResources().getString(R.string.confirm_fiscal_code), fiscalCode);
                        ((BuyTicketActivity) getActivity()).showAlertDialog(
                                null,
                                message,
                                true,
                                getActivity().getResources().getString(R.string.payment_cancel_button),
                                null,
                                getActivity().getResources().getString(R.string.payment_confirm_button),
                                () -> submitFiscalInfo(fiscalCode),
                                null,
                                null
                        );
                        return;
                    } else {
                        // Show progress indicator and submit the new information
                        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
                        // A code that is already known is saved without asking;
                        // Notification_FiscalInfoStored or Notification_FiscalInfoNotStored then
                        // continues the flow.
                        this.fiscalInfoSubmitted = true;

                        APIProvider.setFiscalInformationForUser(fiscalCode,
                                firstNameInput.getText().toString(),
                                lastNameInput.getText().toString(),
                                null,
                                null,
                                null,
                                null, new ApiResponseHandler(getContext())
                        );
                        return;
                    }
                } else {
                    BuyTicketActivity activity = (BuyTicketActivity)getActivity();
                    if (activity != null) {
                        activity.showAlertDialog(
                                getString(R.string.payment_error_title),
                                getString(R.string.fiscal_code_invalid),
                                true,
                                getString(R.string.payment_close_button),
                                null,
                                null,
                                null,
                                null,
                                null
                        );
                    }
                }
            }
        } else {
            // Other operators check the session profile's "cod_fiscale". With fiscalCodeKnown or
            // fiscalInfoSubmitted set, the form moves on directly; otherwise the entered code is
            // validated, confirmed and saved as metadata.
            User user = (User)SessionData.INSTANCE.get("SD_LoggedUser");
            if (fiscalInfoSubmitted || ((user.getMetadata() != null && user.getMetadata().containsKey("cod_fiscale") || fiscalCodeKnown) &&
                    (user.getMetadata() == null || !user.getMetadata().containsKey("cod_fiscale") || !user.getMetadata().get("cod_fiscale").equals(fiscalCodeInput.getText().toString()) || fiscalCodeKnown))) {
                // Lock the fiscal code field once the profile has a code
                if (user.getMetadata() != null && user.getMetadata().containsKey("cod_fiscale") && user.getMetadata().get("cod_fiscale").length() > 0) {
                    fiscalCodeInput.setEnabled(false);
                    fiscalCodeKnown = true;
                }

                // Animate the form out and the next panel in
                ObjectAnimator formAnim = ObjectAnimator.ofFloat(atacFormLayout, "translationY", new float[] { formContainer.getHeight() });
                ObjectAnimator panelAnim = ObjectAnimator.ofFloat(paymentPanel, "translationY", new float[] { 0.0f });
                ObjectAnimator panelAnim2 = ObjectAnimator.ofFloat(extraInfoLayout, "translationY", new float[] { 0.0f });
                AnimatorSet animSet = new AnimatorSet();
                animSet.setDuration(400);
                animSet.setInterpolator(new AccelerateDecelerateInterpolator());
                // Same transition as in the branch above.
                animSet.play(formAnim).before(this.formConfig != null ? panelAnim2 : panelAnim);
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (formConfig != null) {
                            dynamicFormShown = true;
                        } else {
                            basicFormShown = true;
                        }
                        atacFormShown = false;
                        animating = false;
                        atacFormLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                if (this.formConfig != null) {
                    extraInfoLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout.bringToFront();
                } else {
                    paymentPanel.setVisibility(View.VISIBLE);
                    paymentPanel.bringToFront();
                }
                if (getActivity() != null) {
                    // Move the next panel below the screen before animating it in
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    if (this.formConfig != null) {
                        extraInfoLayout.setTranslationY(metrics.heightPixels / metrics.density + extraInfoHeight + 20 * metrics.density);
                    } else {
                        paymentPanel.setTranslationY(metrics.heightPixels / metrics.density + messageHeight + 20 * metrics.density);
                    }
                }
                animating = true;
                animSet.start();
            } else {
                // We need to submit the new fiscal code before proceeding
                String fiscalCode = fiscalCodeInput.getText().toString().trim().replace(" ", "");
                // After confirmation submitFiscalInfoMetadata saves the code, and the userData
                // refresh that follows calls continueAfterFiscalStored.
                if (AppHelper.INSTANCE.isValidFiscalCode(fiscalCode)) {
                    // Ask for confirmation before submitting the fiscal code
                    String message = String.format(getResources().getString(R.string.confirm_fiscal_code), fiscalCode);
                    ((BuyTicketActivity)getActivity()).showAlertDialog(
                            null,
                            message,
                            true,
                            getActivity().getResources().getString(R.string.payment_cancel_button),
                            null,
                            getActivity().getResources().getString(R.string.payment_confirm_button),
                            ()-> submitFiscalInfoMetadata(fiscalCode),
                            null,
                            null
                    );
                } else {
                    BuyTicketActivity activity = (BuyTicketActivity)getActivity();
                    if (activity != null) {
                        activity.showAlertDialog(
                                getString(R.string.payment_error_title),
                                getString(R.string.fiscal_code_invalid),
                                true,
                                getString(R.string.payment_close_button),
                                null,
                                null,
                                null,
                                null,
                                null
                        );
                    }
                }
            }
        }
    }

    private void onPayClicked(View view) {
        startPurchase();
    }

    /**
     * Only the payment panel and the fiscal form can be dismissed from the backdrop, and the extra
     * info form stays until submitted. Returning true consumes the touch.
     */
    private boolean onBlurTouch(View view, MotionEvent event) {
        // Dismiss panel if needed
        if (this.basicFormShown || this.atacFormShown) {
            dismissPaymentOverlay();
        }
        return true;
    }


    private boolean onFormTouch(View view, MotionEvent event) {
        hideKeyboard();
        return true;
    }

    private void onFiscalConfirm(View view) {
        submitFiscalForm();
    }

    private void onFormSubmit(View view) {
        submitExtraInfo();
    }

    /**
     * Tapping the selected option again collapses the panel, which also clears the selection.
     */
    private void onVivaSelected(View view) {
        if (!vivaSelected) {
            vivaSelected = true;
            // Show payment panel
            showPaymentPanel();
        } else {
            // Hide panel + reset selection
            this.hidePaymentPanel();
        }
    }

    private void onSatispaySelected(View view) {
        if (!satispaySelected) {
            satispaySelected = true;
            // Show payment panel
            showPaymentPanel();
        } else {
            // Hide panel + reset selection
            this.hidePaymentPanel();
        }
    }

    // Invoice data

    private void onInvoiceSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        onInvoiceToggled();
    }

    private void onInvoiceToggled() {
        // When switched on, the profile screen opens after 300 ms; when switched off, any chosen
        // invoice data is dropped.
        if (invoiceSwitch.isChecked()) {
            // Delay the launcher start bit
            new Handler().postDelayed(this::launchInvoiceSelection, 300);
        } else {
            // Clear data and reset info
            invoiceData = null;
        }
    }

    private void launchInvoiceSelection() {
        Intent intent = new Intent();
        // Opens the selection screen by explicit class name within this app's package.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setClassName("it.norrezo.android.ticketappy", "it.norrezo.android.ticketappy.InvoiceProfileSelectionActivity");
        invoiceLauncher.launch(intent);
    }

    /**
     * Only RESULT_OK with an "invoiceData" extra keeps the switch on; anything else clears the
     * data and turns it off. Unchecking calls the listener again, which only clears invoiceData,
     * so no new selection opens.
     */
    private void onInvoiceResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Log.i("PaymentFragment", "Invoice data completed");
            // get String data from Intent
            Intent returnIntent = result.getData();
            if (returnIntent == null || returnIntent.getStringExtra("invoiceData") == null) {
                invoiceData = null;
                invoiceSwitch.setChecked(false);
            } else {
                invoiceData = returnIntent.getStringExtra("invoiceData");
                Log.d("PaymentFragment", "INVOICE DATA: " + invoiceData);
            }
        } else {
            Log.i("PaymentFragment", "Invoice data canceled");
            invoiceData = null;
            invoiceSwitch.setChecked(false);
        }
    }

    /**
     * Confirm action for a new code on the operator matched by name. It marks the code as known,
     * shows the wait and sends the code with both names to the SDK, returning Unit as the Kotlin
     * callback type requires.
     */
    private Unit submitFiscalInfo(String fiscalCode) {
        fiscalCodeKnown = true;
        Log.d("PaymentFragment", "ACCEPT BUTTON");
        // Show progress indicator and submit the new information
        progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
        this.fiscalInfoSubmitted = true;

        APIProvider.setFiscalInformationForUser(fiscalCode,
                firstNameInput.getText().toString(),
                lastNameInput.getText().toString(),
                null,
                null,
                null,
                null, new ApiResponseHandler(getContext()));

        return null;
    }

    /**
     * Confirm action for other operators. It runs only while hosted by BuyTicketActivity and then
     * hands the code to updateFiscalCode.
     */
    private Unit submitFiscalInfoMetadata(String fiscalCode) {
        if (getActivity() != null && getActivity() instanceof BuyTicketActivity) {
            fiscalCodeKnown = true;
            Log.d("PaymentFragment", "ACCEPT BUTTON");
            // Show progress indicator and submit the new information
            progressDialog = AlertDialogKt.showProgressDialog(requireContext(), false, getString(R.string.payment_please_wait), true);
            this.fiscalInfoSubmitted = true;

            updateFiscalCode(fiscalCode);
        }
        return null;
    }

    /**
     * Posts the code as user_meta[cod_fiscale]. metadataUpdatePending makes the userData refresh
     * that follows the save resume the fiscal form, and nothing is sent until viewModel exists.
     */
    void updateFiscalCode(String fiscalCode) {
        if (viewModel != null) {
            metadataUpdatePending = true;
            HashMap params = new HashMap();
            params.put("user_meta[cod_fiscale]", fiscalCode);
            viewModel.request("updateUserMetadata", UpdateUserMetadata.class, ResponseType.JSON, params, HTTPMethod.POST, "appyservices", false, null, null);
        }
    }
}
