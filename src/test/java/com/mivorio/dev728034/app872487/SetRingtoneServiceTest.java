/*
 * Starts SetRingtoneService with an AudioItem, a folder name and a RingtoneManager type, drains it
 * with FileDownloaderTest's helpers, then checks the RINGTONE_SET or ERROR broadcasts, the copied
 * file, the MediaStore insert and the default sound. Remote tracks are served by
 * FileDownloaderTest's local server. Once that server has stopped, a track registered in the audio
 * cache is taken from the cache instead.
 */
package com.mivorio.dev728034.app872487;

import static com.mivorio.dev728034.app872487.FileDownloaderTest.P;
import static com.mivorio.dev728034.app872487.FileDownloaderTest.actions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * SetRingtoneService as the Audio screens start it: the track is copied to the shared folder for
 * its sound type, registered with MediaStore and made the default sound of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Clears the static registry so that a cache registered by an earlier test cannot supply a
        // file here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // The app targets API 28, whose MediaStore takes file paths; Robolectric's media provider
        // is the later one that refuses them, so the resolver only records the rows here.
        ShadowContentResolver.registerProviderInternal("media", null);
        FileDownloaderTest.record(broadcasts, P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Drains both loopers, so the broadcasts are already recorded when set returns.
        FileDownloaderTest.drain(Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get());
    }

    /** The row last inserted into MediaStore; its uri is the one the insert answered. */
    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Read from the shadow's record of inserts, where the newest comes last.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void remoteTrackIsSetFromItsServerOrTheAudioCache() throws Exception {
        String base = FileDownloaderTest.startServer();
        // size=5 makes the server send five zero bytes.
        String url = base + "/episode_1.wav?size=5";
        AudioItem item = new AudioItem(url, "Episode", "", AudioItem.TrackType.REMOTE);
        try {
            set(new AudioItem(base + "/gone.wav?status=404", "Gone", "", AudioItem.TrackType.REMOTE), "audio", RingtoneManager.TYPE_ALARM);
            set(item, "audio", RingtoneManager.TYPE_ALARM);
        } finally {
            FileDownloaderTest.stopServer();
        }
        assertEquals(Arrays.asList("ERROR", "RINGTONE_SET"), actions(broadcasts));
        // An alarm goes to the public Alarms folder, under the last segment of the URL path.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "episode_1.wav");
        assertArrayEquals(new byte[5], Files.readAllBytes(copy.toPath()));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm must be a row under the MediaStore content URI for the copy's path;
        // the appended "/" requires a row part after that URI.
        assertTrue(String.valueOf(alarm), alarm.toString().startsWith(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()) + "/"));

        // A cache entry for the same URL, pointing at a three-byte file and marked as cached, is
        // registered under "audio_cache.dat" so the service can find it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        File cached = new File(cache.createPath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        cache.setPath(url, cached.getPath());
        cache.setCached(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        set(item, "audio", RingtoneManager.TYPE_ALARM);

        // The server is gone: the file comes from the cache.
        assertEquals(Arrays.asList("ERROR", "RINGTONE_SET", "RINGTONE_SET"), actions(broadcasts));
        // The copy now holds the cached bytes, not the five zeros from the server.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void missingBundledFileSendsError() {
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "audio", RingtoneManager.TYPE_RINGTONE);

        // A bundled ASSET file that does not exist yields a single ERROR that names it, and no
        // default ringtone is set.
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
