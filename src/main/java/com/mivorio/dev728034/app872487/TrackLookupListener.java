/*
 * Passes a successful lookup result for one item to the activity's showTrackInfo. On error it
 * keeps the returned page in lastBadHtml for some statuses.
 */
package com.mivorio.dev728034.app872487;

final class TrackLookupListener implements TrackInfoTask.Listener<DownloadResult> {
    final Audio626381 activity;
    final AudioItem item;

    TrackLookupListener(Audio626381 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(DownloadResult lookupResult) {
        this.activity.showTrackInfo(this.item, lookupResult);
    }

    /**
     * Any other status leaves lastBadHtml unchanged.
     */
    public final void onError(String html, int errorStatus) {
        // Only these two error statuses keep the returned page
        if (errorStatus == -3 || errorStatus == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
