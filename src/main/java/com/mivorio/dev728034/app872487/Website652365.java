/*
 * Hosts a WebView screen that loads a starting page and decides, link by link, whether the WebView
 * or another app opens it. The starting page is a bundled asset page named by the launching
 * intent, else the saved WebView state, else a URL from resources. AppWebViewClient loads ordinary
 * links itself and starts intents for tel, sms, mailto, geo, market, vnd.youtube and mivorio
 * links. It keeps the current page in currentUrl so that load errors can offer Retry and the
 * refresh item can reload it. AppWebChromeClient holds a page's geolocation request in fields
 * until onRequestPermissionsResult answers it. The lifecycle methods pause, resume, save and
 * destroy the WebView, and start and stop cookie syncing.
 */
package com.mivorio.dev728034.app872487;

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
import java.net.URI;
import java.net.URISyntaxException;

public class Website652365 extends MivorioActivity {
	
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult allows
	 * location only when every entry in the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * One instance is shared by all instances of this activity and is used only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * -1 means no id has been assigned yet, and onCreate fetches one from ActivityIdHelper only in
	 * that case.
	 */
	int activityId = -1;
	private int savedIndex = -1;
	/**
	 * When false, non-special links load inside the WebView and sms links go through
	 * launchUriIntent. When true, non-web links are turned into external URIs and opened outside
	 * the app.
	 */
	private boolean openExternally = false;
	/**
	 * onPageStarted sets this and onPageFinished clears it. onCreateOptionsMenu reads it so that a
	 * menu created in the middle of a load still shows the refresh action view expanded.
	 */
	private boolean loadingPage = false;
	/**
	 * True between onResume and onPause, and handleLoadError shows its dialog only while it is
	 * true.
	 */
	private boolean resumed;
	
	// Location handling
	private boolean geolocationEnabled = false;
	/**
	 * In onCreate this single flag sets built-in zoom, zoom support, overview mode and the wide
	 * viewport.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending geolocation request from the prompt until it is answered.
	 * onRequestPermissionsResult resets both fields to null after invoking the callback. A new
	 * prompt overwrites a request that was never answered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	/**
	 * Becomes null after onDestroy or after the render process is gone, so every later use checks
	 * for null first.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so refreshMenuIcon and onPageFinished both check
	 * it.
	 */
	MenuItem refreshItem;
	/**
	 * The last non-blank URL whose load started. Refresh and Retry reload it, and handleLoadError
	 * compares failing URLs against it.
	 */
	private String currentUrl;
	final class AppWebViewClient extends WebViewClient {
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On newer platforms the request object is passed instead of a string, and both
			// overloads end up in handleUrl.
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and then swallowed: returning true stops the WebView
			// from loading it.
			if (url == null || url.equals("")) {
				lastLoadedUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}

		/**
		 * The last URL that handleUrl dealt with, replayed when a page navigates to about:blank.
		 */
		String lastLoadedUrl = "";
		
		/**
		 * Returns false to let the WebView load the URL and true when the URL was handled here.
		 * The checks run in a fixed order: mivorio URIs, then the intent schemes, then in-WebView
		 * loading when openExternally is false, and finally conversion to an external URI with
		 * toast fallbacks.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			if (UriUtils.isMivorioUri(uri)) {
				// A failed open still returns true below, so the WebView never tries to load the
				// custom URI itself.
				if (!IntentHelper.openUri(Website652365.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// The number is normalized first, and ACTION_DIAL only opens the dialer with the
				// number filled in; it does not place the call.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// sms links are caught here only when openExternally is false; otherwise they fall
			// through to the external conversion further down.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri newUri = IntentFactory.prepareUri(uri, 5432);
				// The result of launchUriIntent is ignored, and true is returned either way so the
				// WebView never loads the sms URI.
				launchUriIntent(newUri, scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Handle them internally when we can
			if (!openExternally) {
				// This asset URL passes straight to the WebView and is not recorded in
				// lastLoadedUrl.
				if ("file:///android_asset/webkit/".equals(url))
					return false;
				// about:blank is replaced by a replay of the last URL. For example, if the last
				// URL was a tel link, handleUrl runs again and reopens the dialer. If it was a web
				// page, that page is reloaded. Either way the blank page itself is never loaded.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastLoadedUrl);
					if (lastUri != null && 
							("mivorio".equals(lastUri.getScheme()) || "tel".equals(lastUri.getScheme()) || "mailto".equals(lastUri.getScheme()) || 
							"geo".equals(lastUri.getScheme()) || "market".equals(lastUri.getScheme()) || 
							"vnd.youtube".equals(lastUri.getScheme()) || "sms".equals(lastUri.getScheme()) || "smsto".equals(lastUri.getScheme())))
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastLoadedUrl);
					return true;
				}
				// Any other URL loads in the WebView and becomes the one to replay.
				lastLoadedUrl = url;
				return false;
			}

			Uri newUri = null;
			String newUrl = null;
			try {
				// URIs that UriUtils.isWebUri accepts still load inside the WebView even when
				// openExternally is true.
				if (UriUtils.isWebUri(uri)) {
					lastLoadedUrl = url;
					return false;
				}
				newUri = IntentFactory.toExternalUri(uri);
				newUrl = newUri.toString();
				// A missing target app only shows a toast. The converted URL is still recorded and
				// true is returned.
				try {
					IntentHelper.openUrl(view.getContext(), newUrl);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = newUrl;
				return true;
			} catch (Exception e) { }
			
			// Reached only when an exception left the try block above. newUri tells whether the
			// conversion had finished before the failure, and that decides which URI the toast
			// names.
			if (UriUtils.isWebUri(uri)) {
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = url;
				return true;
			}
			
			if (newUri != null) {
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = newUrl;
				return true;
			}
			
			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
			lastLoadedUrl = url;
			return true;
		}

		/**
		 * The URI is recorded before the attempt so that a later about:blank can replay it.
		 * Returns false and shows a toast when no activity can be started.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records the data URI before trying, as launchUriIntent does. A message of 0 means a
		 * failure shows no toast.
		 */
		private boolean launchIntent(String action, Uri data, int message) {
			lastLoadedUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (message != 0)
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is left out of currentUrl so refresh and Retry reload the real page,
			// not the blank page shown after an error.
			if (!url.equals("about:blank"))
				currentUrl = url;
			// Marks the page as loading and expands the refresh action view; onPageFinished
			// collapses it again.
			loadingPage = true;
			
			refreshMenuIcon();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			
			// Syncs cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			
			// Clearing the back list here means onKeyDown's goBack cannot step back onto the
			// failed page. Once the blank page has loaded, Back falls through to the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks pass the failing URL into the same handler.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the page recorded in currentUrl clears the view and offers a retry.
			// Failures of other resources are ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Clear the page, then show the failure message.
				view.loadUrl("about:blank");
				// Skipped while paused or finishing, so the dialog only appears on an activity in
				// the foreground.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website652365.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reads currentUrl when the button is clicked. Because about:blank is
							// never recorded, it still holds the page that failed.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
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
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		// Drop the WebView once its render process is gone.
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the WebView that the crash was handled so the app process keeps
			// running. After this webView is null, and refresh, the back key, pause, resume and
			// state saving all skip it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	}

	/**
	 * Answers geolocation prompts and database quota requests coming from pages.
	 */
	final class AppWebChromeClient extends WebChromeClient {
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// Location is allowed at once only if both fine and coarse location are already
			// granted. The third argument, false, asks the WebView not to retain the decision.
			boolean alreadyHavePermission = (ContextCompat.checkSelfPermission(Website652365.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			alreadyHavePermission = alreadyHavePermission && (ContextCompat.checkSelfPermission(Website652365.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			if (alreadyHavePermission) {
				callback.invoke(origin, true, false);
				return;
			}
			
			// Kept in fields so that the dialog listeners or onRequestPermissionsResult can answer
			// the page later.
			locationCallback = callback;
			locationOrigin = origin;
			
	        // If the system says an explanation is due for either permission, a dialog asks first.
	        // Otherwise the permissions are requested directly.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(Website652365.this,
	                Manifest.permission.ACCESS_FINE_LOCATION) ||
	                ActivityCompat.shouldShowRequestPermissionRationale(Website652365.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

	            // Display a dialog explaining the request, with a button to request the missing permission.
	            String smallLocationPermissionRequest = getString(R.string.location_permission_request);
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	switch (which) {
	                	case DialogInterface.BUTTON_POSITIVE:
			                ActivityCompat.requestPermissions(Website652365.this,
			                		locationPermissions,
	                                MIVORIO_PERMISSIONS_REQUEST_LOCATION);
			                break;
	                	case DialogInterface.BUTTON_NEGATIVE:
			                // Choosing Cancel, or dismissing the dialog through the cancel
			                // listener below, denies location to the page.
			                locationCallback.invoke(locationOrigin, false, false);
	                		break;
	                	}
	                }
	            };
	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	locationCallback.invoke(locationOrigin, false, false);
					}
	            };
	            AlertDialog.Builder builder = new AlertDialog.Builder(Website652365.this);
	            builder.setMessage(smallLocationPermissionRequest).setPositiveButton(android.R.string.ok, listener)
	            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	        } else {
	            // Request the permission. The result will be received in onRequestPermissionsResult().
	            ActivityCompat.requestPermissions(Website652365.this,
	            		locationPermissions,
	                    MIVORIO_PERMISSIONS_REQUEST_LOCATION);
	        }

		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimate, with no limit: for example, an estimated 5
			// MB gives a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
	}
	
	/**
	 * The request code passed to both requestPermissions calls, so that onRequestPermissionsResult
	 * can recognise their answers.
	 */
	private static final int MIVORIO_PERMISSIONS_REQUEST_LOCATION = 1;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any other request code, or a result with no pending callback, goes to the superclass
        // instead.
        if (requestCode == MIVORIO_PERMISSIONS_REQUEST_LOCATION &&
        		locationCallback != null && locationOrigin != null) {
            if (grantResults.length > 0) {
            	boolean allGranted = true;
            	// For example, fine denied and coarse granted makes allGranted false, so the page
            	// is denied location.
            	for (int grantResult: grantResults) {
            		if (grantResult != PackageManager.PERMISSION_GRANTED) {
            			allGranted = false;
            			break;
            		}
            	}
                // Location is allowed only if every permission was granted.
                locationCallback.invoke(locationOrigin, allGranted, false);
                locationCallback = null;
                locationOrigin = null;
            } else {
                // No results: treat the request as denied.
                locationCallback.invoke(locationOrigin, false, false);
                locationCallback = null;
                locationOrigin = null;
            }
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after super.onDestroy, and nulling the field makes any late
		// callback skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * These overrides return fixed values for this screen's analytics title and type, its detail
	 * flag, custom window color and toolbar.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website652365_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// If a page started loading before the menu existed, onPageStarted found no item to
		// expand, so the action view is expanded now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loadingPage)
			refreshMenuIcon();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// The shared ParentChecker is asked with the string "material", as given.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Loading currentUrl instead of reload() restores the real page when the view is showing
			// the blank error page.
			if (webView != null) {
				// reload() is used only when no page has started yet.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// Loads the content ad into the same layout that onCreate used.
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdSize.CONTENT);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps an id that is already set and assigns one only the first time.
		if (activityId == -1) {
			activityId = ActivityIdHelper.getActivityId(this);
		}
		setToolbarTitle(R.string.Website652365_activity_title);

		// Creates the CookieSyncManager that onPageFinished, onPause and onResume later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any loadUrl, so the first navigation already goes
		// through them.
		webView.setWebChromeClient(new AppWebChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage goes under this app's data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Allow mixed content in compatibility mode and accept third-party cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		// This will make some sites render wider than the screen so they compress (as if the user pressed zoom out)
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
    	// Downloads are handed to another app as a VIEW intent carrying the URL and MIME type. If
    	// no app accepts it, IntentHelper.openUrl opens the URL instead.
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
		
		// The NAVIGATION_PAGE extra is a path appended to the bundled asset folder.
		String urlOverride = "";
		{
			Intent launchingIntent = getIntent();
			if (launchingIntent != null)
				urlOverride = launchingIntent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
		}
		// Set either the initial URL from resources, the previous webview state or the urlOverride provided.
		String urlAbsolute = null;
		if (urlOverride != null && !urlOverride.equals("")) {
	        urlAbsolute = "file:///android_asset/";
	        urlAbsolute = urlAbsolute + "Website652365";
	        urlAbsolute = urlAbsolute + urlOverride;
	        if (!isInsideAssetFolder(urlAbsolute, "/android_asset/Website652365"))
	        	urlAbsolute = null;
		}
		// Priority order: a valid override first, then the saved WebView state, then the URL from
		// resources.
		if (urlAbsolute != null) {
	        webView.loadUrl(urlAbsolute);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website652365_webview_content));
		}
		
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdSize.CONTENT);
	}

	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause is called through reflection, and if the method cannot be called the
		// pause is silently skipped.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared after pausing so that handleLoadError stops showing dialogs.
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Returns true only for a file URL with no authority whose normalized path starts with
	 * basePath. Parse errors return false.
	 */
	private static boolean isInsideAssetFolder(String url, String basePath) {
		try {
			URI uri = new URI(url);
			String path = uri.getPath();
			if (!"file".equals(uri.getScheme()) || uri.getRawAuthority() != null || path == null)
				return false;
			// The URI is rebuilt from the path alone so that normalize() resolves "." and ".."
			// segments before the prefix test.
			String normalized = new URI(null, null, path, null).normalize().getPath();
			return normalized != null && normalized.startsWith(basePath);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/*
	 * Calls a no-argument WebView method by name through reflection.
	 */
	private void callWebViewMethod(String name) {
		// Does nothing once the WebView has been destroyed.
		if (webView == null)
			return;
		
	    // Reflection errors are swallowed, so a method that is missing or cannot be accessed
	    // leaves the WebView unchanged.
	    try {
	        Method method = WebView.class.getMethod(name);
	        method.invoke(webView);
	    } catch (NoSuchMethodException e) {
	        // No such method.
	    } catch (IllegalAccessException e) {
	        // Illegal Access.
	    } catch (InvocationTargetException e) {
	        // Invocation Target Exception.
	    }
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's state so that onCreate can restore the page when no override URL is
		// given.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history, and only when there is none does the
		// activity handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Expands the refresh item's action view while a page loads, and does nothing before the menu
	 * has been created.
	 */
	protected final void refreshMenuIcon() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
}
