/*
 * Shows a WebView that loads the URL passed in the "url" argument with request headers from
 * AppHelper. After each page finishes, it runs a script that either gives a collapsed element with
 * id authFrame a height or reads back the value of a PaRes field. A non-empty PaRes finishes the
 * activity with RESULT_OK and the value in the "PARes" extra. Back with an empty back stack
 * finishes it with RESULT_CANCELED. onCreateView must run before onViewCreated, since it assigns
 * url and webView, which initWebView uses. The back listener is set on resume and cleared on
 * pause.
 */
package it.norrezo.android.ticketappy;

import app.support.AppHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

import java.io.IOException;
import java.io.StringReader;

public class VerifiedByWebViewFragment extends Fragment implements BackButtonPressedListener {

	protected static String logTag = "VerifiedByWebViewFragment";

	protected WebView webView;
	protected ProgressBar progressBar;
	protected LinearLayout container;
	/**
	 * Stays "" when the arguments carry no "url", and initWebView then loads that empty string.
	 */
	protected String url = "";

	public VerifiedByWebViewFragment() {
		Log.d(logTag, "VerifiedByWebViewFragment Constructor");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initWebView();
	}

	@Override
	public void backButtonPressed() {
		// With no back stack entries this fragment is the last screen, so the activity ends as
		// cancelled with an empty intent; otherwise only the top entry is popped.
		if (getParentFragmentManager().getBackStackEntryCount() == 0) {
			if (getActivity() != null) {
				Intent intent = new Intent();
				getActivity().setResult(Activity.RESULT_CANCELED, intent);
				getActivity().finish();
			}
		}
		else
			getParentFragmentManager().popBackStack();
	}

	protected void initWebView() {

		Log.d(logTag,"InitWebView");

		Log.d(logTag,"LOAD URL "+url+ " VIA WEBVIEW" );
		// Called from onViewCreated, after onCreateView has set url and webView; webView is still
		// null before that.
		webView.loadUrl(url, AppHelper.instance.getRequestHeaders());

	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,  ViewGroup container,
							 Bundle savedInstanceState) {

		Log.i(logTag, "onCreateView!");

		// Enable options menu for this fragment
		setHasOptionsMenu(true);

		// find the view from the inflater
		View rootView = inflater.inflate(R.layout.fragment_verified_by_web_view, container, false);

		// initialize view widgets

		progressBar = getActivity().findViewById(R.id.progressbar);

		// The container comes from this fragment's inflated view, but the progress bar is looked
		// up in the activity's layout, so the activity must hold R.id.progressbar.
		this.container = rootView.findViewById(R.id.layoutContainer);


		// get parameters if any
		if (getArguments() != null) {

			if (getArguments().containsKey("url")) {
				this.url = getArguments().getString("url");
			}
		}

		// This setting is static, so it turns off content debugging for every WebView in the
		// process.
		WebView.setWebContentsDebuggingEnabled(false);
		webView = this.container.findViewById(R.id.webview);
		webView.getSettings().setAllowFileAccess(true);

		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(logTag,"OnPageFinished for url = "+url);

				// Shown in onPageStarted and hidden here, so the bar tracks each page load.
				progressBar.setVisibility(View.GONE);

				// getContext is null once the fragment is detached, and reading resources then
				// would fail.
				if (getContext()!=null)
				{
					DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
					// heightPixels is in raw pixels, so dividing by density gives a CSS
					// pixel height, e.g. 1920 / 3.0 = 640, sent as '640px'.
					float dpHeight = displayMetrics.heightPixels;
					float density = displayMetrics.density;
					final int finalHeight = (int)(dpHeight/density);

					// Posting to the view's queue runs the script after this callback has
					// returned.
					view.post(() -> resizeAuthFrame(finalHeight));
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			// Sizes the auth frame if it is collapsed, or reads back the PaRes value once the page returns it
			private void resizeAuthFrame(int finalHeight)
			{
				// If authFrame exists with zero height, the script sets it to finalHeight and then
				// to 1000px if it is still zero after 3000 ms; that branch returns '', so resizing
				// never ends the flow. PaRes is read only when authFrame is absent or already has
				// a height, and an element with id verified-by-return-url exists.
				final String javascriptCode = "(function() { " +
						"if (document.getElementById('authFrame') && document.getElementById('authFrame').clientHeight==0) {" +
						"\tdocument.getElementById('authFrame').style.height = '" + finalHeight + "px';" +
						"\twindow.setTimeout(function(){" +
						"\t\tif (document.getElementById('authFrame') && document.getElementById('authFrame').clientHeight==0) {" +
						"\t\t\tdocument.getElementById('authFrame').style.height = '1000px';" +
						"\t\t}   },3000);" +
						"\treturn '';}" +
						" else if (document.getElementById('verified-by-return-url') &&  document.getElementsByName('PaRes').length>0) {" +
						"\tvar nodes = document.getElementsByName('PaRes');" +
						"\treturn nodes[0].value}" +
						"return '';" +
						"})();";

				// The result arrives JSON-encoded, for example "\"abc\"" for a string or null; the
				// lenient JsonReader accepts a bare top-level value and unquotes it.
				webView.evaluateJavascript(javascriptCode, source -> {

					JsonReader jsonReader = new JsonReader(new StringReader(source));
					jsonReader.setLenient(true);
					String PaRes = "";
					try
					{
						// A null result, a non-string result or an empty string leaves PaRes empty
						// and the fragment open.
						if (jsonReader.peek() != JsonToken.NULL)
						{
							if (jsonReader.peek() == JsonToken.STRING)
							{
								PaRes = jsonReader.nextString();
								if (PaRes!=null && PaRes.length()>0)
								{
									// exit from fragment
									if (getActivity()!= null) {
										Intent intent = new Intent();
										intent.putExtra("PARes", PaRes);
										getActivity().setResult(Activity.RESULT_OK, intent);
										getActivity().finish();
									}
  								}
							}
						}
					}
					catch (IOException e)
					{
						// A parse failure is ignored, so the page stays shown.
						;
					}
					finally {
						try
						{ jsonReader.close(); }
						catch (IOException e) {}
					}
				});

			}
		};
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);


		setRetainInstance(true);

		return rootView;
	}


	@Override
	public void onResume() {

		super.onResume();

		if (getActivity() instanceof  BaseActivity)
			((BaseActivity) getActivity()).setBackButtonListener(this);


		webView.onResume();
	}


	@Override
	public void onPause() {

		super.onPause();

		if (getActivity() instanceof  BaseActivity)
			((BaseActivity) getActivity()).setBackButtonListener(null);

		webView.onPause();

	}

}
