package com.mivorio.dev728034.app872487;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer: bundled assets under the playlist's folder,
 * files kept in the audio cache, remote files and live streams. Screens bind to it (ServiceBinder)
 * and start it with the play, pause, stop, previous and next actions; it reports its state through
 * local broadcasts and shows a notification while a track plays. The playlist managers reach the
 * running service through the static calls below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION = "com.mivorio.dev728034.app872487.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev728034.app872487.broadcast.";
    private static final String EXTRA = "com.mivorio.dev728034.app872487.extra.";
    private static final String CHANNEL = "audio_player";
    private static final String SHARED_CACHE = "audio_cache.dat";

    // Set while the service runs
    private static volatile AudioService runningService;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile boolean autoPlay;
    private MediaPlayer player;
    // A new service is Preparing: ready for its first track.
    private PlayerState state = PlayerState.Preparing;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;

    /** The track that a play request without a TRACK_INDEX starts. */
    public int trackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", trackIndex);
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not this service's playlist: it is loaded first, and plays once handed over.
                trackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a playlist handed over by a playlist manager starts playing at trackIndex.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    public boolean isPreparingOrPlaying() {
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    /** True while the track comes over the network rather than from a file on the device. */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    /** The position in ms, or -1 while no track is ready. */
    public int getPosition() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 while no track is ready or for a live stream. */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.tracksMatch(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Prepares the playlist's current track; playback starts in onPrepared.
     */
    private void startTrack() {
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedFile = getCachedFile(item.uri);
            streaming = !item.isAsset() && cachedFile == null;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(cachedFile != null ? cachedFile : item.uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * The file that the shared audio cache keeps for the track, or null.
     */
    private static String getCachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        if (cache != null && uri != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track is followed as the playlist's repeat mode says; the end of the playlist
     * with repeat off stops playback.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int finished = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() == finished && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            startTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlayerState.Stopped);
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText)));
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /**
     * The notification while a track plays; it opens the playlist's screen.
     */
    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = new Intent().setClassName(this, playlist.playlistId);
        screen.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A manager has loaded the playlist from its file (on its worker thread): a running service
     * that holds the same playlist takes the loaded one, and a service waiting to play a playlist
     * that it asked for plays it.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            if (service.autoPlay) {
                service.autoPlay = false;
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.setPlaylist(playlist);
                        service.play(service.trackIndex);
                    }
                });
            } else if (playlist.isSamePlaylist(service.getPlaylist())) {
                service.setPlaylist(playlist);
            }
        }
    }

    /**
     * A manager has expanded the playlist; a running service that holds the same playlist takes
     * the expanded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())) {
            service.setPlaylist(playlist);
        }
    }
}
