package com.mivorio.dev728034.app872487;

/**
 * Track info callback for one item. A null trackinfo still shows dialog 2, with title and
 * description but blank artist, album and year.
 */
final class Audio627015InfoCallback implements TrackInfoTask.Listener<TagInfo> {

    final Audio627015 activity;
    final AudioItem item;

    Audio627015InfoCallback(Audio627015 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TagInfo trackinfo) {
        // Dialog 3 is removed and the loading dialog dismissed before dialog 2 is shown.
        activity.removeDialog(Audio627015.DIALOG_GETTING_TRACK_INFO_ID);

        activity.dismissLoadingDialog();

        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.getArtist();
            activity.trackInfoAlbum = trackinfo.getAlbum();
            activity.trackInfoYear = trackinfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.prepareTrackInfo();

        activity.showingTrackInfo = true;
        // Runs after the fields are filled and prepareTrackInfo is called; Audio627015ShowInfoTask
        // clears before filling.
        activity.clearTrackInfo();
        activity.showDialog(Audio627015.DIALOG_TRACK_INFO_ID);
    }
}
