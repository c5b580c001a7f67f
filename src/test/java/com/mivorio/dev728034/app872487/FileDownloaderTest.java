/*
 * Drives the FileDownloader service through its intents against an in-process HTTP server whose
 * query string picks the reply's size, content type and status. Each test starts the server on a
 * free port in setUp, records the downloader's local broadcasts, builds the service with
 * Robolectric, then idles its worker looper and the main looper before comparing the short action
 * names. The server, its Accept log and the hold latch are static so that SetRingtoneServiceTest
 * can reuse startServer, stopServer, record, drain and actions. stopServer must follow
 * startServer, because it opens the latch that startServer creates.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
 * FileDownloader through its intents, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Prefix of every action and extra name, as in P + "extra.FROM_URI".
     */
    static final String P = "com.mivorio.dev728034.app872487.";
    static final int MB = 1024 * 1024;

    /**
     * One server at a time: startServer replaces it and stopServer stops it.
     */
    static HttpServer server;
    /** Accept headers the server was sent. */
    static final List<String> accepts = new CopyOnWriteArrayList<>();
    /** A reply with "hold" in its query stops after 3 MB until this opens. */
    static CountDownLatch hold;
    /**
     * Filled only when the main looper is idled, because local broadcasts are delivered there.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    File folder;
    String base;

    /**
     * Serves /name?size=N&type=T&status=S: N zero bytes of content type T with status S (200 and
     * audio/mpeg by default).
     */
    static String startServer() throws IOException {
        // Cleared and renewed on each start, because a CountDownLatch cannot be reset once it has
        // opened.
        accepts.clear();
        hold = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back when the base URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The defaults come first and param keeps the last value, so the request's own values
            // win: for "?size=3145728" the size is 3145728, not 0. With no query the string ends
            // in "null", which matches no name and leaves the defaults in place.
            String query = "size=0&type=audio/mpeg&status=200&" + exchange.getRequestURI().getQuery();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            int size = Integer.parseInt(param(query, "size"));
            exchange.getResponseHeaders().set("Content-Type", param(query, "type"));
            // A length of -1 tells HttpServer there is no body, so size 0 sends headers only.
            exchange.sendResponseHeaders(Integer.parseInt(param(query, "status")), size > 0 ? size : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] body = new byte[size];
                // With "hold" the first 3 MB go out at once and the rest waits on the latch, so
                // the 5 MB cancel test leaves the client in the middle of a download.
                int first = query.contains("hold") ? 3 * MB : size;
                out.write(body, 0, first);
                out.flush();
                if (first < size) {
                    // Blocks this server thread until the test or stopServer opens the latch.
                    hold.await();
                    out.write(body, first, size - first);
                }
            } catch (InterruptedException | IOException e) {
                // the client stopped reading
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last value of the query parameter. */
    private static String param(String query, String name) {
        // Returns null when the name is absent; startServer never reaches that case, because its
        // defaults name every key it reads.
        String value = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                value = pair.substring(name.length() + 1);
            }
        }
        return value;
    }

    /** Keeps every local broadcast of the given actions. */
    static void record(List<Intent> into, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    /** Waits until an IntentService has handled its queue, then delivers the main thread's messages. */
    static void drain(Object intentService) {
        // Idling the worker looper, found through IntentService's private mServiceLooper field,
        // runs its queued intents. Only after that does idling the main looper deliver the
        // broadcasts they posted, so the order of the two lines matters.
        shadowOf((Looper) ReflectionHelpers.getField(intentService, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the main thread's messages until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 2000 rounds of roughly 5 ms each, about ten seconds plus idle time.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so "...FileDownloader.broadcast.PROGRESS" becomes
            // "PROGRESS".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Before
    public void setUp() throws IOException {
        base = startServer();
        folder = RuntimeEnvironment.getApplication().getFilesDir();
        record(broadcasts, P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED", P + "FileDownloader.broadcast.CANCELLED",
                P + "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    static void stopServer() {
        // Opening the latch first lets a handler that is blocked in a held reply finish, instead
        // of staying parked while the server stops.
        hold.countDown();
        server.stop(0);
    }

    private ServiceController<FileDownloader> download(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", folder.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // create() then a single start with start id 1 queues the download intent.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsUrlToFolder() throws Exception {
        String url = base + "/track.mp3?size=" + 3 * MB;
        drain(download(url).get());

        // A 3 MB file yields exactly one PROGRESS broadcast, reporting 2 MB of 3 MB.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(broadcasts));
        assertEquals(2 * MB, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(3 * MB, broadcasts.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // The file is named after the last segment of the URL path, without the query.
        File file = new File(folder, "track.mp3");
        assertEquals(file.getAbsolutePath(), broadcasts.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(url, broadcasts.get(2).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(3 * MB, file.length());
        assertEquals("audio/*", accepts.get(0));
    }

    @Test
    public void htmlAnswerAndMissingPageEndInError() throws Exception {
        // text/html is in the unacceptable list, so this reply fails even with status 200 and a
        // body; the 404 request below fails on its status.
        drain(download(base + "/page.mp3?size=10&type=text/html").get());
        drain(download(base + "/gone.mp3?status=404").get());

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions(broadcasts));
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(broadcasts.get(3).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(folder, "page.mp3").exists());
    }

    @Test
    public void cancelOfRunningUrlEndsInCancelled() throws Exception {
        // The bare "hold" parameter makes the server stop after 3 MB of the 5 MB.
        String url = base + "/long.mp3?hold&size=" + 5 * MB;
        ServiceController<FileDownloader> downloader = download(url);
        // Seeing PROGRESS means the download is running and waiting on the held reply.
        await(() -> actions(broadcasts).contains("PROGRESS"));
        // The cancel names the same FROM_URI and goes to the running service instance as start id
        // 2.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url))
                .startCommand(0, 2);
        // Opening the hold lets the held reply continue, so the download is not left blocked on it
        // when the loopers are drained.
        hold.countDown();
        drain(downloader.get());

        List<String> actions = actions(broadcasts);
        assertEquals("CANCELLED", actions.get(actions.size() - 1));
        assertFalse(actions.contains("DOWNLOADED") || actions.contains("ERROR"));
        assertFalse(new File(folder, "long.mp3").exists());
    }

    @Test
    public void missingParametersGiveError() throws Exception {
        // Only FROM_URI is given, without TO_PATH, and the test expects a single ERROR carrying
        // the app's invalid-parameters text, with no DOWNLOADING before it.
        drain(Robolectric.buildService(FileDownloader.class,
                new Intent().putExtra(P + "extra.FROM_URI", "http://127.0.0.1/x.mp3")).create().startCommand(0, 1).get());

        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
