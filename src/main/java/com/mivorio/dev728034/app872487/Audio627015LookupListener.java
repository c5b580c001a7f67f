/*
 * Receives a lookup result for one item and passes it, together with that item, to
 * activity.showTrackInfo. On a lookup error with status -3 or -1, it keeps the error text in
 * lastBadHtml.
 */
package com.mivorio.dev728034.app872487;

final class Audio627015LookupListener implements TrackInfoTask.Listener<DownloadResult> {

    final Audio627015 activity;
    final AudioItem item;

    Audio627015LookupListener(Audio627015 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(DownloadResult lookupresult) {
		activity.showTrackInfo(item, lookupresult);
    }

    public final void onLookupError(String error, int status) {
		// Any other error status is ignored and leaves lastBadHtml as it was.
		if (status == -3 || status == -1) {
	    	activity.lastBadHtml = error;
		}
    }
}
