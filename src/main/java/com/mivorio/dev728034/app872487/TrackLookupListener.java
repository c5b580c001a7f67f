package com.mivorio.dev728034.app872487;

final class TrackLookupListener implements TrackLookup.LookupListener {
    final Audio626381 this$0;
    final AudioItem val$item;

    TrackLookupListener(Audio626381 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        Audio626381.access$3300(this.this$0, this.val$item, lookupResult);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        // Only these two error statuses keep the returned page
        if (errorStatus == -3 || errorStatus == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
