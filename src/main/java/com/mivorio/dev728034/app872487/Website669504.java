/*
 * Shows a web page in a WebView screen with a toolbar, a refresh item in the options menu and an
 * ad area. onCreate configures the WebView and installs two clients. PageClient routes clicked
 * links: app links, dial, SMS, mail, map, store and video schemes go to other activities, and web
 * links load in place or, when openExternalApps is set, go outside. ChromeClient answers storage
 * quota requests and location prompts. The page comes from an intent extra, the saved state or a
 * URL resource; lastUrl and handledUrl let refresh, Retry and about:blank replay navigation, while
 * lifecycle callbacks pause, resume and destroy the WebView and cookie syncing.
 */
package com.mivorio.dev728034.app872487;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import java.lang.reflect.Method;

public class Website669504 extends MivorioActivity {
	private MenuItem refreshItem;
	/**
	 * URL of the most recent page start other than about:blank; refresh reloads it, and only
	 * failures of this URL raise the connection error.
	 */
	private String lastUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	WebView webView;
	int activityId = -1;
	private int requestCode = -1;
	/**
	 * When true, non-web links are converted and handed to other apps, and SMS links skip their
	 * dedicated path; it starts false.
	 */
	private boolean openExternalApps = false;
	/**
	 * Set on page start and cleared on page finish, so onCreateOptionsMenu can restart the
	 * animation if the menu is built mid-load.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and every location prompt; while false, every
	 * origin is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means the activity id has not been looked up yet.
		if (activityId == -1) {
			activityId = ActivityIdHelper.getActivityId(this);
		}

		setToolbarTitle(R.string.Website669504_activity_title);

		// The sync manager instance must exist before onPause, onResume and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView) this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name under the app's private data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On Lollipop and later, mixed content uses compatibility mode and this view accepts
		// third-party cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an activity that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl gets the plain URL.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		Intent i = this.getIntent();
		if (i != null) {
			navigationPage = i.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String htmlUrl = "file:///android_asset/Website669504" + navigationPage;

			webView.loadUrl(htmlUrl);
		} else {
			// State is restored only when no navigation page was given, so an explicit page wins
			// even after recreation.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website669504_webview_content));
			}
		}

		// The ad is loaded here and again in onDelayedAdLoad.
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView, AdConfig.AdSize.CONTENT);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website669504_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adView, AdConfig.AdSize.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand or collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);

		// A page that started before the menu existed found refreshItem null, so the animation is
		// started here to catch up.
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Reloading lastUrl rather than calling reload matters after an error: the view then shows
		// about:blank, which reload would only repeat, while lastUrl still holds the failed page.
		case R.id.refresh:
			if (webView != null) {
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			// If we got here, the user's action was not recognized.
			// Invoke the superclass to handle it.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's navigation state into the same bundle that onCreate restores
			// from.
			webView.saveState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The WebView pause and resume methods are looked up and called by name; any lookup or
		// invocation failure is swallowed, and the lifecycle goes on without them.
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
			// Nulling the field makes the null checks in the menu, save, key and reflection paths
			// skip the destroyed view.
			webView = null;
		}
	}

	@SuppressLint("NewApi")
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView history; only when there is none does the activity
		// handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL routed by handleUrl or the intent helpers; a later about:blank load returns to
		 * it.
		 */
		String handledUrl = "";

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL loads nothing and is recorded as handledUrl.
			if (url == null || url.equals("")) {
				handledUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload applies the same routing to the request's URL.
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load. The
		 * checks run in order and the first match decides.
		 */
		private boolean handleUrl(WebView view, Uri data) {
			final String scheme = data.getScheme();
			final String url = data.toString();

			// The app's own links open their screen and are never shown here. True is returned even
			// when opening fails, after the toast.
			if (UriUtils.isMivorioUri(data)) {
				if (!IntentHelper.openUri(Website669504.this, data)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}
				handledUrl = data.toString();
				return true;
			}
			// Telephone links are normalized and opened in the dialer; true is returned even
			// without a dialer, after openIntent's toast.
			if ("tel".equals(scheme)) {
				openIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(data), 5432), R.string.dialer_not_available);
				return true;
			}
			// With openExternalApps on, SMS links fall through to the generic external branch
			// below.
			if (!openExternalApps && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithAction(IntentFactory.prepareUri(data, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				openIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode, web URLs still load in the WebView; any other URL is converted by
			// IntentFactory.toExternalUri and opened with IntentHelper.openUrl.
			if (openExternalApps) {
				Uri uri = null;
				String externalUrl = null;
				try {
					// Make sure it isn't an internal page
					if (UriUtils.isWebUri(data)) {
						handledUrl = url;
						return false;
					}
					uri = IntentFactory.toExternalUri(data);
					externalUrl = uri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}
					handledUrl = externalUrl;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(data)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
					} else {
						if (uri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							handledUrl = externalUrl;
							return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
						}
					}
					handledUrl = url;
					return true;
				}
			}
			// This exact asset URL loads in place.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// about:blank is never shown through navigation. If handledUrl has one of the listed
			// schemes it is routed again; otherwise handledUrl is loaded into the view. For
			// example, after a tel: link, handledUrl is that tel: URI, so a following about:blank
			// opens the dialer again.
			if ("about:blank".equalsIgnoreCase(url)) {
				boolean openStoredUrl = false;
				Uri currentData = Uri.parse(handledUrl);
				if (currentData != null) {
					final String currentScheme = currentData.getScheme();
					openStoredUrl =
							"mivorio".equals(currentScheme) ||
							"tel".equals(currentScheme) ||
							"mailto".equals(currentScheme) ||
							"geo".equals(currentScheme) ||
							"market".equals(currentScheme) ||
							"vnd.youtube".equals(currentScheme) ||
							"sms".equals(currentScheme) ||
							"smsto".equals(currentScheme);
				}
				if (openStoredUrl) {
					handleUrl(view, currentData);
				} else {
					view.loadUrl(handledUrl);
				}
				return true;
			}
			// Do whatever the app normally does.
			handledUrl = url;
			// Every other URL loads in the WebView.
			return false;
		}

		/**
		 * Records the URI before starting, so a later about:blank routes back to it. An
		 * errorMessageId of 0 suppresses the toast, and failure returns false.
		 */
		private boolean openIntent(String action, Uri uri, int errorMessageId)
		{
			handledUrl = uri.toString();
			try {
				final Intent intent = new Intent(action, uri);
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
		 * SMS links are opened through an intent that IntentHelper.createIntent builds from the
		 * URI and its scheme.
		 */
		private boolean openUriWithAction(Uri uri, String scheme)
		{
			handledUrl = uri.toString();
			try {
				final Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapses the refresh item's action view and flushes cookies once the page is done.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank page from an error finishes leaves nothing behind
			// it, so the back key leaves the activity instead of stepping through failed pages.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so lastUrl keeps the failed page for refresh and Retry.
			if (!url.equals("about:blank")) {
				Website669504.this.lastUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}
		
		@SuppressLint("NewApi")
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the web view whose render process has gone
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			
			return true;
		}


		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			// Forwards the error code and URL to the older overload, with a null description.
			int errorCode = error.getErrorCode();
			onReceivedError(view, errorCode, null, request.getUrl().toString());
		}

		private void showConnectionError(final WebView view, String failingUrl) {
			if (Website669504.this.lastUrl != null && Website669504.this.lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// The blank page loads either way, but the dialog appears only while resumed and
				// not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website669504.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (Website669504.this.lastUrl != null) {
								// Retry reloads lastUrl, which the about:blank load did not
								// overwrite.
								view.loadUrl(Website669504.this.lastUrl);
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
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// If either location permission is missing, the callback and origin are stored so
				// the dialog or onRequestPermissionsResult can answer them later.
				if (ContextCompat.checkSelfPermission(Website669504.this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(Website669504.this, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When the system asks for a rationale, OK requests both permissions with code
					// 1, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website669504.this, permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website669504.this, permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						OnClickListener listener = new OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website669504.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website669504.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(dismissListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Website669504.this, locationPermissions, 1);
					}
				} else {
					// Both permissions granted: the origin is allowed, but the grant is not
					// retained.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}

		}
		
	}
	
	/**
	 * Expands the refresh item's action view; before the menu is created this does nothing.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Requested together; request code 1 matches the check in onRequestPermissionsResult.
	 */
	private static String[] locationPermissions = { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION };
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the location request made for a pending geolocation prompt is handled here
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// The origin is allowed only if every result is granted; an empty result array counts as
		// denial. The pending fields are cleared afterwards, so a later result with code 1 goes to
		// the superclass.
		boolean allow = true;
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allow = false;
					break;
				}
			}
		} else {
			allow = false;
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
}
