/*
 * Stand-in for the ad service, which is not part of this app. It loads no ad and leaves the
 * holder empty.
 */
package com.mivorio.dev728034.app872487;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout holder, AdConfig.AdSize size) {
        holder.removeAllViews();
    }

    /** Reloads the ads of a screen that comes back; there are none. */
    public static void refresh() {
    }
}
