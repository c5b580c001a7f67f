/*
 * Runs two track-info tasks to their end and checks what each one reports to its listener. A
 * stream task is pointed at a loopback HTTP server whose only context is "/7.html". That handler
 * answers with whatever status, type and body the reply field holds when the request arrives, so
 * one server serves several pages within a test, and pages without the expected data must yield
 * null. Remote file tags come from Robolectric's MediaMetadataRetriever shadow, registered per URL
 * data source, and a registered exception stands for an unreadable file.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info tasks as the Audio screens run them: a live stream's server page that holds no
 * statistics, and the tags of remote files.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Set only by startServer, so it stays null in tests that never start one, which is why
     * tearDown checks it.
     */
    HttpServer server;
    /** Each answer of the server: status, content type, body. */
    String[] reply;

    /** Runs the task to its end and gives what its listener was told. */
    @SafeVarargs
    static <P, R> List<R> run(Function<TrackInfoTask.Listener<R>, TrackInfoTask<P, R>> task, P... params) throws Exception {
        List<R> results = new ArrayList<>();
        // The listener is the list's add method, so every result the task reports is appended to
        // results.
        AsyncTask<P, Void, R> started = task.apply(results::add).execute(params);
        // get only waits for the background work, up to ten seconds; work the AsyncTask hands to
        // the main thread is still queued on the paused main looper.
        started.get(10, TimeUnit.SECONDS);
        // Idling runs those queued main-thread messages, so a listener call made from
        // onPostExecute reaches the list before the size check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report is required: a task that never calls its listener, or calls it twice,
        // fails here.
        assertEquals(1, results.size());
        return results;
    }

    /** Gives the file the tags: key, value, key, value ... */
    static void tag(DataSource file, Object... tags) {
        // Steps through key/value pairs: four pairs give i = 0, 2, 4, 6. An odd count throws at
        // tags[i + 1], and a key that is not an Integer fails the cast.
        for (int i = 0; i < tags.length; i += 2) {
            ShadowMediaMetadataRetriever.addMetadata(file, (Integer) tags[i], (String) tags[i + 1]);
        }
    }

    String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The reply is read per request, not when the context is created, so tests may assign
            // reply after startServer returns.
            byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply[1]);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned stream URL points at the server root with the ";stream.mp3" suffix, not at
        // "/7.html" itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void otherPagesGiveNoStatistics() throws Exception {
        String stream = startServer();
        reply = new String[]{"200", "text/html", "<html><body>Welcome, listener</body></html>"};
        assertNull(run(Downloads::new, stream).get(0));
        reply = new String[]{"200", "text/html", "<html><body>a,1,2,3,4,5,title</body></html>"};
        assertNull(run(Downloads::new, stream).get(0));
    }

    @Test
    public void remoteFileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        // No server is started for this URL; the tags are looked up by the shadow through its data
        // source.
        String url = "http://127.0.0.1:8765/episode_1.mp3";
        tag(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TagInfo tags = run(RemoteTrackInfoTask::new, url).get(0);
        assertEquals("Episode", tags.getTitle());
        assertEquals("Artist", tags.getArtist());
        assertEquals("Album", tags.getAlbum());
        assertEquals("1999", tags.getYear());

        String broken = "http://127.0.0.1:8765/broken.mp3";
        // Registering an exception makes the shadow retriever throw when given this source, and
        // the task must then report null rather than fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        assertNull(run(RemoteTrackInfoTask::new, broken).get(0));
    }
}
