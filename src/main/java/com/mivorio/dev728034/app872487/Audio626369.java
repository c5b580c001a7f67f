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
import android.media.RingtoneManager;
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
 * Acts as the click listener for the play, pause, previous, next, shuffle and repeat controls and
 * as row click and row context-menu listener for the PlaylistAdapter it creates, so user input on
 * this screen is routed back into methods of this one class.
 */
public class Audio626369 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    // Drawing colors
    int activityId = -1;
    /**
     * Background colour for the inflated music controls; it is only replaced when
     * onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Foreground colour for the active controls and for the title and time texts;
     * applyToolbarColors replaces it from either the toolbar theme or the swatch foreground, and
     * the shuffle and repeat indicators use it as their "on" tint.
     */
    private int normalIconColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat while their mode is off; recomputed from normalIconColor
     * whenever applyToolbarColors runs.
     */
    private int inactiveColor = 0xDFFFFFFF;
    //
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The three storage request codes double as pendingPermissionType values: the same number is
     * passed to requestPermissions and later picks the RingtoneManager type in
     * requestAudioPermission and onRequestPermissionsResult, 1 for ringtone, 2 for notification
     * and 3 for alarm.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM_PERMISSION = 3;
    /**
     * Permission request kept across the storage and write-settings round trips; -1 in both fields
     * means nothing is pending. They are set when a request starts and cleared once the request is
     * applied, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Bound cache service, null until cacheConnection connects. While it is null, the download,
     * delete and progress menu actions fall back to explicit intents to AudioCacheService or do
     * nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheObserver;
    /**
     * Service reference obtained through the binder in onServiceConnected and dropped in
     * onDestroy; the playback paths check it for null because binding finishes asynchronously
     * after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound holds from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested marks a bindService call that may not have connected yet, so onStart and
     * playTrack do not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background pass that reconciles cache flags with the disk and the player; onStop cancels it
     * and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list. It is replaced by the resource build in onCreate, by the
     * service's own instance when both describe the same playlist, and by the manager's loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    /**
     * Index from the AutoPlayTrack intent extra, or -1. The first of refreshPlaylistAdapter or
     * onServiceConnected that sees both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from track 0 once a playlist and a service are both present; onCreate sets
     * it false and it is cleared again after it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource track list holds entries that need expanding; it decides whether the
     * playlist is loaded, saved and refreshed through Audio626369_PlaylistManager, and it is kept
     * in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable or restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track whose info lookup is pending or running. It is parcelled into the saved state, so
     * after recreation the progress dialog is prepared again and the lookup restarts for the same
     * track.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; the spinner's cancel handler and onDestroy cancel it, and showTrackInfo
     * clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Records that the refresh progress should show while the menu item did not exist yet;
     * onCreateOptionsMenu reads it and expands the item once the menu is built.
     */
    private boolean startProgressWhenReady;
    /**
     * Uri of the last live track whose page download returned null. Volatile so that a write made
     * from another thread is seen by later reads in isNewHtml.
     */
    volatile String lastBadHtml;
    // Playlist shuffle and repeat controls
    private static final String PREFS_NAME = "com.mivorio.dev728034.app872487.AudioActivity";
    /**
     * Both keys hold enum names, written by setShuffleMode and setRepeatMode and parsed back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Show/hide optional behaviors
    private boolean ringtoneEnabled = true;
    /**
     * The ringtone, notification, alarm and share switches are checked both when a row menu is
     * built and again when an entry is chosen; shareMenuEnabled controls the toolbar share item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Rotation of the default display captured in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;
    //
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Text last shown as the track title; it is saved in instance state and compared against the
     * no_track string to decide whether service text may overwrite it.
     */
    private String statusText;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * expands; null when the menu is not built or the refresh item was removed.
     */
    private MenuItem refreshItem;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker for the
        // "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626369_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which has to contain the recycler view, since onCreate uses it
        // without a null check; the music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is obtained here, before onStart registers any receiver with
        // it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio626369_activity_title);
        //
        // Controller buttons.
        //
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub simply has no controls; every button lookup below tolerates a
        // missing view.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View ctrl = stub.inflate();
            if (ctrl == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other controls only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        //
        // Content views.
        //
        boolean restored = false;
        // The recycler view is dereferenced without a check here and in later adapter refreshes,
        // so the layout must supply it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // notify calls do not force it to measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The activity id is resolved once and used in share text when no track description is
        // available.
        if (activityId == -1) {
            activityId = ActivityIdHelper.getActivityId(this);
        }
        // Restore track info dialog, if any, and statusText.
        if (savedInstanceState != null) {
            // restored becomes true when the info dialog was open or an info lookup was running,
            // and it switches the maximum age passed to loadPlaylist below to 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            restored = showingTrackInfo;
            // lastBadHtml survives recreation, so a live page that failed before is not downloaded
            // again.
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A non-null item means a lookup was interrupted; onPrepareDialog restarts it when the
            // progress dialog is shown again.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                restored = true;
            }
            //
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Scroll offset of the description, 0 when the key is absent.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            //
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title is shown at once; refreshPlaybackUi keeps it unless it equals the
            // no_track string.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu behaviour and the expandable status
            // without recomputing them from resources.
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // See if we should autoplay.
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If we don't have a restored playlist, set one up.
        if (!Audio626369_PlaylistManager.isLoadingOrExpanding(this)) {
            // The check uses the track type and file arrays, and its result chooses between the
            // manager path and a direct build from resources.
            playlistExpandable = Playlist.hasExpandableTracks(
                this,
                R.array.Audio626369_track_types,
                R.array.Audio626369_track_files);
            // An expandable playlist is loaded from the saved JSON file by the manager, and
            // PlaylistManagerReceiver takes the result.
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is given as the maximum age of the saved playlist file. When the screen
                // is coming back to an open or pending track-info dialog, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restored ?
                    DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Playlist does not need expanding; use resources as is.
                final Playlist.PlaylistExpander playlistBuilder =
                    new Playlist.PlaylistExpander(this);
                // The same name, modes and id are used by startPlaylistExpand, so resource-built
                // and expanded playlists carry identical name and id.
                playlistBuilder.playlistName = "Audio626369/playlist_0";
                final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
                    R.array.Audio626369_track_files,
                    R.array.Audio626369_track_titles,
                    R.array.Audio626369_track_descriptions,
                    R.array.Audio626369_track_types);
                // Modes come from the stored preferences, so a new playlist starts in the shuffle
                // and repeat state the user chose last.
                resourceBuilder.syncMode = Playlist.SyncMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                // The id is this activity's class name, the value startPlaylistExpand also uses.
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // The adapter is created now; if the service is not bound yet, autoplay waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. On a fresh start the expandable flags are recomputed; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio626369_track_types,
                    R.array.Audio626369_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Audio626369_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        //
        // End of main content.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display the ad.
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
        //
        final WindowManager windowManager = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
        // A null display leaves displayRotation at -1.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        //
        applyToolbarColors(-1);
    }

    /**
     * -1 means the swatch supplied no colour. A background colour tints the music controls, and
     * the foreground goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout rootView = (LinearLayout) findViewById(R.id.music_controls);
            if (rootView != null) {
                rootView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fgColor);
    }

    /**
     * Recolours the controls from fgColor, or from the toolbar theme's readable text colour when
     * fgColor is -1. If fgColor is -1 and no toolbar_theme attribute resolves, normalIconColor
     * keeps its previous value.
     */
    private void applyToolbarColors(final int fgColor) {
        if (fgColor == -1) {
            final int toolbarTheme =
                ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get the correct foreground color from the theme.
                normalIconColor = ThemeUtils.readableTextColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            normalIconColor = fgColor;
        }
        // inactiveColor is a muted variant of the normal color. Shuffle and repeat start in it,
        // and update*Indicator switches them to normalIconColor while a mode is on.
        inactiveColor = normalIconColor;
        // The muted colour needs the theme as well; without one the inactive and normal colours
        // stay equal.
        final int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(
                ThemeUtils.getThemeStyle(this, theme), normalIconColor);
        }

        // Play, pause, previous, next and the three texts take the normal colour.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout after the base class has handled the
        // delayed load.
        super.onDelayedAdLoad();
        // Display the ad.
        AdLoader.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age to
     * accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent(
            "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.LOAD",
            null,
            this,
            Audio626369_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
            "Audio626369_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a fresh expansion. A playlist with this screen's name, modes and id is registered
     * with the manager first, then the EXPAND intent names the four resource arrays and the file
     * to save to afterwards; the intent is built on the application context.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent(
            "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio626369_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistBuilder =
            new Playlist.PlaylistExpander(this);
        playlistBuilder.playlistName = "Audio626369/playlist_0";
        playlistBuilder.syncMode = Playlist.SyncMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        // Registered before the intent is sent, so it is in place by the time the service handles
        // EXPAND.
        Audio626369_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio626369_track_files);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio626369_track_titles);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio626369_track_descriptions);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio626369_track_types);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
            "Audio626369_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        // The refresh item turns into a progress indicator until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        showRefreshItem();
    }

    /**
     * Shows the current playlist in the list and then handles any pending autoplay. The first call
     * creates the adapter with this activity as both click and context listener; later calls only
     * swap the playlist.
     */
    private void refreshPlaylistAdapter() {
        // Nothing is done before the recycler view exists.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter.ItemClickListener clickListener = this;
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    clickListener,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio626369));
        } else {
            final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the scroll position
        restoreScrollPosition();
        // See if we should play something.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is reset to -1 here whether or not playTrack ran, so the intent's
            // request is acted on at most once; without a service it stays set for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparingOrPlaying() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns here, before the flag reset below.
                if (!autoPlayPending) return;
                final boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparingOrPlaying() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while the info lookup runs; onPrepareDialog starts
                // the lookup.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears the pending item, so a recreation
                        // does not restart the lookup; removeDialog makes the next showDialog
                        // build a new spinner.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    //
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys; a value only has to match between onSaveInstanceState and onCreate.
     */
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String STATUS_TEXT_KEY = "StatusText";
    private final static String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    //
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    //
    private View trackInfoView;
    /**
     * Contents of the info dialog. showTrackInfo writes them, onCreate restores them from the
     * bundle, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view in pixels, reapplied after layout.
     */
    int trackInfoScrollY;

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the views from the
     * track-info fields; for the progress dialog it starts the background lookup whose listener
     * calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are only applied while the dialog is meant to be shown and its view has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                // Title.
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, separator line and text together, or
                // hides all three. showTrackInfo sets artist, album and year to empty strings, so
                // those sections are hidden after a fresh lookup.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Shoutcast.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scroller = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll runs after the view has laid out the new text.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Fire off a background task to fill in field values.
            final AudioItem track = pendingTrackItem;
            // Live tracks fetch a page for stream statistics; other tracks are read from an asset
            // or a remote file. Each branch either hands a listener to a background task or calls
            // showTrackInfo directly, and showTrackInfo removes the spinner.
            if (track != null) {
                if (track.type.isLive()) {
                    // Download metadata only if the page is not the last bad one.
                    if (isNewHtml(track.uri)) {
                        pendingTrackItem = track;
                        final TrackInfoTask.Listener<DownloadResult> listener = new TrackInfoTask.Listener<DownloadResult>() {
                            @Override
                            public void onTrackInfo(
                                DownloadResult downloadStatus) {
                                // A failed lookup is not repeated for the same page.
                                if (downloadStatus == null) {
                                    // A null result records this uri, so isNewHtml rejects it next
                                    // time and the dialog opens with an empty result without
                                    // downloading again.
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, downloadStatus);
                            }
                        };
                        // The task is kept in trackInfoTask so the spinner's cancel handler and
                        // onDestroy can stop it.
                        final Downloads downloadTask = new Downloads(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(track.uri);
                    } else {
                        // The last page failed or the uri is null, so only what the track itself
                        // knows is shown.
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    pendingTrackItem = track;
                    final TrackInfoTask.Listener<TagInfo> listener =
                        new TrackInfoTask.Listener<TagInfo>() {
                            @Override
                            public void onTrackInfo(
                                TagInfo tagInfo) {
                                // For non-live tracks the listener ignores tagInfo and
                                // always passes DownloadResult.empty(). The dialog then shows only
                                // title and description, with no stream statistics.
                                showTrackInfo(track, DownloadResult.empty());
                            }
                        };
                    // The asset is opened here on the UI thread; only the file descriptor is
                    // handed to the task.
                    if (track.isAsset()) {
                        final TrackInfoAssetTask loadTask =
                            new TrackInfoAssetTask(listener);
                        trackInfoTask = loadTask;
                        try {
                            String filename = track.uri;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            // A restored dialog may be prepared before the playlist arrives.
                            final String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException if the asset cannot be opened as a
                            // descriptor, which lands in the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(filename);
                            loadTask.execute(afd);
                        } catch (IOException error) {
                            error.printStackTrace();
                            // Don't get stuck "getting track info". Report
                            // nothing found.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Files that are not assets are read by RemoteTrackInfoTask from the uri.
                        final RemoteTrackInfoTask downloadTask =
                            new RemoteTrackInfoTask(listener);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending track the spinner has nothing to wait for, so it is removed on a
                // later turn of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the track-info fields and the scroll offset before the values of a new lookup are set.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Runs once the track-info fields are filled: the dialog opens at the top.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the built info dialog, so the next showDialog builds it again from the fields.
     */
    void refreshTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * A null uri never counts as new, so a live track without a uri goes straight to an empty
     * result. Example: after a failed lookup of uri U, isNewHtml(U) stays false until a different
     * page fails.
     */
    private boolean isNewHtml(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * Whether the info dialog should be open; set just before showing it, cleared by its OK and
     * cancel handlers, and saved in instance state.
     */
    boolean showingTrackInfo;

    /**
     * Ends a lookup: the task and pending item are cleared at once, then the UI work is posted to
     * the handler, which was created on the main thread, so the views are touched there even when
     * a task listener calls from another thread. The posted code removes the spinner, builds the
     * field values and shows the info dialog.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String separator = System.getProperty("line.separator");
                    // Only a non-null result other than the DownloadResult.empty() instance,
                    // compared by reference, adds stream data. Example: track title "Radio" with
                    // stream title "Song" gives "Radio", two line separators, then "Song"; an
                    // empty stream title leaves just "Radio".
                    if (result != null && result != DownloadResult.empty()) {
                        trackInfoTitle =
                            result.getStreamTitle().length() > 0 ?
                                track.title +
                                    separator +
                                    separator +
                                    result.getStreamTitle() :
                                track.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate. Any online value other than 0 counts as
                        // online.
                        trackInfoShoutcast =
                            getString(result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                            separator +
                            getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog only fills the
                    // views while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's menu. Each entry's group is a MENU_CATEGORY constant and its item id is the
     * row position, which is how onContextItemSelected finds both. Nothing is added for an invalid
     * position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // The info entry needs a non-null item; the remaining entries are added even when
                // the item is null.
                menu.add(
                    MENU_CATEGORY_TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone also requires a device with phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                    MENU_CATEGORY_SET_RINGTONE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                    MENU_CATEGORY_SET_NOTIFICATION_SOUND,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                    MENU_CATEGORY_SET_ALARM_SOUND,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                    MENU_CATEGORY_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences
     * file, then shows toastText when it is not empty. commit writes synchronously, so the next
     * getEffectiveRepeatMode reads the new value.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Chooses icon and tint per mode: OFF and unknown modes show the plain repeat icon in the
     * muted tint, ONE_TRACK the repeat-one icon in the normal colour, and ALL_TRACKS the plain
     * icon in the normal colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            final int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Brings both indicators in line with the effective modes; called after the service connects
     * and after a playlist is loaded or expanded.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Sets shuffle on the local playlist and on the service's playlist, reshuffling when switching
     * to SHUFFLE, then updates the indicator, stores the choice and shows toastText when it is not
     * empty.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode mode,
        final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when there is no local playlist
            // or hasSameItems reports a difference, so a list holding the same items as the one
            // just shuffled is not reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the muted tint; SHUFFLE
     * keeps the current drawable and takes the normal tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIcon =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the toast on
     * screen instead of queueing another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A missing key reads as SEQUENTIAL, so the result is null only when getPrefs returns null.
     * valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) :
            null;
    }

    /**
     * Stored preference first, then the local playlist, the service and finally SEQUENTIAL.
     * Because the stored lookup already defaults to SEQUENTIAL, the later sources are reached only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle lookup, with OFF as the final default.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the title view and records the text in statusText, which is saved across recreation and
     * compared with no_track elsewhere.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service's playlist is
     * this one; otherwise play shows. Example: the service plays another screen's playlist, so
     * becomingPlaying is true yet play is shown here.
     */
    private void updatePlayPauseButtons(boolean becomingPlaying) {
        boolean showPause = becomingPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks, in order, external storage, a playlist, a valid item, a non-live item and phone
     * service for the ringtone type, with a long toast for each failure. When all pass, the item,
     * the audio folder and the type go to SetRingtoneService.
     */
    private void setAsRingtoneType(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Can't set a live stream as ringtone.
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set a regular ringtone on a phone that doesn't do voice calls
                        // (but can still set it for notification or alarm).
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Start a background service to set the ringtone.
                        final Intent fileIntent = new Intent(this,
                            SetRingtoneService.class);
                        fileIntent.putExtra(
                            "com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_ITEM",
                            item);
                        fileIntent.putExtra(
                            "com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                        fileIntent.putExtra(
                            "com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(fileIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage mounted.
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException. The callers in this class pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Stops the paused-state blinking and leaves the time text visible rather than mid-blink; it
     * needs currentTimeView to have been looked up.
     */
    private void resetBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back to zero progress and 0:00, finding the seek bar first if it is not cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up on each call
     * because onStop clears it. When the service holds this playlist the bar, times and title
     * follow the service; otherwise the bar is disabled, the texts reset to 0:00 and no_track, and
     * the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress uses the same units
                    // as the service's position.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status text or the no_track placeholder, so an error
                    // message stays visible.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    final String currentTimeText;
                    // -1 from getPosition means no position; the bar and text fall back to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    final int duration = audioService.getDuration();
                    final String totalTimeText = duration != -1 ?
                        TimeFormatter.format(duration) :
                        "0:00";
                    setTotalTimeText(totalTimeText);
                    // Starts the once-a-second progress loop only while actually playing;
                    // progressUpdater then reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh. Only user drags seek, and only
                // when the service holds this playlist; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The list is redrawn so the rows reflect the idle state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether the service is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Blinks the current-time text while paused: each tick shows or hides it and flips
     * blinkVisible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * update views there.
     */
    private final Handler handler = new Handler();

    /**
     * Advances the seek bar and time text from the service once a second. It reposts itself only
     * while isPlaying is true, so pausing or stopping ends the loop after its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Playback service connection. On connect it refreshes the UI, starts the pause blink when
     * needed, reconciles the playlists with the service and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws; the service it references is
            // checked for null below.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Initialize the audioService playlist, whether playing.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. If the service already holds the same
                // playlist, its instance replaces the local one and goes into the adapter, so both
                // sides share one object. A different non-empty playlist in the service is left as
                // it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                        // Replace the adapter's copy.
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay waits here when the service connects after the playlist was built; an
                // explicit index wins over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the shuffle and repeat indicators to match the playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Cache service connection: the shared cache file is selected, then this screen's own cache
     * file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio626369_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheObserver = null;
        }

    };

    /**
     * Plays a row. The playlist's current index moves first; the service then gets this playlist
     * and a play intent carrying the index. Nothing is sent when the adapter has no item at the
     * index or the service is not bound yet.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem trackItem = adapter != null ?
            (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.mivorio.dev728034.app872487.extra.TRACK_INDEX",
                index);
            startService(intent);
            // Dropping the cached title view makes the next title update look it up again.
            titleView = null;
            // Without a connection the play intent is also used to bind; the UI refresh then
            // happens in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                    intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Dispatches on the clicked view's id; a null view does nothing.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play resumes at the playlist's current index, or 0 without a playlist, with
                    // player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra(
                        "com.mivorio.dev728034.app872487.extra.TRACK_INDEX",
                        playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra(
                        "com.mivorio.dev728034.app872487.extra.PLAYER_TYPE",
                        0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays no track of this playlist, prev and next only move the
                // playlist's current marker and redraw the list.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
                } else {
                    // Just update the current track.
                    if (playlist != null) {
                        // moveToPrevious changes only the marker, and the list is redrawn to show
                        // it.
                        playlist.moveToPrevious();
                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next goes to the service only when it holds this playlist and has a track;
                // otherwise the local marker advances as a manual move.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
                } else {
                    // Just update the current track.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Two-state toggle: SEQUENTIAL turns into SHUFFLE and any other mode turns
                    // into SEQUENTIAL, with a toast saying which.
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                final Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so the result is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Receives playback broadcasts from the service through the local broadcast manager. Every
     * broadcast is ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                    "com.mivorio.dev728034.app872487.extra.STATE");
                intent.getIntExtra(
                    "com.mivorio.dev728034.app872487.extra.PLAYER_TYPE",
                    0);
                // stateName must be a PlayerState name; valueOf throws otherwise, including for a
                // missing extra.
                final AudioService.PlayerState state =
                    AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause, stops the blink and zeroes the progress before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows play and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and blanks the title unless it already shows
                        // no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and text without calling the service.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                        "com.mivorio.dev728034.app872487.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.mivorio.dev728034.app872487.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the current title is something other than no_track, so a
                // title arriving after Stop shows as an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev728034.app872487.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra(
                    "com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // An error replaces the title and stays there until the service reports new
                    // text.
                    setTrackTitle(errorText);
                }
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev728034.app872487.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Without a TelephonyManager the device is treated as having phone service; otherwise any
     * phone type other than NONE counts.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ||
            tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a missing saved playlist starts an expansion, and an ERROR_EXPANDING status stops the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the old local one, so the new playlist should follow into the
                // service.
                final boolean isSameServicePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                // The effective modes are read before the swap and applied to the loaded playlist,
                // so the user's stored choice overrides whatever the file held.
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist restored = Audio626369_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylist updates the service and maps its current track first; then the
                    // list, the indicators and the saved file follow.
                    setPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (isSameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // The controls and the pause blink are updated for the new playlist just as on
                    // service connect.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded from scratch.
                startPlaylistExpand();
            } else if ("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, since the expand intent
                // already asked for saving, and the refresh progress is hidden.
                final boolean isSameServicePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist expanded = Audio626369_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (isSameServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The progress is hidden even when no expanded playlist is available.
                hideRefreshItem();
            } else if ("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a LoadStatus name; only ERROR_EXPANDING has an effect.
                final String statusText =
                    intent.getStringExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final LoadStatus status = LoadStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Hands a refreshed playlist to the service while keeping its current track. When the service
     * holds another instance of the same playlist, the current index is carried over or found
     * again by item or uri; when it holds a different playlist the method returns without changing
     * the service.
     */
    private void setPlaylist(final Playlist refresh) {
        if (audioService != null && refresh != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // The callers assign the playlist field before calling, so the playlist
                // field and refresh are the same object here. The branch therefore runs when the
                // service still holds a different instance, and the current-track lookup below is
                // skipped when it already holds this one.
                if (!servicePlaylist.matches(playlist)) {
                    // A different playlist in the service is left alone; even the setPlaylist call
                    // below is skipped.
                    if (!servicePlaylist.isSamePlaylist(refresh)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the player
                    // has. Otherwise the player's item is searched in refresh, first as an item
                    // and then by uri. Example: the player is on track X, old index 3 now holds
                    // another item and refresh has X at 5, so 5 becomes current.
                    if (currentIndex == -1 ||
                        !AudioItem.tracksMatch(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Find the player's item in the refreshed playlist.
                        final AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            currentIndex = refresh.indexOf(playerItem);
                            if (currentIndex == -1) {
                                currentIndex = refresh.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves refresh's current index unchanged.
                    if (refresh.isValidIndex(currentIndex)) {
                        refresh.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied into the refreshed playlist; saveScrollPosition
                // stores it later.
                refresh.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(refresh);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Registers the current playlist with the manager, then asks it to write the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.SAVE",
            null,
            this,
            Audio626369_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
            "Audio626369_playlist.json");
        Audio626369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu. NO_POSITION, which is
        // -1, goes to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // The MenuItem's groupId is equal to the MENU_CATEGORY constant used
        // when building the context menu.
        boolean sendEvent = false;
        switch (item.getGroupId()) {
            case MENU_CATEGORY_TRACK_INFO:
                // The lookup itself starts in onPrepareDialog once the spinner is shown, so
                // pendingTrackItem has to be set first.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_CATEGORY_SET_RINGTONE:
                // Write-settings access is obtained first when it is missing; onActivityResult
                // then continues to the storage permission and setAsRingtoneType.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case MENU_CATEGORY_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            case MENU_CATEGORY_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestAudioPermission(REQUEST_WRITE_STORAGE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM_PERMISSION, position);
                    }
                }
                break;
            case MENU_CATEGORY_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // The activity-name sentence is used only when the track description
                            // comes back empty.
                            String text = describeTrack(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    ActivityIdHelper.getActivityName(this, activityId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a non-live downloadable episode and plays it once the download completes,
            // through a PendingIntent that starts AudioService with the track index, playlist id,
            // manager prefix and title.
            case MENU_CATEGORY_TOGGLE_PLAY_EPISODE:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which would otherwise be matched and reused since extras do not
                        // distinguish PendingIntents.
                        final int requestCode = IdGenerator.next();
                        final Playlist plCopy = playlist;
                        final String title = trackItem.title;
                        final Intent startIntent = new Intent(
                            "com.mivorio.dev728034.app872487.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        startIntent.putExtra(
                            "com.mivorio.dev728034.app872487.extra.TRACK_INDEX",
                            position);
                        startIntent.putExtra(
                            "com.mivorio.dev728034.app872487.extra.PLAYER_TYPE",
                            0);
                        // Attach extras needed to load the playlist from within the service.
                        if (plCopy != null) {
                            startIntent.putExtra(
                                "com.mivorio.dev728034.app872487.extra.PLAYLIST_ID",
                                plCopy.playlistId);
                        }
                        startIntent.putExtra(
                            "com.mivorio.dev728034.app872487.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio626369_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra(
                                "com.mivorio.dev728034.app872487.extra.TITLE",
                                title);
                        }
                        // A second PendingIntent for loading this screen's playlist file travels
                        // inside the play intent.
                        final Intent loadIntent =
                            Audio626369_PlaylistManager.createLoadIntent(
                                this, "Audio626369_playlist.json");
                        startIntent.putExtra(
                            "com.mivorio.dev728034.app872487.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Create a PendingIntent that will trigger playback when the
                        // download completes.
                        final PendingIntent playIntent = PendingIntent.getService(
                            this, requestCode, startIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes to AudioCacheService as an intent carrying the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, playIntent);
                            } else {
                                // Download the file first, then play it.
                                final Intent fileIntent = new Intent(
                                    "com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                fileIntent.putExtra(
                                    "com.mivorio.dev728034.app872487.extra.FROM_URI",
                                    trackItem.uri);
                                fileIntent.putExtra(
                                    "com.mivorio.dev728034.app872487.extra.AUTOPLAY",
                                    true);
                                fileIntent.putExtra(
                                    "com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT",
                                    playIntent);
                                startService(fileIntent);
                            }
                            sendEvent = true;
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_CATEGORY_CANCEL_PLAY_EPISODE:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case MENU_CATEGORY_DOWNLOAD_EPISODE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // Download only, without autoplay: through an intent when the cache
                        // service is not bound, otherwise directly.
                        if (cacheService == null) {
                            final Intent fileIntent = new Intent(
                                "com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            fileIntent.putExtra(
                                "com.mivorio.dev728034.app872487.extra.FROM_URI",
                                trackItem.uri);
                            fileIntent.putExtra(
                                "com.mivorio.dev728034.app872487.extra.AUTOPLAY",
                                false);
                            startService(fileIntent);
                        } else {
                            cacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_CATEGORY_DELETE_EPISODE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Deletes the cached copy, through an intent when the cache service is not
                        // bound.
                        if (cacheService == null) {
                            final Intent fileIntent = new Intent(
                                "com.mivorio.dev728034.app872487.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            fileIntent.putExtra(
                                "com.mivorio.dev728034.app872487.extra.FROM_URI",
                                trackItem.uri);
                            startService(fileIntent);
                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            case MENU_CATEGORY_CANCEL_TRACK:
                if (audioService != null && playlist != null) {
                    // Acts only on the row that is current in the playlist the service holds; the
                    // service is sent its stop action.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_CATEGORY_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    // Same guard as the cancel entry, but the pause action is sent.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_CATEGORY_RESET_TRACK:
                if (audioService != null && playlist != null) {
                    // For the current row the player also seeks to 0; any other row only has its
                    // stored progress reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_CATEGORY_PLAY_TOP:
            // Both play entries simply play the row.
            case MENU_CATEGORY_PLAY_BOTTOM:
                playTrack(position);
                sendEvent = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (sendEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        // Every category handled by the switch reports the item as consumed.
        return true;
    }

    /**
     * Builds the listening_to sentence for a track. With a title, the artist, album and year that
     * are present follow in parentheses and a web uri is appended; without a title the uri alone
     * is used. Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)"
     * inside the listening_to string.
     */
    private String describeTrack(final AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            final String title = trackItem.title;
            final boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                text = title;
                final String artist = trackItem.artist;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final String album = trackItem.album;
                final boolean hasAlbum = album != null && album.length() > 0;
                final String year = trackItem.year;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = text + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    text = metadata;
                }
                // A web uri is appended after a space.
                if (trackItem.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else {
                // Without a title only the uri is used, with no metadata.
                final boolean hasUri = trackItem.uri != null &&
                        trackItem.uri.length() > 0;
                if (hasUri) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the refresh item's action view as progress when the menu exists; otherwise records
     * the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        final boolean start;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    /**
     * Collapses the indicator and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change handover; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled, and the pending track and the service reference are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //
        if (pendingTrackItem != null) {
            // Save the metadata task state.
            outState.putParcelable(
                GETTING_TRACK_INFO_KEY,
                pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller =
                trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the playlist's state are stored whenever the screen is
        // left.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses the activity's own preferences file, not PREFS_NAME. A list with no fully visible row
     * stores index 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first row, 0 if none was saved; refreshPlaylistAdapter calls it after
     * each adapter update.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the scroll position
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return. An EXPANDED status starts a new
        // expansion, SAVED reloads the file, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.refresh();
            final LoadStatus loadStatus =
                Audio626369_PlaylistManager.getStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (loadStatus == LoadStatus.SAVED) {
                // The maximum age is one day here as well, the same as onCreate uses for a fresh
                // start.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio626369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind is undone too, whether or not it has connected. bindRequested is reset
        // with the bound flag, so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Any refresh progress is hidden; onRestart decides whether to start work again.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the pending type and row, then makes sure storage write permission is held. With the
     * permission already granted the ringtone type is set at once and the pending state cleared;
     * otherwise a rationale dialog or the system prompt follows, with the pending type as request
     * code so onRequestPermissionsResult can tell the three apart.
     */
    private void requestAudioPermission(int pendingType, int position) {
        pendingPermissionType = pendingType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK asks the system; the negative button shares this listener
                            // and clears the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio626369.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
            }
        } else {
            switch (pendingType) {
                case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION:
                    setAsRingtoneType(
                        position,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION:
                    setAsRingtoneType(
                        position,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM_PERMISSION:
                    setAsRingtoneType(
                        position,
                        RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access on the system screen. OK starts that screen
     * with REQUEST_WRITE_SETTINGS_PERMISSION; the negative button or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int pendingType, int position) {
        pendingPermissionType = pendingType;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the setting for this app's package.
                            intent.setData(Uri.parse("package:com.mivorio.dev728034.app872487"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            // onActivityResult() continues once the user returns.
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps the refresh item
     * only when the playlist needs a refresh action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is honoured now.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar items; items left unhandled are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the scroll position
                saveScrollPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String text = "";
                // With a track in the service, the share text is the now-playing text in
                // listening_to plus any web uri; otherwise the playlist's current track is
                // described; failing both, the activity name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // If nothing is playing, include the activity name.
                if (text.length() == 0) {
                    final String activityName =
                        ActivityIdHelper.getActivityName(this, activityId);
                    text = getString(R.string.listening_to, activityName);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle entries, so the superclass is also given the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a local playlist; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        //
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the playback and cache services and registers the three receivers before refreshing
     * the controls; onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Start and/or bind to the AudioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            final Intent intent = new Intent(
                "com.mivorio.dev728034.app872487.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.mivorio.dev728034.app872487.extra.PLAYER_TYPE",
                0);
            bindService(
                intent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(
                new Intent(this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts are filtered to the five service actions and the default category.
        if (audioServiceReceiver == null) {
            final IntentFilter replyFilter =
                new IntentFilter("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.broadcast.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, replyFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter replyFilter =
                new IntentFilter("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET");
            replyFilter.addAction("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, replyFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter replyFilter =
                new IntentFilter("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            replyFilter.addAction("com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.ERROR");
            replyFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, replyFilter);
            }
        }
        // Controls are refreshed at once; until the service is bound they show the idle state, and
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int itemKey;
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemKey = R.id.shuffle_mode_off;
                } else {
                    itemKey = R.id.shuffle_mode_on;
                }
                final MenuItem item = subMenu.findItem(itemKey);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getEffectiveRepeatMode();
                // OFF and any unknown mode check the repeat-off entry.
                int itemKey = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemKey = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemKey = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = subMenu.findItem(itemKey);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a storage request: on grant, the row saved in pendingTrackIndex is set as the
     * matching ringtone type, and a denial does nothing. The pending state is cleared afterwards
     * in every case, including request codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_ALARM_PERMISSION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(
                        pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted the storage step runs
        // with the saved type and row; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Don't reset the pending request unless it was applied.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestAudioPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Context menu group ids; each row entry carries one as its group and the row position as its
     * item id.
     */
    private static final int MENU_CATEGORY_SET_RINGTONE = 1;
    private static final int MENU_CATEGORY_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CATEGORY_SET_ALARM_SOUND = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    private static final int MENU_CATEGORY_TOGGLE_PLAY_EPISODE = 11;
    private static final int MENU_CATEGORY_DOWNLOAD_EPISODE = 12;
    private static final int MENU_CATEGORY_CANCEL_PLAY_EPISODE = 13;
    private static final int MENU_CATEGORY_PLAY_TOP = 14;
    private static final int MENU_CATEGORY_PLAY_BOTTOM = 15;
    private static final int MENU_CATEGORY_STOP_TRACK = 16;
    private static final int MENU_CATEGORY_CANCEL_TRACK = 17;
    private static final int MENU_CATEGORY_RESET_TRACK = 18;
    private static final int MENU_CATEGORY_DELETE_EPISODE = 19;

    // Brings the cache state of the playlist's items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist, the cache service and the player state through this
         * reference.
         */
        Audio626369 activity;

        /**
         * Walks the playlist and returns Boolean true when any cache entry changed. With the
         * player bound it also marks the current item's playing, streaming or paused state and
         * stops stale marks; without it only the cached flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing changes without a playlist and a bound cache service.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Cached copies count only while Wi-Fi is connected; queued downloads start only
                // while online.
                boolean wifiAvailable = ConnectivityUtils.isWifiConnected();
                boolean downloadAllowed = ConnectivityUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), which isSameTrack compares each row against.
                    AudioItem currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged copy loses its flag when Wi-Fi is down or its file is
                                // missing; a downloaded but unflagged entry gains the flag when
                                // both hold, or drops back to NONE.
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when Wi-Fi is not connected or
                                    // the file is gone from disk.
                                    if (!(wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // The status is read from the cacheItem fetched before the updates
                                // above.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
                                        activity.cacheService.startDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A playing or streaming mark on any item other than the
                                    // player's current one in this playlist becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only cached flags and DOWNLOADED entries are reconciled,
                    // and each such entry that reaches an update counts as a change.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a pass that was not cancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
