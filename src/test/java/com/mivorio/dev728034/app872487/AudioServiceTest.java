/*
 * Drives AudioService directly through its start commands, with no screen, while MediaPlayer
 * reports every source as 1000 ms long. Error broadcasts sent with LocalBroadcastManager are
 * gathered into errors in arrival order, so a test can read the message. Each test builds a
 * two-track playlist with playlist() and plays it through play(), which sends the service's own
 * play action and then runs the main looper for 50 ms.
 */
package com.mivorio.dev728034.app872487;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService's rules: the end of the playlist, a track that cannot play, resuming, and a play
 * request for a playlist that the service must load first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of extra keys, completed with names such as TRACK_INDEX and ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.mivorio.dev728034.app872487.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in startService; a new list for each test.
     */
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void startService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.mivorio.dev728034.app872487.broadcast.ERROR"));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, id);
        // The list is tied to the Audio447697 screen through its playlist id.
        builder.playlistId = Audio447697.class.getName();
        // The arrays run in parallel, one entry per track: track 0 is an asset and track 1 a
        // remote URL.
        return builder.addTracks(new String[]{"tone_1.wav", "http://127.0.0.1:8765/a.wav"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"ASSET", "REMOTE"}).build();
    }

    private void play(int index) {
        // Sends a play command with start id 1, then lets the service prepare and start.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void theLastTrackEndingWithRepeatOffStops() {
        service.setPlaylist(playlist("list"));
        play(1);
        assertTrue(service.isPlaying());
        // 1100 ms takes the 1000 ms track past its end; track 1 is the last, so with repeat off
        // the service stops and keeps index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        // Preparing the remote source of track 1 throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/a.wav"), new java.io.IOException("gone"));
        service.setPlaylist(playlist("list"));
        play(1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The first broadcast error names the failing track's title, "Two".
        assertEquals(app.getString(R.string.unable_to_play_track, "Two"), errors.get(0));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItAndThenPlays() throws Exception {
        // The load request goes to the Audio447697 playlist manager with action "load".
        Intent load = new Intent("load", null, app, Audio447697_PlaylistManager.class);
        // No playlist is set yet; the command carries the wanted playlist id and a PendingIntent
        // that loads it.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "com.mivorio.dev728034.app872487.Audio447697")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0))).startCommand(0, 1);
        // The service fires the PendingIntent, which shows up as a started service with the "load"
        // action.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        Playlist loaded = playlist("loaded");
        // Once the loaded list is handed over, the service must take it and play index 1, the
        // track "Two".
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getCurrentItem().title);
    }
}
