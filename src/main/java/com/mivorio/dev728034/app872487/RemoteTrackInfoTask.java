package com.mivorio.dev728034.app872487;

/**
 * Reads the tags of an audio file on the web from its url. Gives null when the file cannot be
 * read.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TagInfo> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener<TagInfo> listener) {
        super(listener);
    }

    @Override
    protected TagInfo doInBackground(String... urls) {
        return TagInfo.read(urls[0]);
    }
}
