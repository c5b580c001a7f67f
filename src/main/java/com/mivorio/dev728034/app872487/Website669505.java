/*
 * Shows web content in a WebView and decides, for each navigation, whether the page loads inside
 * the view or goes to another app. On creation it loads a bundled asset page named in a launch
 * extra, else the saved WebView state, else a default URL from resources. WebViewClientHandler
 * routes URLs by scheme, records the last routed URL in lastLoadedUrl, and replaces a failed main
 * page with about:blank plus a retry dialog. PermissionChromeClient answers geolocation prompts
 * directly or parks the callback in pendingGeoCallback/pendingGeoOrigin until
 * onRequestPermissionsResult receives request code 1. The lifecycle methods pause and resume the
 * WebView and cookie syncing, and they set the resumed flag that gates the dialog.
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

public class Website669505 extends MivorioActivity
{
	/**
	 * Set in onCreate and nulled in onDestroy and onRenderProcessGone, so later users check it for
	 * null.
	 */
	WebView webView;
	/**
	 * Assigned in onCreateOptionsMenu and null until then, which is why the spinner code checks it
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection-error dialog is only built while this is
	 * set.
	 */
	private boolean resumed;
	/**
	 * Last URL that started loading other than about:blank; used for refresh, for retry, and to
	 * tell main-page errors from subresource errors.
	 */
	private String currentUrl;
	int activityId = -1;
	private int spareInt = -1;
	/**
	 * When true, non-web links go to other apps through the external branch of handleUrlOverride,
	 * and sms/smsto skip their own branch.
	 */
	private boolean openExternalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
	 * spinner at once.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, every geolocation prompt is denied at once and the WebView geolocation setting
	 * is never turned on.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold the WebView's open geolocation request while a runtime permission request or rationale
	 * dialog is pending; cleared once answered in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    
	/**
	 * Requested together under request code 1; onRequestPermissionsResult grants only if every
	 * entry is granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it on webView, so a method
	 * missing on the running platform is silently skipped. Lookup, access and invocation failures
	 * are all swallowed.
	 */
	private void invokeWebViewMethod(String methodName)
	{
	   if (webView != null)
	   {
		  Class<?> webViewClass = WebView.class;
	
			try
			{
			   Method method = webViewClass.getMethod(methodName);
	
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
	
	/**
	 * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void showRefreshSpinner()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	final class WebViewClientHandler extends WebViewClient
	{
		/**
		 * URL most recently routed by this client, including ones sent to other apps; an
		 * about:blank navigation replays it. Starts empty.
		 */
		String lastLoadedUrl = "";
		   
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// A WebView whose renderer is gone cannot be reused, so it is destroyed and the field
			// nulled; the null checks elsewhere then skip it.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			// returning true bypasses the default handling, which would otherwise terminate the application
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Newer callback; it shares the routing with the string overload below.
			return handleUrlOverride(view, request.getUrl());
		}
		
		/**
		 * Records the URI as lastLoadedUrl before trying, then starts the intent built by
		 * IntentHelper. It returns true on launch, and on any exception it shows a toast and
		 * returns false.
		 */
		private boolean openInExternalApp(Uri uri, String scheme)
		{
			lastLoadedUrl = uri.toString();
			
			try
			{
    			Intent intent = IntentHelper.createIntent(uri, scheme);
	    		
    			startActivity(intent);
    			return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		
			return false;
		}

		/**
		 * Starts a plain intent with the given action and URI. On any exception it shows the
		 * fallback message unless its id is 0. Callers ignore the result and still consume the
		 * URL.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId)
		{
			lastLoadedUrl = uri.toString();
			
			try
			{
				startActivity(new Intent(action, uri));
				return true;
			}
			catch (Exception e)
			{
				if (fallbackMessageId != 0)
    				Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
			}
		
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// An empty or null URL is consumed, so the WebView loads nothing.
			if ((urlString == null) || urlString.equals(""))
			{
				lastLoadedUrl = urlString;
				return true;
			}
			else
			{
				Uri uri = Uri.parse(urlString);
				
				return handleUrlOverride(view, uri);
			}
		}

		/**
		 * Ordered chain where the first matching rule wins. True means the WebView must not load
		 * the URL and false means it loads the URL itself. Example: "tel:123" opens the dialer and
		 * returns true, while an https link with openExternalLinks false is recorded and returns
		 * false.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// Mivorio URIs are always consumed, with a toast if IntentHelper cannot open them.
			if (UriUtils.isMivorioUri(uri))
			{
				if (!IntentHelper.openUri(Website669505.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				
				lastLoadedUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// ACTION_DIAL only fills in the dialer and does not place the call.
				Uri dialUri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
				
				launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}
	
			// This branch applies only with external links off; with them on, sms falls through to
			// the external block.
			if (!openExternalLinks && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
			{
				Uri smsUri = IntentFactory.prepareUri(uri, 5432);

				openInExternalApp(smsUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme))
			{
        		launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        		return true;
			}
			
			if ("vnd.youtube".equals(scheme))
			{
        		launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
        		return true;
			}
			
			// In external-link mode, web URIs still load in the WebView. Other URIs are converted
			// by toExternalUri and opened with IntentHelper.openUrl.
			if (openExternalLinks)
			{
				Uri httpUri = null;
				String strUri = null;
				
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastLoadedUrl = url;

						return false;
					}
					
					httpUri = IntentFactory.toExternalUri(uri);
					
					strUri = httpUri.toString();

					// The inner catch covers only a missing handler app; any other exception,
					// including one from the conversion, reaches the outer catch and the toasts
					// below.
					try
					{
						IntentHelper.openUrl(view.getContext(), strUri);
						
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastLoadedUrl = strUri;
					return true;
				}
				catch (Exception e)
				{
				}
				
				// On failure a web URI gets a shortened display toast. A non-web URI shows the
				// converted form if conversion succeeded, otherwise the raw URI. Either way the
				// URL is consumed.
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (httpUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
						
						lastLoadedUrl = strUri;
						return true;
					}
					
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastLoadedUrl = url;
				return true;
			}
			else
			{
				// This exact asset URL is passed through to the WebView.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url))
				{
					Uri lastUrl = Uri.parse(lastLoadedUrl);
					
					if (lastUrl != null)
					{
						String lastUrlScheme = lastUrl.getScheme();
						boolean useExternal = ("tel".equals(lastUrlScheme)) ||
											  ("mivorio".equals(lastUrlScheme)) ||
											  ("mailto".equals(lastUrlScheme)) ||
											  ("geo".equals(lastUrlScheme)) ||
											  ("market".equals(lastUrlScheme)) ||
											  ("vnd.youtube".equals(lastUrlScheme)) ||
											  ("sms".equals(lastUrlScheme)) ||
											  ("smsto".equals(lastUrlScheme));
						
						if (useExternal)
							handleUrlOverride(view, lastUrl);
						else
							view.loadUrl(lastLoadedUrl);
					
						return true;
					}
					else
					{
						view.loadUrl(lastLoadedUrl);
					
						return true;
					}
				}
				else
				{
					// Every other URL is recorded and loaded by the WebView itself.
					lastLoadedUrl = url;
					return false;
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			
			// Flushes cookies to storage after each page; CookieSyncManager must already exist
			// from onCreate.
			CookieSyncManager.getInstance().sync();
			
			// Clearing history on the blank page leaves onKeyDown's canGoBack with no earlier
			// entry.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so that currentUrl keeps the real page for retry and refresh.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			
			pageLoading = true;
			showRefreshSpinner();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showNoConnectionDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			
			// This callback also fires for subresources. showNoConnectionDialog ignores those
			// because it compares the failing URL with currentUrl.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		/**
		 * Acts only when the failing URL is the current page. It swaps the page for about:blank
		 * and shows the dialog only while resumed and not finishing. Retry reloads currentUrl and
		 * Cancel just dismisses.
		 */
		private void showNoConnectionDialog(final WebView view, String failingUrl)
		{
			if ((currentUrl != null) && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");
				
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Website669505.this);
					
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
			}
		}
		
	}
	
	final class PermissionChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With the feature off, the origin is denied and the choice is not remembered.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}
			
			// Both permissions are already held, so access is allowed without asking. The false
			// third argument means the choice is not retained.
			if ((ContextCompat.checkSelfPermission(Website669505.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(Website669505.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
				callback.invoke(origin, true, false);
				return;
			}
			
			// The callback is parked because its answer arrives later, from the dialog or from
			// onRequestPermissionsResult.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			
			// A rationale is shown when the system asks for one. OK requests both permissions, and
			// Cancel or dismissing the dialog denies the origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Website669505.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
				ActivityCompat.shouldShowRequestPermissionRationale(Website669505.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String message = getString(R.string.location_permission_request);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website669505.this);
				
				dialogBuilder.setMessage(message);
				dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website669505.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				});
				dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Website669505.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				});
				dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				});
		
				dialogBuilder.create().show();
				
				return;
			}
			
			// No rationale is needed, so the permissions are requested directly under code 1.
			ActivityCompat.requestPermissions(Website669505.this, locationPermissions, 1);
			
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Computed only once, while the field still holds its -1 default.
		if (activityId == -1)
			activityId = ActivityIdHelper.getActivityId(this);
		
    	setToolbarTitle(R.string.Website669505_activity_title);
    	
		// Must exist before onPageFinished, onResume and onPause call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		// Both clients and all settings are applied before the first load below, so the first
		// navigation already goes through the routing.
		webView.setWebChromeClient(new PermissionChromeClient());
		
		if (geolocationEnabled)
		    webView.getSettings().setGeolocationEnabled(true);
		
		webView.setWebViewClient(new WebViewClientHandler());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
	    webView.getSettings().setDomStorageEnabled(true);

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
	    	// Lets HTTPS pages load some HTTP subresources and accept third-party cookies; this
	    	// runs only on Lollipop and later.
	    	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	    	
	    	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// zoomEnabled drives pinch zoom and overview layout together, while the on-screen zoom
		// buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first tries a view intent carrying the URL and MIME type. If no activity
		// takes it, the URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
			    
				i.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String startingPage = "";
		Intent intent = getIntent();
		
	    if (intent != null)
	    {
	    	startingPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
	    }

		if ((startingPage != null) && !startingPage.equals(""))
		{
			String pagePath = "file:///android_asset/Website669505" + startingPage;
			
			webView.loadUrl(pagePath);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website669505_webview_content));
		}
		
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		// Loads a content-sized ad into the layout's ad container; onDelayedAdLoad repeats this.
		AdLoader.loadAd(this, adContainer, AdConfig.AdSize.CONTENT);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website669505_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		
		// If a load began before the menu existed, the spinner is shown now.
		if (pageLoading)
			showRefreshSpinner();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    if (webView != null)
	    {
	    	// Saves the WebView's history so that onCreate can restore it when no start-page extra
	    	// is given.
	    	webView.saveState(outState);
	    }
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	    
		// Resumes the WebView's own processing and cookie syncing before marking the activity
		// resumed.
		invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();

	    resumed = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Mirrors onResume: it pauses the WebView and cookie syncing and clears resumed, which
		// blocks the error dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
		{
			// Releases the WebView, unless onRenderProcessGone already did.
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back walks the WebView history first and leaves the activity only when no earlier page
	    // exists.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
	        webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				if (webView != null)
				{
					// Reloading currentUrl rather than the view's page matters after an error,
					// when the view shows about:blank; reload() runs only if no URL is known.
					if (currentUrl != null)
						webView.loadUrl(currentUrl);
					else
						webView.reload();
				}
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdLoader.loadAd(this, adContainer, AdConfig.AdSize.CONTENT);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Code 1 is the location request. The pending callback is answered only if one is
			// parked. Access is granted only for a non-empty result with every entry granted:
			// [GRANTED, DENIED] gives false, and an empty array, meaning the request was
			// cancelled, gives false. Afterwards the parked state is cleared and super is skipped.
			case 1:
			{
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null))
				{
					boolean allChecksPassed = false;
					
					if (grantResults.length > 0)
					{
						allChecksPassed = true;
						
				        for (int grantResult : grantResults)
						{
							if (grantResult != PackageManager.PERMISSION_GRANTED)
							{
								allChecksPassed = false;
								break;
							}
						}
					}
					
					pendingGeoCallback.invoke(pendingGeoOrigin, allChecksPassed, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					return;
				}
				break;
			}
		}
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
