/*
 * Shows the track-info dialog for one audio item without any lookup result. The getting-info
 * dialog is removed and the request is ended. Only the item's title and description are filled in;
 * the other fields are left empty.
 */
package com.mivorio.dev728034.app872487;

final class TrackInfoRunnable implements Runnable {
    final Audio626381 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio626381 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio626381.DIALOG_GETTING_TRACK_INFO);
        this.activity.endTrackInfoRequest();
        // Unlike TrackInfoCallback, prepareDialog runs here before showingTrackInfo is set.
        this.activity.prepareDialog(Audio626381.DIALOG_TRACK_INFO);
        // These fields are filled after prepareDialog has run but before showDialog.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio626381.DIALOG_TRACK_INFO);
    }
}
