package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache that AudioCacheService registered under FILENAME to that file in the
 * app's files folder. Started with startForegroundService, so it shows a quiet notification on
 * AudioCacheService's channel while it runs. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
        String result = "SAVED";
        try {
            save(name, AudioCacheService.getCache(name));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast." + result, intent);
    }

    void save(String name, AudioCacheMap cache) throws IOException {
        try (OutputStream out = openFileOutput(name, MODE_PRIVATE)) {
            cache.write(out);
        }
    }
}
