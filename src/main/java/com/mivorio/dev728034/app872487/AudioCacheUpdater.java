package com.mivorio.dev728034.app872487;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that finished for a cache other than AudioCacheService's current one
 * (action SET_DOWNLOADED): in the cache AUDIO_CACHE_FILENAME, registered or else read from its
 * file, the item KEY gets its file PATH, the kept flag and DOWNLOADED, and the cache is saved.
 * Broadcasts SAVED or ERROR with the extras it was started with (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                cache = AudioCacheLoader.load(this, name);
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev728034.app872487.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            save(name, cache);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast." + result, intent);
    }
}
