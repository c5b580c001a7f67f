/*
 * Shows one WebView screen that loads a bundled asset page named by the launching intent, a saved
 * WebView state, or a default URL from resources, and animates a toolbar refresh item while a page
 * loads. The inner WebClient sees each navigation: app, tel, mailto, geo, market, YouTube and sms
 * links go to other apps through intents, ordinary URLs load in place, and a failed main page is
 * replaced by about:blank with a retry dialog. The inner ChromeClient answers geolocation prompts
 * and keeps the WebView callback and origin on the activity until onRequestPermissionsResult
 * delivers the runtime permission result. Lifecycle methods pause and resume the WebView and
 * cookie syncing, and save or destroy its state.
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

public class Website727146 extends MivorioActivity {

    /**
     * Both location permissions are always requested together with request code 1, from either of
     * the two request paths in ChromeClient.
     */
    private static String[] locationPermissions;
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentHelper;
    /**
     * URL of the last page whose load started, other than about:blank (set in onPageStarted).
     * Refresh and Retry reload it, and showOfflineDialog reacts only to errors on this URL.
     */
    private String pageUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while this is set.
     */
    private boolean resumed;
    /**
     * -1 means not yet assigned; the first onCreate fetches the real id.
     */
    int activityId;
    WebView webView;
    MenuItem refreshItem;
    private int pendingRequest;
    /**
     * When true, handleUrl skips the sms branch and sends every non-web URL out of the WebView
     * through the external branch.
     */
    private boolean useExternalHandling;
    /**
     * True from onPageStarted until onPageFinished, so a menu built in the middle of a load can
     * still start the refresh animation.
     */
    private boolean pageLoading;
    /**
     * Read in onCreate and in ChromeClient; while false, every geolocation prompt is denied.
     */
    private boolean geolocationEnabled;
    /**
     * Drives the zoom, overview and wide-viewport settings in onCreate together.
     */
    private boolean zoomEnabled;
    /**
     * Pending geolocation answer, held across the asynchronous permission request and cleared once
     * onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    static {
        Website727146.parentHelper = new MivorioActivity.ParentChecker();
        Website727146.locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
    }

    public Website727146() {
        super();
        this.activityId = -1;
        this.pendingRequest = -1;
        this.useExternalHandling = false;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    // Returns true when the page path stays inside this section's asset folder.
    private static boolean isAssetPage(final String page) {
        // Decoding first means percent-encoded segments are also checked, and turning backslashes
        // into slashes makes them split like slashes. Example: "/a/%2E%2E/b" decodes to "/a/../b",
        // which has a ".." segment, so the method returns false; "/about.html" splits into "" and
        // "about.html" and returns true.
        final String decoded = Uri.decode(page).replace('\\', '/');
        for (final String segment : decoded.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(final String method) {
        if (this.webView == null) {
            return;
        }

        try {
            // getMethod finds only public no-argument methods. If the named method is missing or
            // throws, the call does nothing instead of crashing the lifecycle callback.
            WebView.class.getMethod(method).invoke(this.webView);
        }
        catch (NoSuchMethodException ex) {
        }
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException ex2) {}
    }

    /**
     * The refresh item is null until onCreateOptionsMenu runs; onPageFinished collapses the action
     * view that this expands.
     */
    protected final void animateRefresh() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website727146_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Website727146.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor sets -1, so the id is looked up on the first onCreate only.
        if (this.activityId == -1) {
            this.activityId = ActivityIdHelper.getActivityId(this);
        }
        this.setToolbarTitle(R.string.Website727146_activity_title);
        // CookieSyncManager.getInstance in onPause, onResume and onPageFinished requires this
        // instance to exist, so it is created before any page can load.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        // With this client installed, every link navigation passes through handleUrl before the
        // WebView loads it.
        this.webView.setWebViewClient(new WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name under the app's private data
        // folder.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From API 21, mixed content is allowed in compatibility mode. Third-party cookies are
        // accepted only from that level on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugins are switched on only when SDK_INT is above ECLAIR_MR1, that is API 8 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // When zoomEnabled is true, pinch zoom works with no on-screen zoom buttons, and pages
        // open scaled to fit the screen width.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads go to an app that can view the URL with its MIME type; if none exists,
        // IntentHelper.openUrl gets the bare URL instead.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String type, final long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), type);
                try {
                    Website727146.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(Website727146.this.webView.getContext(), url);
                }
            }
        });
        String page = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("") && isAssetPage(page)) {
            this.webView.loadUrl("file:///android_asset/Website727146" + page);
        }
        else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Website727146_webview_content));
        }
        // onDelayedAdLoad repeats this same call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The item is kept so WebClient callbacks can animate and collapse it; a load that started
        // before the menu existed starts its animation here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.pageLoading) {
            this.animateRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after destroy makes onKeyDown, the refresh item, the reflective
        // lifecycle calls and onSaveInstanceState skip the WebView.
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }

    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back steps through WebView history first and only then
        // leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.refresh: {
                if (this.webView != null) {
                    // Loading pageUrl rather than calling reload matters after an error: the
                    // WebView then shows about:blank, and pageUrl still holds the page that
                    // failed. reload is used only when no page has started yet.
                    if (this.pageUrl != null) {
                        this.webView.loadUrl(this.pageUrl);
                    }
                    else {
                        this.webView.reload();
                    }
                }
                return true;
            }
        }
    }

    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing the flag stops showOfflineDialog from opening a dialog while the activity is
        // paused.
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request code 1 matches both requests in ChromeClient; the result is handled here only
        // while a prompt is pending. Example: grantResults {GRANTED, DENIED} gives false, and an
        // empty array from a cancelled request also gives false.
        if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            // Location is allowed only if every requested permission was granted.
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                final int length = grantResults.length;
                int n3 = 0;
                while (n3 < length) {
                    if (grantResults[n3] != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                    ++n3;
                }
            }
            // The false third argument tells the WebView not to remember the choice. Clearing the
            // pair afterwards sends any later code-1 result to super.
            this.geoCallback.invoke(this.geoOrigin, allow, false);
            this.geoCallback = null;
            this.geoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // The back/forward list goes into the same bundle that onCreate later passes to
            // restoreState.
            this.webView.saveState(bundle);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Sends every navigation through handleUrl, keeps pageLoading and the refresh item in step
     * with page loads, and turns main-page load errors into the offline dialog.
     */
    final class WebClient extends WebViewClient {

        // Last URL handled, used to resume after an "about:blank" redirect.
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        private void showOfflineDialog(final WebView view, final String failingUrl) {
            // An error on any URL other than pageUrl, such as a failed image, is ignored and the
            // page stays as it is.
            if (Website727146.this.pageUrl == null || !Website727146.this.pageUrl.equals(failingUrl)) {
                return;
            }
            // The blank page replaces the WebView's error page. onPageStarted does not record
            // about:blank, so pageUrl still points at the failed page for Retry.
            view.loadUrl("about:blank");
            // The dialog is built only while the activity is in the foreground and not finishing,
            // so it is never attached to a window that is going away.
            if (Website727146.this.resumed && !Website727146.this.isFinishing()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Website727146.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        if (Website727146.this.pageUrl != null) {
                            view.loadUrl(Website727146.this.pageUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        private boolean launchUri(final Uri uri, final String scheme) {
            // lastUrl is recorded before the launch so that a following about:blank navigation can
            // dispatch it again.
            this.lastUrl = uri.toString();
            try {
                // Any exception becomes a toast and false. handleUrl ignores that result and still
                // reports the URL as handled.
                Website727146.this.startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Website727146.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A messageId of 0 means no toast on failure.
         */
        private boolean launchIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Website727146.this.startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Website727146.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        // Returns true when the URL was handled here instead of being loaded by the WebView.
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // URIs that UriUtils.isMivorioUri accepts go to IntentHelper and are always consumed;
            // on failure the toast shows their display form.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Website727146.this, uri)) {
                    Toast.makeText(Website727146.this.getApplicationContext(), Website727146.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the normalised number filled in and does not
                // place the call.
                this.launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // In external mode sms and smsto skip this branch and go to the external branch below.
            if (!Website727146.this.useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            // mailto, geo, market and vnd.youtube each open with ACTION_VIEW, with a failure
            // message matched to the scheme.
            if ("mailto".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // External mode: every URL not handled above is sent out of the WebView. Only a web
            // URI returns false and loads in place; every other path returns true, even
            // after a failure toast.
            if (Website727146.this.useExternalHandling) {
                String s = null;
                // fallbackUri stays null when toExternalUri throws; the error toast below then
                // shows the original URI.
                Uri fallbackUri = null;
                openExternally: {
                    try {
                        if (UriUtils.isWebUri(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        fallbackUri = IntentFactory.toExternalUri(uri);
                        s = fallbackUri.toString();
                    }
                    catch (Exception ex2) {
                        // A failed conversion skips the open attempt and goes straight to the
                        // error toast.
                        break openExternally;
                    }
                    try {
                        try {
                            // A missing handler only produces a toast, and the converted URL is
                            // still recorded and consumed. Any other exception from openUrl falls
                            // to the error toast with fallbackUri set.
                            IntentHelper.openUrl(webView.getContext(), s);
                        }
                        catch (ActivityNotFoundException ex) {
                            Toast.makeText(Website727146.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = s;
                        return true;
                    }
                    catch (Exception ex3) {
                        // falls through to the error toast below
                    }
                }
                // The toast shows the shortened display form of a web URI, otherwise the converted
                // URI if the conversion worked, otherwise the original URI.
                Toast text = null;
                showError: {
                    if (UriUtils.isWebUri(uri)) {
                        text = Toast.makeText(Website727146.this.getApplicationContext(), Website727146.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri)) }), Toast.LENGTH_SHORT);
                    }
                    else {
                        if (fallbackUri == null) {
                            text = Toast.makeText(Website727146.this.getApplicationContext(), Website727146.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(uri) }), Toast.LENGTH_SHORT);
                            break showError;
                        }
                        Toast.makeText(Website727146.this.getApplicationContext(), Website727146.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.toDisplayString(fallbackUri) }), Toast.LENGTH_SHORT).show();
                        this.lastUrl = s;
                        return true;
                    }
                }
                text.show();
                this.lastUrl = url;
                return true;
            }
            else {
                // This one asset URL always loads in place.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }
                // about:blank never loads through this path. If the last URL had a scheme
                // dispatched above, handleUrl runs on it again, so a mailto link followed by a
                // redirect to about:blank reopens the mail app. Any other last URL is loaded back
                // into the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    final Uri lastUri = Uri.parse(this.lastUrl);
                    boolean redispatch = false;
                    if (lastUri != null) {
                        final String lastScheme = lastUri.getScheme();
                        redispatch = ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                    }
                    if (redispatch) {
                        this.handleUrl(webView, lastUri);
                    }
                    else {
                        webView.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Any other URL is recorded as the last one and loads in the WebView.
                this.lastUrl = url;
                return false;
            }
        }

        @Override
        public final void onLoadResource(final WebView webView, final String s) {
        }

        public final void onPageFinished(final WebView webView, final String url) {
            // Stops the refresh animation and pushes cookies to storage once the load ends.
            Website727146.this.pageLoading = false;
            if (Website727146.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Website727146.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After showOfflineDialog blanks the page, clearing history means the Back key in
            // onKeyDown finds nothing to go back to and leaves the activity instead of stepping
            // through the blank page.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        public final void onPageStarted(final WebView webView, final String pageUrl, final Bitmap bitmap) {
            // about:blank is not recorded, so refresh and Retry still target the real page.
            if (!pageUrl.equals("about:blank")) {
                Website727146.this.pageUrl = pageUrl;
            }
            Website727146.this.pageLoading = true;
            Website727146.this.animateRefresh();
        }

        public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // Older error callback that gives the URL as a string; the newer overload below leads
            // to the same dialog.
            this.showOfflineDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            webResourceError.getErrorCode();
            // This overload also fires for subresources, but showOfflineDialog ignores any URL
            // other than pageUrl.
            this.showOfflineDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            // Returning true tells the system that the app handled the lost renderer, so the app
            // process keeps running; the nulled field then makes the later null checks skip the
            // dead WebView.
            if (Website727146.this.webView != null) {
                Website727146.this.webView.destroy();
                Website727146.this.webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(final WebView webView, final String s) {
            return super.shouldInterceptRequest(webView, s);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            // Newer overload: the request already holds a parsed Uri.
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
            // A null or empty URL is consumed and never loaded.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return this.handleUrl(webView, Uri.parse(url));
        }
    }

    /**
     * Raises database storage limits and answers the page's geolocation prompts.
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(final String s, final String s2, final long i, final long j, final long n, final WebStorage.QuotaUpdater quotaUpdater) {
            // In the WebChromeClient signature, j is the estimated database size, so the new quota
            // is twice that: an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(j * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Website727146.this.geolocationEnabled) {
                // If either permission is missing, the prompt is held and answered later; if both
                // are granted, the origin is allowed at once.
                if (ContextCompat.checkSelfPermission(Website727146.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Website727146.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Website727146.this.geoCallback = callback;
                    Website727146.this.geoOrigin = origin;
                    // The explanation dialog appears only when the system says a rationale should
                    // be shown for either permission; otherwise the request goes out directly.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website727146.this, android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website727146.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website727146.this, Website727146.locationPermissions, 1);
                        return;
                    }
                    final String message = Website727146.this.getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(final DialogInterface dialogInterface, final int which) {
                            // OK sends the permission request, whose result comes back in
                            // onRequestPermissionsResult. Cancel, like dismissing the dialog,
                            // denies the origin at once. Any other button value is ignored.
                            switch (which) {
                                default: {
                                    return;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    Website727146.this.geoCallback.invoke(Website727146.this.geoOrigin, false, false);
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Website727146.this, Website727146.locationPermissions, 1);
                                    return;
                                }
                            }
                        }
                    };
                    new AlertDialog.Builder(Website727146.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(final DialogInterface dialogInterface) {
                            Website727146.this.geoCallback.invoke(Website727146.this.geoOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                callback.invoke(origin, true, false);
                return;
            }
            // With geolocation off, every origin is denied and the choice is not remembered.
            callback.invoke(origin, false, false);
        }
    }
}
