/*
 * Hosts a WebView that shows one site page and routes the links tapped in it. onCreate configures
 * the WebView and picks the first page in this order: a bundled asset named by an intent extra,
 * then restored state, then a URL from a string resource. WebsiteViewClient sends links by scheme
 * either to outside apps through intents or back into the WebView, and it replaces a failed
 * current page with about:blank and a retry dialog. WebsiteChromeClient keeps a pending
 * geolocation request in geoCallback and geoOrigin until onRequestPermissionsResult answers it
 * under request code 1. The pageLoading flag and refreshItem link page-load callbacks to the
 * refresh menu item's loading state.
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

public class Website652363 extends MivorioActivity {
    WebView webView;

    int activityId = -1;
    /**
     * Last URL passed to onPageStarted other than about:blank. Refresh and Retry reload it, and
     * showNoConnectionDialog uses it to tell a failure of the shown page apart from other
     * failures.
     */
    private String currentUrl;
    private int pendingRequestCode = -1;
    /**
     * When false, sms and smsto links go through launchIntentForUri and unknown schemes load in
     * the WebView. When true, every non-web URI is converted and handed to another app.
     */
    private boolean intentHandlingEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading state when the menu is built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * Read both in onCreate and in the geolocation prompt; while it is false, every prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set together with geoOrigin when runtime permission has to be
     * asked. Both are cleared once onRequestPermissionsResult has answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Stays null until onCreateOptionsMenu runs, so every use is null-checked.
     */
    MenuItem refreshItem;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the activity id has not been looked up yet. It is looked up only in that case.
        if (activityId == -1) {
            activityId = ActivityIdHelper.getActivityId(this);
        }
        setToolbarTitle(R.string.Website652363_activity_title);

        // Creates the sync manager that onPause, onResume and onPageFinished later get through
        // getInstance; those calls rely on this having run first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebsiteChromeClient());
        // Page geolocation is switched on only when the flag allows it; the prompt handler checks
        // the same flag again.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebsiteViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookies exist only from Lollipop on, hence the guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Each download is handed to an app that can view that URL and MIME type. If no app
        // matches, IntentHelper.openUrl takes over.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    Website652363.this.startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
        }
        if ((navigationPage != null) && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website652363" + navigationPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website652363_webview_content));
        }
        // The ad goes into the layout's ad container; onDelayedAdLoad repeats the same call later.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdSize.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // If onPageStarted already ran before the menu existed, its updateRefreshItem call found
        // no item, so the loading state is applied here.
        if (pageLoading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                // currentUrl is used in preference to reload() because after an error the WebView
                // shows about:blank. reload() would only reload that blank page, while currentUrl
                // still holds the failed page.
                if (webView != null) {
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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and the field set to null; every later user of webView checks
        // for null.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView is paused through reflection, and the cookie sync started in onResume is
        // stopped.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared here so showNoConnectionDialog does not build a dialog while the activity is
        // paused.
        resumed = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer, AdConfig.AdSize.CONTENT);
    }

    /**
     * True between onResume and onPause; it gates the no-connection dialog.
     */
    private boolean resumed;

    @Override
    public void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failed call is ignored, and nothing happens once webView is null.
     */
    private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is nothing to go back to does the
        // key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    final class WebsiteViewClient extends WebViewClient {

        /**
         * Last URL this client routed or let load. When a page asks to open about:blank, this URL
         * is replayed instead.
         */
        String lastUrl = "";

        /**
         * Returns true when the link was dealt with here and the WebView must not load it, false
         * to let the WebView load it. The checks run in order: app-specific URIs, fixed schemes,
         * the intentHandlingEnabled branch, then the default handling.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String fullUrl = uri.toString();

            // App-specific URIs are opened by IntentHelper, with a toast if that fails; lastUrl is
            // recorded either way.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Website652363.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

                return true;
            }

            String intentUrl = null;

            // Zero means no toast; each scheme branch below sets the message to show when no app
            // can take the intent.
            int messageId = 0;
            if ("tel".equals(scheme)) {
                // The number is normalized first and then opened with ACTION_DIAL, which shows the
                // dialer rather than placing a call.
                Uri callUri = IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432);
                messageId = R.string.dialer_not_available;
                launchIntent(Intent.ACTION_DIAL, callUri, messageId);

                return true;
            }
            else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                launchIntentForUri(smsUri, scheme);

                return true;
            }
            else if ("mailto".equals(scheme)) {
                messageId = R.string.no_email_clients_configured;
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, mailUri, messageId);

                return true;
            }
            else if ("geo".equals(scheme)) {
                messageId = R.string.no_app_found_to_open_map_location;
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, messageId);

                return true;
            }
            else if ("market".equals(scheme)) {
                messageId = R.string.no_app_found_to_open_market_link;
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, messageId);

                return true;
            }
            // A plain if, but every branch above returns, so it behaves as one more case of the
            // chain.
            if ("vnd.youtube".equals(scheme)) {
                messageId = R.string.no_app_found_to_open_url;
                Uri youTubeUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, youTubeUri, messageId);

                return true;
            }
            else if (intentHandlingEnabled) {
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = fullUrl;

                        return false;
                    }
                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;

                    return true;
                }
                catch (Exception e) {
                }
                // Reached when something in the try threw. intentUri is non-null only if the
                // conversion succeeded and the opening step then failed, so that toast names the
                // converted URI.
                String message;
                if (UriUtils.isWebUri(uri)) {
                    String displayUrl = UriUtils.toDisplayString(uri);
                    message = getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(displayUrl));
                }
                else if (intentUri != null) {
                    message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;

                    return true;
                }
                else {
                    message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                lastUrl = fullUrl;

                return true;
            }
            else {
                // With intent handling off, the WebKit asset URL loads normally and other URLs
                // load after being recorded in lastUrl.
                if ("file:///android_asset/webkit/".equals(fullUrl)) {
                    return false;
                }
                else if("about:blank".equalsIgnoreCase(fullUrl)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean specialLink = false;
                    if(lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        specialLink = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }

                    if(specialLink) {
                        handleUrlLoading(view, lastUri); // Repeat special link handling
                    }
                    else {
                        view.loadUrl(lastUrl); // Repeat last browsed link
                    }
                    return true;
                }
                else {
                    lastUrl = fullUrl;

                    return false;
                }
            }
        }

        /**
         * Records the URI before trying, so an about:blank replay repeats it even after a failure.
         * Any exception while building or starting the intent produces the generic toast and a
         * false result.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            boolean success = false;
            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                success = true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                    R.string.no_app_found_to_open_url,
                    Toast.LENGTH_SHORT
                ).show();
            }
            return success;
        }

        /**
         * Same pattern as launchIntentForUri, but the intent is built from an explicit action, and
         * the toast is skipped when messageId is 0.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            boolean success = false;
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            }
            catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // Ends the loading state, writes cookies through the sync manager, and clears the back
            // history once the blank error page has loaded, so Back then leaves the activity.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps pointing at the real page that Retry and
            // Refresh should load.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Reacts only when the failing URL equals currentUrl, so failed subresources of the page
         * are ignored. The page is swapped for about:blank, and the dialog appears only while the
         * activity is resumed and not finishing.
         */
        private void showNoConnectionDialog(final WebView view, String failingUrl) {
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(Website652363.this);
                    dlg.setTitle("No Internet connection");
                    dlg.setMessage("Please check your connection and try again.");
                    dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Because onPageStarted skipped about:blank, currentUrl still
                                // holds the page that failed.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback reports only a URL, which goes straight to the shared dialog
            // logic.
            showNoConnectionDialog(view, failingUrl);
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is turned into a string so it can be compared with currentUrl.
            showNoConnectionDialog(view, request.getUrl().toString());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without navigating and recorded as lastUrl.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        @Override
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlLoading(view, uri);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer process is gone, so this WebView can no longer be used
            if (webView != null) {
                webView.destroy(); // Make our WebView object available to be garbage-collected
                webView = null;
            }

            return true;
        }
    }

    final class WebsiteChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated need; an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(
                final String origin, final GeolocationPermissions.Callback callback) {
            // With both location permissions already granted, the origin is allowed at once; the
            // last argument false means the grant is not kept for later prompts.
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Website652363.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Website652363.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Saved so the answer can be given later from a dialog button or from
                    // onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When Android advises a rationale, a dialog explains the request first. OK
                    // asks for the permissions, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website652363.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website652363.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website652363.this,
                                                locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website652363.this).setMessage(msg).
                                setPositiveButton(android.R.string.ok, listener).
                                setNegativeButton(android.R.string.cancel, listener).
                                setOnCancelListener(cancelListener).create().show();
                    }
                    else {
                        // No rationale is needed, so the permissions are requested directly; the
                        // result arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website652363.this, locationPermissions, 1);
                    }
                }
            }
            else {
                // Geolocation is off, so every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 with a pending callback and origin is handled here; everything else
        // goes to the superclass.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when the results are non-empty and each one is granted. An empty
        // array, as for an interrupted request, means deny, and GRANTED plus DENIED also gives
        // false.
        boolean allow = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allow = false;
                break;
            }
        }
        geoCallback.invoke(geoOrigin, allow, false);
        // Clearing both fields keeps a later result without a pending prompt from being answered
        // again.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
        // look up.
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // One static checker is shared by all instances and queried with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView history that onCreate restores when no navigation extra is
            // present.
            webView.saveState(outState);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website652363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type string reported to analytics alongside the activity title.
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
}
