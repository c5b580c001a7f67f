package com.mivorio.dev728034.app872487;

/**
 * The offline cache of the audio tracks, as AudioCacheService offers it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached track.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
