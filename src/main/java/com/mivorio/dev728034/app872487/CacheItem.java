package com.mivorio.dev728034.app872487;

/**
 * One track of the audio cache: its state, whether its file is kept in the cache, the file's name
 * in the cache directory and the stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /** A blank item, for a key that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
