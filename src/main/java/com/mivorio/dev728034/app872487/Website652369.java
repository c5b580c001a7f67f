/*
 * Hosts one WebView screen that shows a bundled asset page named in the launching intent, a
 * restored session, or a default page from resources, in that order of preference. PageClient
 * decides for each navigation whether a link stays in the WebView or goes to another app through
 * an intent (tel, mailto, geo, market, vnd.youtube, sms and app-specific URIs). It records the
 * last dispatched URL in lastUri so that a later about:blank navigation can replay it. Page start
 * and finish events drive the spinner on the refresh menu item and update currentUrl, which both
 * the refresh item and the connection-error dialog reload. ChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin, so a page's location prompt can be
 * answered once the runtime permission dialog returns. Lifecycle callbacks pause, resume, save and
 * destroy the WebView and start or stop cookie syncing.
 */
package com.mivorio.dev728034.app872487;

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
import android.support.v4.view.MenuItemCompat;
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

public class Website652369 extends MivorioActivity
{
    /**
     * Set in onCreate and set back to null by onDestroy or onRenderProcessGone, so every later use
     * must check it for null.
     */
    WebView webView;
    int activityId = -1;
    /**
     * Last page URL that started loading, other than about:blank. The refresh item and the error
     * dialog's Retry reload this URL, so the blank page that replaces an error never becomes the
     * reload target.
     */
    private String currentUrl;
    private static ParentChecker helper = new ParentChecker();
    /**
     * Assigned when the options menu is inflated, which can happen after a page has already
     * started loading. Until then the spinner calls do nothing.
     */
    MenuItem refreshItem;
    private int pendingIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and go through the generic
     * external branch, along with every other non-web URI.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
     * show the spinner.
     */
    private boolean loading = false;
    /**
     * True only between onResume and onPause. The error dialog checks it so that no dialog is
     * shown while the activity is in the background.
     */
    private boolean resumed;
    /**
     * Read in onCreate to enable geolocation in the WebView, and in ChromeClient to decide whether
     * a location prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a pending location prompt while the runtime permission request is open.
     * onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so that only results
     * of the location request answer geoCallback.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * The app requests both fine and coarse location together, and the page gets location only if
     * both are granted.
     */
    private static String[] locationPermissions = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website652369_activity_title);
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

    /**
     * Calls a no-argument WebView method by name through reflection. On an API level where the
     * method does not exist, the call becomes a silent no-op instead of a crash. onPause and
     * onResume use it for the WebView's own pause and resume.
     */
    private void callWebViewMethod(String name)
    {
        // if application runs on a device running old API, these methods are ignored
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException nsme)
            {
                // ignore
            }
            catch (IllegalAccessException iae)
            {
                // ignore
            }
            catch (InvocationTargetException ite)
            {
                // ignore
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator in its place.
     * onPageFinished collapses it again.
     */
    protected final void showLoadingIcon()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the fixed key shown.
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // -1 marks the id as not looked up yet.
        if (activityId == -1)
            activityId = ActivityIdHelper.getActivityId(this);

        setToolbarTitle(R.string.Website652369_activity_title);

        // Prepare cookie manager
        CookieSyncManager.createInstance(this);

        // The clients must be attached before the first loadUrl below, or the initial navigation
        // would bypass PageClient's URL routing and error handling.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's private data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Before Lollipop, mixed content and third-party cookies are left at the platform
        // defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // Compatibility mode lets an HTTPS page load some HTTP content, such as images, while
            // blocking the riskier kinds.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom-related settings follow the single zoomEnabled flag. The on-screen zoom buttons
        // stay hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Hand the download to an app that can view it
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                // Uses the MIME type the server reported, so the system picks a viewer by content
                // type and not only by URL.
                myIntent.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(myIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Suppress exception and open the URL another way
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }

        });
        // Choosing the start page: a navigation-page extra wins over saved state, and saved state
        // wins over the default page. Rotating a screen opened with the extra therefore reloads
        // that asset page instead of restoring history.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");

        // The extra is appended to the asset base path, so it is loaded only when none of its
        // segments climbs out of that folder.
        if (navigationPage != null && !navigationPage.equals("") && staysInAssetFolder(navigationPage))
        {
            String url = "file:///android_asset/Website652369" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the WebView back/forward list written by onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website652369_webview_content));
        }

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    /**
     * Builds the same asset URL that onCreate would load and rejects it if any path segment, after
     * also splitting on backslashes, is "..". For example, "/help/../x.html" yields the segments
     * android_asset, Website652369, help, .., x.html and returns false. "/help/index.html" has no
     * ".." segment and returns true.
     */
    private static boolean staysInAssetFolder(String navigationPage)
    {
        Uri uri = Uri.parse("file:///android_asset/Website652369" + navigationPage);
        for (String segment : uri.getPathSegments())
        {
            for (String part : segment.split("\\\\"))
            {
                if ("..".equals(part.trim()))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    final class ChromeClient extends WebChromeClient
    {
        /**
         * Grants double the size the page estimates. For example, an estimatedSize of 5 MB yields
         * a 10 MB quota.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers a page's location request. If the flag is off, the request is denied at once. If
         * both permissions are already granted, it is allowed at once. Otherwise the callback is
         * stored and the runtime permission dialog decides, with an explanation dialog first when
         * Android recommends one. The final false argument stops WebView from remembering the
         * answer, so the prompt comes back on the next request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website652369.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (android.support.v4.content.ContextCompat.checkSelfPermission(Website652369.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before any dialog opens, because both the explanation dialog's
                    // buttons and onRequestPermissionsResult answer the page through these fields.
                    geoCallback = callback;
                    geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website652369.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website652369.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Choosing OK starts the system permission dialog, and its
                                    // result reaches onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Website652369.this, locationPermissions, PERMISSION_REQUEST_CODE);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the explanation dialog without choosing a button
                                // counts as a denial, so the page is not left waiting for an
                                // answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website652369.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, alertListener)
                                .setNegativeButton(android.R.string.cancel, alertListener)
                                .setOnCancelListener(cancelListener);
                        android.support.v7.app.AlertDialog alert = builder.create();
                        alert.show();

                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Website652369.this, locationPermissions, PERMISSION_REQUEST_CODE);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }

    }

    final class PageClient extends WebViewClient
    {
        /**
         * Last URL this client dispatched or let load. The about:blank branch of handleUrl replays
         * it. It starts empty.
         */
        String lastUri = "";

        /**
         * Reacts only when the failing URL is the main page that started loading. Failures of
         * sub-resources such as images have a different URL and are ignored. The page is replaced
         * with about:blank so the WebView's error page is not shown. The dialog appears only while
         * the activity is resumed and not finishing, because showing it at other times could fail
         * or leak a window.
         */
        private void showErrorDialog(final WebView view, String failingUrl)
        {
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website652369.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reloads currentUrl and not about:blank, because onPageStarted never
                            // records about:blank.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    alert.create().show();
                }
            }
        }

        /**
         * Error callback used on older API levels. Both overloads route the failing URL to the
         * same dialog logic.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The WebView cannot be used after its renderer is gone, so it is destroyed and dropped.
         * Returning true tells the system that the app handled the crash and should not kill the
         * app process.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url)
        {
			// An empty or null URL is cancelled, and lastUri is set to it.
			if (url == null || url.equals(""))
			{
				lastUri = url;
				return true;
			}

            Uri parsedUri = Uri.parse(url);
            return handleUrl(view, parsedUri);
        }


        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
        {
            Uri parsedUri = request.getUrl();
            return handleUrl(view, parsedUri);
        }

        /**
         * Routes one navigation. A return of true means the app handled it and the WebView does
         * not load it. False lets the WebView load it. The checks run in order: app-specific URIs,
         * then tel, sms/smsto (only when externalHandling is off), mailto, geo, market,
         * vnd.youtube, then the externalHandling branch, the bundled webkit asset, about:blank
         * replay, and finally ordinary loading. Each handled case updates lastUri so a later
         * about:blank can replay it.
         */
        private boolean handleUrl(WebView view, Uri parsedUri)
        {
            final String scheme = parsedUri.getScheme();
			final String url = parsedUri.toString();

            if (UriUtils.isMivorioUri(parsedUri))
            {
                if (!IntentHelper.openUri(Website652369.this, parsedUri))
                {
                    // The navigation is still consumed when no app opens it, so the WebView never
                    // tries to load an app-specific URI itself.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
                }
				lastUri = parsedUri.toString();
				return true;
            }
            else if ("tel".equals(scheme))
            {
                // Opens the dialer with the number filled in but does not place the call. lastUri
                // is set inside launchWithAction to the prepared URI.
                launchWithAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(parsedUri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (externalHandling == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchIntent(IntentFactory.prepareUri(parsedUri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchWithAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(parsedUri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalHandling)
            {
                Uri actualUri = null;
                String actualUrl = null;
                try
                {
                    if (UriUtils.isWebUri(parsedUri))
                    {
                        lastUri = url;
                        return false;
                    }
                    else
                    {
                        actualUri = IntentFactory.toExternalUri(parsedUri);
                        actualUrl = actualUri.toString();

                        try
                        {
                            IntentHelper.openUrl(view.getContext(), actualUrl);
                        }
                        catch (ActivityNotFoundException ne)
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.no_app_found_to_open_url), Toast.LENGTH_SHORT).show();
                        }

						lastUri = actualUrl;
						return true;
                    }
                }
                catch (Exception e)
                {
                    // Picks the toast text by how far the conversion got. A web URI shows a
                    // shortened display form. A converted URI shows the converted address.
                    // Otherwise the original URI is shown.
                    if (UriUtils.isWebUri(parsedUri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
                    else if (actualUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(actualUri)), Toast.LENGTH_SHORT).show();
                        lastUri = actualUrl;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();

					lastUri = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else
            {
                // A navigation to about:blank replays the last dispatched URL. For example, after
                // a tap on "tel:123" sets lastUri to its prepared form, about:blank opens the
                // dialer again instead of showing a blank page. A last URL with a web scheme is
                // simply loaded into the WebView again.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    final Uri lastParsedUri = Uri.parse(lastUri);
                    boolean redispatch = false;
                    if (lastParsedUri != null)
                    {
                        String lastScheme = lastParsedUri.getScheme();
                        if ("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme))
                        {
                            redispatch = true;
                        }
                    }
                    if (redispatch)
                    {
                        // Safe from endless recursion, because lastParsedUri has one of the listed
                        // schemes and so never takes the about:blank branch again.
                        handleUrl(view, lastParsedUri);
                    }
                    else
                    {
                        view.loadUrl(lastUri);
                    }
                    return true;
                }
                else
                {
					lastUri = url;
                    return false;
                }
            }
        }

        /**
         * Ends the loading state and flushes cookies to storage after each page.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank"))
            {
                // Clears the whole back/forward list when the error placeholder finishes loading,
                // so the back key cannot return to the blank page or to the page that failed.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped, so that currentUrl keeps the real page for Retry and
            // refresh.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            showLoadingIcon();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            // no op
        }

        /**
         * Builds the intent through IntentHelper for the given scheme. Any exception, including a
         * missing app, becomes a toast and a false return. lastUri is updated first, so it records
         * the attempt even when the launch fails.
         */
        private boolean launchIntent(Uri uri, String scheme)
        {
            lastUri = uri.toString();
            try
            {
                Intent newIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(newIntent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchIntent but with a plain action intent. A message id of 0
         * suppresses the failure toast.
         */
        private boolean launchWithAction(String action, Uri uri, int failedToLaunchMessage)
        {
			lastUri = uri.toString();
            try
            {
                Intent newIntent = new Intent(action, uri);
                startActivity(newIntent);
                return true;
            }
            catch (Exception e)
            {
                if (failedToLaunchMessage != 0)
                    Toast.makeText(getApplicationContext(), failedToLaunchMessage, Toast.LENGTH_SHORT).show();
            }
			return false;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Pages can start loading before the menu exists, so the spinner state is applied again
        // here.
        if (loading)
            showLoadingIcon();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Back steps through the WebView's history first and leaves the screen only when there is no
     * earlier page or the WebView has been destroyed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.refresh:
            if (webView != null)
            {
                // Loads currentUrl instead of calling reload, because after a connection error the
                // WebView shows about:blank and reload would only reload that placeholder.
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
    public void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync is matched by onResume. Clearing resumed
        // keeps error dialogs from opening while the activity is in the background.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results are applied only when a location prompt is pending. Any other request goes to
        // the superclass.
        if (requestCode == PERMISSION_REQUEST_CODE && geoCallback != null && geoOrigin != null)
        {
            boolean allAllowed = true;
            if (grantResults.length > 0)
            {
                for (int result : grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        allAllowed = false;
                        break;
                    }
                }

            }
            else
            {
                // An empty result array counts as a denial.
                allAllowed = false;
                // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
            }

            // Answers the page and clears the pending prompt, so a later result cannot invoke the
            // same callback twice.
            geoCallback.invoke(geoOrigin, allAllowed, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        // Writes the back/forward list that onCreate restores when it receives no navigation-page
        // extra.
        if (webView != null)
            webView.saveState(outBundle);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

		// Loads into the same content ad container that onCreate fills.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }
}
