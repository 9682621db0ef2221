package it.norrezo.android.ticketappy;

import app.support.DeviceInfo;
import app.support.AppHelper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import kotlin.Unit;

import java.nio.charset.StandardCharsets;

import it.norrezo.android.appengine.library.common.BackButtonPressedListener;
import it.norrezo.android.appengine.library.common.BaseActivity;

public class WebViewFragment extends Fragment implements BackButtonPressedListener {


	protected static String logTag = "WebViewFragment";

	protected String url = "";
	/**
	 * Holds the inline HTML shown at start, so back from the first followed link can restore it
	 * without WebView history.
	 */
	protected String firstHtml = "";
	protected String html = "";
	protected String date;
	protected Bundle itemBundle;
	protected int sectionNumber = -1;
	protected boolean htmlLoaded = false;
	/**
	 * The last ordinary link accepted by shouldOverrideUrlLoading, or a history URL picked on
	 * back. When non-empty, loadInitialContent reloads it instead of the arguments, and shareLink
	 * prefers it to the item link.
	 */
	protected String lastUrl = "";
	/**
	 * Raised once per ordinary link followed and lowered on each back step, so it roughly tracks
	 * pages beyond the initial content.
	 */
	protected int pageCount = 0;

	private boolean dirty = false;
	private boolean finishing = false;

	private FrameLayout frameLayout;
	protected WebView webView;
	/**
	 * Read from "responds_to_daynight_mode". When true and the system is in night mode, a dark
	 * stylesheet is injected after every page load.
	 */
	boolean respondsToDaynightMode = false;


	public WebViewFragment() {
		Log.d(logTag, "WebViewFragment Constructor");
	}

	@Override
	public void backButtonPressed() {

		Log.d(logTag, "BACK BUTTON PRESSED pages = "+pageCount+"!!");

		// With more than one counted page, back steps through WebView history. If the WebView
		// cannot go back, the count is reset and the fragment is left.
		if (pageCount > 1)
		{
			WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
			if (webView.canGoBack())
			{
				Log.i(logTag,"Can go back, pages=  "+pageCount);
				// getItemAtIndex returns null for an index outside the history, hence the check;
				// with pageCount 3 it reads the URL of entry 2.
				if (mWebBackForwardList.getItemAtIndex(pageCount -1) != null)
					lastUrl = mWebBackForwardList.getItemAtIndex(pageCount -1).getUrl();
				Log.i(logTag,"Go back to URL = "+lastUrl);

				webView.goBack();
				// Lowered together with goBack so the count stays in step with the history.
				pageCount--;

				return;
			}
			else
			{
				Log.d(logTag, "Cannot go back of " + pageCount);

				// After the reset, execution falls through to the leave-fragment code at the end
				// of the method.
				pageCount = 0;

			}
		}
		else if (pageCount ==1)
		{
			// With one page counted and inline HTML present, back reloads firstHtml with url as
			// its base. lastUrl is cleared so that recreating the view does not reopen the link.
			if (!firstHtml.equals(""))
			{
				Log.i(logTag,"UPDATE WEB VIEW WITH FIRST html DOWNLOADED");
				pageCount--;
				lastUrl = "";
				loadHtmlWithBaseUrl(url, firstHtml, date);
				return;
			}
			else
			{
				Log.i(logTag,"mFirstHtml is emtpy");

				WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
				if (webView.canGoBack())
				{
					Log.i(logTag,"Can go back, pages=  "+pageCount);
					if (mWebBackForwardList.getItemAtIndex(pageCount -1) != null)
						lastUrl = mWebBackForwardList.getItemAtIndex(pageCount -1).getUrl();
					Log.i(logTag,"Go back to URL = "+lastUrl);

					webView.goBack();
					pageCount--;

					return;
				}
				else
				{
					Log.d(logTag, "Cannot go back of " + pageCount);

					if (getParentFragmentManager().getBackStackEntryCount() == 0)
					{
						// Inside HomeActivity, leaving means switching to its first section
						// instead of finishing the activity.
						if (getActivity() != null && getActivity() instanceof HomeActivity) {
							((HomeActivity)getActivity()).selectFirstSection();
						}
						else
							getActivity().finish();
					}
					else
						getParentFragmentManager().popBackStack();

					return;

				}
			}
		}


		// Reached when pageCount is 0 or after the history reset above.
		if (getParentFragmentManager().getBackStackEntryCount() == 0)
		{
			if (getActivity() != null && getActivity() instanceof HomeActivity) {
				((HomeActivity)getActivity()).selectFirstSection();
			}
			else
				getActivity().finish();
		}
		else
			getParentFragmentManager().popBackStack();
	}

	protected void loadInitialContent() {

		Log.d(logTag,"InitWebView");


		// Because setRetainInstance keeps fields across configuration changes, a recreated view
		// reopens the last followed link instead of the initial content.
		if (!lastUrl.equals(""))
		{
			Log.d(logTag,"STO QUI");
			webView.loadUrl(lastUrl, AppHelper.instance.getRequestHeaders());
		}
		else
		{

			// Inline HTML is used only when url is empty; for example, html "<p>x</p>" with url ""
			// is shown directly, while any non-empty url is loaded instead.
			if (html!=null && !html.equals("") && url!=null && url.equals(""))
			{
				Log.d(logTag,"UpdateView with HTML");
				firstHtml = html;
				updateViewWithHtml(firstHtml);
				return;
			}
			else
			{
				Log.d(logTag,"LOAD URL "+url+ " VIA WEBVIEW" );
				webView.loadUrl(url, AppHelper.instance.getRequestHeaders());
			}
		}
	}


	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);


	}


	@Override
	public void onDetach() {
		super.onDetach();

	}


	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {

		// The share menu appears only when the item bundle carries a non-empty "link".
		if (itemBundle != null && itemBundle.containsKey("link") && !itemBundle.getString("link").equals(""))
			menuInflater.inflate(R.menu.menu_webview, menu);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,  ViewGroup container,
							 Bundle savedInstanceState) {

		Log.i(logTag, "onCreateView!");

		// Enable options menu for this fragment
		setHasOptionsMenu(true);

		// find the view from the inflater
		View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

		// initialize view widgets
		frameLayout = rootView.findViewById(R.id.layout_container);

		//initialize bundle attributes
		if (getArguments() != null) {

			if (getArguments().containsKey("url")) {
				url = getArguments().getString("url");
			}

			if (getArguments().containsKey("date")) {
				date = getArguments().getString("date");
			}

			if (getArguments().containsKey("item")) {
				itemBundle = getArguments().getBundle("item");
			}

			if (getArguments().containsKey("html")) {
				html = getArguments().getString("html");
			}

			if (getArguments().containsKey("section_number")) {
				sectionNumber = getArguments().getInt("section_number");
			}

			if (getArguments().containsKey("responds_to_daynight_mode")) {
				respondsToDaynightMode = getArguments().getBoolean("responds_to_daynight_mode");
			}
		}

		WebView.setWebContentsDebuggingEnabled(false);
		webView = rootView.findViewById(R.id.webview);
		webView.getSettings().setAllowFileAccess(true);

		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(logTag,"OnPageFinished for url = "+url);

				// Night mode is detected from the night bits of uiMode, masked with
				// UI_MODE_NIGHT_MASK.
				if (respondsToDaynightMode)
				{

					if((view.getContext().getResources().getConfiguration().uiMode
							& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
						// night mode is on, set dark mode too
						webView.evaluateJavascript("var style = document.createElement('style'); style.innerHTML = 'body { background-color:#000;color:#fff; } a { color: #fff } .normal { color: #fff }'; style.id='darkMode'; document.head.appendChild(style)",
								s -> {});
					}

				}

				// Set visible after every finished load, whether or not the dark style was
				// injected.
				webView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Log.e("WebViewError", "Error loading page: " + error.getDescription());
				}

				super.onReceivedError(view, request, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String _url) {
				Log.i(logTag,"shouldOverrideUrlLoading for url = "+_url);
				if (_url.indexOf("webview://")==0)
				{
					Log.i(logTag,"IS A WEBVIEW LINK, last url = "+lastUrl+ " oppure = "+url);
					Bundle itemBundle = new Bundle();
					itemBundle.putString("name", "");
					itemBundle.putString("description", "");
					itemBundle.putString("link", "");
					itemBundle.putString("picture", "");
					if (getActivity() instanceof HomeActivity)
						((HomeActivity)getActivity()).onLinkSelected(_url.replace("webview://", "http://"),"", itemBundle,"webview");
					return true;
				}
				// For share.app.url:, the prefix is stripped and "//app" is replaced by a fixed
				// share page address. For share.url:, the remaining link follows the
				// share_body_link text; both open a plain-text share chooser.
				if (_url.indexOf("share.app.url:")==0 || _url.indexOf("share.url:")==0)
				{
					Log.i(logTag,"IS A SHARE LINK url = "+_url);
					String shareSubject = getActivity().getResources().getString(R.string.share_sub);
					String shareBody = "";

					if (_url.indexOf("share.app.url:")==0)
					{
						String appUrl = _url.replace("share.app.url:", "");
						if (appUrl.indexOf("//app")>=0)
							appUrl = appUrl.replace("//app", "https://web.share.example/web/index/share-app");

						shareBody = getActivity().getResources().getString(R.string.share_body_for_friend)+" "+appUrl;
					}
					else if (_url.indexOf("share.url:") == 0) {
						String appUrl = _url.replace("share.url:", "");
						shareBody = getActivity().getResources().getString(R.string.share_body_link) + " " + appUrl;
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
					intent.putExtra(Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.share_by)));


					return true;
				}
				else if (_url.indexOf("vnd.youtube:")==0)
				{
					Log.i(logTag,"IS A youtube url = "+_url);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
					startActivity(intent);
					return true;
				}
				else if (_url.indexOf("mailto:")==0)
				{
					Log.i(logTag,"IS EMAIL url = "+_url);
					final String email = _url.replace("mailto:", "").split("\\?", 2)[0];
					final String subject = "";
					final String message = "";
					Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto",email, null));
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, message);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
					startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.contact_us_title)));
					return true;
				}
				else if (_url.indexOf("browser.url.http") == 0)
				{
					String url = _url.replace("browser.url.", "");
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(intent);
					return true;
				}
				else if (_url.indexOf("app://") == 0)
				{
					if (_url.indexOf("app://contact-us")==0)
					{
						String data = AppHelper.instance.getSupportInfo(requireContext());
						if (data!=null && data.length()>0)
						{
							String subject = getActivity().getResources().getString(R.string.contact_us_subject);
							String msg = getActivity().getResources().getString(R.string.contact_us_body, data, DeviceInfo.androidRelease, DeviceInfo.deviceModel, "1.3.31");

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
							intent.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent.putExtra(Intent.EXTRA_TEXT, msg);

							startActivity(Intent.createChooser(intent, ""));
							return true;
						}
					}
					return true;
				}
				else
				{
					Log.i(logTag,"IS a simple url");
				}
				// Reached only by links that match none of the prefixes above; returning false
				// lets the WebView load them itself.
				lastUrl = _url; //save last url
				pageCount++;
				Log.d(logTag,"Saving last url = "+lastUrl+ " page no. "+pageCount);
				return false; // let the WebView load it
			}

		};
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);


		// Keeps fields such as lastUrl and pageCount alive across configuration changes.
		setRetainInstance(true);

		return rootView;
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loadInitialContent();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.menu_share_page)
		{
			// The host is cast to BaseActivity to show a confirm dialog, and shareLink runs only
			// when OK is chosen.
			BaseActivity activity = (BaseActivity)getActivity();

			if (activity != null) {
				activity.showAlertDialog(
						getResources().getString(R.string.share_this_page_title),
						getResources().getString(R.string.share_this_page_body),
						true,
						getResources().getString(R.string.str_cancel),
						null,
						getResources().getString(R.string.str_ok),
						() -> shareLink(),
						null,
						null);

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	private Unit shareLink() {
		// lastUrl wins over the item link. The method returns null typed as Unit so that it fits
		// the Kotlin callback passed to showAlertDialog.
		if (itemBundle.containsKey("link") || !lastUrl.equals("")) {
			String link;
			if (!lastUrl.equals(""))
				link = lastUrl;
			else
				link = itemBundle.getString("link");

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link));
			sendIntent.putExtra(Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(sendIntent, "Condividi tramite"));
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).setBackButtonListener(this);

		webView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (getActivity() != null && getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).setBackButtonListener(null);

		webView.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("lastUrl",lastUrl);
	}

	/*
	 * Methods
	 */

	protected void updateViewWithHtml(String html) {

		htmlLoaded = true;
		// Empty HTML is replaced by a placeholder message; otherwise the __VERSION__ and __BUILD__
		// tokens are filled in.
		if (html.equals(""))
			html = "<div>"+getString(R.string.str_web_view_empty_content)+"</div>";
		else
			html = html.replace("__VERSION__","1.3.31").replace("__BUILD__",String.format("%1$d",137));

		Log.d(logTag,"UPDATE VIEW 2");


		// Base64 encoding keeps characters such as # and % in the HTML from being read as URL
		// syntax by loadData; NO_PADDING omits the trailing '='.
		webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
	}

	protected void loadHtmlWithBaseUrl(String url, String html, String date) {

		htmlLoaded = true;
		if (html.equals(""))
			html = "<div>"+getString(R.string.str_web_view_empty_content)+"</div>";
		else
			html = html.replace("__VERSION__","1.3.31").replace("__BUILD__",String.format("%1$d",137));

		Log.d(logTag,"UPDATE VIEW 1");


		// Unlike updateViewWithHtml, this passes url as the base, so relative links and resources
		// in the HTML resolve against it.
		webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
	}
}
