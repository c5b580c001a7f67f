package com.mivorio.dev728034.app872487;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio626381 this$0;

    TrackInfoErrorRunnable(Audio626381 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
