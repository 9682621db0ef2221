/*
 * Shows a payment page in a WebView and turns the page's outcome into the hosting activity's
 * result. onCreateView reads the "url" argument and sets up the WebView and its client.
 * onViewCreated then loads that URL with the app's HTTP headers. The client watches for a success
 * URL, which gives RESULT_OK with the "t" query value, or an error page, which gives
 * RESULT_CANCELED with the page's error text as "reason". While resumed, the fragment is the
 * BaseActivity's back-button listener and asks the page whether an overlay is open before leaving.
 */
package it.norrezo.android.ticketappy;

import app.support.AppHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

public class PaymentWebViewFragment extends Fragment implements BackButtonPressedListener {

    protected static String LOG_TAG = "PaymentWebViewFragment";

    protected String url = "";
    protected WebView webView;
    protected LinearLayout rootLayout;
    protected ProgressBar progressBar;

    public PaymentWebViewFragment() {
        Log.d(LOG_TAG, "PaymentWebViewFragment Constructor");
    }


    /**
     * result is the script's overlay count as JSON text, e.g. "0" or "2". Only zero leaves the
     * page: it pops the back stack if it has entries, else it cancels the activity with an empty
     * intent. Any other count does nothing here and leaves the page in place.
     */
    private void handleResultCode(String result) {
        if (Integer.parseInt(result) == 0) {
            if (getParentFragmentManager().getBackStackEntryCount() == 0) {
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                }
            }
            else getParentFragmentManager().popBackStack();
        }
    }


    @Override
    public void backButtonPressed() {
        // The count arrives asynchronously on the UI thread, so leaving happens in the callback,
        // not in this method.
        webView.evaluateJavascript(
                "(function() { var result = document.getElementsByClassName('v-overlay--active');" +
                        "return result.length;})();",
                value -> handleResultCode(value));
    }

    protected void loadInitialUrl() {
        Log.d(LOG_TAG, "InitWebView");
        Log.d(LOG_TAG, "LOAD URL " + url + " VIA WEBVIEW");
        // Needs the webView and url set in onCreateView, which is why onViewCreated calls it.
        webView.loadUrl(url, AppHelper.instance.getHTTPHeaders());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView!");

        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_web_view, container, false);

        // The progress bar is looked up in the activity's layout, not in this fragment's view.
        progressBar = getActivity().findViewById(R.id.progress_bar_layout);
        rootLayout = v.findViewById(R.id.root_layout);

        if (getArguments() != null) {
            if (getArguments().containsKey("url"))
                url = getArguments().getString("url");
        }

        WebView.setWebContentsDebuggingEnabled(false);

        webView = rootLayout.findViewById(R.id.web_view);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            // reason is the script result as JSON, so a text reason arrives with its surrounding
            // quotes included.
            private void finishWithReason(String reason) {
                if (getActivity() == null) return;
                Intent intent = new Intent();
                intent.putExtra("reason", reason);
                getActivity().setResult(Activity.RESULT_CANCELED, intent);
                getActivity().finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(LOG_TAG, "OnPageFinished for url = " + url);
                progressBar.setVisibility(View.GONE);
                // On an error page the error element's innerHTML is read and the activity is
                // cancelled with it. Any other finished page only hides the progress bar.
                if (url.contains("/web/vivawallet/error")) {
                    webView.evaluateJavascript(
                            "(function() { var result = '';" +
                                    "if (document.getElementById('vivawallet-error')) {" +
                                    "\tresult = document.getElementById('vivawallet-error')" +
                                    ".innerHTML;" +
                                    "}return result;})();",
                            s -> finishWithReason(s));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().contains("/web/vivawallet/success") && getActivity() != null) {
                    String t = request.getUrl().getQueryParameter("t");
                    if (t != null) {
                        new Handler(getActivity().getMainLooper()).post(() -> view.stopLoading());
                        Intent data = new Intent();
                        data.putExtra("t", t);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        // retain this fragment
        setRetainInstance(true);

        return v;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The listener is cleared on pause and set again on resume, so back presses reach the page
        // only while this fragment is in the foreground.
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity) getActivity()).setBackButtonListener(null);
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof BaseActivity)
            ((BaseActivity)getActivity()).setBackButtonListener(this);
        webView.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadInitialUrl();
    }

}
