package com.mivorio.dev728034.app872487;

final class TrackInfoCallback implements InfoCallback {
    final Audio626381 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio626381 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio626381.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio626381.access$5100(this.this$0);
        // Here showingTrackInfo is set before access$5500 runs.
        this.this$0.showingTrackInfo = true;
        Audio626381.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
