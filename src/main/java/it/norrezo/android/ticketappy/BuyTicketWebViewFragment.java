/*
 * Hosts a WebView that loads a ticket purchase page, with a child PaymentFragment that collects
 * payment for what the page shows. After each page load, injected JavaScript hides the page's
 * header and footer and classifies the page. The fragment then either auto-clicks the requested
 * ticket on a list, shows an error, or shows a refresh overlay. Pressing refresh scrapes the
 * confirm page's fields, matches them against cached passes (requesting the passes first when none
 * are cached) and fills the payment fragment, whose summary panel opens once the overlay has faded
 * out. PaymentListener callbacks then broadcast the purchase and close the activity, while a
 * static resumed flag set in onResume and onPause holds back page-finish handling while paused.
 */
package it.norrezo.android.ticketappy;

import app.support.AppHelper;
import app.support.DeviceInfo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kotlin.Unit;

import it.norrezo.android.appengine.library.apiclient.APIClient;
import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;
import it.norrezo.android.appengine.library.common.Broadcaster;
import it.norrezo.android.appengine.library.common.BroadcasterObserver;
import it.norrezo.android.ticketappy.model.AtacPass;
import it.norrezo.android.ticketappy.model.Pass;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import sdk.APIProvider;

/**
 * Receives back presses from a BaseActivity host only between onResume and onPause, payment events
 * from its child PaymentFragment, and broadcasts between onAttach and onDetach. Several methods
 * cast getActivity() to BuyTicketActivity without a check, so the host must be that activity.
 */
public class BuyTicketWebViewFragment extends Fragment implements BackButtonPressedListener, PaymentFragment.PaymentListener, BroadcasterObserver {
    protected static String TAG = "BuyTicketWebViewFragment";

    /**
     * Starts empty and is replaced by the "url" argument in onCreateView before initWebView loads
     * it in onViewCreated.
     */
    protected String url = "";
    protected Bundle item;
    /**
     * Set from the "TicketType" argument. When present, the list page is auto-clicked to the
     * matching article and the fragment is never standalone. It also outranks the scraped name in
     * the primary message.
     */
    protected String ticketType;

    private FrameLayout paymentContainer;
    protected LinearLayout contentLayout;
    /**
     * Found inside paymentContainer rather than the content layout; it holds the refresh button
     * the user taps to scrape the confirm page.
     */
    protected RelativeLayout overlayLayout;
    protected ImageButton refreshButton;
    protected TextView errorText;
    protected TextView loadingLabel;

    protected WebView webView;
    private PaymentFragment paymentFragment;
    /**
     * Looked up in the activity's layout, not in this fragment's view, so it is shared with the
     * host.
     */
    protected ProgressBar progressBar;

    /**
     * Rebuilt on every scrape result with the "name" and "quantity" values, handed to
     * logTicketBought when a purchase is requested, then dropped.
     */
    private Bundle purchaseBundle;
    /**
     * Raw list that may hold AtacPass or Pass objects; it is copied from the AppHelper cache, so
     * later cache changes do not alter it.
     */
    protected ArrayList passes;
    protected String ticketName;
    /**
     * True when the add or quantity page was reached without a ticketType. backButtonPressed then
     * navigates inside the web page instead of leaving the screen.
     */
    protected boolean standalone;
    /**
     * Set when a scraped ticket matched a pass; consumed at the end of the overlay fade-out to
     * push the wallet balance and open the summary panel.
     */
    private boolean pendingUpdate = false;
    /**
     * Reset only in onCreateView, so at most one passes request is made per view creation, however
     * often refresh is tapped.
     */
    protected boolean requestingPasses;
    /**
     * Set by onPurchaseRequested and read by onPanelHidden to choose between finishing and
     * reshowing the overlay.
     */
    private boolean purchaseCompleted = false;
    /**
     * Set when the list auto-click script is injected; nothing here clears it, so the auto-click
     * runs at most once per fragment instance.
     */
    private boolean scriptRunning = false;
    /**
     * Set by onPurchaseStarted; once true, backButtonPressed no longer closes a shown form unless
     * the payment panel is open.
     */
    private boolean paymentStarted = false;
    private HashMap purchaseResult;
    /**
     * When false, onPageStarted leaves the WebView visible during loads; it is turned off after a
     * wrong-page result so the user keeps seeing the page.
     */
    boolean showLoader = true;

    /**
     * Checked by the loading-label timeout so the label appears only if the page is still loading
     * after 15 seconds.
     */
    boolean pageFinished = false;

    /**
     * Recreated on every page start; together with timeoutRunnable it is cleared when the page
     * finishes or the fragment is destroyed.
     */
    private Handler timeoutHandler;
    Runnable timeoutRunnable;

    private PageWebViewClient pageWebViewClient;
    /**
     * URL of a finish event held back while paused; onPageStarted clears it so a stale finish is
     * never replayed over a newer load.
     */
    private String pendingFinishUrl;

    /**
     * This is static, so pausing any instance makes every instance hold back page-finished events
     * until its onResume replays them.
     */
    private static boolean resumed;

    /**
     * Set together with requestingPasses; only while it is true does a passes-downloaded broadcast
     * rerun fetchTicketDetails.
     */
    boolean awaitingPasses = false;

    /**
     * Filled from the wallet balance broadcast; any missing value or error resets it to 0.
     */
    private float walletBalance = 0;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public BuyTicketWebViewFragment() {
        Log.d(TAG, TAG + " Constructor");
    }

    /**
     * Typed as Kotlin Unit so a Java lambda can hand it to the Kotlin-typed confirm callback of
     * showAlertDialog in backButtonPressed.
     */
    private Unit closeActivity() {
        getActivity().finish();
        return null;
    }

    /**
     * Holds an explicit owner and reaches every fragment field through it. onResume also calls its
     * onPageFinished directly to replay a finish held back while paused.
     */
    class PageWebViewClient extends WebViewClient {
        BuyTicketWebViewFragment owner;

        PageWebViewClient(BuyTicketWebViewFragment owner) {
            this.owner = owner;
        }

        /**
         * Runs from the 15-second timeout posted in onPageStarted; if the page finished in the
         * meantime, the label stays hidden.
         */
        private void showLoadingLabel() {
            if (!owner.pageFinished) {
                owner.loadingLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // resumed is static, so it is shared by every instance. While paused, the finish is
            // held back and replayed from onResume, so pageFinished, the touch block and the
            // pending timeout are settled once the fragment returns.
            if (!resumed) {
                owner.pendingFinishUrl = url;
                return;
            }
            owner.pageFinished = true;

            // Removes the listener that onPageStarted installed to swallow every touch during the
            // load.
            owner.webView.setOnTouchListener(null);

            // Cancels the pending loading-label timeout so the label cannot appear after the page
            // has finished.
            if (owner.timeoutHandler != null) {
                owner.timeoutHandler.removeCallbacks(owner.timeoutRunnable);
                owner.timeoutHandler = null;
                owner.timeoutRunnable = null;
            }

            owner.loadingLabel.setVisibility(View.GONE);
            super.onPageFinished(view, url);

            Log.d(TAG, "OnPageFinished for url = " + url);

            // Returns a code as a string: '0' for an unrecognised page, '2' for a confirm page
            // with an addTicket element, '3' for a confirm page without one, and '1' when
            // contentDiv exists. The contentDiv check runs last, so it overrides the confirm
            // codes. On confirm pages it also centres the selected-back element by padding the
            // wrapper; for example, a 400px window with a 300px element and 20px of margins gives
            // ceil(80/2) = 40px. The %1$s slot receives the dark style sheet only in night mode.
            String script = String.format("(function() { "+
                    "var headers = document.getElementsByTagName('header');"+
                    "if (headers.length>0) {" +
                        "\theaders[0].style.display = 'none';"+
                        "\tif (document.getElementById('confirmTicket')) {"+
                            "\t\tdocument.getElementById('confirmTicket').style.marginTop = '0px';" +
                        "\t}"+
                        "\tif (document.getElementById('contentDiv')) {"+
                            "\t\tdocument.getElementById('contentDiv').style.marginTop = '0px';" +
                        "\t}"+
                    "}"+
                "if (document.getElementById('Footer')) {"+
                    "\tdocument.getElementById('Footer').style.display = 'none';"+
                "}"+
                "%1$s"+
                "var result = '0';"+
                "if (document.getElementById('confirmTicket')) {"+
                "\tif (document.getElementById('addTicket')) {"+
                "\t\tresult = '2';"+
                "\t} else {"+
                "\t\tresult = '3';"+
                "\t}"+
                "}"+ // confirmTicket
                "if (document.getElementById('contentDiv')) {"+
                "\tresult = '1';"+
                "}"+ // contentDiv
                "if (document.getElementById('confirmTicket')) {" +
                "\tvar element = document.getElementsByClassName('selected-back').item(0);" +
                "\tvar style = element.currentStyle || window.getComputedStyle(element);" +
                "\tvar width = element.offsetWidth;" +
                "\tvar margin = parseFloat(style.marginLeft) + parseFloat(style.marginRight);" +
                "\tvar padding = parseFloat(style.paddingLeft) + parseFloat(style.paddingRight);" +
                "\tvar border = parseFloat(style.borderLeftWidth) + parseFloat(style.borderRightWidth);" +
                "\tvar elementWidth = width+margin;" +
                "\tvar windowWidth = window.innerWidth;" +
                "\tvar paddingLeft = Math.ceil((windowWidth-elementWidth)/2);" +
                "\tdocument.getElementsByClassName('wrapper').item(0).style.paddingLeft = paddingLeft+'px';" +
                "}" +
                "return result;"+
                "})();",
                (getContext() != null && (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "var darkStyle = document.createElement('style');" +
                        "darkStyle.innerHTML = 'body { background-color:#000;color:#fff; } #confirmTicket > .selected-content h2, article h2 { color: #fff } #numberOfTickets, #amount { background-color: #000; color: #fff; } #decrease, #increase { background-color: #4e4e4e; border: 1px solid #6d6d6d; } #decrease h2, #increase h2 { color: #fff; }';" +
                        "darkStyle.id='darkMode';" +
                        "document.head.appendChild(darkStyle);" : "")
                );

            // evaluateJavascript reports the script's return value JSON-encoded, so '2' arrives as
            // a quoted string, which handleScriptResult parses.
            owner.webView.evaluateJavascript(script, (value) -> handleScriptResult(value));

        }

        /**
         * Reads the JSON-encoded code with a lenient reader. A script that returns nothing arrives
         * as null and is ignored, which leaves the progress bar showing and the WebView in
         * whatever visibility onPageStarted set.
         */
        private void handleScriptResult(String result) {
            JsonReader reader = new JsonReader(new StringReader(result));
            reader.setLenient(true);

            try {
                if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.STRING) {
                        String name = reader.nextString();
                        switch (Integer.parseInt(name)) {
                            // An unrecognised page is shown to the user with a generic error and
                            // no overlay, and it also clears standalone.
                            case 0:
                                // Error!
                                owner.standalone = false;

                                owner.errorText.setText(R.string.generic_loading_error);
                                owner.errorText.setVisibility(View.VISIBLE);

                                owner.hideOverlay();
                                owner.webView.setVisibility(View.VISIBLE);
                                owner.progressBar.setVisibility(View.GONE);
                                break;
                            case 1:
                                // Buy list
                                if (owner.getActivity() != null &&
                                        (owner.getActivity() instanceof BuyTicketActivity) &&
                                        ((BuyTicketActivity) owner.getActivity()).city != null &&
                                        ((BuyTicketActivity) owner.getActivity()).city.getCode().equals("Atac") &&
                                        owner.ticketType != null &&
                                        !owner.scriptRunning) {
                                    // Walks every article in contentDiv and clicks the parent of
                                    // the first post-content block whose first h2 contains the
                                    // ticket type, then stops.
                                    String script = String.format("(function() { " +
                                                    "if (document.getElementById('contentDiv')) {" +
                                                    "\tvar container = document.getElementById('contentDiv');" +
                                                    "\tvar articles = container.getElementsByTagName('article');" +
                                                    "\tfor (var i=0; i<articles.length; i++) {" +
                                                    "\t\tvar article = articles[i];" +
                                                    "\t\tvar postContent = article.getElementsByClassName('post-content');" +
                                                    "\t\tif (postContent.length>0) {" +
                                                    "\t\t\tpostContent = postContent[0];" +
                                                    "\t\t\tvar h2 = postContent.getElementsByTagName('h2');" +
                                                    "\t\t\tif (h2.length>0) {" +
                                                    "\t\t\t\th2 = h2[0];" +
                                                    "\t\t\t\tif (h2.innerHTML.indexOf('%s')>=0) {" +
                                                    "\t\t\t\t\tpostContent.parentNode.click();" +
                                                    "\t\t\t\t\tbreak;" +
                                                    "\t\t\t\t}" +
                                                    "\t\t\t}" +
                                                    "\t\t}" +
                                                    "\t}" +
                                                    "}" +
                                                    "})();",
                                            owner.ticketType.replace("\\", "\\\\").replace("'", "\\'"));

                                    owner.scriptRunning = true;
                                    // The callback ignores the script's return value; any page the
                                    // click leads to is classified again by onPageFinished.
                                    owner.webView.evaluateJavascript(script, new ScriptResultCallback(this));
                                } else {
                                    owner.standalone = false;
                                    owner.errorText.setText(R.string.wrong_page);
                                    owner.errorText.setVisibility(View.VISIBLE);

                                    // Turning the loader off keeps the WebView visible on later
                                    // loads, so the user can navigate from the wrong page by hand.
                                    owner.showLoader = false;
                                    owner.hideOverlay();
                                    owner.webView.setVisibility(View.VISIBLE);
                                    owner.progressBar.setVisibility(View.GONE);
                                }

                                break;
                            case 2:
                                // Buy page, direct purchase (add page)
                                if (owner.ticketType != null) {
                                    owner.standalone = false;
                                } else {
                                    owner.standalone = true;
                                }

                                owner.errorText.setText(R.string.direct_add_error);
                                owner.errorText.setVisibility(View.VISIBLE);

                                // Unlike the error cases, the refresh overlay is shown so the user
                                // can pick options on the page and then tap refresh to scrape it.
                                owner.showOverlay();
                                owner.webView.setVisibility(View.VISIBLE);
                                owner.progressBar.setVisibility(View.GONE);

                                break;
                            case 3:
                                // Buy page, select quantity
                                if (owner.ticketType != null) {
                                    owner.standalone = false;
                                } else {
                                    owner.standalone = true;
                                }

                                owner.errorText.setText(R.string.quantity_select_error);
                                owner.errorText.setVisibility(View.VISIBLE);

                                owner.showOverlay();
                                owner.webView.setVisibility(View.VISIBLE);
                                owner.progressBar.setVisibility(View.GONE);

                                break;
                            // Reached for any other number the script might return; the page is
                            // shown as it is, without an error text.
                            default:
                                // Unknown page
                                owner.standalone = false;

                                owner.hideOverlay();
                                owner.webView.setVisibility(View.VISIBLE);
                                owner.progressBar.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                // On a read failure the page is still revealed so the user is not left with a
                // hidden WebView.
                owner.webView.setVisibility(View.VISIBLE);
                owner.progressBar.setVisibility(View.GONE);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            owner.progressBar.setVisibility(View.VISIBLE);
            if (owner.showLoader) {
                owner.webView.setVisibility(View.GONE);
            }

            // Block touches while the page is loading
            owner.webView.setOnTouchListener((v, event) -> true);

            owner.pageFinished = false;
            // Drops any finish held back while paused, since it belongs to the load that this
            // start replaces.
            owner.pendingFinishUrl = null;
            if (owner.timeoutHandler != null) {
                // Cancels the previous load's timer before creating a new one, so only the latest
                // load can show the label.
                owner.timeoutHandler.removeCallbacks(owner.timeoutRunnable);
            }
            owner.timeoutHandler = new Handler();
            owner.timeoutRunnable = () -> showLoadingLabel();
            owner.timeoutHandler.postDelayed(owner.timeoutRunnable, 15000);
        }
    }

    /**
     * Raw ValueCallback that casts each value to String and forwards it to handleValue, which does
     * nothing.
     */
    class ScriptResultCallback implements ValueCallback {
        PageWebViewClient owner;

        ScriptResultCallback(PageWebViewClient owner) {
            this.owner = owner;
        }

        public void handleValue(String value) {

        }

        @Override
        public void onReceiveValue(Object value) {
            handleValue((String)value);
        }
    }

    /**
     * Sends the app's WebView headers with the first load; later loads triggered from the page or
     * by backButtonPressed do not pass them.
     */
    protected void initWebView() {
        Log.d(TAG, "InitWebView");
        Log.d(TAG, "LOAD URL " + url + " VIA WEBVIEW");

        webView.loadUrl(url, AppHelper.INSTANCE.getWebViewHeaders());
    }

    /**
     * The overlay becomes visible at once and is raised above the WebView; only the refresh button
     * fades in, over 400 ms.
     */
    public void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.bringToFront();
        Animation loadAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        loadAnim.setDuration(400);
        loadAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        loadAnim.reset();
        refreshButton.clearAnimation();
        refreshButton.startAnimation(loadAnim);
    }

    /**
     * Returns without effect once the fragment is detached. The overlay is hidden only when the
     * 300 ms fade-out ends, and any pending update is applied then, so the summary panel opens
     * after the overlay is gone.
     */
    public void hideOverlay() {
        if (getContext() == null) {
            return;
        }
        Animation loadAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        loadAnim.setDuration(300);
        loadAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayLayout.setVisibility(View.GONE);

                if (pendingUpdate) {
                    pendingUpdate = false;

                    // A zero or negative balance is passed on as 0.
                    if (walletBalance > 0) {
                        paymentFragment.setWalletBalance(walletBalance);
                    } else {
                        paymentFragment.setWalletBalance(0f);
                    }

                    paymentFragment.showSummaryPanel();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loadAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        loadAnim.reset();
        refreshButton.clearAnimation();
        refreshButton.startAnimation(loadAnim);
    }

    protected void fetchTicketDetails() {
        // Get passes
        if (getActivity() != null && ((BuyTicketActivity)getActivity()).city != null) {
            if (getContext() != null) {
                if (((BuyTicketActivity) getActivity()).city.getCode().equals("Atac")) {
                    if (AppHelper.INSTANCE.getAtacPasses(getContext()) != null)
                        passes = new ArrayList<>(AppHelper.INSTANCE.getAtacPasses(getContext()));
                } else {
                    if (AppHelper.INSTANCE.getPasses(getContext(), ((BuyTicketActivity) getActivity()).city.getCode()) != null)
                        passes = new ArrayList<>(AppHelper.INSTANCE.getPasses(getContext(), ((BuyTicketActivity) getActivity()).city.getCode()));
                }
            }
        }

        // Tell fragment to clear messages
        paymentFragment.showSecondaryMessage(null);
        paymentFragment.showPrimaryMessage(null);

        // With no passes cached, a request is made only if none is already running; awaitingPasses
        // makes the passes-downloaded broadcast rerun this method. If a getPasses action was
        // already running, awaitingPasses stays false and that broadcast does not rerun it.
        if (passes == null || passes.size() == 0) {
            if (!APIClient.INSTANCE.isPerformingAction("getPasses") && !requestingPasses) {
                requestingPasses = true;
                awaitingPasses = true;

                ((BuyTicketActivity) getActivity()).requestPasses();
            }
            return;
        }

        // Fields are collected only on the confirm page. The ticket name is cut at the euro sign,
        // has &nbsp; removed and is trimmed: "BIT&nbsp;€1.50" becomes "BIT".
        String code = "(function() { var result = new Object();"+
                "if (document.getElementById('confirmTicket')) {"+
                "\tif (document.getElementById('amount')) {"+
                "\t\tresult.amount = document.getElementById('amount').value;"+
                "\t}"+
                "\tif (document.getElementById('numberOfTickets')) {"+
                "\t\tresult.quantity = document.getElementById('numberOfTickets').value;"+
                "\t}"+
                "\tif (document.getElementById('ticketId')) {" +
                "\t\tresult.ticket_id = document.getElementById('ticketId').value;"+
                "\t}"+
                "\tif (document.getElementById('ticketParentId')) {" +
                "\t\tresult.ticket_parent_id = document.getElementById('ticketParentId').value;"+
                "\t}"+
                "\tif (document.getElementById('TckLine1')) {" +
                "\t\tvar ticket_name = document.getElementById('TckLine1').innerHTML;"+
                "\t\tvar euro_position = ticket_name.indexOf('\u20ac');"+
                "\t\tif (euro_position>=0) {"+
                "\t\t\tticket_name = ticket_name.substring(0,euro_position);"+
                "\t\t}"+
                "\t\tticket_name = ticket_name.replace(/&nbsp;/g, \"\");"+
                "\t\tresult.ticket_name = ticket_name.trim();"+
                "\t}"+
                "}"+
                "return result;"+
                "})();";

        // The result is the scraped object JSON-encoded; a page that is not the confirm page
        // yields an empty object, which matches no pass.
        webView.evaluateJavascript(code, new ValueCallback() {
            @Override
            public void onReceiveValue(Object result) {
                JsonReader reader = new JsonReader(new StringReader((String)result));
                reader.setLenient(true);
                // A fresh bundle is made even if parsing fails later, so onPurchaseRequested never
                // logs an earlier scrape's values.
                purchaseBundle = new Bundle();

                Log.i(TAG, "RESULT " + result);

                try {
                    if (reader.peek() != JsonToken.NULL) {
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                            String name = null;
                            String amount = null;
                            String quantity = null;
                            String ticketId = null;
                            String ticketParentId = null;
                            reader.beginObject();
                            // Each key is held in name until its string value arrives and is then
                            // cleared; keys outside the five expected ones are skipped.
                            while (reader.hasNext()) {
                                switch (reader.peek()) {
                                    case NAME:
                                        name = reader.nextName();
                                        break;
                                    case STRING:
                                        String value =  reader.nextString();
                                        if (name != null) {
                                            switch (name) {
                                                case "amount":
                                                    amount = value;
                                                    break;
                                                case "ticket_name":
                                                    Log.i(TAG, "TICKET NAME IS " + value);
                                                    ticketName = value;
                                                    purchaseBundle.putString("name", ticketName);
                                                    break;
                                                case "quantity":
                                                    purchaseBundle.putString("quantity", value);
                                                    quantity = value;
                                                    break;
                                                case "ticket_id":
                                                    Log.i(TAG, "TICKET ID IS " + value);
                                                    ticketId = value;
                                                    break;
                                                case "ticket_parent_id":
                                                    Log.i(TAG, "TICKET PARENT ID IS " + value);
                                                    ticketParentId = value;
                                                    break;
                                            }
                                        }
                                        name = null;
                                        break;
                                }
                            }
                            reader.endObject();

                            // Find pass type
                            String ticketTypeName = null;
                            Object currentTicket = null;
                            // The scraped name outranks ticketType for matching. AtacPass entries
                            // match on their trimmed type name and Pass entries match on the
                            // ticket id or parent id, which requires an id. The first match wins,
                            // and the payment type and quantity are set even when nothing matches.
                            if (ticketName != null || ticketId != null || ticketType != null) {
                                ticketTypeName = ticketName != null ? ticketName : ticketType;
                                paymentFragment.selectedPaymentType = ticketTypeName;
                                if(quantity != null) {
                                    // A missing quantity is recorded as 0 here, though the message
                                    // below then describes a single ticket.
                                    paymentFragment.ticketQuantity = Integer.parseInt(quantity);
                                }
                                else{
                                    paymentFragment.ticketQuantity = 0;
                                }

                                for (int i = 0; i<passes.size(); i++) {
                                    Object pass = passes.get(i);
                                    if ((pass instanceof AtacPass && ((AtacPass)pass).getTicketTypeName().trim().equals(ticketTypeName)) ||
                                            (pass instanceof Pass && ticketId != null && (((Pass)pass).getId().equals(ticketId) || (ticketParentId != null && ((Pass)pass).getId().equals(ticketParentId))))) {
                                        currentTicket = pass;

                                        if(currentTicket instanceof AtacPass){
                                            paymentFragment.setTermsText(((AtacPass)currentTicket).getDescription(),true);
                                        }
                                        else if (currentTicket instanceof Pass){
                                            paymentFragment.setTermsText(((Pass)currentTicket).getDescription(),true);
                                        }

                                        break;
                                    }
                                }
                            }

                            if (currentTicket != null) {
                                // Fiscal details are required for a personalized AtacPass or for a
                                // Pass whose type is "subscription".
                                paymentFragment.needsFiscalInfo = (currentTicket instanceof AtacPass && ((AtacPass)currentTicket).isPersonalized()) || (currentTicket instanceof Pass && ((Pass)currentTicket).getType().equals("subscription"));

                                // Dynamic fiscal fields are built only when the pass's extra
                                // fields hold a non-null "fields" entry; the payment fragment
                                // receives a copy of the map.
                                if (currentTicket instanceof Pass &&
                                        ((Pass)currentTicket).getExtraFields() !=  null &&
                                        ((Pass)currentTicket).getExtraFields().containsKey("fields") &&
                                        ((Pass)currentTicket).getExtraFields().get("fields") != null) {
                                            HashMap fiscalFieldsMap = new HashMap(((Pass) currentTicket).getExtraFields());
                                            paymentFragment.buildFiscalFields(fiscalFieldsMap);
                                }

                                // Set values
                                if(amount != null) {
                                    // Everything but digits and dots is stripped before parsing,
                                    // so "€1.50" becomes 1.5.
                                    float amountF = Float.parseFloat(amount.replaceAll("[^0-9.]", ""));
                                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                                    numberFormat.setCurrency(Currency.getInstance("EUR"));
                                    String priceText;

                                    // Positive amounts are formatted as euros in the device
                                    // locale; a zero amount is shown as the raw scraped text
                                    // instead.
                                    if (amountF > 0f) {
                                        priceText = getResources().getString(R.string.total_namecolon) + ": <b>" + numberFormat.format(amountF) + "</b>";
                                    } else {
                                        priceText = getResources().getString(R.string.total_namecolon) + ": <b>" + amount + "</b>";
                                    }

                                    paymentFragment.showSecondaryMessage(priceText);
                                    paymentFragment.setTotalPrice(amountF);
                                }else {
                                    paymentFragment.showSecondaryMessage("");
                                    paymentFragment.setTotalPrice(0f);
                                }
                                if (quantity != null) {
                                    String typePrompt = "";
                                    typePrompt += getResources().getString(R.string.quantity_namecolon) + ": ";
                                    typePrompt += quantity;
                                    // Chooses the singular or plural unit from the parsed
                                    // quantity; for example, "2" with ticketName "BIT" and no
                                    // ticketType produces the quantity label, 2, the lowercased
                                    // plural and " BIT". Here ticketType outranks the scraped
                                    // name.
                                    typePrompt += " " + (Integer.parseInt(quantity) == 1 ? getResources().getString(R.string.individual_type).toLowerCase() : getResources().getString(R.string.individual_type_plural).toLowerCase());

                                    paymentFragment.showPrimaryMessage(String.format("%s%s", typePrompt, (ticketName == null && ticketType == null ? "" : " " + (ticketType == null ? ticketName : ticketType))));
                                }else {
                                    String typePrompt = "";
                                    typePrompt += getResources().getString(R.string.quantity_namecolon) + ": ";
                                    typePrompt += 1;

                                    typePrompt += " " + (getResources().getString(R.string.individual_type_singular).toLowerCase());

                                    // Without a scraped quantity, a one-ticket message appears
                                    // only for "AIMOP" and "AIMOP_M"; every other ticket gets a
                                    // blank primary message.
                                    if(ticketName!=null && (ticketName.equals("AIMOP") || ticketName.equals("AIMOP_M")))
                                        paymentFragment.showPrimaryMessage(typePrompt);
                                    else
                                        paymentFragment.showPrimaryMessage("");
                                }

                                // For "SGM" the payment fragment also gets a selected-ticket map:
                                // the amount with two decimals in US format (1.5 becomes "1.50"),
                                // plus the raw quantity and id, either of which may be null.
                                if (getActivity()!=null && ((BuyTicketActivity)getActivity()).city!=null && ((BuyTicketActivity)getActivity()).city.getCode().equals("SGM")){
                                        float amountF = amount != null ? Float.parseFloat(amount.replaceAll("[^0-9.]", "")) : 0f;
                                        paymentFragment.selectedTicket = new HashMap<String, String>();
                                        paymentFragment.selectedTicket.put("amount", String.format(Locale.US, "%1$.2f", amountF).replace(",", ""));
                                        paymentFragment.selectedTicket.put("quantity", quantity);
                                        paymentFragment.selectedTicket.put("id", ticketId);
                                        Log.d(TAG, "CURRENT PURCHASE IS: "+ paymentFragment.selectedTicket);
                                }

                                // Consumed by hideOverlay's fade-out end below, which then opens
                                // the summary panel.
                                pendingUpdate = true;
                            } else {
                                // Set custom message
                                errorText.setText(R.string.generic_loading_error);
                                errorText.setVisibility(View.VISIBLE);
                            }
                            hideOverlay();
                        }
                    }
                } catch (IOException e) {

                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {

                    }
                }
            }
        });
    }

    @Override
    public void backButtonPressed() {
        if (ticketType != null && (paymentFragment.basicFormShown || paymentFragment.atacFormShown || paymentFragment.dynamicFormShown) && (!paymentStarted || paymentFragment.paymentPanelOpen)) {
            paymentFragment.hidePaymentOverlay();
            return;
        }
        if (!standalone && !paymentFragment.paymentPanelOpen) {
            if (!paymentFragment.basicFormShown) {
                // With nothing on the parent back stack, the whole activity is closed.
                if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    getParentFragmentManager().popBackStack();
                }
                return;
            } else if (!paymentFragment.actionVisible) {
                paymentFragment.hidePaymentOverlay();
                return;
            }

            ((BuyTicketActivity) getActivity()).showAlertDialog(getResources().getString(R.string.back_button_title), null,
                    true, getResources().getString(R.string.purchase_stop_suggest), null, getResources().getString(R.string.continue_up), () -> {
                        return closeActivity();
                    }, null, null);
            return;
        }
        if (!paymentFragment.atacFormShown && !paymentFragment.basicFormShown && !paymentFragment.dynamicFormShown && !paymentFragment.paymentPanelOpen) {
            if (getActivity() != null && (getActivity() instanceof BuyTicketActivity) &&
                    ((BuyTicketActivity) getActivity()).city != null &&
                    ((BuyTicketActivity) getActivity()).city.getCode().equals("Atac") &&
                    APIProvider.doesInstanceExist() && APIProvider.isLoggedIn()) {
                // For a logged-in "Atac" user, back reloads the purchase page in Italian for the
                // "it_IT" locale and in English otherwise, with any space before the query mark
                // removed: "buy ?x" becomes "buy?x".
                String url = APIProvider.getPurchaseURL(DeviceInfo.locale.equals("it_IT") ? APIProvider.Language.ITA : APIProvider.Language.ENG).replace(" ?", "?");
                Log.d(TAG, "URL IS " + url);
                webView.loadUrl(url);
            } else {
                // Otherwise, clicking the page's own header lets the site handle going back, even
                // though onPageFinished hid that header.
                String code =
                    "(function() { "+
                    "var headers = document.getElementsByTagName('header');"+
                    "if (headers.length>0) {" +
                        "\theaders[0].click()"+
                    "}"+
                    "})();";

                webView.evaluateJavascript(code, null);
            }
            return;
        }
        paymentFragment.hidePaymentOverlay();
    }

    @Override
    public void onPaymentFailed() {

    }

    @Override
    public void onPanelHidden() {
        if (purchaseCompleted) {
            purchaseCompleted = false;

            // Broadcast result
            Log.i(TAG, "Ticket purchased " + purchaseResult);

            HashMap data = new HashMap<String, Object>();
            data.put("purchase", purchaseResult);
            Broadcaster.INSTANCE.send("Notification_TicketPurchased", data);
            purchaseResult = null;
            getActivity().finish();
        } else {
            showOverlay();
        }
    }

    @Override
    public void onPanelShown() {
    }

    @Override
    public void onPurchaseRequested(HashMap result) {
        Log.i(TAG, "PAYMENT COMPLETED");

        ((BuyTicketActivity) getActivity()).logTicketBought(purchaseBundle);
        purchaseBundle = null;
        purchaseResult = result;
        purchaseCompleted = true;

        paymentFragment.cancelPayment();
    }

    @Override
    public void onPurchaseStarted() {
        standalone = false;
        paymentStarted = true;
    }

    /* Fragment lifecycle */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Subscribe for broadcasts
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceRequest", this);
        Broadcaster.INSTANCE.addObserver("Notification_ShowChangeDeviceApprove", this);
        Broadcaster.INSTANCE.addObserver("Notification_PassesDownloaded", this);
        Broadcaster.INSTANCE.addObserver("Notification_AtacReceivedWalletBalance", this);
        Broadcaster.INSTANCE.addObserver("Notification_AtacErrorReceivingWalletBalance", this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView!");

        setHasOptionsMenu(true);
        // Set layout
        View view = inflater.inflate(R.layout.fragment_buy_ticket_webview, container, false);

        paymentContainer = view.findViewById(R.id.paymentContainer);

        // Cleared per view creation, so a recreated view may request passes again.
        requestingPasses = false;

        paymentFragment = new PaymentFragment();
        paymentFragment.setPaymentCallback(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(this.paymentContainer.getId(), paymentFragment);
        transaction.commit();

        // Gather bundle
        if (getArguments()!=null) {
            if (getArguments().containsKey("url")) {
                url = getArguments().getString("url");
            }
            if (getArguments().containsKey("item")) {
                item = getArguments().getBundle("item");
            }
            if (getArguments().containsKey("TicketType")) {
                ticketType = getArguments().getString("TicketType");
            }
        }

        progressBar = getActivity().findViewById(R.id.progressBar);

        contentLayout = view.findViewById(R.id.content_layout);

        errorText = (TextView)contentLayout.findViewById(R.id.error_text);
        loadingLabel = (TextView)contentLayout.findViewById(R.id.loading_label);

        // Init button overlay
        overlayLayout = paymentContainer.findViewById(R.id.refresh_button_layout);
        refreshButton = paymentContainer.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener((v) -> onRefreshClicked(v));

        // Init webView
        WebView.setWebContentsDebuggingEnabled(false);

        webView = contentLayout.findViewById(R.id.html_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        pageWebViewClient = new PageWebViewClient(this);
        webView.setWebViewClient(pageWebViewClient);
        webSettings.setJavaScriptEnabled(true);

        // A retained instance survives configuration changes, so fields such as passes and
        // walletBalance persist while onCreateView rebuilds the views and adds a new payment
        // fragment.
        this.setRetainInstance(true);

        // Request wallet balance
        ((BuyTicketActivity)getActivity()).requestAtacWalletBalance();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unsubscribe from broadcasts
        Broadcaster.INSTANCE.removeObserver(this);
    }

    private void onRefreshClicked(View view) {
        fetchTicketDetails();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This makes every instance hold back page-finished events until the next onResume.
        resumed = false;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        }

        webView.onPause();
    }

    /* BroadcasterObserver */
    @Override
    public void onReceiveBroadcast(String key, HashMap data) {
        if (key.equals("Notification_ShowChangeDeviceRequest") || key.equals("Notification_ShowChangeDeviceApprove")) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (key.equals("Notification_PassesDownloaded")) {
            if (awaitingPasses) {
                awaitingPasses = false;
                fetchTicketDetails();
            }
        } else if (key.equals("Notification_AtacReceivedWalletBalance")) {
            if (data == null || data.get("balance") == null) {
                walletBalance = 0;
                return;
            }

            walletBalance = Float.parseFloat((String)data.get("balance"));

            Log.i(TAG, "BALANCE IS " + walletBalance);
        } else if (key.equals("Notification_AtacErrorReceivingWalletBalance")) {
            walletBalance = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setBackButtonListener(this);
        }

        webView.onResume();
        if (pendingFinishUrl != null && pageWebViewClient != null) {
            String finishedUrl = pendingFinishUrl;
            pendingFinishUrl = null;
            pageWebViewClient.onPageFinished(webView, finishedUrl);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init web view
        initWebView();
    }
}
