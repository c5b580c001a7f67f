package com.mivorio.dev728034.app872487;

import android.content.Context;

import java.util.Arrays;

/**
 * Numbers the app's screens by their place in the launcher's list.
 */
public class ActivityIdHelper {

    /**
     * The screen's place in R.array.activity_000_screens, or -1 if it is not listed.
     */
    public static int getActivityId(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(context.getClass().getName());
    }

    /**
     * The title of the screen at that place in the launcher's list, or the app's name.
     */
    public static String getActivityName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
    }
}
