/*
 * Dismisses the getting-track-info dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev728034.app872487;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio626381 activity;

    TrackInfoErrorRunnable(Audio626381 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio626381.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
