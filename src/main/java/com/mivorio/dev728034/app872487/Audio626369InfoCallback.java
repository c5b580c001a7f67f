package com.mivorio.dev728034.app872487;

/**
 * Fills the activity's track-info fields and shows the track-info dialog. A null trackInfo leaves
 * artist, album and year blank. Title and description always come from the item.
 */
final class Audio626369InfoCallback implements TrackInfoTask.Listener<TagInfo> {
    Audio626369 activity;
    AudioItem item;
    
    Audio626369InfoCallback(Audio626369 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TagInfo trackInfo) {
        activity.removeDialog(Audio626369.DIALOG_GETTING_TRACK_INFO);
        // Clears earlier values first, so nothing from a previous track survives the fields not
        // set below.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(Audio626369.DIALOG_TRACK_INFO);
    }
}
