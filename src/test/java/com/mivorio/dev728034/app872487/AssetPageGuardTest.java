package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web screen that checks its NAVIGATION_PAGE refuses a page path that climbs out of its asset
 * folder and loads its content page instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetPageGuardTest {

    @Test
    public void pagePathWithDotDotIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website727146.class)
                .putExtra(IntentHelper.NAVIGATION_PAGE, "/../Website652360/index.html");
        Website727146 activity = Robolectric.buildActivity(Website727146.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        assertEquals(activity.getString(R.string.Website727146_webview_content), shadowOf(webView).getLastLoadedUrl());
    }
}
