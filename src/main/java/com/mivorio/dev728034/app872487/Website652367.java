/*
 * Shows a web page in a WebView and decides, link by link, whether the page loads in place or goes
 * to another app. onCreate configures the WebView and loads a bundled asset page named by an
 * intent extra, else restores saved state, else loads a URL from a string resource.
 * PageWebViewClient.routeUrl sends tel, sms, mailto, geo, market, vnd.youtube and app-specific
 * links out as intents and lets web links load. Page start and finish drive a refresh animation on
 * the options menu. PageChromeClient answers geolocation prompts, holding the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or a rationale dialog
 * answers it.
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

public class Website652367 extends MivorioActivity
{
   /**
    * Request code passed to requestPermissions; onRequestPermissionsResult matches it to recognise
    * the location request.
    */
   private static final int ACCESS_FINE_AND_COARSE_LOCATION_PERMISSION_CODE = 1;
   /**
    * These three values are passed to IntentFactory.prepareUri by routeUrl. tel, sms and market
    * links use this one, mailto and geo use the _GMAIL one, and vnd.youtube uses the _YOUTUBE one.
    */
   private static final int ACTIVITY_CONFIGURATION_VALUE = 5432;
   private static final int ACTIVITY_CONFIGURATION_VALUE_GMAIL = 5418;
   private static final int ACTIVITY_CONFIGURATION_VALUE_YOUTUBE = 5383;
   int activityId = -1;
   /**
    * Last URL whose load started, except about:blank. Refresh and the error dialog's Retry reload
    * it, and showConnectionError compares against it to tell a main-page failure from others.
    */
   private String currentUrl;
   WebView webView;
   MenuItem refreshItem;
   private int pendingRequestCode = -1;
   /**
    * Selects between two routing paths in routeUrl. When false, sms/smsto go to startUriIntent and
    * about:blank re-routes lastUrl. When true, non-web schemes are converted and opened outside
    * the WebView.
    */
   private boolean externalSchemesEnabled = false;
   /**
    * True between onResume and onPause; showConnectionError builds its dialog only while this is
    * true.
    */
   private boolean resumed;
   /**
    * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can start the
    * refresh animation at once.
    */
   private boolean loading = false;
   /**
    * Gates both the WebView geolocation setting and the prompt handler; while false, every origin
    * is denied without asking.
    */
   private boolean geolocationEnabled = false;
   /**
    * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
    */
   private boolean zoomEnabled = true;
   /**
    * Geolocation answer still owed to the WebView; set together with pendingGeoOrigin and cleared
    * after onRequestPermissionsResult invokes it.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;

   /**
    * Both permissions are requested together, and access is granted only if every returned result
    * is granted.
    */
   private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static ParentChecker parentChecker = new ParentChecker();

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // activityId starts at -1, which marks it as not yet resolved, so a value already set by the
      // time onCreate runs is kept.
      if (activityId == -1) {
         activityId = ActivityIdHelper.getActivityId(this);
      }
      setToolbarTitle(R.string.Website652367_activity_title);

      // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
      // getInstance().
      CookieSyncManager.createInstance(this);
      webView = (WebView) findViewById(R.id.webView1);
      // Chrome client is installed before any load so quota and geolocation callbacks reach
      // PageChromeClient.
      webView.setWebChromeClient(new PageChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }
      webView.setWebViewClient(new PageWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      // Mixed-content mode and third-party cookie acceptance are set only from Lollipop on, where
      // these APIs exist.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }
      // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);
      // A download is offered to any app that views the URL with its MIME type; if none exists,
      // IntentHelper.openUrl gets the plain URL instead.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(intent);
            } catch (ActivityNotFoundException e) {
               IntentHelper.openUrl(webView.getContext(), url);
            }

         }
      });

      // getStringExtra returns null when the extra is absent, so the check below treats both null
      // and empty as no navigation page.
      String navPage = "";
      Intent intent = getIntent();
      if (intent != null) {
         navPage = intent.getStringExtra("com.mivorio.dev728034.app872487.NAVIGATION_PAGE");
      }
      // With no navigation page, saved state brings back the WebView's history instead of
      // reloading the start URL from the resource.
      if (navPage == null || navPage.equals("")) {
         if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
         } else {
            webView.loadUrl(getString(R.string.Website652367_webview_content));
         }
      } else {
         String navPageFile = "file:///android_asset/Website652367" + navPage;
         webView.loadUrl(navPageFile);
      }

      // onDelayedAdLoad repeats this same call into contentAdLayout.
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);

      // Kept so startRefreshAnimation and onPageFinished can expand and collapse it; null until
      // the menu is created.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading) {
         startRefreshAnimation();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // Refresh reloads currentUrl rather than the WebView's own URL, so after an error
               // swaps in about:blank the failed page is requested again. reload() is used only
               // before any page has started.
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
               } else {
                  webView.reload();
               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (webView != null) {
         // Nulled after destroy so later callbacks, which all check webView for null, skip it.
         webView.destroy();
         webView = null;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (webView != null) {
         // Stores the history that onCreate restores when no navigation page is given.
         webView.saveState(outState);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onPause() {
      super.onPause();
      invokeWebViewMethod("onPause");
      // Cookie syncing pauses with the activity and restarts in onResume.
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onResume() {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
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
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through WebView history first; only with nothing to go back to does the
      // activity handle the key.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   // Calls a no-argument WebView method by reflection, ignoring any failure.
   private void invokeWebViewMethod(String name) {
      if (webView != null) {
         Method method;
         try {
            // getMethod finds public methods only, inherited ones included; a missing method just
            // ends the call.
            method = WebView.class.getMethod(name);
         } catch (NoSuchMethodException e) {
            return;
         }
         try {
            method.invoke(webView);
         } catch (InvocationTargetException e) {
         } catch (IllegalAccessException e) {
         }
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Only the location request with a waiting callback is handled here; any other result goes
      // to the superclass.
      if (requestCode == ACCESS_FINE_AND_COARSE_LOCATION_PERMISSION_CODE
              && pendingGeoCallback != null
              && pendingGeoOrigin != null) {
         // Access needs at least one result and all granted. An empty array counts as denied, and
         // fine granted with coarse denied also gives false.
         boolean access = false;
         if (grantResults.length > 0) {
            access = true;
            for (int result : grantResults) {
               if (result != PackageManager.PERMISSION_GRANTED) {
                  access = false;
                  break;
               }
            }
         }
         // The third argument false tells the WebView not to retain this decision for the origin.
         pendingGeoCallback.invoke(pendingGeoOrigin, access, false);
         // Cleared so a later result cannot answer the same prompt twice.
         pendingGeoCallback = null;
         pendingGeoOrigin = null;
         return;
      }

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Website652367_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      // Fixed type label reported with getActivityTitleForAnalytics for analytics.
      return "Website";
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
   }

   /**
    * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method
    * re-checks loading.
    */
   protected final void startRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability of the parent screen is asked of the shared checker with the fixed key
      // "material".
      return parentChecker.isReachable(this, "material");
   }

   final class PageChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Each time the quota is exceeded it becomes twice the page's estimate, so an estimated 5
         // MB grants 10 MB.
         quotaUpdater.updateQuota(2 * estimatedSize);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            boolean hasFineLoc = ContextCompat.checkSelfPermission(Website652367.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLoc = ContextCompat.checkSelfPermission(Website652367.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both fine and coarse permission must already be held for the origin to be allowed
            // without asking.
            if (hasFineLoc && hasCoarseLoc) {
               callback.invoke(origin, true, false);
            } else {
               // Stored before asking so the permission result or the dialog can answer later; a
               // second prompt before that answer overwrites the first.
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               boolean shouldShowRationale =
                       ActivityCompat.shouldShowRequestPermissionRationale(Website652367.this, Manifest.permission.ACCESS_FINE_LOCATION)
                               || ActivityCompat.shouldShowRequestPermissionRationale(Website652367.this, Manifest.permission.ACCESS_COARSE_LOCATION);
               // A rationale dialog appears if the system advises one for either permission. OK
               // requests the permissions, while Cancel or dismissing denies.
               if (shouldShowRationale) {
                  String msg = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Website652367.this, locationPermissions, ACCESS_FINE_AND_COARSE_LOCATION_PERMISSION_CODE);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              // Cancel denies at once without asking the system for the
                              // permissions.
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with Back or an outside tap counts as denial.
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  };
                  new AlertDialog.Builder(Website652367.this).setMessage(msg)
                          .setPositiveButton(android.R.string.ok, listener)
                          .setNegativeButton(android.R.string.cancel, listener)
                          .setOnCancelListener(cancelListener)
                          .create().show();
               } else {
                  // With no rationale needed, the system request is made directly.
                  ActivityCompat.requestPermissions(Website652367.this, locationPermissions, ACCESS_FINE_AND_COARSE_LOCATION_PERMISSION_CODE);
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }
      }
   }

   final class PageWebViewClient extends WebViewClient {
      /**
       * Last URL routeUrl acted on or handed outside; the about:blank branch uses it to retry.
       */
      String lastUrl = "";

      private void showConnectionError(final WebView view, String url) {
         // Acts only when the failing URL is the current page, so failures of other URLs leave the
         // page as it is. The page is then replaced with about:blank.
         if (currentUrl != null && currentUrl.equals(url)) {
            view.loadUrl("about:blank");
            if (resumed && !isFinishing()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(Website652367.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        // Retry works because onPageStarted never stores about:blank into
                        // currentUrl.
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
               AlertDialog dialog = builder.create();
               dialog.show();
            }
         }
      }

      /**
       * Records the URI in lastUrl before trying. Any exception from building or starting the
       * intent gives a toast and false, and routeUrl ignores the result.
       */
      private boolean startUriIntent(Uri uri, String scheme) {
         lastUrl = uri.toString();
         try {
            Intent intent = IntentHelper.createIntent(uri, scheme);
            startActivity(intent);
            return true;
         } catch (Exception e) {
         }
         Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         return false;
      }

      /**
       * Same pattern with a plain action intent; a messageId of 0 suppresses the toast.
       */
      private boolean startIntentWithFallback(String action, Uri data, int messageId) {
         lastUrl = data.toString();
         try {
            Intent intent = new Intent(action, data);
            startActivity(intent);
            return true;
         } catch (Exception e) {
         }
         if (messageId != 0) {
            Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
         }
         return false;
      }

      /**
       * True means the WebView must not load the URL itself because it was handled or swallowed;
       * false lets it load in place. Checks run in order: mivorio, tel, sms/smsto, mailto, geo,
       * market, vnd.youtube, then the externalSchemesEnabled branch.
       */
      private boolean routeUrl(WebView view, Uri uri) {
         final String scheme = uri.getScheme();
         String urlStr = uri.toString();
         // The app's own mivorio: links are always consumed, whether or not a screen opened them.
         if (UriUtils.isMivorioUri(uri)) {
            if (!IntentHelper.openUri(Website652367.this, uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = uri.toString();
            return true;
         }

         if ("tel".equals(scheme)) {
            // The tel URI is normalised and given to ACTION_DIAL, which opens the dialer with the
            // number instead of placing a call.
            startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalizeTelUri(uri), ACTIVITY_CONFIGURATION_VALUE), R.string.dialer_not_available);
            return true;
         }

         // With externalSchemesEnabled true, sms links skip this and reach the generic external
         // branch below.
         if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            startUriIntent(IntentFactory.prepareUri(uri, ACTIVITY_CONFIGURATION_VALUE), scheme);
            return true;
         }

         if ("mailto".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, ACTIVITY_CONFIGURATION_VALUE_GMAIL), R.string.no_email_clients_configured);
            return true;
         }

         if ("geo".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, ACTIVITY_CONFIGURATION_VALUE_GMAIL), R.string.no_app_found_to_open_map_location);
            return true;
         }

         if ("market".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, ACTIVITY_CONFIGURATION_VALUE), R.string.no_app_found_to_open_market_link);
            return true;
         }

         if ("vnd.youtube".equals(scheme)) {
            startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, ACTIVITY_CONFIGURATION_VALUE_YOUTUBE), R.string.no_app_found_to_open_url);
            return true;
         }

         // Web URIs still load in the WebView. Other schemes are converted by
         // IntentFactory.toExternalUri and opened outside, and any exception jumps to the toasts
         // below.
         if (externalSchemesEnabled) {
            Uri fallbackUri = null;
            String fallbackUrl = null;
            try {
               if (UriUtils.isWebUri(uri)) {
                  lastUrl = urlStr;
                  return false;
               }
               fallbackUri = IntentFactory.toExternalUri(uri);
               fallbackUrl = fallbackUri.toString();
               try {
                  IntentHelper.openUrl(view.getContext(), fallbackUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = fallbackUrl;
               return true;
            } catch (Exception e) {
            }
            // The toast after a failure shows the shortened original for web URIs, the converted
            // URI when conversion succeeded, or else the original; every case returns true.
            if (UriUtils.isWebUri(uri)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            } else if (fallbackUri != null) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
               lastUrl = fallbackUrl;
               return true;
            } else {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = urlStr;
            return true;
         } else {
            // The bundled webkit asset directory is allowed to load in place.
            if ("file:///android_asset/webkit/".equals(urlStr)) {
               return false;
            }
            if ("about:blank".equalsIgnoreCase(urlStr)) {
               // Re-route the previous URL: handled schemes go through routing again, others are reloaded.
               Uri parsedForRedirect = Uri.parse(lastUrl);
               boolean isHandled = false;
               if (parsedForRedirect != null) {
                  String parsedScheme = parsedForRedirect.getScheme();
                  isHandled = "mivorio".equals(parsedScheme)
                          || "tel".equals(parsedScheme)
                          || "mailto".equals(parsedScheme)
                          || "geo".equals(parsedScheme)
                          || "market".equals(parsedScheme)
                          || "vnd.youtube".equals(parsedScheme)
                          || "sms".equals(parsedScheme)
                          || "smsto".equals(parsedScheme);
               }
               // Handled schemes go back through routeUrl, whose branches for them all return
               // true; anything else is loaded directly.
               if (isHandled) {
                  routeUrl(view, parsedForRedirect);
               } else {
                  view.loadUrl(lastUrl);
               }
               return true;
            }
         }
         // All remaining URLs, such as http and https, load in the WebView and become lastUrl.
         lastUrl = urlStr;
         return false;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is blocked outright.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }
         Uri uri = Uri.parse(url);
         // Both overloads share routeUrl; this one parses the string, while the newer one takes
         // the request's Uri.
         return routeUrl(view, uri);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         Uri uri = request.getUrl();
         return routeUrl(view, uri);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         // about:blank, used to blank the page after errors, never replaces currentUrl, so refresh
         // and Retry keep pointing at the failed page.
         if (!url.equals("about:blank")) {
            currentUrl = url;
         }
         loading = true;
         startRefreshAnimation();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         loading = false;
         if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
         }
         // Cookies are flushed after every finished page.
         CookieSyncManager.getInstance().sync();
         // After an error blanks the page, history is cleared, so Back leaves the activity instead
         // of stepping through pages before the error.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         showConnectionError(view, failingUrl);
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         // This overload also reports failures of sub-resources; the currentUrl comparison in
         // showConnectionError filters those out.
         showConnectionError(view, request.getUrl().toString());
      }

      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         // The renderer process is gone; release the WebView.
         if (webView != null) {
            // Nulled so the lifecycle and menu code, which check webView for null, leave it alone
            // afterwards.
            webView.destroy();
            webView = null;
         }
         return true;  // true = app keeps running
      }
   }
}
