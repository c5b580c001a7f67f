/*
 * Runnable that removes the getting-track-info dialog and shows a long toast with the
 * unable-to-get-track-info message on the activity.
 */
package com.mivorio.dev728034.app872487;

import android.widget.Toast;

final class Audio627015ToastTask implements Runnable {

    final Audio627015 activity;

    Audio627015ToastTask(Audio627015 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio627015.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
