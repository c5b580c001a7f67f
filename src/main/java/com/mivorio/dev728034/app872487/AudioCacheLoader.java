package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the audio cache file FILENAME from the app's files folder and registers the map with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it
 * was started with (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(name, load(this, name));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(this, "com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast." + result, intent);
    }

    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(name)) {
            cache.read(in);
        }
        return cache;
    }

    /** Broadcasts the action locally with the extras of the intent that started the service. */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
