/*
 * Tests AudioCacheService end to end. Each test binds one instance through bind and sends it
 * commands through the same controller. settle then runs every service that was queued, which is
 * what moves downloads, saves and loads forward. Every local broadcast of the cache's actions is
 * collected in order, and tests check the action names or the last extras. The static
 * cacheRegistry is cleared before each test, and again mid-test where a new process is simulated.
 */
package com.mivorio.dev728034.app872487;

import static com.mivorio.dev728034.app872487.FileDownloaderTest.P;
import static com.mivorio.dev728034.app872487.FileDownloaderTest.actions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService through its intents and its binder as the Audio screens use them, with the
 * services it starts run in turn, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by FileDownloaderTest.record in the order the broadcasts arrive; tests read the last
     * entry for the latest outcome.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set by bind; command and destroy act on this instance.
     */
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    String url;

    @Before
    public void setUp() throws IOException {
        // The downloaded file is expected to be 1000 bytes, the size named in the query.
        url = FileDownloaderTest.startServer() + "/track.mp3?size=1000";
        // a fresh process: no cache is registered
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Subscribes to every cache broadcast so tests can check which ones were sent.
        FileDownloaderTest.record(broadcasts, P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next setUp starts its own server.
        FileDownloaderTest.stopServer();
    }

    /** Creates the service and binds it as a screen does. */
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder holds the service only weakly; the controller keeps it alive, so get()
        // returns it.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    private void command(String action, String extra, String value) {
        // The action and extra names are built from the shared prefix P, and each command goes to
        // the already created instance.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
    }

    /** Runs every service that was started, and what their broadcasts start, to the end. */
    @SuppressWarnings("unchecked")
    private void settle() throws ClassNotFoundException {
        // Each call takes one intent off the queue, so intents that are started while the loop
        // runs are still handled before it ends.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            // Each service is created fresh from the queued intent, given one start command, and
            // passed to FileDownloaderTest.drain.
            FileDownloaderTest.drain(Robolectric.buildService(type, next).create().startCommand(0, 1).get());
        }
    }

    /** The shared cache selected through the binder, and the track downloaded into it. */
    private void downloadTrack() throws ClassNotFoundException {
        service = bind();
        service.selectCache("audio_cache.dat");
        // Runs what the selection started before the download command arrives.
        settle();
        command("DOWNLOAD", "FROM_URI", url);
        settle();
    }

    @Test
    public void downloadFetchesTrackIntoCacheAndSavesIt() throws Exception {
        downloadTrack();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getCachedFilePath(item.fileName));
        // The cached file is found both by its file name and by the track url, in the cache
        // directory.
        assertEquals(file.getPath(), service.getCachedFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(1000, file.length());
        assertTrue(actions(broadcasts).containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        // Reading the file back from disk shows that the save was written.
        assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached(url));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        downloadTrack();
        // Not settled: the test expects no service to have been started at all.
        command("DOWNLOAD", "FROM_URI", url);

        assertEquals("ALREADY_IN_CACHE", actions(broadcasts).get(broadcasts.size() - 1));
        // A track already in the cache goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing downloads, so the download notification does not come back.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void itemsTrackedBeforeTheFirstSelectionAreKept() throws Exception {
        service = bind();
        // A download can start before any cache is selected, and the later selection keeps the
        // item.
        assertTrue(service.startDownload(url));
        service.selectCache("audio_cache.dat");
        settle();

        assertTrue(service.getCacheItem(url).cached);
        // Its receivers would otherwise stay in the shared LocalBroadcastManager.
        controller.destroy();
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        downloadTrack();
        File file = new File(service.getCachedFilePath(url));
        command("DELETE", "FROM_URI", url);
        // Deletion ends off the test thread, so the test waits for its broadcast.
        FileDownloaderTest.await(() -> actions(broadcasts).contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).cached);
        // TO_PATH names the deleted file.
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteEndingAfterCacheSwitchClearsItsOwnCache() throws Exception {
        downloadTrack();
        assertTrue(service.deleteCachedFile(url));
        // The switch comes while the delete is still running.
        service.selectCache("Audio626381_cache.dat");
        FileDownloaderTest.await(() -> actions(broadcasts).contains("DELETED"));

        // The delete is applied to the cache it began in.
        assertFalse(AudioCacheService.getCache("audio_cache.dat").isCached(url));
    }

    @Test
    public void cacheSavedByOneInstanceIsLoadedByTheNext() throws Exception {
        downloadTrack();
        // Saves the cache under a file name of a screen.
        command("SAVE_CACHE", "FILENAME", "Audio447697_cache.dat");
        settle();
        controller.destroy();
        settle();
        // Simulates a new process before a second instance starts.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);

        service = bind();
        command("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        settle();
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(url));
        service.selectCache("audio_cache.dat");
        // Merging deletes the screen's file, so the test waits until that file is gone.
        service.loadAndMergeFile("Audio447697_cache.dat");
        settle();
        File screenFile = app.getFileStreamPath("Audio447697_cache.dat");
        FileDownloaderTest.await(() -> !screenFile.exists());

        // The last broadcast names the file that was merged.
        assertEquals("Audio447697_cache.dat", broadcasts.get(broadcasts.size() - 1).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).cached);
    }

    @Test
    public void aResetProgressIsSavedWhenTheServiceEnds() throws Exception {
        downloadTrack();
        // 1500 is saved here, and the later reset to 0 must win.
        service.setItemProgressAndStatus(url, 1500, CacheItem.CacheState.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        settle();
        // Robolectric's clock stands still: the reset comes a moment after the save, as on a device.
        android.os.SystemClock.sleep(1);
        service.setItemProgress(url, 0);
        controller.destroy();
        settle();
        // A progress of 0 after reloading shows that destroy saved again after the reset.
        assertEquals(0, AudioCacheLoader.load(app, "audio_cache.dat").getItem(url).progress);
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsRecordedInItsOwnCache() throws Exception {
        service = bind();
        service.selectCache("Audio626381_cache.dat");
        settle();
        // The download starts while Audio626381_cache.dat is selected.
        assertTrue(service.startDownload(url));
        service.selectCache("audio_cache.dat");
        settle();

        // The finished download is recorded in that cache's file, not in the one now selected.
        assertTrue(AudioCacheLoader.load(app, "Audio626381_cache.dat").isCached(url));
        assertFalse(service.containsItem(url));
        assertTrue(actions(broadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void offlineDownloadIsRefused() {
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service = bind();

        // Refused: false is returned, no service is started and no foreground notification is
        // shown.
        assertFalse(service.startDownload(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }
}
