package com.mivorio.dev728034.app872487;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the screens and apps that the web screens' links name.
 */
public class IntentHelper {

    public static final String NAVIGATION_PAGE = "com.mivorio.dev728034.app872487.NAVIGATION_PAGE";

    /**
     * Opens an app link, mivorio://Screen/page: starts the screen of that name with the page (the
     * path, from its "/") in the NAVIGATION_PAGE extra. Returns false if the app has no such screen.
     */
    public static boolean openUri(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        if (!MivorioActivity.isDeclared(activity, intent)) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && !page.isEmpty()) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Views the url in another app. Throws ActivityNotFoundException if none takes it.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The intent that writes a message to the number of an sms: or smsto: uri, with the text of its
     * body parameter.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String[] parts = uri.getSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", parts[0], null));
        if (parts.length > 1) {
            String body = new Uri.Builder().encodedQuery(parts[1]).build().getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
