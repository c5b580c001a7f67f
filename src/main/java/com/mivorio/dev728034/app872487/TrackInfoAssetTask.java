package com.mivorio.dev728034.app872487;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled audio file. Gives null when the file cannot be read.
 */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TagInfo> {

    public TrackInfoAssetTask(TrackInfoTask.Listener<TagInfo> listener) {
        super(listener);
    }

    @Override
    protected TagInfo doInBackground(AssetFileDescriptor... files) {
        return TagInfo.read(files[0]);
    }
}
