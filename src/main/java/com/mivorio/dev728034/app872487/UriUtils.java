package com.mivorio.dev728034.app872487;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Uri checks and display texts for the web screens.
 */
public class UriUtils {

    /** Longest url that shortenForDisplay leaves whole. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    /**
     * True for the app's own links, mivorio://Screen/page.
     */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for the uris that the WebView loads itself.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme);
    }

    /**
     * The uri with its escaped characters decoded, for messages.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Cuts a long url down to its first MAX_DISPLAY_LENGTH characters and an ellipsis.
     */
    public static String shortenForDisplay(String url) {
        return url.length() <= MAX_DISPLAY_LENGTH ? url : url.substring(0, MAX_DISPLAY_LENGTH) + "\u2026";
    }

    /**
     * A tel: uri with the separators taken out of its number, ready to dial.
     */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
