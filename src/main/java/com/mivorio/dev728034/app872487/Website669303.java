/*
 * Shows one web page in a WebView inside the app's toolbar activity and routes its links. onCreate
 * configures the view, attaches PageClient for navigation and errors and ChromeClient for storage
 * quota and location prompts, then loads one of three sources: a bundled asset page named by an
 * intent extra, the saved WebView state, or a URL from a string resource. For each navigation,
 * PageClient.handleUrl decides whether the WebView loads it or an intent hands it to another app,
 * recording the last handled address in lastUrl. The shared fields currentUrl, loading and
 * refreshItem tie page events to the refresh menu item and the error dialog. A location prompt
 * parks the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * it.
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
import java.lang.reflect.Method;

public class Website669303 extends MivorioActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code go to the superclass.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Both location permissions are requested together, and the prompt is approved only if every
     * entry in the result is granted.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION};

    WebView webView;
    MenuItem refreshItem;
    /**
     * Last non-blank URL whose load started; refresh reloads it, and the error dialog reacts only
     * to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is shown only while this is set.
     */
    private boolean resumed;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    int activityId = -1;
    private int pendingCode = -1;

    /**
     * When true, sms and smsto links skip their own branch and reach the generic branch, which
     * sends every non-web URI to another app. When false, unknown schemes fall through and load in
     * the WebView.
     */
    private boolean handleSchemesExternally = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can still start the indicator.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending location prompt, held while the system permission request is open and cleared once
     * it is answered.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
     * failures are ignored, so the call is a no-op if the method is missing, and also once webView
     * has been nulled.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh action view shows the loading indicator; onPageFinished collapses it
     * again. Nothing happens before the options menu exists.
     */
    protected final void startRefreshIndicator()
    {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website669303_activity_title);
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
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The activity id is looked up only once per instance.
            if (activityId == -1) { activityId = ActivityIdHelper.getActivityId(this); }
        setToolbarTitle (R.string.Website669303_activity_title);
        // The CookieSyncManager instance must exist before getInstance is used in onResume,
        // onPause and onPageFinished, because getInstance throws without it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient (new ChromeClient());
        // Location stays off unless the flag is set; ChromeClient also denies every prompt when it
        // is false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient (new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() +"/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, and
            // third-party cookies are accepted for this view. Both calls need Lollipop or later.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        // setPluginState exists only from API 8, hence the check against ECLAIR_MR1 (API 7).
        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
         {
             webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         }
        // Pinch zoom works but the on-screen buttons stay hidden; with overview mode and the wide
        // viewport, the page opens zoomed out to fit the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to whatever app handles the URL with its MIME type, and otherwise
        // falls back to the browser.
        webView.setDownloadListener (new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent (Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Unable to start the built-in download handler -- let the web browser take care of this.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String assetPath = "";
        Intent extraIntent = getIntent();
        if (extraIntent != null) {
            assetPath = extraIntent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
        }
        if (assetPath != null && !assetPath.equals("")) {
            String assetUrl = "file:///android_asset/Website669303" + assetPath;

            webView.loadUrl (assetUrl);
        } else if (savedInstanceState != null) {
            // Saved state is used only without an asset extra, so when the extra is still on the
            // intent, a recreated activity reloads the asset page instead.
            webView.restoreState (savedInstanceState);
        } else {
            webView.loadUrl (getString(R.string.Website669303_webview_content));
        }

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Page callbacks use the stored item to expand and collapse the indicator; if a load began
        // before the menu existed, the indicator starts here.
        refreshItem = menu.findItem (R.id.refresh);
        if (loading) { startRefreshIndicator(); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //noinspection deprecation
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Nulling the field after destroy turns the null-guarded calls in onKeyDown, the refresh
        // action, onSaveInstanceState and invokeWebViewMethod into no-ops.
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no entry is left does the key reach
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl instead of calling reload requests the real page again even
                // after the error path swapped in about:blank.
                if (currentUrl != null) {
                    webView.loadUrl (currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView by reflection; stopSync here pairs with startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Approval needs a non-empty result with every entry granted, so {GRANTED, DENIED} gives
        // false and an empty array counts as a denial. The third argument, false, means the
        // decision is not remembered for the origin.
        if (requestCode == REQUEST_LOCATION) {
            if (geoCallback != null && geoOrigin != null) {
                boolean approved = true;
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            approved = false;
                            break;
                        }
                    }
                } else {
                    // Permission was denied
                    approved = false;
                }

                if (geoCallback != null) {
                    geoCallback.invoke(geoOrigin, approved, false);
                }

                // Clearing the pending prompt means a later result cannot answer the same callback
                // twice.
                geoCallback = null;
                geoOrigin = null;
                return;
            }
        }
        // Other request codes, and location results with no pending prompt, are handled by the
        // superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
        // saveState stores the back/forward list that onCreate hands to restoreState.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState (outState);
        }
    }

    @Override
    public void onStart() { super.onStart();
    }


    @Override
    public void onStop() { super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Routes navigations and reacts to page events. lastUrl records the last URL loaded or sent to
     * another app, so a later about:blank navigation can replay it.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Acts only when the failure belongs to currentUrl, so failures of other resources are
         * ignored. The page is replaced with about:blank, and the dialog appears only while the
         * activity is resumed and not finishing. Retry reloads currentUrl, which the blank page
         * did not overwrite.
         */
        private void showErrorDialog (final WebView view, String failedUrl) {
            if ((currentUrl != null) && currentUrl.equals (failedUrl)) {
                view.loadUrl ("about:blank");

                if (!resumed || isFinishing()) { return; }
                AlertDialog.Builder builder = new AlertDialog.Builder (Website669303.this);
                builder.setTitle("No Internet connection");
                builder.setMessage ("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl!= null) {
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
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }

        /**
         * Records lastUrl before the launch; a failure of any kind shows a toast and returns
         * false.
         */
        private boolean openUriExternally (Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity (intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI. The checks run in a fixed order:
         * helper-recognised URIs, then fixed schemes, then the generic external branch when the
         * flag is set, then the webkit asset URL, then about:blank replay, and finally a normal
         * load.
         */
        private boolean handleUrl (final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String s = uri.toString();

            // URIs the helper recognises are opened through IntentHelper.openUri, never loaded in
            // the WebView; if opening fails, a toast names the URI.
            if (UriUtils.isMivorioUri(uri)) {
                if (!IntentHelper.openUri(Website669303.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals (scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, so the user still
                // confirms the call.
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleSchemesExternally && (("sms".equals (scheme)) || "smsto".equals(scheme))) {
                openUriExternally (IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals (scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals (scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals (scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals (scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleSchemesExternally) {
                String converted = null;
                Uri fixed = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = s;
                        return false;
                    }
                    fixed = IntentFactory.toExternalUri(uri);
                    converted = fixed.toString();
                    // The inner catch keeps a missing app from being treated as a conversion
                    // failure, so lastUrl still becomes the converted URI.
                    try {
                        IntentHelper.openUrl(view.getContext(), converted);
                    } catch (android.content.ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = converted;
                    return true;
                } catch (Exception ex1) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fixed != null){
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixed)), Toast.LENGTH_SHORT).show();
                        lastUrl= converted;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = s;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(s)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase (s)) {
                boolean special = false;
                Uri lastUri = Uri.parse (lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    special = ("mivorio".equals (lastScheme) || "tel".equals (lastScheme) ||
                               "mailto".equals (lastScheme) || "geo".equals (lastScheme) || "market".equals (lastScheme) ||
                               "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals (lastScheme));
                }
                if (special) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Any other URI loads normally and is remembered for replay.
                lastUrl = s;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch, so a failed launch is still replayed. An errorRid of 0
         * suppresses the toast.
         */
        private boolean startIntentActivity (String action, Uri data, int errorRid) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent (action, data);
                startActivity (intent);
                return true;
            } catch (Exception e) {
                if (errorRid != 0) {
                    Toast.makeText(getApplicationContext(), errorRid, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource (WebView view, String url) {
        }

        /**
         * Flushes cookies once the load ends. Clearing history after about:blank keeps the back
         * key from walking through the blank page the error path loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) { MenuItemCompat.collapseActionView(refreshItem); }
            CookieSyncManager.getInstance().sync();
            if (url.equals ("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // about:blank never overwrites currentUrl, which keeps the target for refresh and
            // retry.
            if (!url.equals ("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description,
                                     String failingUrl) {
            // Both error overloads go to showErrorDialog, which filters by URL.
            showErrorDialog (view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also fires for subresources, which the currentUrl check in
            // showErrorDialog filters out.
            String s = request.getUrl().toString();
            int errorCode = error.getErrorCode();
            showErrorDialog(view, s);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies, the view can no longer be used, so it is destroyed and
            // nulled. Returning true tells the system the app handled the crash, so the process is
            // not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // invoked for each resource requested by the WebView
            return super.shouldInterceptRequest (view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Both overloads of shouldOverrideUrlLoading forward to handleUrl.
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri;
            // A null or empty URL is consumed without loading and stored as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                uri = Uri.parse(url);
            }

            return handleUrl(view, uri);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the estimated size: an estimate of 5 MB raises the quota
            // to 10 MB.
            quotaUpdater.updateQuota (estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Granted permissions allow the origin at once without remembering the choice.
            // Otherwise the callback is parked and the permissions requested, behind a rationale
            // dialog when the system suggests one; the answer arrives in
            // onRequestPermissionsResult.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website669303.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website669303.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the request so onRequestPermissionsResult can answer it; a
                    // newer prompt replaces an older pending one.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website669303.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website669303.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        // Positive
                                        ActivityCompat.requestPermissions(Website669303.this, locationPermissions, REQUEST_LOCATION);
                                        break;
                                    case (DialogInterface.BUTTON_NEGATIVE):
                                        // Negative
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Negative
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website669303.this);

                        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
                        builder.create().show();
                    } else {
                        // No rationale to show; request the permissions directly
                        ActivityCompat.requestPermissions(Website669303.this, locationPermissions, REQUEST_LOCATION);
                    }
                }
            } else {
                // Location is not enabled -- just deny
                callback.invoke(origin, false, false);
            }
        }
    }
}
