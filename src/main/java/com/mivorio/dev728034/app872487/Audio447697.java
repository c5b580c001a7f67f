/*
 * Shows a playlist of audio tracks with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloads and cached files. onStart
 * binds both services and registers three local broadcast receivers, and onStop undoes all of it,
 * so the service fields may be null whenever the activity is not started. The playlist is either
 * built directly from resource arrays or, when those arrays hold expandable tracks, comes back
 * from the Audio447697_PlaylistManager service as a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast, with the playlist itself passed through that class's static current playlist. Shuffle
 * and repeat modes are stored in a named preferences file and read back ahead of any playlist
 * field. Row context menus lead either to a two-dialog track info flow fed by background tasks, or
 * to setting a track as ringtone, notification or alarm sound after write-settings and storage
 * permission steps.
 */
package com.mivorio.dev728034.app872487;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport and mode buttons, and the PlaylistAdapter item
 * and context listeners, so the adapter built in refreshPlaylistAdapter reports row taps and
 * context menus straight back to this activity.
 */
public class Audio447697 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each id, and the activity re-shows a managed dialog
     * after recreation, which runs its preparation again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even while the title view is missing; it is saved
     * across recreation, and several branches compare it with the no_track string to decide
     * whether a real title is on screen.
     */
    private String statusText;
    /**
     * Taken from the service binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected leaves it set, so code checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service; CacheSyncTask and the download, cancel, progress and delete menu
     * actions call it directly when it is set, and several of them fall back to startService
     * intents when it is not.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info layout, inflated when DIALOG_TRACK_INFO is created; onPrepareDialog
     * writes the fields into it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, kept as fields so they survive recreation through the
     * saved instance state and can be redrawn in onPrepareDialog; trackInfoScrollY is the vertical
     * offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set when the context menu asks for track info and cleared
     * once a result or a failure arrives, so a non-null value saved in the bundle means a fetch
     * was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, kept so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced no result; isNewHtml compares against it
     * so the same uri is not looked up again, and its dialog opens with empty stream data instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list contains expandable tracks; then the playlist comes from
     * the manager service, the refresh action is offered and the playlist is saved to file in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while the playlist is expanding; null when
     * the menu has not been created yet or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshButton call made before the menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may swap in the service's instance when both
     * describe the same playlist, after which index and player state are shared with the service.
     */
    private Playlist playlist;
    private AudioCacheApi queuedTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is filled from ActivityIdHelper in onCreate; the share actions pass it to
     * ActivityIdHelper.getActivityName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a dialog, the system settings screen or a permission prompt; -1
     * in either field means nothing is pending, and every outcome resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial tints for the controls; applyThemeColors replaces them when a text color is given or
     * the toolbar theme attribute resolves.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding marks a bindService call whose
     * connection has not arrived yet. onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching handlers
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies to the elapsed-time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, the main thread, so
     * runnables posted from fetch callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when onCreate ran, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is played once the
     * service connects or the adapter is refreshed, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it redraws the controls, reconciles the two
     * playlists, resumes the paused blink and consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the null checks below cover
            // an empty reference.
            Audio447697.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio447697.this.serviceBound = true;
            // Redraws seek bar, times and title now that the service can be queried; onStart ran
            // the same method before the connection existed.
            Audio447697.this.refreshPlaybackUi();
            if (Audio447697.this.audioService != null && Audio447697.this.isPlayingCurrentPlaylist() && Audio447697.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio447697.this.startBlink();
            }
            // Three cases: the service holds the same playlist, so this activity adopts the
            // service's instance; the service holds no playlist or an empty one, so this one is
            // handed over; or it holds a different playlist, which is left untouched.
            if (Audio447697.this.playlist != null && Audio447697.this.audioService != null) {
                Playlist svcPl = Audio447697.this.audioService.getPlaylist();
                if (svcPl != null && svcPl.size() != 0) {
                    if (Audio447697.this.playlist.isSamePlaylist(svcPl)) {
                        // Sharing one instance lets index and player state changes made by the
                        // service show up in this list.
                        Audio447697.this.playlist = svcPl;
                        Audio447697.this.audioService.trackIndex = 0;
                        Audio447697.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio447697.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPl);
                        }
                    }
                } else {
                    Audio447697.this.audioService.setPlaylist(Audio447697.this.playlist);
                    Audio447697.this.audioService.trackIndex = 0;
                    Audio447697.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes precedence over autoPlayFirst; both end
                // up cleared, so a later reconnect does not start playback again.
                if (Audio447697.this.autoPlayTrack >= 0) {
                    Audio447697.this.playTrackAt(Audio447697.this.autoPlayTrack);
                    Audio447697.this.autoPlayTrack = -1;
                    Audio447697.this.autoPlayFirst = false;
                } else if (Audio447697.this.autoPlayFirst) {
                    Audio447697.this.playTrackAt(0);
                    Audio447697.this.autoPlayFirst = false;
                }
            }
            // Both mode buttons are redrawn from the preferences-first getters whichever branch
            // ran above.
            Audio447697.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio447697.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once bound, the service is pointed at the audio_cache.dat
     * cache and this activity's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio447697.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio447697.this.cacheServiceBound = true;
            Audio447697.this.audioCacheService.selectCache("audio_cache.dat");
            Audio447697.this.audioCacheService.loadAndMergeFile("Audio447697_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio447697.this.cacheServiceBound = false;
            Audio447697.this.queuedTask = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and invisible; startBlink runs it
     * while paused, and resetStatusBlink stops it and leaves the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio447697.this.currentTimeView != null) {
                // View.INVISIBLE keeps the label's space so the layout does not shift while
                // blinking.
                Audio447697.this.currentTimeView.setVisibility(Audio447697.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio447697.this.blinkVisible = !Audio447697.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and elapsed time. It reposts itself
     * only while the service reports playing, so the loop ends on pause or stop and
     * refreshPlaybackUi has to start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio447697.this.audioService != null && Audio447697.this.seekBar != null) {
                int position = Audio447697.this.audioService.getPosition();
                // -1 means the position is unknown; the label then reads 0:00, and ProgressBar
                // clamps the negative progress to its minimum.
                if (position != -1) {
                    Audio447697.this.seekBar.setProgress(position);
                    Audio447697.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio447697.this.seekBar.setProgress(position);
                    Audio447697.this.setCurrentTimeText("0:00");
                }
                if (Audio447697.this.audioService.isPlaying()) {
                    Audio447697.this.seekBar.postDelayed(Audio447697.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Receives the manager service's broadcasts: a loaded or expanded playlist replaces this one
     * and is synced into the player, a failed load triggers an expansion from resources, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares against the old
                // playlist: true when the service is bound and either holds no playlist or holds
                // the same one. Example: with the service holding another screen's playlist the
                // result is false and the service keeps its list.
                boolean attachToService = !(Audio447697.this.audioService == null || (Audio447697.this.audioService.getPlaylist() != null && !Audio447697.this.audioService.getPlaylist().isSamePlaylist(Audio447697.this.playlist)));
                // Modes are read before the swap, and since the getters consult preferences first,
                // the loaded playlist takes the user's saved modes rather than whatever it was
                // stored with.
                Playlist.RepeatMode repeatMode = Audio447697.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio447697.this.getShuffleMode();
                // The manager hands the playlist over through a static accessor rather than
                // through the intent extras.
                Playlist loaded = Audio447697_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio447697.this.playlist = loaded;
                    Audio447697.this.playlist.repeatMode = repeatMode;
                    Audio447697.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track and player state when
                    // the service holds this playlist.
                    Audio447697.this.syncServicePlaylist(Audio447697.this.playlist);
                    Audio447697.this.refreshPlaylistAdapter();
                    Audio447697.this.updateModeIndicators();
                    // Writes the loaded playlist back through the manager service's SAVE action.
                    Audio447697.this.savePlaylistToFile();
                    if (attachToService) {
                        Audio447697.this.audioService.setPlaylist(Audio447697.this.playlist);
                        Audio447697.this.audioService.trackIndex = 0;
                    }
                    Audio447697.this.refreshPlaybackUi();
                    // Resumes the paused blink when the newly loaded playlist is the one paused in
                    // the service.
                    if (Audio447697.this.audioService != null && Audio447697.this.isPlayingCurrentPlaylist() && Audio447697.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio447697.this.startBlink();
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so one is built by expanding the resource track
                // list; the answer comes back as PLAYLIST_EXPANDED.
                Audio447697.this.expandPlaylist();
            } else if ("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without the explicit save, because the
                // expand request already asked the manager to save after expanding.
                boolean attachToService = !(Audio447697.this.audioService == null || (Audio447697.this.audioService.getPlaylist() != null && !Audio447697.this.audioService.getPlaylist().isSamePlaylist(Audio447697.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio447697.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio447697.this.getShuffleMode();
                Playlist expanded = Audio447697_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio447697.this.playlist = expanded;
                    Audio447697.this.playlist.repeatMode = repeatMode;
                    Audio447697.this.playlist.shuffleMode = shuffleMode;
                    Audio447697.this.syncServicePlaylist(Audio447697.this.playlist);
                    Audio447697.this.refreshPlaylistAdapter();
                    Audio447697.this.updateModeIndicators();
                    if (attachToService) {
                        Audio447697.this.audioService.setPlaylist(Audio447697.this.playlist);
                        Audio447697.this.audioService.trackIndex = 0;
                    }
                }
                // The refresh progress is collapsed even when no playlist came back.
                Audio447697.this.hideRefreshButton();
            } else if (!"com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here; the STATUS extra names a LoadStatus constant,
                // and LoadStatus.valueOf throws IllegalArgumentException for any other name.
                String status = intent.getStringExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio447697.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev728034.app872487.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-item flags and
     * states with the files on disk, the connectivity checks and the player state. doInBackground
     * returns whether anything changed, and onPostExecute then redraws the list. The activity
     * field has to be assigned before execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio447697 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both checks are read once per run, so every item in the pass sees the same
                // connectivity.
                boolean wifiAvailable = ConnectivityUtils.isWifiConnected();
                boolean mobileAllowed = ConnectivityUtils.isOnline();
                if (this.activity.audioService != null) {
                    boolean sameAsPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // The playing item is taken from the service only when the service plays this
                    // playlist; otherwise every row is compared against AudioItem.empty().
                    AudioItem playingItem = sameAsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            String source = item.uri;
                            boolean isSamePlayingItem = item.isSameTrack(playingItem);
                            if (this.activity.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(source);
                                // A flagged item keeps its flag only while wifi is connected and
                                // its cached file exists; otherwise the flag is cleared. Example:
                                // flagged, wifi off, file present: the flag is cleared and changed
                                // becomes true.
                                if (cacheItem.cached) {
                                    if (!(wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when online, except live items
                                // and items that are not downloadable.
                                if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsPlaying || !isSamePlayingItem)) {
                                    this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets a state that mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; when the service is
                            // neither, the item is left as it is and the loop moves on.
                            if (sameAsPlaying && isSamePlayingItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file flags are reconciled,
                    // using the same wifi and file rules as above.
                    int count = this.activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); n++) {
                        AudioItem item = this.activity.playlist.getItem(n);
                        if (item != null) {
                            String source = item.uri;
                            if (this.activity.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(source);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean is the changed flag returned by doInBackground.
            Boolean updated = (Boolean) result;
            // A cancelled task or a missing list leaves the rows as they are.
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives player broadcasts from AudioService. Every broadcast is dropped while the service
     * holds a playlist other than this one, so another screen's playback does not change this
     * screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio447697.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.STATE");
                intent.getIntExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is starting: show its title, switch to the pause button, stop
                    // blinking and zero the seek bar and elapsed time.
                    case Preparing:
                        if (Audio447697.this.audioService != null) {
                            Audio447697.this.setTitleText(Audio447697.this.audioService.getNowPlayingText());
                        }
                        Audio447697.this.updatePlayPauseButtons(true);
                        Audio447697.this.resetStatusBlink();
                        if (Audio447697.this.seekBar != null) {
                            Audio447697.this.seekBar.setProgress(0);
                        }
                        Audio447697.this.setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows no_track, so that text survives
                    // a stop.
                    case Stopped:
                        Audio447697.this.resetSeekBar();
                        Audio447697.this.updatePlayPauseButtons(false);
                        Audio447697.this.resetStatusBlink();
                        if (Audio447697.this.statusText != null && !Audio447697.this.statusText.equals(Audio447697.this.getString(R.string.no_track))) {
                            Audio447697.this.setTitleText("");
                        }
                        break;
                    // refreshPlaybackUi reads duration and position and restarts the once-a-second
                    // progress polling.
                    case Playing:
                        Audio447697.this.refreshPlaybackUi();
                        Audio447697.this.updatePlayPauseButtons(true);
                        Audio447697.this.resetStatusBlink();
                        break;
                    // The play button comes back and the elapsed time blinks until playback
                    // resumes or stops.
                    case Paused:
                        Audio447697.this.updatePlayPauseButtons(false);
                        Audio447697.this.startBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change; recyclerView is dereferenced
                // without a null check, so it must exist from onCreate on.
                RecyclerView.Adapter adapter = Audio447697.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio447697.this.seekBar != null) {
                    // Position pushed by the service, shown on the bar and formatted by
                    // TimeFormatter for the elapsed-time label.
                    int position = intent.getIntExtra("com.mivorio.dev728034.app872487.extra.SEEK_POSITION", 0);
                    Audio447697.this.seekBar.setProgress(position);
                    Audio447697.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A real text arriving while the
                // service is stopped becomes blank unless the title already reads no_track,
                // matching what the Stopped state does.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio447697.this.audioService != null && Audio447697.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio447697.this.statusText != null && !Audio447697.this.statusText.equals(Audio447697.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio447697.this.getString(R.string.no_track);
                }
                Audio447697.this.setTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev728034.app872487.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered but falls through without handling; an ERROR
                // broadcast shows its message in the title area when it carries one.
                String errorText = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio447697.this.setTitleText(errorText);
                }
            }
        }
    }

    /**
     * Builds share text for an item: the title, followed by artist, album and year in parentheses
     * joined by commas, then the uri when hasWebUri holds. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999); with no title only a non-empty uri is used. The
     * result is always passed through the listening_to format, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (!(title == null || title.length() <= 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is non-empty, so
                // a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        // A single space separates the title part from the uri.
                        title = title + " ";
                    }
                    nowPlayingText = title + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The views are looked up lazily, and the calls do nothing while the controls layout is
     * absent; onStop drops some cached views, so they are found again after a restart.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the value saved on rotation matches
     * what should be shown.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinking and forces the elapsed time visible, since the blinker may have stopped while
     * the label was hidden.
     */
    private void resetStatusBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time, looking the bar up first if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode buttons from the preferences-first getters.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing with this playlist in the service. With
        // View.GONE, exactly one of the two buttons fills the slot.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies the layout for the superclass to inflate; it must contain the recycler that
     * onCreate dereferences.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with the toolbar's palette colors; -1 means no color, in which case the controls keep
     * their background and applyThemeColors falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Picks the active tint from the given text color or, for -1, from the toolbar theme's
     * readable text color, then derives a muted inactive tint from the same theme. Transport
     * buttons and time labels get the active tint, while shuffle and repeat start inactive until
     * updateShuffleIndicator and updateRepeatIndicator recolor them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor != -1) {
            this.activeColor = textColor;
        } else {
            int styleRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleRef != 0) {
                this.activeColor = ThemeUtils.readableTextColor(ThemeUtils.getThemeStyle(this, styleRef));
            }
        }
        // Without a toolbar theme the inactive tint equals the active one.
        this.inactiveColor = this.activeColor;
        int styleRef2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleRef2 != 0) {
            this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeStyle(this, styleRef2), this.activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView previousImage = (ImageView) findViewById(R.id.prev);
        if (previousImage != null) {
            previousImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it active; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it when SHUFFLE is chosen, then to the
     * service's playlist, redraws the button, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist svcPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // hasSameItems reports a difference from it.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean contentChanged = this.playlist == null || !svcPlaylist.hasSameItems(this.playlist);
                if (contentChanged) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the named preferences file; getShuffleMode reads this key
        // first, so it takes priority over the mode held by any playlist.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * ALL_TRACKS the plain icon tinted active; the setColorFilter call after the switch is the
     * tint that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to this playlist, redraws the button, stores it under
     * REPEAT_MODE and shows the optional toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast so repeated mode taps update a single message instead of creating one per
     * tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * loadSavedShuffleMode returns SEQUENTIAL when nothing is stored and null only when getPrefs
     * returns null, so the playlist and service fallbacks apply just in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in this named file. List position and player state go to
        // getPreferences(MODE_PRIVATE) instead.
        return getSharedPreferences("com.mivorio.dev728034.app872487.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Lower-cases the literal and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts SetRingtoneService for the item at itemIndex with ringtoneType 1 for ringtone, 2 for
     * notification sound or 4 for alarm sound, the values getSetTypeLabel accepts. Each failed
     * precondition shows a long toast instead: storage not mounted, no playlist, bad index, a live
     * stream, or a ringtone request on a device without phone service.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams are refused, with the label of the requested type in the
                        // message.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's audio folder and the type;
                        // its outcome comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the request, then either asks for storage permission, after a rationale dialog
     * when the system says one should be shown, or sets the sound at once. The menu type doubles
     * as the permission request code, and type 3 maps to service type 4 both here and in
     * onRequestPermissionsResult. Example: alarm on row 5 stores 3 and 5, requests with code 3,
     * and a grant calls setRingtoneOrSound(5, 4).
     */
    private void checkPermissionThenSet(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio447697.this.pendingRingtoneType = -1;
                                Audio447697.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields stay set so onRequestPermissionsResult can
                                // finish the request.
                                ActivityCompat.requestPermissions(Audio447697.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio447697.this.pendingRingtoneType);
                                return;
                            default:
                                Audio447697.this.pendingRingtoneType = -1;
                                Audio447697.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio447697.this.pendingRingtoneType = -1;
                        Audio447697.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly, with the menu type as request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setRingtoneOrSound(itemIndex, 1);
                break;
            case 2:
                setRingtoneOrSound(itemIndex, 2);
                break;
            case 3:
                setRingtoneOrSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Permission was already granted, so the request is complete.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps a SetRingtoneService type to its label; 3 is not a service type and throws, as does any
     * unknown value.
     */
    private String getSetTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio447697_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates the controls stub, wires every button to onClick, sets up the list, restores
     * dialog, title and refresh state after recreation, then obtains the playlist: built from
     * resources at once, requested from the manager service, or left to an operation already
     * running there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio447697_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated root keep the id given in the music_controls
            // layout instead of receiving a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler is dereferenced without a null check, so the layout must contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            // ActivityIdHelper supplies the id later used for the share fallback name.
            this.themeColor = ActivityIdHelper.getActivityId(this);
        }
        if (savedInstanceState != null) {
            // restoringTrackInfo starts as whether the info dialog was showing and also becomes
            // true when a fetch was still pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service connects.
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is idle this decides the source: expandable tracks mean a load from
        // file, anything else is built here from the resource arrays.
        if (!Audio447697_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio447697_track_types, R.array.Audio447697_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is one day, or 0 when the track info dialog is showing or being
                // restored.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Built from the track file, title, description and type arrays, with the saved
                // modes and this class's name as playlist id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistName = "Audio447697/playlist_3";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio447697_track_files, R.array.Audio447697_track_titles, R.array.Audio447697_track_descriptions, R.array.Audio447697_track_types);
                expander.syncMode = Playlist.SyncMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. On a fresh start the expandable flags are recomputed; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio447697_track_types, R.array.Audio447697_track_files);
            }
            if (Audio447697_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes the tints come from the theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as the
     * maximum age; the reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist. Example: from onCreate the value is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent service = new Intent("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.action.LOAD", null, this, Audio447697_PlaylistManager.class);
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio447697_playlist.json");
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * With the menu present the refresh item's action view is expanded now; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears any deferred request, so a later menu creation does not expand the item.
     */
    private void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index in this activity's private preferences; onPause and the refresh action call it.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
            // row is fully visible, and position 0 is stored then.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences is this activity's private file, which restoreListPosition reads
            // back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * stored row. With a bound service, a pending AutoPlayTrack is played if the service is
     * preparing or is paused on a different playlist, and it is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio447697));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameMediaPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: AutoPlayTrack 2 while the service is paused on another screen's list
                // plays track 2 here; if the service is already playing, nothing starts and the
                // request is dropped.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameMediaPlayer)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean sameMediaPlayer = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameMediaPlayer)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Reads the row saved by savePlaylistState, defaulting to 0, and scrolls the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsThenSet. If the permission is now granted the pending request continues
     * to the storage permission step; otherwise it is dropped. The superclass still sees every
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    checkPermissionThenSet(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu types passed by checkPermissionThenSet; a grant sets
     * the pending item with service type 1, 2 or 4. Any other code goes to the superclass, and the
     * pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which an interrupted request produces, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen for
     * this app with request code 50; onActivityResult picks the request up from there.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio447697.this.pendingRingtoneType = -1;
                        Audio447697.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS expects a package: uri naming the app whose
                        // permission is shown.
                        intent.setData(Uri.parse("package:com.mivorio.dev728034.app872487"));
                        Audio447697.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio447697.this.pendingRingtoneType = -1;
                        Audio447697.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio447697.this.pendingRingtoneType = -1;
                Audio447697.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so there is nothing to ask.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. getPhoneType() returns
        // PHONE_TYPE_NONE on devices without telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a missing service or an empty name; otherwise the cache service maps the name to a
     * path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedFilePath(path)).exists();
    }

    // Keeps the current track and player state when the loaded playlist replaces the one held by the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service. When the service's playlist does not match this.playlist
        // but is the same playlist as newPlaylist, the service's current track is located in
        // newPlaylist, first by the stored index, then by item, then by uri. When it is a
        // different playlist altogether the method returns and the service keeps its list. In the
        // remaining cases newPlaylist takes the service's player state and is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPl = this.audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.beginSync();
                if (!svcPl.matches(this.playlist)) {
                    if (!svcPl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = svcPl.getCurrentIndex();
                    // The stored index is trusted only while it still points at the service's
                    // current item. Example: the service is on index 4 but that item sits at
                    // position 6 in the new list, so indexOf finds 6 and the new list's current
                    // index becomes 6.
                    if (oldIndex == -1 || !AudioItem.tracksMatch(svcPl.getItem(oldIndex), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            oldIndex = newPlaylist.indexOf(current);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Receives tag data for non-live items from the asset or remote task and posts the dialog swap
     * to the handler so it runs on the main thread; the title comes from the item and the other
     * fields from the tags.
     */
    private class TrackInfoCallback implements TrackInfoTask.Listener<TagInfo> {
        AudioItem item;

        TrackInfoCallback(AudioItem source) {
            this.item = source;
        }

        public final void onTrackInfo(TagInfo result) {
            // Clearing these first marks the fetch finished, so a later save does not lead to it
            // being restarted.
            Audio447697.this.trackInfoTask = null;
            Audio447697.this.trackInfoItem = null;
            // A null result yields empty tag fields instead of failing.
            final TagInfo tagInfo = result == null ? TagInfo.empty() : result;
            if (Audio447697.this.handler != null) {
                final AudioItem trackItem = this.item;
                Audio447697.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio447697.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Audio447697.this.trackInfoTitle = trackItem.title;
                        Audio447697.this.trackInfoArtist = tagInfo.getArtist();
                        Audio447697.this.trackInfoAlbum = tagInfo.getAlbum();
                        Audio447697.this.trackInfoYear = tagInfo.getYear();
                        Audio447697.this.trackInfoDescription = tagInfo.getNotes();
                        Audio447697.this.trackInfoShoutcast = "";
                        Audio447697.this.trackInfoScrollY = 0;
                        Audio447697.this.showingTrackInfo = true;
                        Audio447697.this.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Receives a live stream lookup. A null result records the uri in lastBadHtml so it is not
     * fetched again, and the dialog still opens with empty stream data.
     */
    private class LookupCallback implements TrackInfoTask.Listener<DownloadResult> {
        AudioItem item;

        LookupCallback(AudioItem source) {
            this.item = source;
        }

        public final void onTrackInfo(DownloadResult result) {
            if (result == null) {
                Audio447697.this.lastBadHtml = this.item.uri;
                result = DownloadResult.empty();
            }
            Audio447697.this.showTrackInfo(this.item, result);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Posted when the progress dialog is prepared with no item to fetch: closes it and reports
     * that there is no current track.
     */
    private class NoTrackInfoRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            showingTrackInfo = false;
            Toast.makeText(Audio447697.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened: the info dialog opens with the item's title and
     * description and no stream data.
     */
    private class TrackInfoFailureRunnable implements Runnable {
        AudioItem item;

        TrackInfoFailureRunnable(AudioItem source) {
            this.item = source;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            fillStreamTrackInfo(this.item, DownloadResult.empty());
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Seeds the manager with a playlist that carries the name, sync mode, saved modes and id,
     * passes the resource array ids and the file name, and asks it to save after expanding; the
     * result comes back as PLAYLIST_EXPANDED or ERROR. The refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio447697_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = "Audio447697/playlist_3";
        expander.syncMode = Playlist.SyncMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio447697_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID", R.array.Audio447697_track_files);
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio447697_track_titles);
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio447697_track_descriptions);
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio447697_track_types);
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio447697_playlist.json");
        service.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshButton();
    }

    /**
     * Shows share as an action when allowed, and keeps refresh only when needRefreshAction is set,
     * replaying a deferred progress request once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refresh is not needed, the item is removed and the reference cleared, so
        // showRefreshButton can only defer.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu modeMenu = shuffleMenuItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem subMenuItem = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu modeMenu = repeatMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int tempModeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        tempModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        tempModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = modeMenu.findItem(tempModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Repeat entries need a playlist and otherwise fall to the superclass; the
     * shuffle entries apply the mode and then still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the playlist is rebuilt by expansion.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.share) {
            // Share text comes from the service's now-playing text and web uri when the service
            // has a track, else from this playlist's current item, else from the listening_to text
            // with the activity name. Example: now-playing text Song with a web uri gives the
            // listening_to text for Song, a space and the uri.
            String message = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasWebUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                message = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                shareText = getString(R.string.listening_to, ActivityIdHelper.getActivityName(this, this.themeColor));
            } else {
                shareText = message;
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            return true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(item);
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is not already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters all three receivers and
     * hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio447697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding while serviceBinding is set also drops a connection that has not arrived
            // yet.
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These two cached views are dropped and looked up again on next use.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshButton();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the instance is retained across a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the background an expandable playlist is refreshed: an EXPANDED manager
     * status triggers another expansion, and SAVED triggers a load with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            LoadStatus status = Audio447697_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the pending fetch item, the failed lookup uri, the dialog fields and scroll offset,
     * the refresh flags and the title; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // left out of the bundle and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Hands this playlist to the manager through its static current playlist and asks it to write
     * the JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.action.SAVE", null, this, Audio447697_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio447697_playlist.json");
        Audio447697_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Binds the audio service unless a binding exists or is pending, binds the cache service, and
     * registers the player, ringtone and playlist manager receivers on the local broadcast
     * manager, each once thanks to the null checks that onStop resets.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bindService while the first connection is still
        // pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev728034.app872487.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the bind intent.
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev728034.app872487.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // If the service is not connected yet this shows the idle state; onServiceConnected
        // redraws afterwards.
        refreshPlaybackUi();
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. Without a service, or while
     * it holds another playlist, the controls show the idle state: bar disabled at 0, both times
     * 0:00, title no_track and no blinking. Otherwise the bar's maximum is the track duration, the
     * labels show position and duration, and polling starts while playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetStatusBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title replaces the current one only when no title view is cached
                // or the text is missing or reads no_track, so an error or blank title set by a
                // broadcast stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int audioPosition = this.audioService.getPosition();
                String timeText;
                if (audioPosition != -1) {
                    this.seekBar.setProgress(audioPosition);
                    timeText = TimeFormatter.format(audioPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int totalDuration = this.audioService.getDuration();
                // A duration of -1 is shown as 0:00.
                setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on each call.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; a drag while another playlist is in the service moves
                    // the label but not the player.
                    if (fromUser && Audio447697.this.audioService != null) {
                        if (Audio447697.this.isPlayingCurrentPlaylist()) {
                            Audio447697.this.audioService.seekTo(progress);
                        }
                        Audio447697.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Negative positions are ignored; any other row tap plays that track.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrackAt(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True when the bound service's playlist is the same playlist as this screen's, by
     * isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Moves this playlist to position and, when the adapter has an item there and the service is
     * set, hands the playlist to the service and sends its play action with TRACK_INDEX. If the
     * connection had been lost it rebinds with the same intent; otherwise the controls are redrawn
     * at once.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets refreshPlaybackUi take the service's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes the same pair.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in
            // setRingtoneOrSound.
            if (this.ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as row index; an item id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: stores the item and shows the progress dialog, whose preparation in
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(index);
                if (trackItem != null) {
                    this.trackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound types first need write-settings access, then storage permission; each step
            // keeps the request in the pending fields.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem menuAudioItem = this.playlist.getItem(index);
                        if (menuAudioItem != null) {
                            String txt = buildNowPlayingText(menuAudioItem);
                            String shareText = txt.length() == 0 ? getString(R.string.listening_to, ActivityIdHelper.getActivityName(this, this.themeColor)) : txt;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: the play request for this track is wrapped in a PendingIntent
            // that goes to the cache service with the download, together with a PendingIntent that
            // reloads the saved playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(index);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLive()) {
                        // Each PendingIntent gets its own IdGenerator.next() request code, because
                        // PendingIntents whose intents match by filterEquals and share a request
                        // code are the same token, and extras do not count in that match.
                        int requestCode = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = playItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev728034.app872487.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            startIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_ID", pl.playlistId);
                        }
                        startIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_MANAGER_PREFIX", Audio447697_PlaylistManager.getPrefPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev728034.app872487.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio447697_PlaylistManager.newLoadIntent(this, "Audio447697_playlist.json");
                        startIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action carries the uri, the autoplay flag and the PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(playItem.uri, false, true, pi);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, through the bound service or a DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.startDownload(downloadItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(index);
                    if (cancelItem != null) {
                        this.audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when this playlist is the one in the service and the row is
                // its current track; stop below uses the same test.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track is sought to 0; for any row the stored
            // progress in the cache is reset when the cache service is bound, and the list is
            // redrawn after a change.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean listUpdated = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        }
                        listUpdated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
                        listUpdated = true;
                    }
                    if (listUpdated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(index);
                    if (deleteItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the fetch
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // DIALOG_TRACK_INFO shows track info, and DIALOG_GETTING_TRACK_INFO is the progress
            // dialog shown while the info is fetched. Each field hides its heading, divider line
            // and text when it is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restoring the scroll is posted so it runs after the new text is laid out,
                    // since ScrollView limits scrollTo to the current content height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio447697.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparation reruns whenever the managed dialog is shown, including after recreation,
            // so a fetch interrupted by a rotation starts again here from the restored
            // trackInfoItem.
            AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLive()) {
                    // Live items get a stream lookup unless their uri is the last failed one, in
                    // which case the dialog opens straight away with empty stream data.
                    if (isNewHtml(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        Downloads lookupTask = new Downloads(new LookupCallback(infoItem));
                        this.trackInfoTask = lookupTask;
                        lookupTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, DownloadResult.empty());
                    return;
                }
                this.trackInfoItem = infoItem;
                TrackInfoCallback callback = new TrackInfoCallback(infoItem);
                // Assets are opened from the playlist's audio folder. Example: folder audio and
                // uri a.mp3 open audio/a.mp3; a null or empty folder opens the uri alone.
                if (infoItem.isAsset()) {
                    TrackInfoAssetTask assetTask = new TrackInfoAssetTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String source = infoItem.uri;
                        // A restored dialog may be prepared before the playlist arrives.
                        String folder = this.playlist != null ? this.playlist.audioFolder : Playlist.AUDIO_FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new TrackInfoFailureRunnable(infoItem));
                        }
                        return;
                    }
                }
                // Any other item is read by the remote task from its uri.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // No item to fetch: the progress dialog is closed and a toast shown.
            if (this.handler != null) {
                this.handler.post(new NoTrackInfoRunnable());
            }
        }
    }

    /**
     * Fills the dialog fields for a stream. With a lookup result the title gains a blank line and
     * the stream title, and the stream text lists online status, current and unique listeners,
     * peak and maximum listeners and bitrate on separate lines; without one the title and
     * description stand alone. Artist, album and year are always empty here.
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio with stream title News gives Radio, a blank line, then
            // News; an empty stream title leaves Radio.
            this.trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch and posts the dialog swap to the handler: the progress dialog is
     * removed, the stream fields are filled and the info dialog is shown from the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio447697.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio447697.this.fillStreamTrackInfo(item, result);
                    Audio447697.this.trackInfoScrollY = 0;
                    Audio447697.this.showingTrackInfo = true;
                    Audio447697.this.showDialog(DIALOG_TRACK_INFO);
                    Audio447697.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates each managed dialog; the info dialog's OK and cancel both clear showingTrackInfo,
     * and cancelling the progress dialog cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio447697.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio447697.this.showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is cancelled when no task is running; the item is cleared too,
                        // so the fetch is not restarted after recreation.
                        if (Audio447697.this.trackInfoTask != null) {
                            Audio447697.this.trackInfoTask.cancel(true);
                            Audio447697.this.trackInfoTask = null;
                            Audio447697.this.trackInfoItem = null;
                            Audio447697.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels a running fetch and drops the item and service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the content ad again into the same container when the superclass reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    /**
     * Button handler. Play hands this playlist to the service and starts the current index, or 0
     * without a playlist; prev and next go through the service when it has a track from this
     * playlist and otherwise only move the local index and redraw the list; the mode buttons
     * toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist runs first, which also guarantees audioService is
                // non-null for hasTrack.
                if (isPlayingCurrentPlaylist() && this.audioService.hasTrack()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter baseAdapter = this.recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist() && this.audioService.hasTrack()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter baseAdapter = this.recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: from
                // ONE_TRACK a tap selects ALL_TRACKS and shows repeating_all_songs.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
