/*
 * Shows one WebView screen that loads a bundled asset page, restored state or a configured start
 * URL, and sends non-web links to other apps by their scheme. onCreate configures the WebView and
 * installs two inner clients. PermissionWebChromeClient answers storage-quota and geolocation
 * prompts, and can park a geolocation answer in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or a dialog resolves it. UrlLoadingWebViewClient records currentUrl
 * and lastUrl, blanks a failed page and offers a retry dialog, and decides in handleUrlOverride
 * which navigations leave the WebView. The lifecycle methods forward pause and resume to the
 * WebView by reflection, start and stop cookie sync, and set the resumed flag that gates the error
 * dialog.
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

/**
 * Activity wrapping a single WebView; the base class supplies the analytics, toolbar, ad and
 * parent-navigation hooks overridden here.
 */
public class Website652364 extends MivorioActivity 
{
	@Override
	protected String getActivityTypeForAnalytics () 
	{
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor () 
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics () 
	{
		return getString (R.string.Website652364_activity_title);
	}

	/**
	 * Set to null on destroy or after the render process dies, so every later use checks for null
	 * first.
	 */
	WebView webView;
	int activityId = -1;
	/**
	 * URL of the last page that started loading other than about:blank; used to match load errors,
	 * by Retry and by the refresh item.
	 */
	private String currentUrl;
	private int statusCode = -1;
	/**
	 * While this is false, sms and smsto links go to launchIntentForUri, and the generic
	 * external-handling branch of handleUrlOverride is never taken.
	 */
	private boolean useCustomUrlHandling = false;
	/**
	 * Kept by onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the refresh item expanded.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;
	/**
	 * While false, onCreate leaves WebView geolocation off and every geolocation prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all four zoom-related settings in onCreate, so one value turns zooming on or off.
	 */
	private boolean zoomEnabled = true;
	/**
	 * This callback and pendingGeoOrigin are filled together when a runtime permission request is
	 * needed, and cleared after onRequestPermissionsResult answers them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Requested together under request code 1, the same code onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] LOCATION_PERMISSIONS = 
		{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// -1 means the activity id has not been looked up yet.
		if (activityId == -1)
		{
			activityId = ActivityIdHelper.getActivityId (this);
		}
		
		setToolbarTitle(R.string.Website652364_activity_title);

		// Created before any use because onPageFinished, onPause and onResume all call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionWebChromeClient());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new UrlLoadingWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings ().setDatabaseEnabled (true);
		// Places WebView databases inside the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
		webView.getSettings ().setDomStorageEnabled (true);
		
		// Mixed-content mode and third-party cookie settings exist only from API 21, so they are
		// skipped on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings ().setMixedContentMode (WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance ().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Enable zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom comes from the built-in controls, while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads are handed to another app by URL and MIME type; when no activity accepts that
		// pair, IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() 
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// getStringExtra may return null, which is why the check below tests both null and empty.
		String navigateTo = "";
		
		Intent intent = this.getIntent();
		if (intent != null)
		{
			navigateTo = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
		}
		
		if (navigateTo != null && !navigateTo.equals(""))
		{
			String assetUrl = "file:///android_asset/Website652364";
			assetUrl += navigateTo;
			
			webView.loadUrl(assetUrl);        	
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website652364_webview_content));
		}
		
		// The content ad is loaded here and again in onDelayedAdLoad.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdSize.CONTENT);
	}    
	
	/**
	 * The expanded refresh item acts as the loading indicator; before the menu exists this does
	 * nothing, and onCreateOptionsMenu catches up using pageLoading.
	 */
	protected final void startRefreshAnimation() 
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	/**
	 * Chrome client that grants extra database quota and bridges WebView geolocation prompts to
	 * Android runtime permissions.
	 */
	final class PermissionWebChromeClient extends WebChromeClient 
	{
		@Override
		public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
		{
			// Grants twice the size the page asked for; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt (final String origin, final GeolocationPermissions.Callback callback) 
		{
			if (geolocationEnabled)
			{
				// Both fine and coarse location must already be held; the third argument false
				// means the grant is not remembered for the origin.
				if (ContextCompat.checkSelfPermission(Website652364.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED 
						&& ContextCompat.checkSelfPermission(Website652364.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
				{
					// Location permissions were granted, we are good to go
					callback.invoke(origin, true, false);
					return;
				}
				
				// Stored before asking, because the answer arrives later through
				// onRequestPermissionsResult or the dialog buttons.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				// If the system needs no rationale for either permission, the request goes out
				// directly; otherwise the explanation dialog asks first.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(Website652364.this, Manifest.permission.ACCESS_FINE_LOCATION) 
						&& !ActivityCompat.shouldShowRequestPermissionRationale(Website652364.this, Manifest.permission.ACCESS_COARSE_LOCATION)) 
				{
					// No explanation needed, request the permission.
					ActivityCompat.requestPermissions(Website652364.this, LOCATION_PERMISSIONS, 1);
				}
				else
				{
					String promptText = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which) 
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website652364.this, LOCATION_PERMISSIONS, 1);
									break;
		
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining the explanation answers the page with a denial
									// right away.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							// Dismissing the dialog by back or an outside tap also denies, so the
							// page gets an answer on every path.
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website652364.this)
						.setMessage(promptText)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener);
					
					dialogBuilder.create().show();
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only request code 1 belongs to the geolocation flow; other codes go to the base class.
		if (requestCode != 1)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// With nothing pending there is no page to answer, so the result is left to the base
		// class.
		if (pendingGeoCallback == null || pendingGeoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// Make sure the permission was granted before calling the success callback
		boolean allGranted = true;
		// Every entry must be granted; for example [GRANTED, DENIED] gives false.
		if (grantResults.length > 0)
		{
			for (int result : grantResults) 
			{
				if (result != PackageManager.PERMISSION_GRANTED) 
				{
					allGranted = false;
					break;
				}
			}
		}
		else
		{
			// If no grant results are passed, we can't be granted
			allGranted = false;
		}
		
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		// Cleared after answering so a later result cannot reach a stale callback.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
	
	/**
	 * WebView client that tracks page state, reacts to load failures and routes links by scheme.
	 */
	final class UrlLoadingWebViewClient extends WebViewClient 
	{
		/**
		 * Last URL seen by the override logic, even when opened in another app; replayed when
		 * about:blank is requested.
		 */
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) 
		{
			// Returning true after destroying the view keeps the app process alive; nulling the
			// field makes later handlers skip the dead view.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			
			return true;
		}

		@Override
		public void onPageFinished (WebView view, String url) 
		{
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			
			// Flushes cookies set by the finished page to storage.
			CookieSyncManager.getInstance().sync();
			
			// The blank page comes from handleLoadError; clearing history here stops Back from
			// returning to the failed page.
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) 
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) 
		{
			// If we are loading the blank page we don't want to set the last loaded url
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onLoadResource (WebView view, String url) 
		{
		}

		@Override
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
		{
			// Both error overloads funnel into handleLoadError with the failing URL.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) 
		{
			error.getErrorCode();
			
			// On newer platforms this fires for subresources as well; handleLoadError's match
			// against currentUrl filters those out.
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, String failingUrl) 
		{
			// Only care about the currently viewed page
			if (currentUrl != null)
			{
				if (currentUrl.equals(failingUrl))
				{
					// Replaces the error page with a blank one; currentUrl still holds the failed
					// URL because onPageStarted ignores about:blank, so Retry reloads it.
					view.loadUrl("about:blank");
					
					// No dialog while the activity is paused or finishing.
					if (resumed && !isFinishing())
					{
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website652364.this);
						
						dialogBuilder.setTitle("No Internet connection");
						dialogBuilder.setMessage("Please check your connection and try again.");
						
						dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								if (currentUrl != null)
									view.loadUrl(currentUrl);
							}
						});
						
						dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
						
						AlertDialog alert = dialogBuilder.create();
						alert.show();
					}
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) 
		{
			Uri uri = request.getUrl();
			return handleUrlOverride(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) 
		{
			// A null or empty URL is swallowed: returning true keeps the WebView from loading it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			return handleUrlOverride(view, uri);
		}

		private boolean handleUrlOverride(WebView view, Uri uri) 
		{
			boolean result = false;
			String scheme = uri.getScheme();
			
			// Convert the url to a string for later use
			String url = uri.toString();
			
			// Handle any special cases
			if (UriUtils.isMivorioUri(uri))
			{
				// A toast reports URIs that IntentHelper could not open.
				if (!IntentHelper.openUri(Website652364.this, uri))
				{
					Toast.makeText (getApplicationContext (), getString (R.string.failed_to_open_url, UriUtils.toDisplayString (uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				result = true;
			}
			else if ("tel".equals(scheme))
			{
				// The tel URI is normalised before being handed to the dialer.
				Uri phoneNumber = UriUtils.normalizeTelUri(uri);
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), R.string.dialer_not_available);
				result = true;
			}
			else if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
				result = true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				result = true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				result = true;
			}
			else if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				result = true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				result = true;
			}
			else if (useCustomUrlHandling)
			{
				// Web URIs stay in the WebView; any other URI is converted with
				// IntentFactory.toExternalUri and opened externally.
				Uri safeUri = null;
				String safeUrl = null;
				try
				{
					// Don't bother trying to reinterpret links with one of the web schemes
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}
					
					safeUri = IntentFactory.toExternalUri(uri);
					safeUrl = safeUri.toString();
					
					try
					{	
						IntentHelper.openUrl(view.getContext(), safeUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText (getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = safeUrl;
					return true;
				}
				catch (Exception e)
				{
					// Swallow the exception. We will display an error message later.
				}
				
				// Reached only when conversion or opening threw inside the try block.
				if (UriUtils.isWebUri(uri))
				{
					String displayUrl = UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri));
					Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
				}
				else 
				{
					// safeUri is set when conversion succeeded and a later step threw, so the
					// converted form is shown.
					if (safeUri != null)
					{
						String safeUrlDescription = UriUtils.toDisplayString(safeUri);
						Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, safeUrlDescription), Toast.LENGTH_SHORT).show();
						
						lastUrl = safeUrl;
						return true;
					}
					else
					{
						Toast.makeText (getApplicationContext(), getString (R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				
				// Always return true if we attempted to handle the url
				lastUrl = url;
				result = true;
			}
			else
			{
				// See if we need to do anything special
				if ("file:///android_asset/webkit/".equals(url))
				{
					// This exact URL is left for the WebView to load.
					result = false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					// Go back to the last url, handling it again if it has one of the special schemes
					Uri parsed = Uri.parse(lastUrl);
					boolean handle = false;
					if (parsed != null)
					{
						String parsedScheme = parsed.getScheme();
						handle = "mivorio".equals(parsedScheme) 
								|| "tel".equals(parsedScheme)
								|| "mailto".equals(parsedScheme)
								|| "geo".equals(parsedScheme)
								|| "market".equals(parsedScheme)
								|| "vnd.youtube".equals(parsedScheme)
								|| "sms".equals(parsedScheme)
								|| "smsto".equals(parsedScheme);
					}
					
					if (handle)					
						handleUrlOverride(view, parsed);
					else    				
						view.loadUrl(lastUrl);
					
					result = true;
				}
				else
				{
					// Allow webviews to handle the url override
					lastUrl = url;
					result = false;
				}
			}
			
			return result;
		}

		/**
		 * lastUrl is recorded before launching, so even a failed launch can be replayed; on
		 * failure a toast is shown and false is returned.
		 */
		private boolean launchIntentForUri(Uri parsed, String scheme) 
		{
			lastUrl = parsed.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(parsed, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText (getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}

		/**
		 * Like launchIntentForUri but builds a plain intent from action and URI; a toastMessage of
		 * 0 suppresses the failure toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int toastMessage) 
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (toastMessage != 0)
					Toast.makeText (getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the clients can expand and collapse it while pages load.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId()) 
		{		
			// Refresh reloads currentUrl, which after a load error is the failed URL rather than
			// the blank page; with no URL yet it falls back to reload().
			case R.id.refresh:
				if (webView != null)
				{
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				return true;				
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Null until onCreateOptionsMenu runs, so every user checks it first.
	 */
	MenuItem refreshItem;
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray () 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Shared by all instances of this activity.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker ();

	@Override
	protected boolean isParentReachable() 
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed ();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back first walks the WebView history; only when it cannot go back does the key reach the
		// base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; if the method is
	 * missing or throws, nothing else happens.
	 */
	private void callWebViewMethod(String name) 
	{
		if (webView != null)
        {
            try 
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } 
            catch (NoSuchMethodException e) 
            {
            }
            catch (IllegalAccessException e) 
            {
            }
            catch (InvocationTargetException e) 
            {
            }
        }
	}

	@Override
	public void onPause() 
	{
		super.onPause();

		// Pauses the WebView, stops cookie syncing and marks the activity as not resumed, which
		// blocks the error dialog.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		// Reverses onPause; resumed becomes true, so load-error dialogs can show again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Destroyed after super, and nulled so any late client callbacks and menu actions skip the
		// dead view.
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
	}

	@Override
	protected void setContentView() 
	{
		setContentView(R.layout.webview_main);
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// This saved state is what onCreate restores when no navigation extra is present.
    	if (webView != null)
    		webView.saveState(outState);
    }
    
    @Override
    public void onDelayedAdLoad() 
    {
    	super.onDelayedAdLoad();
		// Loads the content ad again into the same layout used in onCreate.
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdSize.CONTENT);
    }
}
