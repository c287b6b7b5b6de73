/*
 * Hosts one WebView screen that loads a bundled asset page named by the launching intent, else a
 * saved WebView state, else a default URL from resources, and keeps a menu refresh spinner in step
 * with page loads. PageWebViewClient sends each navigation through handleUrl, which hands listed
 * schemes to other apps through intents and otherwise lets the WebView load, recording lastUrl so
 * an intercepted about:blank can replay it. ChromeWebClient answers page geolocation requests,
 * parking the callback and origin in fields until onRequestPermissionsResult with request code 1
 * settles them. Load errors on the current page swap in about:blank and, while resumed, offer a
 * retry dialog.
 */
package com.cylerio.radio.habibullahapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website_1587274886_143c9e9698 extends AndromoActivity {

// Properties

	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Static, so shared by every instance; read only by isParentReachable.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();

	/**
	 * -1 marks the index as unset; onCreate then fills it from AppDefaults.getDefaultStationId.
	 */
	int activityIndex = -1;


// Member Variables

	WebView webView;

	/**
	 * Null until onCreateOptionsMenu runs, so every spinner update checks it first.
	 */
	MenuItem refreshItem;

	/**
	 * Last non-blank URL whose load started; refresh reloads it, and handleLoadError compares
	 * against it to tell a failure of the shown page from other failures.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; the connection-error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;

	private int pendingRequestCode = -1;

	/**
	 * When true, sms links lose their own branch and every non-local URL is opened outside the
	 * WebView.
	 */
	private boolean fallbackHandling = false;

	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * start the spinner.
	 */
	private boolean loading = false;

	private boolean geolocationEnabled = true;

	private boolean zoomEnabled = false;

	/**
	 * Callback and origin of a geolocation prompt waiting on the runtime permission request; both
	 * are cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback locationCallback = null;

	private String locationOrigin = null;

// Activity Overrides

	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String name){
		// webView becomes null after the render process dies, and then the call is skipped.
		if(webView != null) {
			try {
				// Looked up by name at run time; a missing method or one that throws is swallowed,
				// so the call quietly does nothing.
				WebView.class.getMethod(name).invoke(webView);
			}
			catch(NoSuchMethodException e) {
			}
			catch(IllegalAccessException e) {
			}
			catch(InvocationTargetException e) {
			}
		}
	}

	// Returns true if the file URL has no parent-directory segments
	private static boolean isAssetPath(String url){
		Uri uri = Uri.parse(url);
		String path = uri.getPath();

		// Any non-file scheme, or a URI with no path, is rejected outright.
		if(!"file".equals(uri.getScheme()) || path == null) {
			return false;
		}

		// Backslashes are turned into slashes first, so "a\..\b" is caught the same way as
		// "a/../b".
		for(String segment : path.replace('\\', '/').split("/")) {
			if(segment.equals("..")) {
				return false;
			}
		}

		return true;
	}

	protected final void startRefreshAnimation(){
		if(refreshItem != null) {
			// Expanding the item's action view shows the spinner; onPageFinished collapses it
			// again.
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Website_1587274886_143c9e9698_activity_title);
	}

	protected String getActivityTypeForAnalytics(){
		return "Website";
	}

	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	public String[] getParentClassNamesArray(){
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity(){
		return false;
	}

	protected boolean isParentReachable(){
		return helper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled(){
		return true;
	}

	public void onBackPressed(){
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// Only fills the index when it is still unset.
		if(activityIndex == -1) {
			activityIndex = AppDefaults.getDefaultStationId(this);
		}

		this.setToolbarTitle(R.string.Website_1587274886_143c9e9698_activity_title);

		// Must run before the getInstance calls in onResume, onPause and onPageFinished.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());

		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);

		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			}
		}

		if(android.os.Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// All zoom settings follow zoomEnabled, while the on-screen zoom buttons stay hidden
		// either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener(){

			// The download is handed to an app that views this MIME type; if none exists, the URL
			// is opened through ExternalLinks.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Setting the MIME type lets Android pick an app that views that content type.
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = getIntent();

		if(intent != null) {
			// getStringExtra gives null when the extra is absent; the null check below covers
			// that.
			navigationPage = intent.getStringExtra("com.cylerio.radio.habibullahapp.NAVIGATION_PAGE");
		}

		String navPageUrl = null;

		if(navigationPage != null && !navigationPage.equals("")) {
			navPageUrl = "file:///android_asset/Website_1587274886_143c9e9698" + navigationPage;

			if(!isAssetPath(navPageUrl)) {
				navPageUrl = null;
			}
		}

		// Priority: a valid navigation page, then the saved state, then the default URL resource.
		if(navPageUrl != null) {
			webView.loadUrl(navPageUrl);
		}
		else {
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Website_1587274886_143c9e9698_webview_content));
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	public boolean onCreateOptionsMenu(Menu menu){

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// A page may already be loading before the menu exists, so the spinner is started here.
		if(loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	public void onDestroy(){
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back steps through the WebView's history first and leaves the screen only when there is
		// none.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item){
		int itemId = item.getItemId();

		if(itemId == R.id.refresh) {
			if(webView != null) {
				// currentUrl is used in preference to reload() because after an error the WebView
				// shows about:blank, and reload() would reload the blank page instead of the
				// failed one.
				if(currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPause(){
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Code 1 matches the requestPermissions calls in ChromeWebClient; other codes go to the
		// superclass.
		if(requestCode == 1 && locationCallback != null && locationOrigin != null) {
			// An empty result array, as for an interrupted request, counts as denied; otherwise
			// every entry must be granted.
			boolean granted = (grantResults.length > 0);

			for(int result : grantResults) {
				if(result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}

			// The third argument false means the answer is not remembered for this origin.
			locationCallback.invoke(locationOrigin, granted, false);
			locationCallback = null;
			locationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume(){
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState){
		if(webView != null) {
			// The saved history is what onCreate restores when no navigation page is given.
			webView.saveState(outState);
		}
	}

	public void onStart(){
		super.onStart();
	}

	public void onStop(){
		super.onStop();
	}

	protected void setContentView(){
		setContentView(R.layout.webview_main);
	}


// View Event Handlers

	final class ChromeWebClient extends WebChromeClient {

		public void onExceededDatabaseQuota(String url, String db, long quota, long free, long cacheSize, WebStorage.QuotaUpdater updater){
			// Grants twice the reported free space, e.g. 5 MB free gives a 10 MB quota.
			updater.updateQuota(free * 2);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){
			if(geolocationEnabled) {
				// Both location permissions are requested together if either is missing.
				if(ContextCompat.checkSelfPermission(Website_1587274886_143c9e9698.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
						Website_1587274886_143c9e9698.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					locationCallback = callback;
					locationOrigin = origin;

					// When Android advises a rationale, a dialog explains first; OK requests the
					// permissions, while Cancel or dismissing the dialog denies the page.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Website_1587274886_143c9e9698.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(
							Website_1587274886_143c9e9698.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

							public void onClick(DialogInterface dialog, int which){
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website_1587274886_143c9e9698.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										locationCallback.invoke(locationOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){

							public void onCancel(DialogInterface dialog){
								locationCallback.invoke(locationOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Website_1587274886_143c9e9698.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else {
						ActivityCompat.requestPermissions(Website_1587274886_143c9e9698.this, locationPermissions, 1);
					}
				}
				else {
					// Both permissions are already held, so the page is allowed at once.
					callback.invoke(origin, true, false);
				}
			}
			else {
				// With geolocation turned off, every page request is refused.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL handled or forwarded; an intercepted about:blank navigation replays it.
		 */
		String lastUrl = "";

		private void handleLoadError(WebView view, String url){
			// Only failures of the current page react; failures for other URLs, such as
			// subresources, are ignored.
			if(currentUrl != null && currentUrl.equals(url)) {
				// onPageStarted skips about:blank, so currentUrl keeps the failed URL for Retry
				// and refresh.
				view.loadUrl("about:blank");

				// A dialog needs the activity to be in the foreground and not finishing.
				if(resumed && !isFinishing()) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(Website_1587274886_143c9e9698.this);
					dlg.setTitle("No Internet connection");
					dlg.setMessage("Please check your connection and try again.");

					dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which){
							if(currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});

					dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
						}
					});

					dlg.create().show();
				}
			}
		}

		private boolean handleUrl(WebView view, Uri uri){
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App URIs go to ExternalLinks.openAppUri, and a false result shows a toast.
			if(UriHelper.isAppUri(uri)) {
				if(!ExternalLinks.openAppUri(Website_1587274886_143c9e9698.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme)) {
				// The tel URI is turned into a dial URI and rewritten before the dialer intent is
				// started.
				Uri encoded = UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, encoded, R.string.dialer_not_available);
				return true;
			}
			else if(!fallbackHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri encoded = UriRewriter.rewrite(uri, 5432);
				launchUri(encoded, scheme);
				return true;
			}
			else if("mailto".equals(scheme)) {
				Uri encoded = UriRewriter.rewrite(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, encoded, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme)) {
				Uri encoded = UriRewriter.rewrite(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, encoded, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme)) {
				Uri encoded = UriRewriter.rewrite(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, encoded, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme)) {
				Uri encoded = UriRewriter.rewrite(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, encoded, R.string.no_app_found_to_open_url);
				return true;
			}
			else if(fallbackHandling) {
				Uri encoded = null;
				String encodedUrl = null;

				try {
					if(UriHelper.isLocalUri(uri)) {
						lastUrl = urlString;
						return false;
					}

					encoded = UriRewriter.toExternalUri(uri);
					encodedUrl = encoded.toString();

					try {
						ExternalLinks.openInBrowser(view.getContext(), encodedUrl);
					}
					catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = encodedUrl;
					return true;
				}
				catch(Exception e) {
				}

				// The toast text shows how far handling got: a local URI, a URI that was
				// rewritten, or one that failed before rewriting.
				if(UriHelper.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDisplayText(UriHelper.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
				else if(encoded != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(encoded)), Toast.LENGTH_SHORT).show();
					lastUrl = encodedUrl;
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
			}
			else {
				// This exact asset URL loads in the WebView without updating lastUrl.
				if("file:///android_asset/webkit/".equals(urlString)) {
					return false;
				}
				else if("about:blank".equalsIgnoreCase(urlString)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean supported = false;

					if(lastUri != null) {
						scheme = lastUri.getScheme();
						supported = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(
								scheme)|| "smsto".equals(scheme);
					}

					if(supported) {
						handleUrl(view, lastUri);
					}
					else {
						view.loadUrl(lastUrl);
					}

					return true;
				}

				// An ordinary URL is recorded, and returning false lets the WebView load it.
				lastUrl = urlString;
				return false;
			}
		}

		private boolean launchIntent(String action, Uri uri, int failMessage){
			Intent intent;
			// Recorded before the attempt, so lastUrl changes even when no app is found.
			lastUrl = uri.toString();

			try {
				intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e) {
				// A failMessage of 0 means fail without a toast.
				if(failMessage != 0) {
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean launchUri(Uri uri, String scheme){
			lastUrl = uri.toString();

			try {
				Intent intent = ExternalLinks.createMessageIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		public void onLoadResource(WebView view, String url){
		}

		public void onPageFinished(WebView view, String url){
			loading = false;

			if(refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Writes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();

			// Clearing history after a blank page leaves canGoBack false, so the back key leaves
			// the screen instead of stepping back through old pages.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon){
			// about:blank is skipped so currentUrl keeps the real page across the error swap.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Older callback with the failing URL as a string; both variants end in handleLoadError.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
			int errorCode = error.getErrorCode();

			handleLoadError(view, request.getUrl().toString());
		}

		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
			// The dead WebView is destroyed and the field nulled; the other methods check webView
			// for null before use.
			if(webView != null) {
				webView.destroy();
				webView = null;
			}

			// Returning true tells the WebView the app handled the lost renderer, so the app
			// process is not killed.
			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url){
			WebResourceResponse ret = super.shouldInterceptRequest(view, url);
			return ret;
		}

		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
			Uri uri = request.getUrl();

			return handleUrl(view, uri);
		}

		// For compatibility with older devices - old deprecated method

		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// A null or empty URL is recorded and cancelled without any handling.
			if(url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			else {
				lastUrl = url;
				return true;
			}
		}
	}

}
