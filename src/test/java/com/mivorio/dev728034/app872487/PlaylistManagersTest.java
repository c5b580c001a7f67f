/*
 * Runs the same tests once per playlist manager service, deriving each screen's name, action
 * prefix and resource names from the class name. A feed server bound to the fixed port 8765 is
 * started lazily by the first @Before, shared by every run and stopped in @AfterClass; it answers
 * any path with a small RSS feed whose enclosures point back at itself. Each test builds the
 * manager with Robolectric, pushes intents straight into onStartCommand, and polls the main looper
 * until the expected local broadcast arrives. The manager's static current playlist is set and
 * read through reflection, and two volatile latches let a test hold a feed reply while it sends
 * more intents.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The four playlist managers' jobs, sent the intents that their screens send, with the podcast
 * feeds served on the app's port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Each run is named after its manager class, for example "Audio447697_PlaylistManager".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audio447697_PlaylistManager.class}, {Audio626369_PlaylistManager.class},
                {Audio626381_PlaylistManager.class}, {Audio627015_PlaylistManager.class},
        });
    }

    /**
     * Extra names are shared by all managers, while actions and broadcasts use the per-screen
     * prefix().
     */
    private static final String EXTRA = "com.mivorio.dev728034.app872487.PlaylistManager.extra.";
    /**
     * Enclosure URLs are built from this base, so the expected URIs in the tests must use it too.
     */
    private static final String FEED_BASE = "http://127.0.0.1:8765/";

    /**
     * Static so that one bound server serves all four parameter runs.
     */
    static HttpServer server;
    /**
     * Null means feeds are answered at once; volatile because the server's threads read what the
     * test thread writes.
     */
    private static volatile CountDownLatch feedRequested;
    private static volatile CountDownLatch feedReleased;

    private final Class<? extends IntentService> manager;
    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Kept in a field so that stopManager unregisters the same instance.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<? extends IntentService> controller;
    /**
     * Incremented before each send, so starts are numbered 1, 2, 3 and so on.
     */
    private int startId;

    public PlaylistManagersTest(Class<? extends IntentService> manager) {
        this.manager = manager;
        // "Audio447697_PlaylistManager" gives "Audio447697".
        this.screen = manager.getSimpleName().replace("_PlaylistManager", "");
    }

    /**
     * Each feed lists two episodes and an item without audio; held while a test holds it. Started
     * from the sandbox, not in a @BeforeClass, which the parameterised runner also runs outside.
     */
    static void serveFeeds() throws Exception {
        // Other builds on this machine may hold the app's port for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                // A bind failure is retried every 200 ms; after 601 waits, about two minutes, the
                // BindException is rethrown.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            // For "/Audio447697/feed" the split gives "", "Audio447697" and "feed", so index 1 is
            // the screen.
            String screen = exchange.getRequestURI().getPath().split("/")[1];
            // When a test holds feeds, this signals that the request arrived and then waits up to
            // 30 seconds for release, so a stuck test cannot block the server thread indefinitely.
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    feedReleased.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Builds two items with audio/wav enclosures episode_1.wav and episode_2.wav under
            // this server, then a "Notes" item with no enclosure, which expansion must drop.
            StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
            for (int n = 1; n <= 2; n++) {
                feed.append("<item><title>Episode ").append(n).append("</title><description>Part ").append(n)
                        .append("</description><enclosure url=\"").append(FEED_BASE).append(screen)
                        .append("/episode_").append(n).append(".wav\" type=\"audio/wav\"/></item>");
            }
            byte[] body = feed.append("<item><title>Notes</title></item></channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        // The null check covers a class whose setup never bound the server; clearing the field
        // lets the next class bind again.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Before
    public void startManager() throws Exception {
        // Started here rather than in a static setup, as the comment on serveFeeds explains.
        if (server == null) {
            serveFeeds();
        }
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created here; each test sends its intents through send.
        controller = Robolectric.buildService(manager).create();
    }

    @After
    public void stopManager() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String prefix() {
        return "com.mivorio.dev728034.app872487." + screen + ".PlaylistManager.";
    }

    private int array(String name) {
        // Looks up a name such as "Audio447697_track_files" among the array resources;
        // getIdentifier returns 0 when no such resource exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private Intent request(String action) {
        Intent intent = new Intent(prefix() + "action." + action, null, app, manager);
        // The playlist file lives in the app's files folder under this name, which is where the
        // stale-file test reads it from.
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    /** The screen's load with the one-day limit. */
    private Intent load() {
        // 86400000 ms is 24 hours; the stale-file test dates its file one minute past that.
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    private Intent expand() {
        // SAVE_AFTER_EXPANDING makes a successful EXPAND be followed by PLAYLIST_SAVED.
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist that a screen hands the manager before EXPAND. */
    private Playlist seed() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistName = screen + "/playlist_1";
        builder.syncMode = Playlist.SyncMode.AUTOMATIC;
        builder.playlistId = "com.mivorio.dev728034.app872487." + screen;
        return builder.build();
    }

    /**
     * Takes the first declared method with that name, whatever its parameters, and invokes it with
     * a null target, so it suits only static methods that have no overloads.
     */
    private Object callStatic(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void send(Intent intent) {
        // Calls onStartCommand on the service instance directly with a fresh start id, bypassing
        // the controller's intent.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** The next broadcast of that name, delivered on the main looper. */
    private Intent await(String broadcast) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each round so pending local
        // broadcasts arrive.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
                    // The match is removed, so a later wait for the same name needs a new
                    // broadcast; returning at once means the list is not changed while it is still
                    // being iterated.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no " + broadcast + ", got " + broadcasts);
        return null;
    }

    private String awaitStatus(String broadcast) throws InterruptedException {
        return await(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        // A running AudioService holds the seed, so the test can check that the service is handed
        // the new playlist objects.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist seed = seed();
        audio.get().setPlaylist(seed);
        assertTrue(Playlist.hasExpandableTracks(app, array("types"), array("files")));
        // The manager expands its current playlist, so that playlist must be set before EXPAND.
        callStatic("setCurrentPlaylist", seed);
        send(expand());
        assertEquals(seed.id, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await("PLAYLIST_SAVED");

        // The podcast entry (the last) became the feed's episodes that have audio.
        Playlist expanded = (Playlist) callStatic("getCurrentPlaylist");
        // With files [a, b, feed], the podcast entry is replaced by episode_1 and episode_2 is
        // appended, giving [a, b, episode_1, episode_2]; the Notes item adds nothing.
        List<String> expected = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(array("files"))));
        expected.set(expected.size() - 1, FEED_BASE + screen + "/episode_1.wav");
        expected.add(FEED_BASE + screen + "/episode_2.wav");
        assertEquals(expected, uris(expanded));
        AudioItem episode = expanded.getItem(expected.size() - 1);
        assertEquals("Episode 2", episode.title);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        assertEquals(seed.id, expanded.id);
        // The running service held the same playlist, so it took the expanded one.
        assertSame(expanded, audio.get().getPlaylist());

        // A current index set before SAVE shows whether LOAD restores it.
        expanded.setCurrentIndex(2);
        send(request("SAVE"));
        await("PLAYLIST_SAVED");
        // Clearing it makes the loaded playlist come from the saved file rather than from memory.
        callStatic("setCurrentPlaylist", (Object) null);
        // Audio447697's manager names its factory newLoadIntent; the other managers use
        // createLoadIntent.
        send((Intent) callStatic(screen.equals("Audio447697") ? "newLoadIntent" : "createLoadIntent", app, screen + "_playlist.json"));
        assertEquals(screen + "_playlist.json", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        Playlist loaded = (Playlist) callStatic("getCurrentPlaylist");
        assertNotSame(expanded, loaded);
        assertEquals(expected, uris(loaded));
        assertEquals("Episode 2", loaded.getItem(expected.size() - 1).title);
        assertEquals(2, loaded.getCurrentIndex());
        // The running service held the same playlist, so it took the loaded one.
        assertSame(loaded, audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void loadAndExpandReportWhyNothingCameBack() throws Exception {
        // Nothing has been saved yet in this test, so LOAD reports NOT_FOUND.
        send(load());
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));

        callStatic("setCurrentPlaylist", seed());
        send(request("SAVE"));
        await("PLAYLIST_SAVED");
        File file = new File(app.getFilesDir(), screen + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (FileWriter out = new FileWriter(file)) {
            // The timestamp is moved 24 hours and one minute back, one minute beyond the load's
            // MAX_AGE_MILLISECS.
            out.write(json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L).toString());
        }
        send(load());
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
        // A file that does not parse gives ERROR_LOADING, still under PLAYLIST_NOT_LOADED.
        Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        send(load());
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));

        // The empty name replaces the one that request() put, and this failure arrives as ERROR
        // rather than PLAYLIST_NOT_LOADED.
        send(load().putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));

        // Without a current playlist, EXPAND has nothing to work on and ends in ERROR_EXPANDING.
        callStatic("setCurrentPlaylist", (Object) null);
        send(expand());
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelEndsTheRunningExpandAndTheLoadBehindIt() throws Exception {
        // The release latch is set before the request latch, because the feed handler waits on
        // feedReleased as soon as it sees feedRequested is non-null.
        feedReleased = new CountDownLatch(1);
        feedRequested = new CountDownLatch(1);
        try {
            callStatic("setCurrentPlaylist", seed());
            send(expand());
            // Returns once the expand is blocked inside the feed request.
            assertTrue(feedRequested.await(20, TimeUnit.SECONDS));
            // The LOAD queues behind the running EXPAND, and CANCEL must end both: first the
            // expand, then the waiting load.
            send(load());
            send(request("CANCEL"));
            assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
            assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        } finally {
            // Nulling the request latch before the release keeps later feed requests from
            // blocking, and the release frees the held handler even when an assertion has failed.
            feedRequested = null;
            feedReleased.countDown();
        }
    }
}
