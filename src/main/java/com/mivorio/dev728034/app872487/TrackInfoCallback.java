package com.mivorio.dev728034.app872487;

final class TrackInfoCallback implements TrackInfoTask.Listener<TagInfo> {
    final Audio626381 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio626381 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TagInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.getArtist();
            this.this$0.trackInfoAlbum = trackInfo.getAlbum();
            this.this$0.trackInfoYear = trackInfo.getYear();
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        // Here showingTrackInfo is set before prepareDialog runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareDialog(2);
        this.this$0.showDialog(2);
    }
}
