/*
 * Receives tag info for one audio item and fills the activity's track-info fields from it, then
 * shows the track-info dialog. Artist, album and year become empty strings when the tag info is
 * null. Title and description always come from the item, not from the tags.
 */
package com.mivorio.dev728034.app872487;

final class TrackInfoCallback implements TrackInfoTask.Listener<TagInfo> {
    final Audio626381 activity;
    final AudioItem item;

    TrackInfoCallback(Audio626381 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TagInfo trackInfo) {
        // The getting-info dialog is removed before the track-info dialog is shown.
        this.activity.removeDialog(Audio626381.DIALOG_GETTING_TRACK_INFO);
        this.activity.endTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Tag info supplies no shoutcast text, so this field is cleared on every call.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Here showingTrackInfo is set before prepareDialog runs.
        this.activity.showingTrackInfo = true;
        this.activity.prepareDialog(Audio626381.DIALOG_TRACK_INFO);
        this.activity.showDialog(Audio626381.DIALOG_TRACK_INFO);
    }
}
