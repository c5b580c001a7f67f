package com.mivorio.dev728034.app872487;

/**
 * Shows dialog 2 with only the item's title and description and every other field blank.
 */
final class Audio627015$18 implements Runnable {

    final /* synthetic */ Audio627015 this$0;
    final /* synthetic */ AudioItem val$pi;

    Audio627015$18(Audio627015 this$0,
            AudioItem audioitem) {
        this.this$0 = this$0;
        val$pi = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        this$0.dismissLoadingDialog();

        // Cleared before the fields are set, so the values assigned below are the ones
        // prepareTrackInfo sees.
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$pi.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$pi.description;

        this$0.prepareTrackInfo();

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
