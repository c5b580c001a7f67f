package com.mivorio.dev728034.app872487;

/**
 * Track info callback for val$pi. A null trackinfo still shows dialog 2, with title and
 * description but blank artist, album and year.
 */
final class Audio627015$17 implements TrackInfoTask.Listener<TagInfo> {

    final /* synthetic */ Audio627015 this$0;
    final /* synthetic */ AudioItem val$pi;

    Audio627015$17(Audio627015 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$pi = audioitem;
    }

    @Override
    public final void onTrackInfo(TagInfo trackinfo) {
        // Dialog 3 is removed and the loading dialog dismissed before dialog 2 is shown.
        this$0.removeDialog(3);

        this$0.dismissLoadingDialog();

        this$0.trackInfoTitle = val$pi.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.getArtist();
            this$0.trackInfoAlbum = trackinfo.getAlbum();
            this$0.trackInfoYear = trackinfo.getYear();
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$pi.description;

        this$0.prepareTrackInfo();

        this$0.showingTrackInfo = true;
        // Runs after the fields are filled and prepareTrackInfo is called; Audio627015$18 clears
        // before filling.
        this$0.clearTrackInfo();
        this$0.showDialog(2);
    }
}
