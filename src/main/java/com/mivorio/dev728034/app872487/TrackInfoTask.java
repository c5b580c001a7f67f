package com.mivorio.dev728034.app872487;

import android.os.AsyncTask;

/**
 * A track-info lookup for the track-info dialog, run off the main thread. The result goes to the
 * listener on the main thread; null means the lookup failed. A cancelled task tells it nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener<Result> {
        void onTrackInfo(Result result);
    }

    private final TrackInfoTask.Listener<Result> listener;

    protected TrackInfoTask(TrackInfoTask.Listener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Result result) {
        listener.onTrackInfo(result);
    }
}
