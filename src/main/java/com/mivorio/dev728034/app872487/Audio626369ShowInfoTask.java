/*
 * Closes the getting-track-info dialog and shows the track-info dialog filled only from the item's
 * title and description. Artist, album, year and shoutcast are left blank, and the dialog is
 * refreshed before these fields are set.
 */
package com.mivorio.dev728034.app872487;

final class Audio626369ShowInfoTask implements Runnable {
    Audio626369 activity;
    AudioItem item;
    
    Audio626369ShowInfoTask(Audio626369 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio626369.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.refreshTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio626369.DIALOG_TRACK_INFO);
    }
}
