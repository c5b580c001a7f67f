package com.mivorio.dev728034.app872487;

final class TrackInfoRunnable implements Runnable {
    final Audio626381 this$0;
    final AudioItem val$item;

    TrackInfoRunnable(Audio626381 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as TrackInfoCallback with no track info.
        this.this$0.removeDialog(3);
        this.this$0.endTrackInfoRequest();
        // Unlike TrackInfoCallback, prepareDialog runs here before showingTrackInfo is set.
        this.this$0.prepareDialog(2);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
