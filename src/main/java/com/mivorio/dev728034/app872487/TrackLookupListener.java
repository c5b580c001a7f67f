package com.mivorio.dev728034.app872487;

final class TrackLookupListener implements TrackInfoTask.Listener<DownloadResult> {
    final Audio626381 this$0;
    final AudioItem val$item;

    TrackLookupListener(Audio626381 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(DownloadResult lookupResult) {
        this.this$0.showTrackInfo(this.val$item, lookupResult);
    }

    public final void onError(String html, int errorStatus) {
        // Only these two error statuses keep the returned page
        if (errorStatus == -3 || errorStatus == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
