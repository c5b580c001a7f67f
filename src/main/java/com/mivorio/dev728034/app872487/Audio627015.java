/*
 * Runs a playlist screen whose tracks come from resource arrays (files, titles, descriptions,
 * types). The playlist is either built at once or, when any track is expandable, loaded and
 * expanded through Audio627015_PlaylistManager. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters, so bindings and receivers are only active between the two. Playback requests go to
 * AudioService as started-service intents after the playlist is handed over, and its state,
 * position, title and error broadcasts drive the seek bar, time labels, title and play/pause
 * buttons. Row context menus set ringtones through a write-settings and storage permission chain,
 * share text, show track info through two managed dialogs and drive cache downloads, while shuffle
 * and repeat modes are kept in step across playlist, service, icons and preferences.
 */
package com.mivorio.dev728034.app872487;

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
import android.graphics.drawable.Drawable;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio627015 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * Shared by every instance of the activity; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    /**
     * Set only from onToolbarSwatchReady when that reports a color other than -1, and painted as
     * the background of the playback controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not looked up yet; onCreate fills it from ActivityIdHelper.getActivityId, and both
     * share paths pass it to ActivityIdHelper.getActivityName for their fallback text.
     */
    int accentIndex = -1;

    /**
     * Obtained in onCreate. The three receivers below register with it in onStart and unregister
     * in onStop, and each receiver field is non-null exactly while that receiver is registered,
     * which is what keeps onStart from registering it twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * methods call listView.getAdapter() directly and rely on it being set.
     */
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheApi cacheUpdater;
    /**
     * The activity's copy of the playlist. It is null until onCreate builds it or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers it, and it may be replaced by the
     * service's own object when both are the same playlist, after which the activity and the
     * service share one instance.
     */
    private Playlist playlist;

    /**
     * Found lazily by updatePlayPauseButtons and onCreate; the two buttons overlap and only one of
     * them is visible at a time.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Permission round-trip state: the ringtone type code (1 ringtone, 2 notification, 3 alarm,
     * equal to the CTX_SET_ values) and the row it applies to. -1 in either means nothing is
     * pending; denials, cancels and finished requests reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static final String STATUS_TEXT = "StatusText";
    /**
     * Last text passed to setTrackTitleText, recorded even when the view is missing. It is saved
     * across recreation and compared with the no_track string to tell a real title or message from
     * the empty state.
     */
    private String statusText;

    // View for track info dialog, must be accessed from both onCreateDialog() and onPrepareDialog()
    private View trackInfoView;
    /**
     * Read from the dialog's scroll view in onSaveInstanceState and applied by onPrepareDialog;
     * every new lookup resets it to 0 so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;   // Scroll offset of the track info dialog

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Colors for playback controls and indicators
    private Toast toast = null;
    /**
     * Tint for active controls and for the title and time labels. The starting value stays until
     * scanToThemeColors replaces it, which onCreate does as its last step.
     */
    private int controlColor = -536870913;
    /**
     * Muted tint for the shuffle and repeat icons in their inactive state; scanToThemeColors
     * derives it from controlColor.
     */
    private int indicatorColor = -536870913;

    /**
     * Contents of the track info dialog. fillTrackInfo or the tag lookup listener fills them,
     * onPrepareDialog reads them, and they survive recreation through the saved state so a
     * restored dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info lookup is running or about to start. While it is non-null, preparing the
     * progress dialog starts a lookup for it, and it is saved as a parcelable so a recreated
     * activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned null; isNewBadHtml compares against it so
     * that stream is not queried again. Volatile so a write made on one thread is seen on others;
     * saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True from just before the info dialog is shown until its OK button or cancel clears it.
     * Saved so the dialog is prepared again after recreation, and in onCreate it makes
     * loadPlaylist use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Saved in the instance state; onRestart and onStop only involve the playlist manager while it
     * is true.
     */
    private boolean playlistExpandable; // Set to true when we need to expand/refresh a playlist

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist has
     * expandable tracks.
     */
    private boolean needRefreshAction;

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu sees it and
     * expands the refresh item then. Saved in the instance state.
     */
    private boolean progressStartPending;

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * When true, the next hand-off after binding or an adapter refresh starts track 0. onCreate
     * clears it, and each consumer clears it after one use.
     */
    private boolean startPlaybackPending;

    // GUI elements for playback
    private SeekBar seekBar;
    /**
     * Views are cached on first lookup. onStop drops titleView and seekBar and playTrack drops
     * titleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Menu elements
    private MenuItem refreshItem;

    // Audio playback
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart checks both so a bind still connecting is not repeated, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Show/hide selected menu items
    private boolean showRingtoneOption = true;
    /**
     * Gate the matching context menu entries and their handlers, so a disabled option is neither
     * offered nor acted on.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    private boolean showShareOption = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean showShareMenu = true;

    /**
     * Flipped on each blinker tick that finds the time label: a tick that reads true shows the
     * label, one that reads false hides it.
     */
    private boolean blinkVisible = false;

    private CacheSyncTask cacheSyncTask; // Syncs cache states of playlist items

    /**
     * Created with the activity, so it posts to the thread that built it; lookup callbacks use it
     * to run dialog changes as a separate later step instead of inside the callback.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read near the end of onCreate; -1 until then.
     */
    int rotation = -1;
    /**
     * Row to play once a playlist and the service are both ready, taken from the launching
     * intent's "AutoPlayTrack" extra. -1 means none, and whichever of onServiceConnected or
     * refreshAdapter uses it first resets it.
     */
    int autoPlayTrackIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each added item carries the row index as its item id, and
     * onContextItemSelected switches on the group id to pick the action.
     */
    private static final int CTX_SET_RINGTONE = 1;
    private static final int CTX_SET_NOTIFICATION = 2;
    private static final int CTX_SET_ALARM = 3;
    private static final int CTX_SHARE = 4;
    private static final int CTX_TITLE = 6;
    private static final int CTX_GROUP_AUTOCACHE = 11;
    private static final int CTX_GROUP_DOWNLOAD = 12;
    private static final int CTX_GROUP_CANCEL = 13;
    private static final int CTX_GROUP_PLAY = 14;
    private static final int GROUP_START_AT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int CTX_GROUP_DELETE = 19;

    /**
     * Ids for managed dialogs: showDialog creates each one through onCreateDialog and runs
     * onPrepareDialog on every show, until removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Keys in the named settings preferences, each holding the enum name() of a mode.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own getPreferences store, written by saveListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Keys for onSaveInstanceState and the matching reads in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Connection to AudioService, made from onStart and from playTrack when no binding exists yet.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the running service; the steps below check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are redrawn first so the seek bar, title and buttons reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the time label starts blinking to mark
            // the pause.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service already holds this playlist, so the activity adopts the
                // service's object and the adapter shows it; the service holds nothing, so it
                // receives this playlist; or it holds a different non-empty playlist, which is
                // left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Every hand-off to the service in this class pairs setPlaylist with
                        // trackIndex = 0, usually with setAutoPlay(false). Keep that pairing when
                        // adding new hand-offs.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play row wins over startPlaybackPending, and both are cleared so
                // the start happens once per connection.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);   // Start from top
                    startPlaybackPending = false;
                }
            }

            // Done last because getShuffleMode and getRepeatMode may fall back to the playlist or
            // service settled above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used by the context menu's download, cancel, delete and
     * progress actions and by CacheSyncTask; without it those actions fall back to started-service
     * intents or are skipped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache is selected before this activity's own cache file is loaded and
            // merged into it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMergeFile("Audio627015_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheUpdater = null;
        }
    };

    /** Blinks the current time while paused */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label between visible and invisible; stopBlinking forces it
            // back to visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and time label and then
     * rescheduling itself. The chain ends when playback stops, when there is no service, or once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);

                    String positionText = TimeFormatter.format(progress);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI when the item has a web URI; an item without a title
     * falls back to its URI. For title "Intro", artist "Band" and year "1999" with no album and no
     * web URI, text is "Intro (Band, 1999)". The result always goes through the listening_to
     * format, so a null item gives that format with empty text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, after write-settings access: it needs
     * WRITE_EXTERNAL_STORAGE. With the permission it calls setAsRingtone at once; otherwise it
     * requests it with which as the request code, so onRequestPermissionsResult can map 1, 2 or 3
     * back to the ringtone type and use pendingTrackIndex.
     */
    private void requestStorageThenSet(int which, int trackIndex)
    {
        // Stored first so the rationale dialog and the permission result can finish the request
        // later.
        pendingRequestCode = which;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a confirm dialog explains first and only OK leads
            // to the permission request; Cancel, any other button or backing out clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Inside this listener which is the pressed button, so the request
                                // code comes from pendingRequestCode.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio627015.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Fall-through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which);
            }
        } else {
            // Codes other than 1, 2 and 3 set nothing but still clear the pending values.
            switch (which) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                }
                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                }
                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is younger than
     * maxAge milliseconds. The answer arrives through PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the playlist and PLAYLIST_NOT_LOADED starts an expansion. A maxAge of 24 * 60 * 60
     * * 1000 = 86,400,000 accepts a copy up to one day old.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.action.LOAD", null,
                this, Audio627015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio627015_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. A result that is neither null nor the object
     * returned by DownloadResult.empty() adds the stream title under the item title, separated by
     * two line separators, and a status block with online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared so tags from an earlier file lookup do not show.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String nl = System.getProperty("line.separator");
            if (result.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
            else
                trackInfoTitle = item.title;

            String status;
            if (result.online != 0)
                status = getString(R.string.metadata_status_online) + nl;
            else
                status = getString(R.string.metadata_status_offline) + nl;

            status += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + nl;
            status += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
            status += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
            status += getString(R.string.metadata_bitrate, result.bitrate);

            shoutcast = status;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a live stream lookup. The task and pending item are cleared at once so a state save
     * in between does not restart the lookup; the dialog switch is posted to the handler so it
     * runs as its own step: the progress dialog is removed, the fields are filled, scrolling
     * starts at the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, the first step of showTrackInfo: with no task and no pending item
     * left, a saved state will not restart it. The progress dialog is removed by the caller.
     */
    void dismissLoadingDialog()
    {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The step after the fields are filled: a new dialog starts at the top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track-info dialog left from an earlier lookup, so the next showDialog builds it anew
     * and onPrepareDialog fills it from the fields. The fields themselves are kept.
     */
    void clearTrackInfo()
    {
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * SHUFFLE is tinted with controlColor to show it is on; SEQUENTIAL and any other mode restore
     * the plain shuffle icon in the muted indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(d);
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the activity playlist, the service's queue,
     * the icon and the settings preferences, then shows message as a toast when it is non-empty
     * (the menu paths pass null).
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            // The service queue is shuffled on its own only when it does not hold the same items
            // as playlist, which was shuffled just above, so a playlist shared with the service is
            // shuffled once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceQueue.hasSameItems(playlist))
                    serviceQueue.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon muted; ALL_TRACKS shows it in controlColor, and ONE_TRACK swaps in
     * the repeat-one icon in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(
                            ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeat.setImageDrawable(d);
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the playlist, the icon and the preferences get
     * the new mode, and a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; backing out or
     * tapping outside goes to cancelListener instead, so callers reset their pending state in
     * both.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * isPlaying counts only when the service is playing this playlist, so while another playlist
     * plays this screen still offers Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean current = isPlaying && isPlayingThisPlaylist();

        // Handle play and pause overlapping buttons with single View Visibility states
        // Should be VISIBLE, GONE (not INVISIBLE) so no surface holes on separate pause button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. A null url gives false; while
     * lastBadHtml is still null, any non-null url gives true.
     */
    private boolean isNewBadHtml(String url) {
        boolean newHtml = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * First step of setting a ringtone when the app may not write system settings. OK opens the
     * system screen for this package; onActivityResult then checks canWriteSettings again and
     * moves on to requestStorageThenSet with the saved code and row. Cancel, other buttons or
     * backing out clear the pending values.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev728034.app872487"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            // Fall-through
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Moves the service's playlist position onto the matching track of the loaded playlist
    private void syncServicePlaylist(Playlist loaded)
    {
        // Both callers assign loaded to playlist just before the call, so the matches check
        // compares the service's queue with that same new object. On a match only the player state
        // is copied; otherwise the service must hold the same playlist by identity, or the method
        // returns without handing anything over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is looked up in loaded, first as an item and then
                    // by URI. An index of -1 leaves loaded's current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded copy takes the service's player state before it replaces the
                // service's playlist.
                loaded.playerState = audioService.getPlayerState();
            }
            // Also reached when the service has no playlist, which then simply receives loaded.
            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace its text instead of queueing
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the two control tints and applies them. A primary other than -1 becomes
     * controlColor; with -1 the readable text color of the toolbar theme is used, or the previous
     * value stays when no toolbar theme resolves. indicatorColor starts equal to controlColor and
     * becomes its muted variant when a toolbar theme exists. Called with -1 from onCreate and with
     * the accent from onToolbarSwatchReady.
     */
    private void scanToThemeColors(int primary)
    {
        if (primary != -1) {
            controlColor = primary;
        } else {    // Use generic toolbar color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.readableTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        }
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeStyle(this, toolbarTheme), controlColor);
        }
        ImageView tempView = (ImageView) findViewById(R.id.play);
        if (tempView != null)
            tempView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        tempView = (ImageView) findViewById(R.id.pause);
        if (tempView != null)
            tempView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        tempView = (ImageView) findViewById(R.id.prev);
        if (tempView != null)
            tempView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        tempView = (ImageView) findViewById(R.id.next);
        if (tempView != null)
            tempView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        tempView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tempView != null)
            tempView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        tempView = (ImageView) findViewById(R.id.indicator_repeat);
        if (tempView != null)
            tempView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Hands one row to SetRingtoneService as a ringtone, notification or alarm sound. Each guard
     * ends in a long toast: external storage must be mounted, a playlist must exist, the row must
     * be valid, the track must not be live, and a phone ringtone needs a phone radio. The service
     * reports back with RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row. The playlist's current index moves even when nothing else can happen; the
     * item comes from the adapter, and only with both an item and a service is the playlist handed
     * over and a play intent with the row index started. Without a binding it binds and returns,
     * leaving the redraw to onServiceConnected; otherwise it redraws at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitleText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" plus "_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager types used in toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the saved state and later comparisons see
     * the text even when the view is missing.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with this screen's name, sync mode, current modes and the class name as id is
     * registered as the manager's current playlist before the service starts, and the intent names
     * the four arrays and the JSON file and asks for a save after expanding.
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR, and the refresh action stays
     * expanded until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio627015_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistName = "Audio627015/playlist_2";
        builder.syncMode =
            Playlist.SyncMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio627015_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627015_track_files);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627015_track_titles);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627015_track_descriptions);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627015_track_types);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio627015_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list. The first call creates the adapter with this
     * activity as both click and context listener, later calls swap the playlist in, and then the
     * saved scroll position is restored.
     */
    private void refreshAdapter()
    {
        if (listView == null)
            return;

        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio627015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A pending start plays only when the service is preparing, or paused on a different
        // playlist; a service paused on this same playlist keeps its place. For example
        // autoPlayTrackIndex 3 with the service paused on another playlist plays row 3. The
        // pending values are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Force autoplay track even if reload requested
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !loaded))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean loaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !loaded))
                {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Named preferences for the shuffle and repeat modes, separate from getPreferences, which
     * holds this activity's list position.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.mivorio.dev728034.app872487.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the saved preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode already defaults to OFF when nothing is stored, so the later fallbacks
     * apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
     * setRepeatMode stores name(), which always parses back.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * As above for ShuffleMode, defaulting to SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state name and current index when a playlist exists. Called from onPause and before a
     * refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a service or a playlist; otherwise whether the service's playlist is the same
     * playlist by isSamePlaylist, not necessarily the same object.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThisList = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isThisList = playlist != null && playlist.isSamePlaylist(servicePlaylist);
        }
        return isThisList;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio, such as a Wi-Fi-only tablet; if no
     * TelephonyManager is returned the device is assumed to have one.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasRadio = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneManager != null) {
            int radioType = phoneManager.getPhoneType();
            hasRadio = radioType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasRadio;
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or a removed card gives false.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view while the playlist manager works. Before the menu
     * exists there is no item, so the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        progressStartPending = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressStartPending = true;    // Try again in onCreateOptionsMenu()
        }
    }

    /**
     * Collapses the refresh action when expansion ends or fails, and drops any request still
     * waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Redraws the playback controls from the service. The seek bar is looked up again on each
     * call; the controls are enabled only when the service is playing this playlist, otherwise
     * they show the empty state: disabled bar, 0:00 labels, the no_track title, no blinking and a
     * redrawn list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service title replaces the label only when no title view is cached yet,
                    // no status is recorded, or the status is the no_track text, so an error
                    // message shown earlier stays.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        // Show the service's title unless a status is already shown
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitleText(nowPlayingText);
                    }

                    String positionText;
                    String durationText = "0:00";

                    // -1 means no position; the bar and label then show 0.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        positionText = TimeFormatter.format(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    // Starts the once-a-second progress updater, which reschedules itself only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while it plays this
                        // playlist, and the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the playlist is
     * registered with the manager before the service starts, since the intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.action.SAVE", null,
                this, Audio627015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME", "Audio627015_playlist.json");
        Audio627015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops the blinker and forces the time label visible, so a tick that hid it does not leave it
     * hidden. Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row; negative positions, which are not rows, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for a valid row: the track title as header with a track info entry, or a
     * generic header when the item is null, then the enabled ringtone, notification, alarm and
     * share entries. Every entry uses the row index as its item id, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex)
    {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CTX_TITLE, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasPhoneRadio()) {
                menu.add(CTX_SET_RINGTONE, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CTX_SET_NOTIFICATION, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CTX_SET_ALARM, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CTX_SHARE, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio627015_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;   // Not using custom colors
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen continues the ringtone chain only if access is now
     * granted and both pending values are still set; otherwise the request is dropped. Other
     * request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the playback control buttons and the two mode icons.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts from its current index, 0
                // without a playlist, so Play starts at the selected row rather than the top.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and Stop go to the service whatever playlist it is playing.
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // isPlayingThisPlaylist is false without a service, so hasTrack is only called
                    // on a live reference. When the service has this playlist and a track it
                    // moves; otherwise only the list selection moves locally and the rows redraw.
                    if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Not playing this playlist, so only move the selection
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Not playing this playlist, so only move the selection
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default:
            }
        }
    }

    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group id picks the action. An
     * id of -1 is not a row and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm run the same chain with codes 1, 2 and 3:
            // write-settings access first, then storage permission, then setAsRingtone.
            case CTX_SET_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, which);
                    } else {
                        requestWriteSettings(1, which);
                    }
                }
                break;
            case CTX_SET_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, which);
                    } else {
                        requestWriteSettings(2, which);
                    }
                }
                break;
            case CTX_SET_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, which);
                    } else {
                        requestWriteSettings(3, which);
                    }
                }
                break;
            // Shares the row as plain text through ACTION_SEND; the text comes from
            // buildNowPlayingText, with the activity name used when that is empty.
            case CTX_SHARE:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                String themeName = ActivityIdHelper.getActivityName(this, accentIndex);
                                nowPlayingText = getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Records the row and shows the progress dialog; onPrepareDialog starts the actual
            // lookup, which also lets a recreated activity restart it.
            case CTX_TITLE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                break;

            // Both start the row through playTrack.
            case CTX_GROUP_PLAY:
            case GROUP_START_AT:
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current row of the playlist the service
            // is playing; any other row is ignored.
            case GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the service's current row, playback seeks to 0 and the stored progress is
            // zeroed; for other rows only the cache's stored progress is zeroed, which needs the
            // cache binding. The list redraws when anything was reset.
            case GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(which), 0);
                        }
                        rewound = true;
                    } else {    // Not selected
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(which), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads a downloadable non-live track: directly through the bound cache service,
            // or by starting it with a DOWNLOAD intent when not bound, with autoplay off.
            case CTX_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. A play intent carrying the row, player
            // type, playlist id, the manager's action prefix, the title and a pending reload
            // intent for the JSON playlist is wrapped in a PendingIntent and passed along with the
            // download.
            case CTX_GROUP_AUTOCACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // Android matches PendingIntents by request code and intent without
                        // extras, so a reused code could return an older one carrying stale
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist activePlaylist = playlist;
                        String activeMediaTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev728034.app872487.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                        if (activePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_ID",
                                    activePlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio627015_PlaylistManager.getActionPrefix());
                        if (activeMediaTitle != null && !activeMediaTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev728034.app872487.extra.TITLE", activeMediaTitle);
                        }
                        Intent reloadIntent = Audio627015_PlaylistManager.createLoadIntent(this, "Audio627015_playlist.json");
                        playIntent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with autoplay on carries the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Cancel needs the cache binding; without it the request is dropped.
            case CTX_GROUP_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when not
            // bound.
            case CTX_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above consumes the event, even when a guard skipped the action.
        return true;
    }

    /**
     * Sets up the screen and starts getting a playlist; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627015_activity_title);

        // Inflates the controls layout into the stub. With NO_ID the inflated view keeps the id
        // from its own layout; if inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size means adapter content changes do not remeasure the RecyclerView itself.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = ActivityIdHelper.getActivityId(this);
        }

        // trackInfoPending is true when a restored state had the info dialog open or a lookup in
        // progress; it only feeds the max-age choice below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // A restored status goes back on the title label right away.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is used later by onServiceConnected or refreshAdapter.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the playlist manager is idle, a playlist with expandable tracks is loaded from its
        // saved file and arrives by broadcast, while a plain one is built from the resource arrays
        // right here and shown at once. When the manager is busy its broadcast delivers the
        // playlist; a fresh start recomputes the expandable flags, a restored one keeps its saved
        // flags, and a running expansion gets the refresh action shown.
        if (!Audio627015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio627015_track_types,
                    R.array.Audio627015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when restoring track info, else accept a day-old playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistName = "Audio627015/playlist_2";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Audio627015_track_files,
                        R.array.Audio627015_track_titles,
                        R.array.Audio627015_track_descriptions,
                        R.array.Audio627015_track_types);
                loaded.syncMode = Playlist.SyncMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio627015_track_types, R.array.Audio627015_track_files);
            }
            if (Audio627015_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Colors come last, after the controls have been inflated; -1 selects the toolbar theme's
        // text color.
        scanToThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; their content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // OK and cancel both end the showing state, so a recreation after
                                // closing does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs cancels the task, drops the pending item so a
                // later save does not restart it, and removes the dialog so the next show builds
                // it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed; the refresh item is kept only for
     * expandable playlists, and if an expansion started before the menu existed its action view is
     * expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
    }

    /**
     * Stops a running lookup and clears the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then rebuilds the playlist through the manager.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries need a playlist; without one they pass on to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text: while the service has a track, its now-playing text (unless it is the
            // no_track text) in the listening_to format, then a space and the current item's web
            // URI if it has one; otherwise the playlist's current item through
            // buildNowPlayingText. When the text is still empty, the activity name is used
            // instead.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityIdHelper.getActivityName(this, accentIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries report unhandled after switching, so super also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it is kept even if the activity is later
     * destroyed in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    // Shows or hides a heading, its divider line and its text depending on whether the text is set
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Runs on every showDialog, including the show after recreation, so the view is
            // rebuilt from the trackInfo fields each time. Sections with empty text are hidden
            // together with their heading and divider, and the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted step because the view is not
                        // laid out yet while the dialog is being prepared.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // Preparing the progress dialog starts the lookup for pendingTrackInfoItem, which
            // covers both a new request from the menu and one restored after recreation.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with Downloads only when isNewBadHtml returns
                // true for the URL. Otherwise the dialog opens with the item's own data and no
                // stream status.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloads streamTask = new Downloads(new TrackInfoTask.Listener<DownloadResult>() {
                            @Override
                            public void onTrackInfo(DownloadResult result) {
                                // A failed lookup is not repeated for the same page.
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Non-live tracks read embedded tags. The listener ends the lookup, uses the tag
                // title or the item title when the tag title is empty, fills artist, album and
                // year from the tags, clears the stream status and shows the info dialog.
                TrackInfoTask.Listener<TagInfo> listener = new TrackInfoTask.Listener<TagInfo>() {
                    @Override
                    public void onTrackInfo(TagInfo result) {
                        // A null result means the lookup failed and is shown as empty tags.
                        TagInfo tags = result != null ? result : TagInfo.empty();
                        String title = tags.getTitle(), artist = tags.getArtist(), album = tags.getAlbum(), year = tags.getYear();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_ID);
                    }
                };
                // Assets are opened from the playlist's audio folder, or Playlist.AUDIO_FOLDER
                // before a playlist exists. For folder "audio" and URI "intro.mp3" the path is
                // "audio/intro.mp3"; a null or empty folder uses the URI alone.
                if (item.isAsset()) {
                    TrackInfoAssetTask assetTask = new TrackInfoAssetTask(listener);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // A restored dialog may be prepared before the playlist arrives.
                        String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is looked up remotely by its URI.
                RemoteTrackInfoTask uriTask = new RemoteTrackInfoTask(listener);
                infoTask = uriTask;
                uriTask.execute(new String[]{ item.uri });
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed in a
            // posted step after this preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens; repeat shows Off for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes used in requestStorageThenSet; a grant
     * sets the stored row and a denial does nothing. If pendingTrackIndex is -1, setAsRingtone
     * finds no valid row and shows its error toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist re-checks the manager's status:
     * EXPANDED triggers a fresh expansion, SAVED a load that accepts a copy up to one day
     * (86,400,000 ms) old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            LoadStatus status = Audio627015_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // Refresh daily
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item (only when set), the last failed
     * stream, the info dialog state and fields, the menu and expansion flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is not
        // updated while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, registers the three receivers and redraws the controls; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first is still connecting; the intent
        // carries a START action and player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev728034.app872487.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so onStart cannot register it
        // twice. LocalBroadcastManager delivers only broadcasts sent through it inside this app.
        if (audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Before the connection arrives this may draw the empty state; onServiceConnected redraws
        // once the service is available.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist unless the playlist manager is still busy with it
        if (playlistExpandable && !Audio627015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled; its loop checks isCancelled before each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // A bind still in flight is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Dropping the cached views ends the progress updater chain and makes the next use look
        // the views up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A color of -1 leaves the controls background alone; the accent goes to scanToThemeColors,
     * where -1 selects the toolbar theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        scanToThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist manager results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before playlist is replaced: it is true when the
                // service exists and either has no playlist or holds the same playlist as the old
                // one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Modes come from the settings and override whatever the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio627015_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the service position is synced first, then the list, icons and file
                    // are refreshed, the service receives the playlist if it was following this
                    // one, and finally the controls and blinking are redrawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved copy, so the playlist is rebuilt from the resource arrays.
            if ("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as a load, except the file is not saved here (the expansion intent asked the
            // manager to save) and the refresh action is collapsed.
            if ("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio627015_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only an expansion error collapses the refresh action; valueOf throws
            // IllegalArgumentException on a status that is not a LoadStatus name.
            if ("com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS");
                if (status != null) {
                    if (LoadStatus.valueOf(status) == LoadStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.STATE");
                intent.getIntExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button at 0:00; Stopped resets
                // progress and clears a real title; Playing redraws everything; Paused shows Play
                // and starts blinking. The list redraws after any state change so row indicators
                // follow.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek position broadcasts move the bar and the label directly.
            if ("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev728034.app872487.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is blanked when the service
                // has stopped and a real title is already shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
                return;
            }
            // Error messages replace the title label.
            if ("com.mivorio.dev728034.app872487.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Brings cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the scan reads; accessed from the background
         * thread.
         */
        Audio627015 activity;

        /**
         * Redraws the list only when the scan changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;

            if (!isCancelled() && playlistChanged) {
                if (activity.listView != null) {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        final protected Object doInBackground(Object params[]) {
            // Scans each track the cache knows, stopping early on cancel. A flagged file counts as
            // restorable only when Wi-Fi is connected, the item has a file name and the file
            // exists; otherwise its flag is cleared. An unflagged DOWNLOADED item is flagged when
            // restorable, else reset to NONE.
            boolean playlistChanged = false;
            boolean validConfig = activity.playlist != null;
            if (validConfig && activity.cacheService != null) {
                boolean wifi = ConnectivityUtils.isWifiConnected();
                boolean online = ConnectivityUtils.isOnline();

                // With the service bound, queued items are downloaded when online, play states
                // left on rows the service is not playing turn STOPPED, and the service's current
                // row gets STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item is used, so no row
                    // counts as the service track.
                    AudioItem currentServiceItem = playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isServiceTrack = track.isSameTrack(currentServiceItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean restorable = false;
                                    if (wifi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                    {
                                        restorable = true;
                                    }
                                    if (!restorable) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean restorable = false;
                                    if (wifi && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                    {
                                        restorable = true;
                                    }
                                    if (restorable) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.cacheService.startDownload(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A playing or streaming mark survives only on the row the
                                    // service is actually playing.
                                    if (!playingThisPlaylist || !isServiceTrack) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            if (playingThisPlaylist && isServiceTrack) {
                                // Update play indicators even if not caching
                                AudioCacheService cacheService = activity.cacheService;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Make sure any cached files still exist
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean restorable = false;
                                    if (wifi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                    {
                                        restorable = true;
                                    }
                                    if (!restorable) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean restorable = false;
                                    if (wifi && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(item.fileName)).exists())
                                    {
                                        restorable = true;
                                    }
                                    if (restorable) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return playlistChanged;
        }
    }
}
