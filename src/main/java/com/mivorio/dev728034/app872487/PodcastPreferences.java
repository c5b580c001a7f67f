package com.mivorio.dev728034.app872487;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, in the app's default preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
