package com.mivorio.dev728034.app872487;

/**
 * Lookup listener for one item. Only error statuses -1 and -3 keep the error text in lastBadHtml;
 * other errors are dropped.
 */
final class Audio627015$16 implements TrackInfoTask.Listener<DownloadResult> {

    final /* synthetic */ Audio627015 this$0;
    final /* synthetic */ AudioItem val$pi;

    Audio627015$16(Audio627015 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$pi = audioitem;
    }

    @Override
    public final void onTrackInfo(DownloadResult lookupresult) {
		this$0.showTrackInfo(val$pi, lookupresult);
    }

    public final void onLookupError(String error, int status) {
		if (status == -3 || status == -1) {
	    	this$0.lastBadHtml = error;
		}
    }
}
