/*
 * Every test runs once per screen class name listed in screens(), and each screen is a
 * MivorioActivity subclass showing a WebView. Most tests open the screen the way a user would: tap
 * its title in the launcher Activity000, take the intent that the tap starts, and build that
 * activity. They then drive the screen through Robolectric's ShadowWebView and the WebViewClient
 * the screen installed. Titles, content URLs and toast texts come from string resources looked up
 * by name, such as screen + "_activity_title", so a screen lacking one fails in string().
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The jobs of every web screen, each screen opened from the launcher as a user opens it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteScreensTest {

    /**
     * The "{0}" name labels each parameterized run with its screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Website652360"},
                {"Website652363"},
                {"Website652364"},
                {"Website652365"},
                {"Website652367"},
                {"Website652368"},
                {"Website652369"},
                {"Website669303"},
                {"Website669503"},
                {"Website669504"},
                {"Website669505"},
                {"Website727146"},
        });
    }

    /**
     * Set once per run from the screens() row, for example "Website652360".
     */
    private final String screen;
    /**
     * The controller and the fields after it are filled only by open(), so every test calls open
     * or openWithPage before touching them.
     */
    private ActivityController<MivorioActivity> controller;
    private MivorioActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    public WebsiteScreensTest(String screen) {
        this.screen = screen;
    }

    private String string(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException, failing the test.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** Taps the screen's title in the launcher and returns the intent that the tap starts. */
    static Intent tapInLauncher(String title) {
        // setupActivity takes the launcher through create, start and resume, so its list is
        // populated before it is searched.
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // Assumes the launcher's list is the first child of the content view; any other layout
        // fails the cast.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        // There is no break, so with duplicate titles the last matching position is the one
        // tapped.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertTrue("launcher lists " + title, position >= 0);
        // The view is null and the id equals the position, which is what the launcher's item click
        // receives.
        list.performItemClick(null, position, position);
        // Pops the intent the tap recorded; if the tap started nothing, this is null and open()
        // fails reading its component.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<MivorioActivity> type = (Class<MivorioActivity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible with the tapped intent.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // The client is read after setup, so it is the one the screen installed during creation.
        client = shadowWebView.getWebViewClient();
    }

    private void openWithPage(String page) throws Exception {
        // Builds the intent directly, not through the launcher, so the navigation extra can be
        // added; the class name is package + "." + screen.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), getClass().getPackage().getName() + "." + screen);
        open(intent.putExtra(IntentHelper.NAVIGATION_PAGE, page));
    }

    @Test
    public void opensFromLauncherWithItsTitleAndContent() throws Exception {
        // Opens through the tapped title, then expects the screen's own title, its content
        // resource as the first loaded URL, and a visible action bar.
        open(tapInLauncher(string(screen + "_activity_title")));
        assertEquals(getClass().getPackage().getName() + "." + screen, activity.getClass().getName());
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        assertEquals(string(screen + "_webview_content"), shadowWebView.getLastLoadedUrl());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // Selecting home must be handled, start the launcher and finish this screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationPageLoadsThatAssetPage() throws Exception {
        openWithPage("/index.html");
        assertEquals("file:///android_asset/" + screen + "/index.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshLoadsTheCurrentPageAgain() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // Reports a page start and then loads about:blank, so the last loaded URL differs; refresh
        // must reload the URL from onPageStarted, not the last one loaded.
        client.onPageStarted(webView, "http://127.0.0.1:1/page.html", null);
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals("http://127.0.0.1:1/page.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void savedStateKeepsTheWindowsAndTheEndReleasesTheWebView() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        android.os.Bundle state = new android.os.Bundle();
        controller.saveInstanceState(state);
        // The "android:viewHierarchyState" bundle holds the saved view states, including the
        // WebView's, so its presence shows the window state was written.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
        // Running the rest of the lifecycle must end with the screen calling destroy on its
        // WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
    }

    @Test
    public void backStepsThroughHistoryAndThenLeaves() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // Two history entries let the WebView go back, so the first back press should call goBack
        // and keep the screen open.
        shadowWebView.pushEntryToHistory("file:///android_asset/a.html");
        shadowWebView.pushEntryToHistory("file:///android_asset/b.html");
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // With no history left, back must not call goBack again (the count stays 1) and must
        // finish the screen instead.
        shadowWebView.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterRendererCrashLeaves() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // A renderer crash with no detail must be reported as handled (true); afterwards back must
        // close the screen.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both down and up are sent, since back handling may run on either event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs anything the key handling posted to the main looper before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void schemeLinksStartTheirAppsOrToast() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // Each row: link, expected action, expected data, toast string name when no app can take
        // it. For example "tel:555-0100" becomes a dial intent for "tel:5550100" with the dashes
        // dropped, and "sms:5550100?body=hi" becomes "smsto:5550100" with the body moved into
        // sms_body.
        String[][] links = {
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100", "dialer_not_available"},
                {"sms:5550100?body=hi", Intent.ACTION_SENDTO, "smsto:5550100", "no_app_found_to_open_url"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "no_email_clients_configured"},
                {"geo:52.1,4.3", Intent.ACTION_VIEW, "geo:52.1,4.3", "no_app_found_to_open_map_location"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
            if (link[0].startsWith("sms")) {
                assertEquals("hi", started.getStringExtra("sms_body"));
            }
        }
        // From here on startActivity throws ActivityNotFoundException when no activity resolves
        // the intent, so each link must fall back to its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            // The return value is not checked here; only the toast text for that link matters.
            client.shouldOverrideUrlLoading(webView, link[0]);
            assertEquals(link[0], string(link[3]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkOpensTheNamedScreenWithItsPage() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // A mivorio link names a screen class by its host and a page by its path: this one opens
        // Website652360 with "/index.html" as the navigation page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website652360/index.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + ".Website652360", started.getComponent().getClassName());
        assertEquals("/index.html", started.getStringExtra(IntentHelper.NAVIGATION_PAGE));

        // An unknown screen name is still consumed (true), and the toast repeats the full URL
        // through failed_to_open_url.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchScreen/index.html"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/index.html"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorBlanksThePageAndRetryLoadsItAgain() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        String url = "http://127.0.0.1:1/missing.html";
        // The error carries the same URL that started, so the screen knows which page failed.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", url);
        // The failed page is replaced with about:blank, and a dialog must be showing.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button retries; after idling, the last loaded URL is the failed one again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadIsHandedToAnAppWithItsType() throws Exception {
        open(tapInLauncher(string(screen + "_activity_title")));
        // Only the URL and the "audio/mpeg" type are checked; the content disposition is empty and
        // the length is 10.
        shadowWebView.getDownloadListener().onDownloadStart("http://127.0.0.1:1/song.mp3", "agent", "", "audio/mpeg", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:1/song.mp3"), started.getData());
        // The started intent carries the download's type alongside its URL, so an app for that
        // type can be chosen.
        assertEquals("audio/mpeg", started.getType());
    }
}
