/*
 * Runs a single in-app browser screen built on a WebView that loads a bundled asset page named by
 * an intent extra, a default URL from resources, or its saved history. WebClient screens every
 * navigation: app links and dial, SMS, mail, map, store and video schemes go out as intents,
 * ordinary pages load in place, and lastUrl remembers the latest target so an about:blank
 * navigation can replay it. ChromeClient answers geolocation prompts, parking the WebView callback
 * in pendingGeoCallback and pendingGeoOrigin until the rationale dialog or
 * onRequestPermissionsResult settles it. Page start and finish drive the loading flag and the
 * refresh item's action view, while lifecycle methods pause, resume and save the WebView and
 * cookie sync.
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

public class Website652368 extends MivorioActivity {

    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists and every use checks
     * it.
     */
    MenuItem refreshItem;
    /**
     * Set in onCreate and nulled after destroy in onDestroy or onRenderProcessGone, which is why
     * later uses check for null.
     */
    WebView webView;
    /**
     * -1 means not yet looked up; onCreate fills it once through ActivityIdHelper.
     */
    int activityId = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * URL of the latest page start other than about:blank; refresh, the retry dialog and the error
     * filter all rely on it.
     */
    private String currentUrl;
    private int lastIndex = -1;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    /**
     * When true, handleUrl opens every non-web URI through the general external branch, and SMS
     * links go there too instead of startExternalIntent.
     */
    private boolean externalSchemes = false;
    /**
     * True from onPageStarted to onPageFinished, so a menu created mid-load can start the refresh
     * indicator at once.
     */
    private boolean loading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the answer ChromeClient gives to
     * location prompts.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Held while a system permission request or the rationale dialog is open, then cleared once
     * answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName) {
        if(webView != null) {
            try {
                // getMethod finds only public methods; the three reflection exceptions below are
                // swallowed, so a missing or failing method turns the call into a no-op.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Supplies the database quota and geolocation answers for pages in this WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String requestingUrl, GeolocationPermissions.Callback callback) {
            // Three outcomes: allow at once when both permissions are held, ask the system or show
            // a rationale first, or deny when geolocation is off.
            if(geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website652368.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website652368.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the WebView does not keep this decision, so
                    // the origin is asked again next time.
                    callback.invoke(requestingUrl, true, false);
                } else {
                    // Stored before asking so the asynchronous permission result, or the dialog
                    // listeners, can answer the same callback later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = requestingUrl;
                    // When no rationale is needed for either permission, the system request goes
                    // out directly without the explanatory dialog.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Website652368.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(Website652368.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website652368.this, locationPermissions, 1);
                    }
                    else {
                        final String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website652368.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies right away, while OK defers the answer to
                                        // onRequestPermissionsResult.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside touch also denies, so
                                // the pending callback still gets an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website652368.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                }
            }
            else {
                // With geolocation switched off every origin is denied.
                callback.invoke(requestingUrl, false, false);
            }
        }
    }

    final class WebClient extends WebViewClient {

        /**
         * Last URL handled or sent outward; starts empty and is the page an about:blank navigation
         * returns to.
         */
        String lastUrl = "";

        /**
         * Records lastUrl before trying, so a failed launch still becomes the replay target;
         * returns true only when startActivity does not throw, and an errorResourceId of 0
         * suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            boolean result = false;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            }
            catch(Exception ex) {
                 if(errorResourceId != 0) {
                     Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                 }
            }
            return result;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createIntent with the scheme
         * and a failure always shows the same toast.
         */
        private boolean startExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean result = false;
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            }
            catch(Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself; branches are tried in order,
         * so app links win over the scheme checks and externalSchemes only matters for schemes not
         * matched earlier.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean handled = false;
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Marked handled even when no screen opens it, so the WebView never tries to load an
            // app link (mivorio:) itself.
            if(UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Website652368.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                handled = true;
            }
            else if("tel".equals(scheme)) {
                // The tel URI is normalized before preparation; ACTION_DIAL opens the dialer with
                // the number without placing the call.
                Uri call = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, call, R.string.dialer_not_available);
                handled = true;
            }
            else if(!externalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri sms = IntentFactory.prepareUri(uri, 5432);
                startExternalIntent(sms, scheme);
                handled = true;
            }
            else if("mailto".equals(scheme)) {
                Uri mailto = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailto, R.string.no_email_clients_configured);
                handled = true;
            }
            else if("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                handled = true;
            }
            else if("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                handled = true;
            }
            else if("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                handled = true;
            }
            else if(externalSchemes) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    // URIs that isWebUri accepts return false here, so the WebView loads them in
                    // place and lastUrl follows them.
                    if(UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Other URIs are converted and handed to another app; a missing handler gives
                    // a toast, and lastUrl becomes the converted URL either way.
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                }
                catch(Exception ex) {
                    // The toast names the shortened original for web URIs, the converted URI if
                    // conversion got that far, and otherwise the original; if toExternalUri
                    // throws, newUri is still null and the third case applies.
                    String message;
                    if(UriUtils.isWebUri(uri)) {
                        message = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri)));
                        lastUrl = url;
                    }
                    else if(newUri != null) {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
                        lastUrl = newUrl;
                    }
                    else {
                        message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                        lastUrl = url;
                    }
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                handled = true;
            }
            else {
                if ("file:///android_asset/webkit/".equals(url)) {
                    // let the WebView load this page itself
                }
                else if ("about:blank".equalsIgnoreCase(url)) {
                    handled = true;
                    Uri navigationBack = Uri.parse(lastUrl);
                    boolean externalBack = false;
                    if (navigationBack != null) {
                        String lastScheme = navigationBack.getScheme();
                        // If the last target was an outward scheme, such as a tel: link, handleUrl
                        // runs again and relaunches that app rather than loading the link in the
                        // WebView.
                        if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            externalBack = true;
                        }
                    }
                    if (externalBack) {
                        handleUrl(view, navigationBack);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                }
                else {
                    // Any other URL loads normally, with handled left false, and becomes the new
                    // replay target.
                    lastUrl = url;
                }
            }
            return handled;
        }

        private void showConnectionError(final WebView view, String url) {
            // Only errors for the main page, whose URL matches currentUrl, blank the view;
            // failures of images or scripts on the page are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Because onPageStarted skips about:blank, currentUrl keeps the failed page and
                // Retry can load it again.
                view.loadUrl("about:blank");
                // The dialog is shown only while the screen is in the foreground and not
                // finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website652368.this);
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
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
           return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based error callback; it and the older string overload below both funnel into
         * showConnectionError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String url = request.getUrl().toString();
            showConnectionError(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            showConnectionError(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Request-based overload for newer platforms; the string overload below serves older ones
         * and shares handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // A null or empty URL is recorded and blocked, so the WebView loads nothing.
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                handled = handleUrl(view, uri);
            }
            else {
                lastUrl = url;
                handled = true;
            }
            return handled;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state begun in onPageStarted and stops the refresh indicator.
            loading = false;
            if(refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes cookies gathered during the page load to storage.
            CookieSyncManager.getInstance().sync();

            if(url.equals("about:blank")) {
                view.clearHistory(); // this would ensure that we got no history to return when about:blank is opened
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is left out so currentUrl still names the real page for refresh and
            // retry.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            showRefreshProgress();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the WebView after its renderer dies; returning true tells the
            // system the crash was handled, and later code sees webView as null.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     */
    protected final void showRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website652368_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Parent screen class names come from an array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up only while still -1, so it is fetched once per instance.
        if(activityId == -1) {
            activityId = ActivityIdHelper.getActivityId(this);
        }

        setToolbarTitle(R.string.Website652368_activity_title);

        // Creates the cookie sync singleton that onPageFinished, onPause and onResume later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView) findViewById(R.id.webView1));

        // Both clients are installed before any loadUrl below, so the first navigation already
        // passes through them.
        this.webView.setWebChromeClient(new ChromeClient());

        if(geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web database files are kept under this app's own databases directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + Website652368.this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // Mixed content compatibility and third-party cookies are set only from Lollipop on, where
        // these calls exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type; if none exists, the URL
        // is opened through IntentHelper instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website652368.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String webUrl = "";
        Intent intent = getIntent();
        if(intent != null) {
            webUrl = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
        }
        if (webUrl == null || webUrl.equals("")) {
            if(savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                this.webView.loadUrl(getString(R.string.Website652368_webview_content));
            }
        }
        else {
            webUrl = "file:///android_asset/Website652368" + webUrl;
            this.webView.loadUrl(webUrl);
        }

        // The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured for showRefreshProgress; if a page is already loading the indicator is shown at
        // once.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView and drops the reference so later callbacks skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back walks the WebView history first and leaves the screen only when there is none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !(webView != null && webView.canGoBack())) {
            result = super.onKeyDown(keyCode, event);
        }
        else {
            webView.goBack();
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int selectedItemId = item.getItemId();
        // Refresh loads currentUrl instead of reload, so after an error blanked the view it
        // returns to the failed page; reload is used only when no page has started yet.
        if(selectedItemId == R.id.refresh) {
            if(webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie sync and clears resumed so no error
        // dialog appears while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request code 1 is the location request made for a geolocation prompt
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            // Allowed only if every result is granted; an empty result array, as from an
            // interrupted request, counts as denied.
            if(grantResults.length > 0) {
                allow = true;
                for(int grantResult : grantResults) {
                    if(grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            // Clearing the pending pair makes any later result for code 1 fall through to the
            // superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie sync and re-enables error dialogs.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            // Saves WebView history into the bundle so onCreate can call restoreState when no page
            // extra is given.
            webView.saveState(outState);
        }
    }
}
