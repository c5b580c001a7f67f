/*
 * Runs each of four audio screens through the same user-level checks: a screen is opened from the
 * launcher, driven with taps, menu items and context-menu entries, and then both its views and the
 * AudioService it binds are inspected. Services are built on first use and cached per class, so
 * the binder handed to the screen, the start commands forwarded by settle and the checks made
 * through audio() all reach one instance. settle is the single pump: it passes queued start
 * intents to those services and runs the paused main looper in 20 ms steps until a condition holds
 * or 20 seconds pass. The feed server and its statistics page are kept static on
 * PlaylistManagersTest, shared by every test and stopped after the last one.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every audio screen, opened from the launcher as a user opens it. The services that
 * the screen starts and binds run in the test; the podcast feeds are served on the app's port, and
 * MediaPlayer plays every source as a track of TRACK_MILLIS.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Each name is a screen activity's simple class name in this package, and it also prefixes
     * resource names such as screen + "_activity_title" and screen + "_track_titles", so a new
     * screen needs those resources too.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio447697"}, {"Audio626369"}, {"Audio626381"}, {"Audio627015"},
        });
    }

    /**
     * The MediaPlayer shadow reports this as every source's duration; tests compare it with the
     * shown total time and idle the looper past a track's end with TRACK_MILLIS + 100, that is
     * 4100 ms.
     */
    static final int TRACK_MILLIS = 4000;
    /**
     * Body of the /7.html page, read by the request handler; null makes the handler answer 404
     * with no body.
     */
    private static volatile String statistics;

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use by service() and destroyed in
     * closeScreen after each test.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each command that settle forwards, so the first onStartCommand gets 1 and no
     * two commands share an id.
     */
    private int startId;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreensTest(String screen) {
        this.screen = screen;
    }

    @AfterClass
    public static void stopServing() {
        PlaylistManagersTest.stopServing();
    }

    @Before
    public void openScreen() throws Exception {
        // The server is static and outlives single tests and parameter runs, so the feeds and the
        // /7.html context are set up once; a second createContext on the same path would be
        // refused.
        if (PlaylistManagersTest.server == null) {
            PlaylistManagersTest.serveFeeds();
            // The live streams' server answers its statistics page, or 404.
            PlaylistManagersTest.server.createContext("/7.html", exchange -> {
                byte[] body = statistics == null ? new byte[0] : statistics.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                // A length of -1 tells the exchange that no body follows, which the empty 404
                // needs; for the 200 the length must equal the bytes written below.
                exchange.sendResponseHeaders(statistics == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        // Every data source prepares as a track of TRACK_MILLIS, whatever its path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
        // A bind to AudioService returns the binder of the cached instance that audio() returns,
        // so what the screen changes is seen by the assertions; this has to happen before open,
        // whose setup() binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // AudioCacheService is matched by intent rather than by component, so only a bind with
        // that exact intent gets its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // The launcher entry is found by the screen's title string, and the Intent it returns
        // names the class that open loads.
        open(WebsiteScreensTest.tapInLauncher(string(screen + "_activity_title")));
    }

    @After
    public void closeScreen() {
        // The activity is torn down before the services, so its own teardown still finds them
        // alive.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    private void open(Intent intent) throws Exception {
        // The class is loaded from the intent's component, so the intent must be explicit.
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Each call removes one queued entry, so the empty loop drains what setup started and
        // later calls see only what a test causes.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // Only what the screen starts is looked at.
        }
        // Rows appear only once the playlist reaches the adapter, so open returns after at least
        // one row is laid out.
        settle(() -> recycler().getChildCount() > 0);
    }

    private String string(String name) {
        // The name depends on the screen parameter, so the id is found at run time; an unknown
        // name yields id 0, which getString rejects with Resources.NotFoundException.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    private <S extends Service> S service(Class<S> type) {
        // computeIfAbsent runs create() only for the first request of a class; later calls return
        // that same instance.
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create()).get();
    }

    private AudioService audio() {
        return service(AudioService.class);
    }

    /**
     * Hands the services the intents that the app started, and lets the main looper run, until
     * the condition holds.
     */
    private void settle(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit rather than looper time, because feed loads and track-info lookups
        // finish on real threads.
        long end = System.currentTimeMillis() + 20000;
        // As a do-while the body runs at least once, so settle(() -> true) is exactly one pump
        // step, which click and others use after an action.
        do {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists the screen's bind intents too; they start nothing.
                if (next.filterEquals(new Intent(app, AudioCacheService.class))
                        || String.valueOf(next.getAction()).endsWith(".audio.action.START")) {
                    continue;
                }
                // Any other start goes to the cached instance of the named class, with the next
                // startId.
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(next, 0, ++startId);
            }
            // Delayed messages and the shadow clock advance 20 ms per round, so playback positions
            // and posted updates move on as rounds pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short real sleep gives background threads time to post their results to the main
            // looper before the next round.
            Thread.sleep(5);
        } while (!condition.call());
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        // A row that is off screen has no view holder, so the list is scrolled and laid out before
        // the holder is read.
        recycler().scrollToPosition(position);
        settle(() -> recycler().findViewHolderForAdapterPosition(position) != null);
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // One pump step lets the started service commands and posted view updates land before the
        // caller asserts.
        settle(() -> true);
    }

    private void playRow(final int position) throws Exception {
        row(position).performClick();
        // Waits until the service plays the tapped index; the following step lets the screen take
        // in the new state.
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == position);
        settle(() -> true);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() throws Exception {
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        // The podcast entry, last, becomes its two episodes.
        assertEquals(titles.length + 1, recycler().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) recycler().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Since the last title becomes two episodes, the first episode sits at titles.length - 1:
        // with 5 titles there are 6 rows and rows 4 and 5 are the episodes.
        assertEquals("Episode 1", ((AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(titles.length - 1)).title);

        playRow(1);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(TimeFormatter.format(TRACK_MILLIS), text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The activated state marks the row of the playing track.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() throws Exception {
        playRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called as a drag would call it, with fromUser true; 2500 ms is expected
        // to read "0:02", whole seconds only.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        assertEquals("0:02", text(R.id.time_current));
        // The seek reaches the service after the call, so the position is waited for rather than
        // read at once.
        settle(() -> audio().getPosition() >= 2500);

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        View time = activity.findViewById(R.id.time_current);
        boolean visible = time.getVisibility() == View.VISIBLE;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The visibility before and after 500 ms of looper time must differ, so the blink has to
        // flip within that interval.
        assertEquals(!visible, time.getVisibility() == View.VISIBLE);

        click(R.id.play);
        settle(() -> audio().isPlaying());
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        // Play on the paused track resumes where it was paused.
        assertTrue(audio().getPosition() >= 2500);
        click(R.id.next);
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);
        click(R.id.prev);
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0);
    }

    @Test
    public void shuffleAndRepeatChangeAndAreKept() throws Exception {
        playRow(0);
        click(R.id.indicator_shuffle);
        // Each indicator tap both announces the new mode in a toast and sets it on the service.
        assertEquals(string("audio_shuffle_is_on"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(string("repeating_current_song"), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // The activity is destroyed and created again, so the checked menu items below have to be
        // rebuilt by the new instance.
        controller.recreate();
        activity = controller.get();
        settle(() -> recycler().getChildCount() > 0);
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checks see the state it applies, not the
        // state the menu had when it was inflated.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareStopAndRefresh() throws Exception {
        playRow(0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is listening_to filled with the title now shown.
        assertEquals(activity.getString(R.string.listening_to, text(R.id.track_title)), share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        settle(() -> audio().getPlayerState() == AudioService.PlayerState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view is expanded at once and collapsed when the reload ends,
        // which settle waits for.
        assertTrue(refresh.isActionViewExpanded());
        settle(() -> !refresh.isActionViewExpanded());
    }

    @Test
    public void autoPlayTrackPlaysOnceBoundAndStateSurvivesRecreation() throws Exception {
        // The service is paused on another list, which every screen's auto-play may replace.
        playRow(0);
        click(R.id.pause);
        // A different playlist with id "other" replaces the screen's list on the paused service,
        // so the auto-play below has to swap the screen's list back in.
        audio().setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        // The old screen's list is kept to check it after that screen is destroyed.
        RecyclerView closed = recycler();
        reopenWithAutoPlayTrack(1);
        // The destroyed screen's list let go of its adapter.
        assertNull(closed.getAdapter());

        controller.recreate();
        activity = controller.get();
        // The title is waited for as well, since it is filled in after the rows.
        settle(() -> recycler().getChildCount() > 0 && text(R.id.track_title).length() > 0);
        assertEquals(audio().getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    private void reopenWithAutoPlayTrack(int track) throws Exception {
        // The current screen is destroyed first, so only one screen is open when the new one
        // binds.
        controller.pause().stop().destroy();
        // The class name is the test's package plus the screen name, so each parameter must be a
        // class in that package.
        Intent launch = new Intent().setClassName(app, getClass().getPackage().getName() + "." + screen);
        open(launch.putExtra("AutoPlayTrack", track));
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == track);
    }

    @Test
    public void autoPlayTrackPlaysOnANewService() throws Exception {
        // Here nothing has been played on the service that openScreen set up, and auto-play must
        // still start track 1.
        reopenWithAutoPlayTrack(1);
    }

    @Test
    public void prevAndNextWithNothingPlayingOnlyMoveTheMarkedRow() throws Exception {
        // No row is marked at first: the first next marks row 0.
        click(R.id.next);
        // The second next moves the mark from row 0 to row 1.
        click(R.id.next);
        assertTrue(row(1).isActivated());
        // Moving the mark loads nothing into the service.
        assertNull(audio().getCurrentItem());
        // Play then starts the marked row, index 1.
        click(R.id.play);
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        settle(() -> audio().isStopped());
        // With the service stopped, prev only moves the mark back to row 0 and starts nothing.
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertTrue(audio().isStopped());
    }

    @Test
    public void theNowPlayingNotificationOpensTheScreen() throws Exception {
        // The last row is a podcast episode: the playlist is the one that the manager expanded.
        playRow(recycler().getAdapter().getItemCount() - 1);
        // The foreground notification's content intent must open this same screen's activity
        // class.
        android.app.Notification notification = shadowOf(audio()).getLastForegroundNotification();
        assertEquals(activity.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() throws Exception {
        // Repeat-all is chosen before playing, so the end of track 0 leads to track 1.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        playRow(0);
        // 4100 ms of looper time takes track 0 past its 4000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        settle(() -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        // With repeat-single, the end of track 1 restarts track 1, so the index stays 1 and the
        // position starts over, never past TRACK_MILLIS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        settle(() -> audio().isPlaying());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        assertFalse(audio().getPosition() > TRACK_MILLIS);
        assertNotNull(audio().getCurrentItem());
    }

    /** Chooses the entry of a row's context menu, as a long press and a tap do. */
    private void chooseFromContextMenu(int position, int label) throws Exception {
        // A long press opens the context menu as a dialog whose entries are compared by their
        // text.
        row(position).performLongClick();
        android.widget.ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (activity.getString(label).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                settle(() -> true);
                return;
            }
        }
        // Reached only when no entry's text equals the label.
        fail("no " + activity.getString(label));
    }

    /** The text that the shown track-info dialog gives a field. */
    private String infoText(int id) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null while no dialog is shown or the field is absent, which lets settle conditions
        // wait for the dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsABundledTracksTags() throws Exception {
        // Assets are told apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Track 0 is opened from the assets under audio/, and the DataSource is built from it as
        // the retriever will see it, so the tags below attach to that key.
        AssetFileDescriptor asset = app.getAssets().openFd("audio/" + audio().getPlaylist().getUri(0));
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        AudioItem item = audio().getPlaylist().getItem(0);
        if (screen.equals("Audio626369") || screen.equals("Audio626381")) {
            // These screens' dialogs leave the tags out: the track's own title and description.
            settle(() -> item.description.equals(infoText(R.id.description_text)));
        } else {
            // The lookup finishes after the tap, so the artist is waited for before the year is
            // read.
            settle(() -> "The Band".equals(infoText(R.id.artist_text)));
            assertEquals("1999", infoText(R.id.year_text));
        }
        // Every screen shows the track's title in the title field.
        assertEquals(item.title, infoText(R.id.title_text));
    }

    @Test
    public void trackInfoPendingWhenTheScreenIsRecreatedIsShownAfterwards() throws Exception {
        // The item is read before recreation so the check below does not depend on the new screen.
        AudioItem item = audio().getPlaylist().getItem(0);
        // The first lookup never runs, so it is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The lookup is handed to the executor that drops it, so its result never arrives.
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        // The real pool is back before recreation, so the lookup that the new screen makes runs.
        ShadowPausedAsyncTask.overrideExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        controller.recreate();
        activity = controller.get();
        // Robolectric keeps managed dialogs out of the saved state, so the progress dialog is
        // restored here as Android restores it: before the playlist has arrived.
        activity.showDialog(3);
        // The recreated screen must finish the pending lookup and show the title.
        settle(() -> item.title.equals(infoText(R.id.title_text)));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatisticsUnlessItsServerFails() throws Exception {
        // Index of the first live stream in the playlist.
        int live = liveRow();
        // From the checks below: fields 1 and 5 fill the listener count (3 and 7), field 6 the
        // bitrate (128), and the rest, comma included, is the title "Song, live".
        statistics = "<html><body>3,1,9,50,7,128,Song, live</body></html>";
        chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        settle(() -> infoText(R.id.shoutcast_text) != null);
        String stats = infoText(R.id.shoutcast_text);
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertTrue(infoText(R.id.title_text).endsWith("Song, live"));

        // From now on the page answers 404.
        statistics = null;
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a dialog only when it creates it, so the shown one is dropped.
        activity.removeDialog(2);
        chooseFromContextMenu(live, R.string.audio_context_menu_track_info);
        // Both fields are waited for, since the dialog may appear before the lookup result.
        settle(() -> infoText(R.id.title_text) != null && infoText(R.id.shoutcast_text) != null);
        assertEquals(audio().getPlaylist().getItem(live).title, infoText(R.id.title_text));
        // When the server fails, the statistics field is empty rather than absent, and the title
        // is the playlist's.
        assertEquals("", infoText(R.id.shoutcast_text));
    }

    private int liveRow() {
        Playlist playlist = audio().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type.isLive()) {
                return i;
            }
        }
        // Thrown when no track in the playlist is live.
        throw new AssertionError("no live stream");
    }

    @Test
    public void setAsNotificationSoundAfterSettingsAndPermission() throws Exception {
        // The media authority gets no provider, so the insert that setting a sound makes is
        // recorded by the shadow resolver for the check at the end.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With writing settings refused, the screen first sends the user to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        // The settings screen is started for a result, so it is read from the for-result list.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Writing settings is allowed and then the result comes back, after which the screen asks
        // for the storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Denied: nothing is set.
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial is answered with one pump step, and the notification sound must stay unset.
        settle(() -> true);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Granted: the track becomes the notification sound.
        shadowOf(app).grantPermissions(storage);
        // With storage granted, choosing the entry again sets the sound without another permission
        // request.
        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        java.util.List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last recorded insert's data path ends with the asset name of track 0.
        assertTrue(inserts.get(inserts.size() - 1).getContentValues().getAsString(android.provider.MediaStore.MediaColumns.DATA)
                .endsWith("/" + audio().getPlaylist().getUri(0)));

        // A live stream is refused.
        chooseFromContextMenu(liveRow(), R.string.audio_context_menu_alarm_sound);
        // The refusal names the alarm sound in the unable_to_set_live_stream message.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
