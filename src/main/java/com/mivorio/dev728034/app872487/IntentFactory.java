package com.mivorio.dev728034.app872487;

import android.net.Uri;

/**
 * Makes the uris that the web screens hand to other apps.
 */
public class IntentFactory {

    /**
     * Returns the uri to start the other app with, its scheme in lower case. The code is unused.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * Returns the uri that opens a link outside the app, its scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
