/*
 * Runnable that closes the progress dialogs and fills the activity's track info from the item's
 * title and description only. It then prepares and shows the track info dialog.
 */
package com.mivorio.dev728034.app872487;

final class Audio627015ShowInfoTask implements Runnable {

    final Audio627015 activity;
    final AudioItem item;

    Audio627015ShowInfoTask(Audio627015 activity,
            AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio627015.DIALOG_GETTING_TRACK_INFO_ID);

        activity.dismissLoadingDialog();

        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // No tag data is used on this path, so artist, album, year and shoutcast are set to empty
        // strings.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.prepareTrackInfo();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio627015.DIALOG_TRACK_INFO_ID);
    }
}
