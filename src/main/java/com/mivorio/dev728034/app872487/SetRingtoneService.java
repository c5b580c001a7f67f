package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default sound of a RingtoneManager type (RINGTONE_TYPE). The track, a bundled
 * file in the playlist's asset folder (AUDIO_FOLDER) or a remote file, from the audio cache or else
 * from its url, is copied to the shared folder for that type and registered with MediaStore.
 * Broadcasts RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE, locally.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET");
        try {
            File file = copyToSharedFolder(item, folder, type);
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            reply = new Intent("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR");
            reply.putExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE", e.getMessage());
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the track into the shared folder for the type, under the track's own file name. */
    private File copyToSharedFolder(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File shared = Environment.getExternalStoragePublicDirectory(directory);
        if (!shared.isDirectory() && !shared.mkdirs()) {
            throw new IOException("Unable to create " + shared);
        }
        File file = new File(shared, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * A bundled track is read from the asset folder ("audio" and "a.mp3" give "audio/a.mp3"), a
     * remote one from its file in the shared audio cache, or with a plain GET of its url when the
     * cache does not keep it.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isCached(item.uri)) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }
}
