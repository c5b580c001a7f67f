/*
 * Hosts a WebView page inside a toolbar activity and decides, link by link, whether a URL loads in
 * the view or goes to another app. At creation the view loads one of three things, in this order:
 * a bundled asset named by an intent extra, a saved WebView state, or a URL from a string
 * resource. WebPageClient routes navigation and tracks the last routed URL in lastUrl so a later
 * about:blank navigation can replay it. When the current page fails to load, the view is blanked
 * and a retry dialog may be shown. WebChromeHandler parks geolocation prompts in shared fields
 * until onRequestPermissionsResult answers them, and the lifecycle methods forward pause and
 * resume to the view and to cookie syncing.
 */
package com.mivorio.dev728034.app872487;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Website669503 extends MivorioActivity
{
	WebView webView;
	MenuItem refreshItem;


	/**
	 * -1 means no id has been assigned yet; onCreate fills it from ActivityIdHelper only while it
	 * still holds -1.
	 */
	int activityId = -1;
	private int lastRequestCode = -1;
	/**
	 * Holds the last non-blank URL whose load started. Refresh and Retry reload it, and
	 * showConnectionError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * Set in onResume and cleared in onPause; the error dialog is built only while this is true.
	 */
	private boolean resumed;
	/**
	 * Stays false in the shown code, so sms and smsto links take the openExternalIntent branch and
	 * the generic hand-off branch in handleUrl is skipped.
	 */
	private boolean useNativeUrlHandling = false;
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * start the refresh indicator.
	 */
	private boolean pageLoading = false;

	/**
	 * No shown code changes this flag from false, so every geolocation prompt is denied and
	 * onCreate never enables geolocation on the view.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Holds the pending WebView geolocation request between the prompt and the permission result;
	 * onRequestPermissionsResult invokes it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Index 0 is fine location and index 1 is coarse; the rationale check reads both by index and
	 * the whole array is requested with request code 1.
	 */
	private static String[] locationPermissions = new String[]
	{
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	
	final class WebChromeHandler extends WebChromeClient
	{
		/**
		 * The quota grows to twice the estimate, so a database estimated at 5 MB gets a 10 MB
		 * quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			//Increase the quota to allow for database storage.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With geolocation off the origin is denied at once; the final false in each invoke
			// asks WebView not to remember the answer.
			if (geolocationEnabled)
			{
				boolean locationFine = ContextCompat.checkSelfPermission(Website669503.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean locationCoarse = ContextCompat.checkSelfPermission(Website669503.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				// Both permissions must already be granted to allow the origin directly. If fine
				// is denied and coarse granted, the code still requests both and stores the
				// callback for later.
				if (!locationFine || !locationCoarse)
				{
					geoCallback = callback;
					geoOrigin = origin;
					// When the platform wants an explanation, a dialog is shown first. OK requests
					// the permissions (answered in onRequestPermissionsResult), while Cancel or
					// dismissing the dialog denies through the stored callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website669503.this, locationPermissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Website669503.this, locationPermissions[1]))
					{
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website669503.this, locationPermissions, 1);
										break;
										
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						
						AlertDialog.Builder b = new AlertDialog.Builder(Website669503.this);
						b.setMessage(msg);
						b.setPositiveButton(android.R.string.ok, listener);
						b.setNegativeButton(android.R.string.cancel, listener);
						b.setOnCancelListener(cancelListener);
						AlertDialog d = b.create();
						d.show();
					}
					else ActivityCompat.requestPermissions(Website669503.this, locationPermissions, 1);
				}
				else callback.invoke(origin, true, false);
			}
			else callback.invoke(origin, false, false);
		}
	}

	
	/**
	 * Handles page events and link routing; lastUrl is shared by handleUrl and its two launch
	 * helpers.
	 */
	final class WebPageClient extends WebViewClient
	{
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Collapsing the refresh action view stops the loading indicator. A finished
			// about:blank clears history, so onKeyDown then finds nothing to go back to.
			pageLoading = false;
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so currentUrl keeps the page that failed, which Retry and
			// refresh then reload.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;
			startRefreshIndicator();
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks end in showConnectionError with the failing URL.
			showConnectionError(view, failingUrl);
		}
		
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int code = error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}
		
		private void showConnectionError(final WebView view, String failedUrl)
		{
			if (currentUrl != null && currentUrl.equals(failedUrl))
			{
				// Replacing the page with about:blank triggers onPageFinished, which clears the
				// history.
				view.loadUrl("about:blank");
				// No dialog is shown while paused or finishing. Retry still reloads the failed
				// page because about:blank never overwrites currentUrl.
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website669503.this);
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

					Dialog dialog = dialogBuilder.create();
					dialog.show();
				}
			}
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The dead view is destroyed and the field nulled; the other methods check webView for
			// null before use. Returning true tells WebView the crash was handled.
			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The request-based callback uses the same routing as the string-based one.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Null or empty URLs are recorded and consumed, so WebView does not try to load them.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			else
			{
				return handleUrl(view, Uri.parse(url));
			}
		}
		
		/**
		 * Returns true when the view must not load the URI itself and false to let WebView load
		 * it. The branches are tested in order and the first match wins.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			// The first UriUtils check routes matching URIs to IntentHelper.openUri, with a toast
			// when opening fails.
			if (UriUtils.isMivorioUri(uri))
			{
				if (!IntentHelper.openUri(Website669503.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				// tel links are normalized first and then open the dialer rather than placing a
				// call.
				startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if ((!useNativeUrlHandling) && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (useNativeUrlHandling)
			{
				Uri openUri = null;
				String openUrl = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}
					openUri = IntentFactory.toExternalUri(uri);
					openUrl = openUri.toString();
					try
					{
						IntentHelper.openUrl(view.getContext(), openUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = openUrl;
					return true;
				}
				catch (Exception e)
				{
				}
				
				// The link could not be handed off, so report it and stay on the page
				if (UriUtils.isWebUri(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				else if (openUri != null)
				{
					// Reached when the conversion succeeded but opening threw something other than
					// ActivityNotFoundException.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(openUri)), Toast.LENGTH_SHORT).show();
					lastUrl = openUrl;
					return true;
				}
				else Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				
				lastUrl = urlString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				Uri lastUriRequested = Uri.parse(lastUrl);
				boolean redispatch = false;
				if (lastUriRequested != null)
				{
					String lastScheme = lastUriRequested.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
						redispatch = true;
				}
				
				if (redispatch)
					handleUrl(view, lastUriRequested);
				else view.loadUrl(lastUrl);
				return true;
			}
			else
			{
				// Any other URL is recorded and left to WebView to load.
				lastUrl = urlString;
				return false;
			}
		}
		
		/**
		 * lastUrl is set before the launch attempt, so a failed launch is still recorded for
		 * about:blank replay. handleUrl ignores the returned flag.
		 */
		private boolean openExternalIntent(Uri uri, String type)
		{
			lastUrl = uri.toString();
			try
			{
				Intent i = IntentHelper.createIntent(uri, type);
				startActivity(i);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Same pattern as openExternalIntent, but a zero errorStringId suppresses the toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorStringId)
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
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}
	
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. Lookup and invocation
	 * errors are swallowed, and nothing happens when the view is gone.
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
	
	/**
	 * One checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new ParentChecker();

	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website669503_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (activityId == -1)
			activityId = ActivityIdHelper.getActivityId(this);

		setToolbarTitle(R.string.Website669503_activity_title);
		
		// The cookie sync manager must exist before onPageFinished, onResume and onPause call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);

		// Both clients are attached before any of the loads below.
		webView.setWebChromeClient(new WebChromeHandler());
		
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are set only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads open in an app matching the MIME type. If none exists, the URL goes to
		// IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
		if (navPage != null && !navPage.equals(""))
		{
			String url = "file:///android_asset/Website669503" + navPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else webView.loadUrl(getString(R.string.Website669503_webview_content));

		// The same content ad is loaded again in onDelayedAdLoad.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdSize.CONTENT);
	}


	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// onPageStarted may fire before the menu exists, so a load already in progress starts the
		// indicator here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			startRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdSize.CONTENT);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (webView != null)
		{
			webView.destroy();
			webView = null;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// After an error the view shows about:blank, so loading currentUrl reloads the
				// real page where reload would reload the blank one.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else webView.reload();
			}
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing stops the view through reflection and stops cookie syncing, and clearing resumed
		// blocks error dialogs until onResume.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		// Only request code 1 with a pending prompt is handled here. Permission is allowed only if
		// every result is granted: [GRANTED, DENIED] gives false, and an empty array also gives
		// false.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean allow = grantResults.length > 0;
			for (int result: grantResults)
			{
				if (result != PackageManager.PERMISSION_GRANTED)
				{
					allow = false;
					break;
				}
			}
			geoCallback.invoke(geoOrigin, allow, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The view state goes into the same bundle that onCreate passes to restoreState.
		super.onSaveInstanceState(outState);
		if (webView != null)
			webView.saveState(outState);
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
	 * Expands the refresh action view as a loading indicator; before the menu exists it does
	 * nothing.
	 */
	protected final void startRefreshIndicator()
	{
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
}
