/*
 * Hands a lookup result to the activity together with the item it was built with. For error code
 * -3 or -1 it records the failed URI in the activity's lastBadHtml.
 */
package com.mivorio.dev728034.app872487;

final class Audio626369LookupListener implements TrackInfoTask.Listener<DownloadResult> {
    Audio626369 activity;
    AudioItem item;
    
    Audio626369LookupListener(Audio626369 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;        
    }
    
    @Override
    public final void onTrackInfo(DownloadResult result) {
        activity.showTrackInfo(item, result);
    }
    
    public final void onLookupError(String uri, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = uri;
        }
    }
}
