/*
 * Shows a web page inside a toolbar activity and sends special-scheme links (app URIs, tel, sms,
 * mailto, geo, market, vnd.youtube) to other apps. When openExternally is set, ordinary non-local
 * links go to an external browser instead. onCreate configures the WebView and installs
 * PageViewClient and PageChromeClient before loading anything. It then loads a navigation page
 * from the launching intent, restores saved state, or loads the start page. PageViewClient tracks
 * currentUrl and lastUrl, raises and lowers the refresh item through pageLoading, and replaces
 * failed main pages with about:blank plus a retry dialog. PageChromeClient holds geolocation
 * prompts in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers them
 * under request code 1.
 */
package com.cylerio.radio.habibullahapp;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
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
import java.lang.reflect.Method;

public class Custompage_1621851482_a6d1036356 extends AndromoActivity {
	/**
	 * Set to null by onRenderProcessGone, so every later use checks it for null first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu builds the menu, so refreshMenuItem and onPageFinished
	 * check it before use.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL that started loading. Refresh and Retry reload it, and
	 * showOfflineDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the offline dialog is only built while this is true.
	 */
	private boolean resumed;
	int toolbarColor = -1;
	private int pendingRequestCode = -1;
	/**
	 * When true, sms and smsto links skip the message-intent branch. They then fall, with every
	 * other unmatched link, into the external-browser branch of handleUrlLoading.
	 */
	private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load can still expand the
	 * refresh item.
	 */
	private boolean pageLoading = false;

	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Kept across a runtime permission request so a dialog listener or onRequestPermissionsResult
	 * can answer the prompt later.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both entries must be granted before a geolocation prompt is allowed; code elsewhere reads
	 * them by index 0 and 1.
	 */
	private static String[] locationPermissions = {
			"android.permission.ACCESS_FINE_LOCATION",
			"android.permission.ACCESS_COARSE_LOCATION"};

	// Calls the named no-argument WebView method by reflection; failures are ignored
	private void invokeWebViewMethod(String methodName) {
		if (null != webView) {
			try {
				// onPause and onResume use this to forward lifecycle calls. If the WebView was
				// destroyed after a renderer loss, the null check skips the call.
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}
	
	protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

	// Returns true if any path segment of the URL refers to a parent folder
	private static boolean hasParentSegment(String url) {
		for (String segment : Uri.parse(url).getPathSegments()) {
			// Decoded segments may still hold slashes or backslashes that were percent-encoded.
			// For example, "a%2F..%2Fb" decodes to "a/../b" and yields a ".." part once split.
			for (String part : segment.split("[/\\\\]")) {
				if ("..".equals(part.trim()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Decides which URLs stay in the WebView, records what was handled in lastUrl, and reacts to
	 * page errors and renderer loss.
	 */
	final class PageViewClient extends WebViewClient {
		/**
		 * The last URL handled or handed off, starting empty. When the WebView asks for
		 * about:blank, this value is replayed.
		 */
		String lastUrl = "";

		/**
		 * Stores the URI in lastUrl before launching, so an about:blank request can replay it. Any
		 * exception shows the errorMessageId toast unless the id is 0, and returns false; the
		 * callers ignore the result.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like launchIntentForUri, but builds the intent through
		 * ExternalLinks.createMessageIntent and always shows the generic no-app toast on failure.
		 */
		private boolean launchExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalLinks.createMessageIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
	    }

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page after an error swaps in the
			// blank page; refresh and Retry then reload the real page.
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			refreshMenuItem();
        }

		/**
		 * Returns true when the URL is consumed here and false to let the WebView load it. Checks
		 * run in this order: app URIs, fixed schemes, the openExternally branch, the asset webkit
		 * URL, about:blank, and finally an in-place load that updates lastUrl.
		 */
		private boolean handleUrlLoading(WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String strUri = uri.toString();
			if (UriHelper.isAppUri(uri)) {
				boolean urlOpened = ExternalLinks.openAppUri(Custompage_1621851482_a6d1036356.this, uri);
	    		if (!urlOpened) {
	    			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
	    		}
	    		lastUrl = uri.toString();
	    		return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call.
				launchIntentForUri(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentForUri(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Declared outside the try so the catch can tell whether the failure happened
				// before or after conversion to an external URI.
				Uri externalUri = null;
				String str = null;
                try {
					// Local URIs still load inside the WebView even when links open externally.
					if (UriHelper.isLocalUri(uri)) {
						lastUrl = strUri;
                        return false;
					}

					externalUri = UriRewriter.toExternalUri(uri);
                    str = externalUri.toString();
                    try {
                        // A missing browser only shows a toast; lastUrl is still set to the
                        // external form.
                        ExternalLinks.openInBrowser(view.getContext(), str);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = str;
                } catch (Exception e) {
					if (UriHelper.isLocalUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatDisplayText(UriHelper.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = str;
						return true;
					} else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = strUri;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(strUri)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(strUri)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean reparsing = false;
				if (lastUri != null) {
					scheme = lastUri.getScheme();
					reparsing = "andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme)
							|| "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
				}
				if (reparsing) {
					handleUrlLoading(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = strUri;
				return false;
			}
        }

		/**
		 * Both overloads of shouldOverrideUrlLoading funnel into handleUrlLoading.
		 */
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	return handleUrlLoading(view, request.getUrl());
		}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	    // A null or empty URL is consumed by returning true, so nothing loads, and it is
    	    // recorded as lastUrl.
    	    boolean isOverriden = true;
			if (null == url || url.equals("")) {
    	    	lastUrl = url;
    	    	return isOverriden;
    	    }

			return handleUrlLoading(view, Uri.parse(url));
        }

        // called when the WebView loads a resource
        @Override
        public void onLoadResource(WebView view, String url) {
        	
        }

        // called when a page has finished loading
        @Override
        public void onPageFinished(WebView view, String url) {
			// Ends the loading state begun in onPageStarted and syncs cookies after each page
			// finishes.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
        	CookieSyncManager.getInstance().sync();
            // Clearing history after the blank page makes canGoBack false, so the back key in
            // onKeyDown leaves the activity instead of stepping back through it.
            if (url.equals("about:blank")) {
				view.clearHistory();
			}
        }

		/**
		 * Acts only when the failing URL equals currentUrl, so errors from other resources of the
		 * page are ignored. The blank page hides the error page. The dialog is built only while
		 * the activity is resumed and not finishing, and Retry reloads currentUrl, which
		 * onPageStarted left unchanged.
		 */
		private void showOfflineDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Custompage_1621851482_a6d1036356.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	showOfflineDialog(view, failingUrl);
        }

		@TargetApi(24)
		@Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showOfflineDialog(view, request.getUrl().toString());
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

		/**
		 * Returning true reports the renderer loss as handled. Nulling the field makes
		 * onOptionsItemSelected, onKeyDown, onSaveInstanceState and invokeWebViewMethod skip the
		 * WebView afterwards.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail domain) {
			// release the WebView whose renderer has gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	}

	/**
	 * Grows web database quota and gates geolocation prompts behind the setting and the runtime
	 * location permissions.
	 */
	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuotaUsed, WebStorage.QuotaUpdater quotaUpdater ) {
			// The new quota is twice the estimated database size; for example, an estimate of 5 MB
			// grants 10 MB.
			quotaUpdater.updateQuota( estimatedDatabaseSize * 2 );
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Check for geolocation setting
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// Check for runtime permissions
			if (ContextCompat.checkSelfPermission(Custompage_1621851482_a6d1036356.this, locationPermissions[0]) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Custompage_1621851482_a6d1036356.this, locationPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// Only one prompt is held at a time, so a newer prompt overwrites an older unanswered
			// one.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// When the system asks for a rationale for either permission, a dialog explains it
			// first. OK requests the permissions, while Cancel or dismissing the dialog denies the
			// prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1621851482_a6d1036356.this, locationPermissions[0])
					|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1621851482_a6d1036356.this, locationPermissions[1])) {
				String msg = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is the code onRequestPermissionsResult checks
								// before answering the pending prompt.
								ActivityCompat.requestPermissions(Custompage_1621851482_a6d1036356.this, locationPermissions, 1);
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Custompage_1621851482_a6d1036356.this).setMessage(msg)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create().show();
			} else {
				ActivityCompat.requestPermissions(Custompage_1621851482_a6d1036356.this, locationPermissions, 1);
			}
		}
	}

	/** Called when the activity is first created. */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The clients are installed before any load, so the first navigation already passes
        // through PageViewClient and PageChromeClient.
        super.onCreate(savedInstanceState);

		if (toolbarColor == -1)
			toolbarColor = AppDefaults.getDefaultStationId(this);
        setToolbarTitle(R.string.Custompage_1621851482_a6d1036356_activity_title);

        CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        {
        	// Web databases are stored under the app's own data directory, built from its package
        	// name.
        	String dbPath = "/data/data/" + getPackageName() + "/databases/";
        	webView.getSettings().setDatabasePath(dbPath);
        }
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// The mixed content and third-party cookie calls run only on Lollipop or later, since they
		// are missing on older releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(2);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// The zoom controls are never displayed on screen; pinch zoom follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to an app that can view the URL with its MIME type; if none
		// exists, the URL opens in the browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});

        // Check for navigation page
        String navigationPage = "";
        Intent intent = getIntent();
        if (null != intent)
        	navigationPage = intent.getStringExtra("com.cylerio.radio.habibullahapp.NAVIGATION_PAGE");

        if (navigationPage != null && !navigationPage.equals("")
				&& !hasParentSegment("file:///android_asset/Custompage_1621851482_a6d1036356" + navigationPage)) {
			String url = "file:///android_asset/Custompage_1621851482_a6d1036356" + navigationPage;
			webView.loadUrl(url);
        } else {
        // Restore the previous state or load the start page
        if (null != savedInstanceState)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Custompage_1621851482_a6d1036356_webview_content));
        }

        {
			// The ad is loaded here at creation and again in onDelayedAdLoad.
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadAd(this, adLayout);
		}
    }
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage_1621851482_a6d1036356_activity_title);
	}
    
    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int menuId = item.getItemId();
    	// Loading currentUrl instead of calling reload matters after an error: the WebView then
    	// shows about:blank, and reload would only reload the blank page.
    	if (menuId == R.id.refresh) {
			if (webView != null) {
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
    	}

    	return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	    // If a page started loading before the menu existed, the refresh item is expanded now to
	    // match.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (pageLoading)
	    	refreshMenuItem();
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Expanded when a page starts and collapsed in onPageFinished, so the refresh item mirrors
     * pageLoading.
     */
    protected final void refreshMenuItem() {
    	if (refreshItem != null)
    		MenuItemCompat.expandActionView(refreshItem);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves WebView history into the bundle; onCreate restores it only when no navigation page
        // extra was given.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing. Clearing resumed stops page errors from building
        // dialogs while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and only falls through to the activity when
        // none is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
		// Answers only a prompt that is still pending. Empty results, such as from an interrupted
		// request, count as denial, and so does any single denial: {GRANTED, DENIED} gives allowed
		// false. Clearing the pending fields afterwards stops a later result from answering the
		// same callback twice.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = true;
			if (results.length > 0) {
				for (int r : results) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			} else {
				allowed = false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, perms, results);
		}
	}
}
