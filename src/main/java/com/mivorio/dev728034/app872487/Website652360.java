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

public class Website652360 extends MivorioActivity {

    public static final int REQUEST_OPEN_LOCATION_PERMISSION = 1;
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    WebView webView;

    int activityId = -1; // Set to -1 before reading the activity id.
    private int pendingIndex = -1;
    MenuItem refreshItem;
    private boolean externalHandling = false;
    private boolean pageLoading = false;
    private String currentUrl;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    // Set to true in onResume and false in onPause, so that the load error dialog is only
    // shown while the activity is in the foreground.
    private boolean resumed;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Store data for pending geolocation permission request (when we have to prompt).
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Attempts to invoke a specific method on the webView but checks that it exists first so that
     * we can safely call newly added methods on devices running older SDKs.
     **/
    private void invokeWebViewMethod(String methodName) {
        // webView is null after the render process has gone, and the call is then skipped.
        if (webView != null) {
            try {
                // getMethod with no parameter types only finds a public method that takes no
                // arguments.
                Method webviewMethod = WebView.class.getMethod(methodName);
                webviewMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website652360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activityId is only looked up when it still holds the -1 sentinel.
        if (activityId == -1) {
            activityId = ActivityIdHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website652360_activity_title);

        // Make sure a cookie sync manager is active.
        CookieSyncManager.createInstance(this);

        WebView view = (WebView) findViewById(R.id.webView1);
        webView = view;
        view.setWebChromeClient(new AppWebChromeClient());
        if (geolocationEnabled) {
            view.getSettings().setGeolocationEnabled(true);
        }
        view.setWebViewClient(new AppWebViewClient());
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        view.getSettings().setLightTouchEnabled(true);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        view.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(view, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            view.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        //noinspection deprecation
        view.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        view.getSettings().setDisplayZoomControls(false);
        view.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode and the wide viewport are switched together with zoom.
        view.getSettings().setLoadWithOverviewMode(zoomEnabled);
        view.getSettings().setUseWideViewPort(zoomEnabled);
        view.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Downloads are handed to another app with the server's MIME type. If none accepts
                // that type, the url alone is opened.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Load the page from the intent, the saved state or the default content.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String uri = "file:///android_asset/Website652360" + navigationPage;
            view.loadUrl(uri);
        } else if (savedInstanceState != null) {
            // Saved history is only restored when the intent names no page; otherwise the named
            // page wins.
            view.restoreState(savedInstanceState);
        }
        else {
            view.loadUrl(getString(R.string.Website652360_webview_content));
        }

        LinearLayout holderView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, holderView, AdConfig.AdSize.CONTENT);
    }

    /**
     * Called when the activity should show options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuLayout = R.menu.webview_options_menu;
        inflater.inflate(menuLayout, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Restore the refresh animation if a page is still loading.
        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout holderView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, holderView, AdConfig.AdSize.CONTENT);
    }

    /**
     * Called when the activity is being terminated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Navigates back in the WebView history when the back key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first steps through the WebView history and only leaves the activity when
                // none is left.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when a menu button was pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // loadUrl(currentUrl) is used instead of reload(), because after a load error
                    // the WebView shows about:blank and reload() would only reload that.
                    if (currentUrl != null) {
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

    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result is only consumed while a geolocation prompt is pending; any other request code,
        // or a result with no pending callback, goes to the superclass.
        if (requestCode == REQUEST_OPEN_LOCATION_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = true;
            // An empty result array, as delivered when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            // retain is false, so the WebView asks again the next time this origin wants the
            // location.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);

            // Cleared so that a later permission result cannot answer this prompt a second time.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history that onCreate restores when no navigation page is given.
            webView.saveState(outState);
        }
    }

    /**
     * Called when the activity is being started.
     */
    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Called when the activity is being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu starts the animation again if a
     * page is still loading.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size on every overflow. For example, an estimated 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Only grant geolocation if it is enabled for this page.
            if(geolocationEnabled) {
                // Check whether we have permission to access the device location. If we do, the
                // callback is immediately invoked granting use of the location and we return.
                // Otherwise, we note the pending state and request the necessary location permissions.
                boolean locationAllowed = true;
                // Location is treated as allowed only when both fine and coarse location are
                // granted.
                locationAllowed = locationAllowed && (ContextCompat.checkSelfPermission(Website652360.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                locationAllowed = locationAllowed && (ContextCompat.checkSelfPermission(Website652360.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (locationAllowed) {
                    // We already have permission to access location.
                    callback.invoke(origin, true, false);
                } else {
                    // Mark the pending callback and request permission.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Check whether we should show a permission rationale.
                    boolean shouldShowRationale = false;
                    // The rationale is shown if either permission asks for one.
                    shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                            Website652360.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    shouldShowRationale = shouldShowRationale ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website652360.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION);

                    // Show rationale, if necessary, then request permission.
                    if (shouldShowRationale) {
                        // Ask the user again for permission.
                        String locationRationaleString = Website652360.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website652360.this,
                                                locationPermissions,
                                                REQUEST_OPEN_LOCATION_PERMISSION);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button still answers the WebView, with a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website652360.this)
                                .setMessage(locationRationaleString)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website652360.this,
                                locationPermissions,
                                REQUEST_OPEN_LOCATION_PERMISSION);
                    }
                }
            } else {
                // With geolocation disabled, every origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {

        String lastUrl = "";

        private void handleLoadError(final WebView view, final String url) {
            // Only react to errors for the page that is currently being loaded.
            if (currentUrl != null && currentUrl.equals(url)) {

                // Stop the failed load and inform the user.
                view.loadUrl("about:blank");

                // The page is blanked even when the activity is paused or finishing, but the
                // dialog is only shown while it is in the foreground.
                if (!resumed || isFinishing()) {
                    return;
                }

                // Show a dialog notifying the user that an error has occurred - use a retry
                // button to enable them to try loading the url again.
                AlertDialog.Builder builder = new AlertDialog.Builder(Website652360.this);
                String message = "No Internet connection";
                builder.setTitle(message);
                message = "Please check your connection and try again.";
                builder.setMessage(message);
                builder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Try to load the url again.
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        }
                );
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );

                builder.create().show();
            }
        }

        /**
         * Starts an intent for the uri, showing a toast if no app can open it.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            // lastUrl is updated before the launch, so an 'about:blank' load repeats the attempt
            // even when it fails.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Decides whether a url is handled by the app (returns true) or loaded by the WebView
         * (returns false). Special schemes such as tel, mailto or geo are passed to other apps;
         * with external handling enabled, every uri that is not a web uri is passed on as well.
         * An 'about:blank' load retries the last url or its external handler.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // The uri is recorded as lastUrl whether or not it could be opened.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Website652360.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // First handle all URI schemes which require the intents below.
            if ("tel".equals(scheme)) {
                Uri telUri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
                startIntentAction(Intent.ACTION_DIAL, telUri,
                        R.string.dialer_not_available);
                return true;
            }
            // With external handling on, sms and smsto skip this branch and are launched through
            // IntentFactory.toExternalUri like any other non-web uri.
            if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                Uri emailUri = IntentFactory.prepareUri(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, emailUri,
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, geoUri,
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startIntentAction(Intent.ACTION_VIEW, marketUri,
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
                startIntentAction(Intent.ACTION_VIEW, youTubeUri,
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // With external handling, every uri that is not a web uri is opened by another app.
            if (externalHandling) {
                Uri launchUri = null;
                String launchString = null;
                try {
                    // The web uri check sits inside the try, so an exception from it is reported
                    // through the catch below rather than escaping to the WebView.
                    if (UriUtils.isWebUri(uri)) {
                        // Let the WebView load web uris itself.
                        lastUrl = url;
                        return false;
                    }

                    launchUri = IntentFactory.toExternalUri(uri);
                    launchString = launchUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), launchString);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Remember the launched uri so that an 'about:blank' load can retry it.
                    lastUrl = launchString;
                    return true;
                } catch (Exception ex) {
                    // Web uri that threw: show a shortened url and do not load it. Launch uri
                    // already built: report it and remember it for a retry. Otherwise: report the
                    // original uri.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url,
                                UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();

                    } else if (launchUri != null) {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = launchString;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(
                                R.string.failed_to_open_url,
                                UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    // Reached only when no launch uri was built, so a later 'about:blank' load
                    // retries the original url.
                    lastUrl = url;
                }

                // The user has been notified, so do not load the url.
                return true;
            }

            // Do not override file:///android_asset/webkit/
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // On an 'about:blank' load, repeat the last external handler or reload the last url.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean externalLoad = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // This list has to stay in step with the scheme branches above. A scheme
                    // handled there but missing here would have its last url loaded into the
                    // WebView on an 'about:blank' load instead of being handed to its app again.
                    externalLoad = "mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (externalLoad) {
                    // At this point externalHandling is false, because that branch always returns,
                    // so for tel, sms, smsto, mailto, geo, market and vnd.youtube this nested call
                    // returns from one of the scheme branches above and never reaches the
                    // 'about:blank' branch again.
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Let the WebView load everything else.
            lastUrl = url;
            return false;
        }

        private boolean startIntentAction(String action, Uri actionUri, int notFoundMessageId) {
            // As in launchUriIntent, lastUrl is recorded before the intent is started, whatever
            // the outcome.
            lastUrl = actionUri.toString();
            try {
                Intent intent = new Intent(action, actionUri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Notify the user that the intent could not be started.
                if (notFoundMessageId != 0) {
                    Toast.makeText(getApplicationContext(), notFoundMessageId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Cleared here and set in onPageStarted; onCreateOptionsMenu reads it to restore the
            // refresh animation.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flush any cookies to persistent store.
            CookieSyncManager.getInstance().sync();

            // Make sure about:blank pages are cleared from the history.
            if (url.equals("about:blank")) {
                // clearHistory() drops every back entry, not only the blank page, so after a
                // failed load the back key leaves the activity instead of stepping through earlier
                // pages.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Note the current page url, if it is not blank.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                                    final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view,
                                    WebResourceRequest webResourceRequest,
                                    WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            handleLoadError(view, webResourceRequest.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView cannot be used once its renderer is gone. It is destroyed and the field
            // nulled, and the null checks in the lifecycle and menu handlers then skip it.
            // Returning true tells the system the app has handled the loss.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The request-based overload is called on API 24 and above; older devices use the String
         * overload below, and both funnel into handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String redirectUrl) {
            // Empty urls are swallowed; everything else goes through the url handling.
            if (redirectUrl == null || redirectUrl.equals("")) {
                lastUrl = redirectUrl;
                return true;
            } else {
                Uri uri = Uri.parse(redirectUrl);
                return handleUrlOverride(view, uri);
            }
        }
    }
}
