package com.mivorio.dev728034.app872487;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and tells the user that track info could not be obtained.
 */
final class Audio626369ToastTask implements Runnable {
    Audio626369 activity;
    
    Audio626369ToastTask(Audio626369 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio626369.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
