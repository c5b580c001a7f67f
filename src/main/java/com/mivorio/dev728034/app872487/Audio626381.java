/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls that drive a bound AudioService through intents carrying a track index. The
 * playlist either comes from a playlist manager service, which loads a saved JSON file or expands
 * the resource arrays and answers with local broadcasts, or is built here from the resource arrays
 * when no track is expandable. onStart binds the audio and cache services and registers three
 * local receivers, and onStop saves an expandable list, cancels the cache task, unbinds and
 * unregisters, so player and manager broadcasts only reach this screen between those calls.
 * Shuffle and repeat modes live in shared preferences and are copied into both this screen's
 * playlist and the service's. Long-pressing a track offers a track-info lookup behind a progress
 * dialog, sharing, and setting the track as ringtone, notification or alarm sound after the
 * write-settings and storage permission checks.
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
import android.graphics.Color;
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
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this same instance to PlaylistAdapter for three of its
 * constructor arguments.
 */
public class Audio626381 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextListener {

  /**
   * The storage-permission request codes double as the sound type: setRingtoneWithPermission and
   * onRequestPermissionsResult both switch on them to pick the RingtoneManager type, so each value
   * must stay distinct and within the range a permission request accepts.
   */
  private static final int SET_RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
  private static final int SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE = 2;
  private static final int SET_ALARM_PERMISSIONS_REQUEST_CODE = 3;
  /**
   * Tags only the return from the system write-settings screen, which onActivityResult recognises
   * before it hands every result to the superclass.
   */
  private static final int WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE = 50;

  /**
   * Managed-dialog ids: onCreateDialog builds each dialog once and prepareDialog fills it; 3 is
   * the progress dialog whose preparation starts the lookup, 2 shows the result.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context-menu group ids. Each entry's item id holds the track index, so onContextItemSelected
   * reads the action from the group id and the track from the item id; the values must not collide
   * with each other.
   */
  private static final int CONTEXT_MENU_RINGTONE = 1;
  private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_SHARE = 4;
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_1 = 14;
  private static final int CONTEXT_MENU_PLAY_2 = 15;
  private static final int CONTEXT_MENU_PAUSE = 16;
  private static final int CONTEXT_MENU_STOP = 17;
  private static final int CONTEXT_MENU_RESET_POSITION = 18;
  private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

  /**
   * Shared-preferences file for the shuffle and repeat modes only; the list position and player
   * state go to getPreferences in saveListState, a separate file.
   */
  private static final String APP_PREFERENCES = "com.mivorio.dev728034.app872487.AudioActivity";
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

  /**
   * Shared static checker used by isParentReachable.
   */
  private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();

  /**
   * Primary colour from the toolbar swatch, applied as the music-controls background.
   */
  private int toolbarColor;
  /**
   * Last text put in the track title view, kept even when the view is missing. Code compares it
   * with the no_track string to tell a real status message from the idle text, and it survives
   * recreation through the instance state.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null until the
   * first bind completes, so every use checks it first.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and removed in onStop; a null value tells onStart to create and register
   * a new one.
   */
  private AudioServiceReceiver serviceReceiver;
  /**
   * Set by the cache connection callbacks; onStart binds the cache service only while it is false,
   * and onStop unbinds when it is true.
   */
  private boolean cacheBound;
  /**
   * Bound cache service; the context-menu download, cancel and delete actions call it directly
   * when present and otherwise send intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background cache-state task; onStop cancels it and clears the reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated content of the track-info dialog, kept so prepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;

  /**
   * Vertical scroll offset of the track-info text, read from the open dialog on save and reapplied
   * after layout in prepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Track-info dialog text, filled by fillTrackInfo and saved in the instance state so a recreated
   * activity can redraw a dialog that was open.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being looked up. It is set before the progress dialog is shown, parcelled
   * on save so the lookup starts again after recreation, and cleared when the lookup ends or is
   * cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose lookup returned null; prepareDialog skips a new fetch for
   * that same uri. Declared volatile so a write on one thread is visible to reads on another.
   */
  volatile String lastBadHtml;

  /**
   * True when the resource track list has expandable entries; such a list comes through the
   * playlist manager, is saved in onStop and may be reloaded or expanded again in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to start once both the playlist and the service are present; onCreate sets it
   * false, and refreshList or onServiceConnected clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Set while the non-configuration instance is being retained and cleared again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView list;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh entry of the options menu, null until onCreateOptionsMenu finds it or when the menu
   * drops it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
   * shows it then. It is saved across recreation.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps the refresh entry; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment the result dialog is shown until the user closes or cancels it;
   * prepareDialog fills the dialog only while it is set, and onCreate uses it to load the playlist
   * without the age limit.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist; it may be replaced by the service's equal instance or by a list the
   * manager loaded or expanded.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi pendingBinder;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet set; onCreate fills it from ActivityIdHelper, and the share actions pass it
   * back to getActivityName.
   */
  int defaultThemeColor = -1;

  // The user's pending ringtone request, remembered while permissions are requested.
  private int pendingRequestCode = -1;
  /**
   * Track index for that request. Both fields return to -1 when the request is carried out,
   * refused, cancelled or answered by the permission result.
   */
  private int pendingTrackIndex = -1;

  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused afterwards, with only its text changed.
   */
  private Toast toast = null;

  /**
   * Tints for active and inactive control icons; applyToolbarColors replaces both during onCreate
   * and again when the toolbar swatch is ready.
   */
  private int accentColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound follows the connection callbacks; bindRequested records that bindService was
   * called, so onStart does not bind twice and onStop unbinds even when the connection never
   * arrived.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Switches for the sound and share actions; each is checked both when the context menu is built
   * and when a selection is handled.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Decides in onCreateOptionsMenu whether the share entry is pinned to the action bar or removed.
   */
  private boolean shareMenuVisible = true;

  /**
   * Toggled on each blinker tick to alternate the current-time view between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Handler() binds to the looper of the thread that constructs it, the main thread for an
   * activity, so runnables posted from lookup callbacks change dialogs on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
   * refreshList or onServiceConnected first runs with both playlist and service present consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate; a key only has to match between the
   * save and the restore.
   */
  private static final String LastBadHtmlKey = "LastBad7Html";
  private static final String GettingTrackInfoKey = "GettingTrackInfo";
  private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
  private static final String StatusTextKey = "StatusText";
  private static final String StartProgressWhenActionReadyKey =
      "StartProgressWhenActionReady";
  private static final String NeedRefreshActionKey =
      "NeedRefreshAction";
  private static final String PlaylistIsExpandableKey =
      "PlaylistIsExpandable";
  private static final String TrackInfoTitleKey = "TrackInfoTitle";
  private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
  private static final String TrackInfoArtistKey = "TrackInfoArtist";
  private static final String TrackInfoYearKey = "TrackInfoYear";
  private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
  private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
  private static final String TrackInfoScrollYKey = "TrackInfoScrollY";

  /**
   * Runs when a bind from onStart or playTrack completes. It takes the service object from the
   * binder, refreshes the seek bar, restarts the blink for a paused playlist of ours and
   * reconciles the two playlists, then runs any pending autoplay and refreshes the mode icons.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Casting the binder and calling the service object directly only works because the service
      // runs in this process.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateSeekBar();

      // if the service is paused on our playlist, blink the current time
      if (audioService != null &&
          isCurrentPlaying() &&
          audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // The lists can only be compared with both present; when the playlist has not arrived yet,
      // refreshList performs the autoplay step instead once it has.
      if (playlist != null && audioService != null) {
        // The service can have a playlist that was loaded in an earlier invocation of the app.
        // If it is equivalent to ours, use the service's instance.
        Playlist loadedList = audioService.getPlaylist();
        // An absent or empty service list means nothing is queued, so ours is installed without
        // starting playback.
        if (loadedList == null || loadedList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(loadedList)) {
          // Adopting the service's equivalent instance keeps this screen's current index and
          // player state in step with what actually plays, and the adapter is pointed at that same
          // instance.
          playlist = loadedList;
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(loadedList);
          }
        }

        // A track from the launch intent takes priority over the generic start of track 0; both
        // flags are cleared so refreshList does not start it a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // start playing the first track
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Runs even without a playlist or service, since the icons come from the stored modes.
      refreshControls();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Bound in onStart while cacheBound is false. Until it connects, the context-menu download,
   * cancel and delete actions fall back to service intents or do nothing.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // As with the audio service, the direct cast relies on the cache service running in this
      // process.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // The cache file is selected first, and the second named file is then loaded and merged into
      // it.
      cacheService.selectCache("audio_cache.dat");
      cacheService.loadAndMergeFile("Audio626381_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing cacheBound lets the next onStart bind again.
      cacheBound = false;
      pendingBinder = null;
    }
  };

  /**
   * Blinks the current-time view while the player is paused on our playlist; stopTitleBlink stops
   * it and forces the view visible so it is not left hidden on an off tick.
   */
  private Blinker titleBlinker =
      new Blinker(new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * Polls the service once a second while playing: it copies the position into the seek bar and
   * time label and re-posts itself only while isPlaying is true, so it stops by itself on pause or
   * stop. updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // onStop sets seekBar to null, which makes a queued run do nothing and stop re-posting.
      if (audioService != null && seekBar != null) {
        int progress = audioService.getPosition();
        // A position of -1 means the service has none, and the label shows 0:00.
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(progress);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // repeat the process
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Stores the request, then asks the user to open the system write-settings screen for this
   * package. OK starts that screen for request code 50 and onActivityResult resumes the request if
   * the permission now holds; Cancel or dismissing the dialog drops the stored request.
   */
  private void requestWriteSettingsPermission(int type,
                                             int trackIndex) {

    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                // default is grouped with the negative case, so any button other than OK also
                // drops the request.
                default:
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE:
                  // Go to Android settings for this app
                  Intent intent =
                      new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI makes the settings screen open on this app's own entry.
                  intent.setData(Uri.parse("package:com.mivorio.dev728034.app872487"));
                  startActivityForResult(intent, WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE);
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

  /**
   * Second stage after write-settings: checks the storage permission. Without it, it shows a
   * rationale dialog or requests the permission directly, using the type as request code so
   * onRequestPermissionsResult can tell which sound to set, and returns. With it, the remembered
   * track goes straight to setRingtoneOrSound and the request is cleared.
   */
  private void setRingtoneWithPermission(int type, int trackIndex) {
    // See if we have permission on Marshmallow + devices
    pendingRequestCode = type;
    pendingTrackIndex = trackIndex;
    // checkSelfPermission reports a manifest permission as granted below Marshmallow, so on those
    // versions this goes directly to the switch.
    if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // True when the user has refused before, so a message explains the request first.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                  // pendingRequestCode holds the type stored at the start of this method, so the
                  // result arrives under the same code.
                  case DialogInterface.BUTTON_POSITIVE:
                    // user requested a positive response
                    ActivityCompat.requestPermissions(Audio626381.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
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
        // Ask for permission
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
      // The request stays stored until onRequestPermissionsResult handles the answer.
      return;
    }
    // pendingTrackIndex equals trackIndex here because it was just stored; a type matching no case
    // only clears the request.
    switch (type) {
      case SET_RINGTONE_PERMISSIONS_REQUEST_CODE: {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE: {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case SET_ALARM_PERMISSIONS_REQUEST_CODE: {
        setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Handles the player's local broadcasts: state changes switch play and pause buttons, blinking
   * and seek bar; position changes move the seek bar; now-playing text and errors go to the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast, including errors, is ignored unless the service holds a list that
      // isSamePlaylist with ours.
      if (!isCurrentPlaying()) {
        // Not our playlist
        return;
      }
      // Action strings must match those added to the filter in onStart.
      if ("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.STATE");
        intent.getIntExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the extra is missing, so the sender must include a valid state
        // name.
        AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
        switch (newState) {
          // A new track is loading: its title is shown, pause is offered, blinking stops and the
          // progress returns to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // A stop clears the title only while a real status message is shown; the no_track text
          // stays in place.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // Example: with statusText "Song A" the title becomes empty; with statusText equal to
            // no_track it is left unchanged.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          // updateSeekBar re-reads duration and position and starts the one-second updater again.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          // Pausing leaves the position visible but makes it blink until the next state change
          // stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so they show the new play state.
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when absent.
          int seekPosition = intent.getIntExtra("com.mivorio.dev728034.app872487.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Text has changed while playing. If we are stopped, we want "no track"
        // (except if a status message is already in place)
        String nowPlaying = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.NOW_PLAYING_TEXT");
        // Example: with statusText "Song A" and the player stopped, new text "Song B" becomes an
        // empty title; with statusText equal to no_track, "Song B" is shown; empty or missing text
        // always shows no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      }
      else if ("com.mivorio.dev728034.app872487.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE");
        // A missing message leaves the title as it was.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // nothing for now
      }
      else if ("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR".equals(action)) {
        // nothing for now
      }
    }
  }

  /**
   * Reacts to the playlist manager: a loaded or expanded list replaces ours, receives the stored
   * shuffle and repeat modes and is merged into the service; a failed load starts an expansion
   * from the resources; an expansion error hides the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field changes, so it compares the service with the old
        // list; a service without a list also counts as playing the same one and so receives the
        // new list.
        boolean wasPlayingSame = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // Set appropriate repeat/shuffle values
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The list is handed over through the manager's static holder, not the broadcast; when
        // that holder is null the old list stays in place.
        Playlist loaded = Audio626381_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // mergePlaylist runs after playlist was reassigned, so it compares the service's list
          // with the new one.
          mergePlaylist(playlist);
          refreshList();
          refreshControls();
          // Writes the loaded list back with the modes just applied to it.
          savePlaylist();
          // This replaces whatever mergePlaylist installed in the service with the same new list.
          if (wasPlayingSame) {
            // Tell the service that the same playlist is in use
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updateSeekBar();
          if (audioService != null &&
              isCurrentPlaying() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays; the result comes
        // back as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlayingSame = audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist));
        // Set appropriate repeat/shuffle values
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expanded = Audio626381_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylist(playlist);
          refreshList();
          refreshControls();
          if (wasPlayingSame) {
            // Tell the service that the same playlist is in use
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // Expansion is over, so the spinner collapses whether or not a list arrived.
        hideRefreshIndicator();
      }
      else if ("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Don't do anything for now
      }
      else if ("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name that LoadStatus does not define.
          LoadStatus status = LoadStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshIndicator();
              break;
            default:
              break;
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

  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Tints the shuffle button with the accent when shuffling and the inactive colour otherwise;
   * only the non-shuffle branches reset the drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator_shuffle != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicator_shuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
          );
          indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicator_shuffle.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
          );
          indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to our playlist and separately to the service's list, then updates the icon,
   * stores the mode name in preferences and shows the toast when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    Playlist pl;

    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Turning shuffle on reorders our list at once; turning it off only changes the mode field.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }
    if (pl != null) {
      pl.shuffleMode = mode;
      // The service's list is reshuffled only when we have no playlist or when it does not have
      // the same items as ours.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameItems(playlist))) {
        pl.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    // getShuffleMode reads this stored value first, so the preference decides the mode the screen
    // reports afterwards.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREF, mode.name());
        // commit writes synchronously, so the stored mode is on disk before the method returns.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }

  }

  /**
   * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain drawable and differ
   * only in their tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
          );
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // Each case swaps the drawable as well as the tint, because a previous ONE_TRACK state may
        // have left the repeat-one image in place.
        case ONE_TRACK:
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
          );
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
          );
          repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
          );
          repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Repeat goes to the service through its setRepeatMode call and to our playlist's field, then
   * the icon, the stored preference and the optional toast follow as for shuffle.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    // The service takes the mode even when it plays another screen's list.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Records the text in statusText even when the view cannot be found, so saved state and later
   * comparisons still see it.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Looks the view up on first use and keeps it; a null result is tried again on the next call.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Creates the adapter on first call and otherwise swaps in the current playlist, scrolls to the
   * saved list position, then runs a pending autoplay if the service is bound.
   */
  private void refreshList() {
    if (list == null) {
      return;
    }

    // The adapter is created once and reused, so later calls only point it at the current
    // playlist.
    if (list.getAdapter() == null) {
      list.setAdapter(
              new PlaylistAdapter(
                  this, this, this,
                  playlist,
                  R.layout.audio_list_row_audio626381));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the row stored by saveListState, so a reload or rotation returns to the same
    // place.
    restoreListIndex();

    // Without the service the pending autoplay waits for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only when the service is new or stopped, or paused on a different list.
        // A paused list of our own stays paused.
        if (audioService.isPreparing() || audioService.isStopped() ||
            audioService.isPaused() && !isSame) {
          playTrack(autoPlayTrack);
        }
        // The launch track is consumed even when the service state blocks playing it, so it never
        // starts later.
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        // isSamePlaylist receives the service's list, which may be null when nothing is queued.
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPreparing() || audioService.isStopped() ||
            audioService.isPaused() && !isSame) {
          playTrack(0);
        }
      } else {
        // Nothing pending: returning here skips the clearing below.
        return;
      }
      // Cleared for either pending kind, whether or not playback started.
      autoPlayPending = false;
    }
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row is played
   * directly.
   */
  @Override
  public void onItemClick(int position) {
    // Guards playTrack from a click that has no adapter position.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio626381_activity_title);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
  }

  /**
   * Asks the playlist manager to load the saved JSON file subject to a maximum file age; the
   * answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long timeLimit) {
    Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.action.LOAD",
        null, this, Audio626381_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
        "Audio626381_playlist.json");
    // onCreate passes 0 or DAY_IN_MILLIS here, and onRestart passes DAY_IN_MILLIS.
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
    startService(intent);
  }

  /**
   * Returns OFF when nothing is stored, so it is null only when getPrefs returns null; a stored
   * name that RepeatMode does not define makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(modeName);
    }
    return result;
  }

  /**
   * Same rule as loadRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString(PLAYLIST_MODE_PREF,
          Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(modeName);
    }
    return result;
  }

  /**
   * Reads the row stored by saveListState in the activity's own preferences, 0 when none is
   * stored.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // An index beyond the list is left to the layout manager's scrollToPosition.
      int firstIdx = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstIdx);
      }
    }
  }

  /**
   * Stores the first fully visible row, and with a playlist its player state and current index, in
   * the activity's own preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // NO_POSITION comes back when no row is fully visible, and it is stored as 0.
      int firstIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstIdx == RecyclerView.NO_POSITION) {
        firstIdx = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstIdx);
          if (playlist != null) {
            // Both values come from our playlist object, which may be the service's instance after
            // a merge.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Maps the request code back to the sound type; a grant sets the sound for the remembered track
   * and a denial does nothing. The stored request is cleared on every result, including codes
   * handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int [] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE_PERMISSIONS_REQUEST_CODE :
        // grantResults can be empty, so the length is checked before index 0 is read.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case SET_ALARM_PERMISSIONS_REQUEST_CODE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(
              requestCode, permissions, grantResults);
    }

    // Clearing after every result means a later answer cannot reuse an old track.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument; the cancel
   * listener covers back presses and touches outside.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // The dialog is shown immediately and is not managed, so it is not restored after recreation.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Only the write-settings return is handled: if the permission now holds and a request is
   * stored, it continues to the storage-permission stage; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result, including this one, still reaches the superclass afterwards.
    if (requestCode == WRITE_SETTINGS_PERMISSIONS_REQUEST_CODE) {
      if (canWriteSettings()) {
        // Both fields must be set; a request cleared meanwhile by a cancelled dialog does nothing.
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True only when bound and the service's list isSamePlaylist with ours; receivers, seek bar and
   * buttons use it to ignore playback started by another screen.
   */
  private boolean isCurrentPlaying() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Loads the content ad into contentAdLayout after the base class's delayed ad step.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);
  }

  /**
   * Cancels a running lookup with interruption and drops the item and service references;
   * unbinding already happened in onStop.
   */
  @Override
  public void onDestroy() {
    // Without the cancel, a lookup could post a result dialog after the activity is gone.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Needs the cache service, a non-empty file name and an existing file at the path the cache
   * service reports for that name.
   */
  private boolean hasCachedFile(String fileName) {
    return cacheService != null &&
        fileName != null && fileName.length() > 0 &&
        new File(cacheService.getCachedFilePath(fileName)).exists();
  }

  // Brings the cache states of the playlist items in line with the cached files and the player.
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * Activity whose playlist and services are read on the background thread; it must be set
     * before execute.
     */
    Audio626381 activity;

    /**
     * Walks the playlist once, stopping early when cancelled, and brings each entry's cache record
     * in line with the files on disk, the network and the player; it returns whether anything
     * changed.
     */
    @Override
    protected Boolean doInBackground(Object[] params) {
      // Becomes true whenever a cache record is written, which later decides whether rows are
      // redrawn.
      boolean hasChanges = false;

      // Without a playlist or cache service there is nothing to compare, and false is returned.
      if (activity.playlist != null && activity.cacheService != null) {
        // Wi-Fi decides whether cached files may stay in use, and any connection decides whether
        // queued downloads start.
        boolean onWifi = ConnectivityUtils.isWifiConnected();
        boolean onNetwork = ConnectivityUtils.isOnline();

        // With the service bound the play state is also synced; otherwise only the cache flags are
        // checked.
        if (activity.audioService != null) {
          boolean currentIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // With another list playing, currentIsSame is false, so the play-state block below never
          // runs and every playing or streaming entry is set to STOPPED.
          AudioItem current = currentIsSame ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          // The size is read once, so the loop assumes the playlist is not resized while it runs.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem listItem = activity.playlist.getItem(i);
            if (listItem != null) {
              String uri = listItem.uri;
              boolean isSameItem = listItem.isSameTrack(current);

              // Entries without a cache record skip the flag checks but can still receive the play
              // state below.
              if (activity.cacheService.containsItem(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);

                // Example: off Wi-Fi a cached entry loses its cached flag even when the file
                // exists; on Wi-Fi it keeps it only when the file is found.
                if (cached.cached) {
                  if (!(onWifi && activity.hasCachedFile(cached.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    hasChanges = true;
                  }
                }
                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded entry becomes cached on Wi-Fi with the file present, and
                  // otherwise falls back to NONE.
                  if (onWifi && activity.hasCachedFile(cached.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  hasChanges = true;
                }

                // Taken from the cache item read at the top of this iteration.
                CacheItem.CacheState state = cached.state;

                // Queued entries start downloading only when online and only if they are
                // downloadable and not live.
                if (onNetwork && state == CacheItem.CacheState.QUEUED) {
                  if (listItem.isDownloadable() &&
                        !listItem.type.isLive()) {
                    activity.cacheService.startDownload(listItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) {
                  // Entries marked as playing or streaming that are not the service's current
                  // track are reset to STOPPED.
                  if (!currentIsSame ||
                      !isSameItem) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    hasChanges = true;
                  }
                }
              }
              // The service's current track in our list gets STREAMING, PLAYING or PAUSED from the
              // player; any other player state writes nothing.
              if (currentIsSame && isSameItem) {
                CacheItem.CacheState state = null;
                // Streaming and playing both mean isPlaying; isStreaming chooses which record
                // state is written.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  state = CacheItem.CacheState.PAUSED;
                }
                if (state != null) {
                  activity.cacheService.setItemStatus(uri, state);
                  hasChanges = true;
                }
              }
            }
          }
        } else {
          // Unbound service: only the cached-flag pass runs, so no download starts and no play
          // state changes.
          int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i) {
            AudioItem listItem = activity.playlist.getItem(i);
            if (listItem != null) {
              String uri = listItem.uri;

              if (activity.cacheService.containsItem(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);

                if (cached.cached) {
                  if (!(onWifi && activity.hasCachedFile(cached.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    hasChanges = true;
                  }
                }
                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (onWifi && activity.hasCachedFile(cached.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  hasChanges = true;
                }
              }
            }
          }

        }
      }
      // Returned to onPostExecute, which runs on the main thread.
      return hasChanges;
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Redraws the rows only when a record changed and the task was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean result) {
      // A list that has already been cleared is skipped.
      if (!isCancelled() && result && activity.list != null) {
        RecyclerView.Adapter adapter = activity.list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Needs both the blinker and the view; forcing the view visible covers a blinker stopped on an
   * invisible tick.
   */
  private void stopTitleBlink() {
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream and, for ringtones, that the device has a phone
   * radio; each failure shows a long toast and returns. Otherwise SetRingtoneService receives the
   * item, the playlist's audio folder and the RingtoneManager type.
   */
  private void setRingtoneOrSound(int position, int type) {
    // getRingtoneTypeName is only reached on failure paths and throws for any type other than the
    // three used here.
    if (!isExternalStorageMounted()) {
      Toast.makeText(Audio626381.this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // A null playlist shows error_no_playlist instead of failing.
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        // Live streams have no file that could become a sound.
        if (item.type.isLive()) {
          Toast.makeText(Audio626381.this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        } else {
          // Ringtones need a phone radio; notification and alarm sounds do not.
          if (!hasPhone() &&
              type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio626381.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
        }
        // The work is done by the service, and its result broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(Audio626381.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.AUDIO_FOLDER",
            playlist.audioFolder);
        intent.putExtra("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
      } else {
        Toast.makeText(Audio626381.this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio626381.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Skips null or empty messages; each call changes the text of the one reused toast and shows it
   * again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio626381.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; placing default first does not
   * change the matching, so any other value throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);

      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
  }

  /**
   * Makes the position current in our list, then takes the item from the adapter. With an item and
   * a service object, it installs our list in the service, starts the play action with that index,
   * and binds again if the connection is not up so onServiceConnected refreshes the screen;
   * without the service nothing plays.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // list must already exist; onCreate sets it before any click can arrive.
    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", position);
        startService(intent);

        // Makes setTrackTitle look the title view up again on its next call.
        trackTitleView = null;

        // Without a live connection, binding here gets onServiceConnected to refresh the screen;
        // bindRequested lets onStop undo it.
        if (!serviceBound) {
          // service was not bound to begin with
          bindRequested = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
          // Service is already bound
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Play sends our list and current index; pause and stop go to the service as they are. Previous
   * and next use the service only when it plays our list and has a track; otherwise they move our
   * list's own index and redraw the rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to
   * ALL_TRACKS to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Buttons are told apart by view id, the same ids onCreate wired to this listener.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        // A null playlist starts track 0.
        intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // isCurrentPlaying returns false when audioService is null, so hasTrack is only called on a
      // present service because && short-circuits.
      if (isCurrentPlaying() && audioService.hasTrack()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        // Moving our own index while another list plays leaves the service alone; the highlighted
        // row changes only after the redraw.
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaying() && audioService.hasTrack()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The next mode comes from the stored preference through getShuffleMode, not from the icon.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Modes outside the three listed are left unchanged.
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Inflates the music controls, wires the buttons, sets up the list, restores the saved fields,
   * reads the autoplay track and then obtains the playlist: with the manager idle, an expandable
   * list is loaded from file and a static one is built here; with the manager busy, its broadcast
   * is awaited. It ends by applying the default colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Needed before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio626381_activity_title);

    // The stub exists only before its first inflate; after that findViewById no longer returns it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      // Hides the stub area when inflation returned nothing.
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The buttons are cached so updatePlayPauseButtons does not look them up again.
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

    ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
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

    // R.id.recycler must be in the layout: list is dereferenced here and in several methods
    // without a null check.
    list = (RecyclerView) findViewById(R.id.recycler);
    list.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    list.setLayoutManager(layoutManager);

    // Only filled once per instance, since -1 marks it as unset.
    if (defaultThemeColor == -1) {
      defaultThemeColor = ActivityIdHelper.getActivityId(this);
    }

    // True when a track-info dialog or lookup is being restored; it lifts the age limit on the
    // saved playlist.
    boolean playlistPending = false;

    // Load values from save instance state
    if (savedInstanceState != null) {
      // Without saved state every field keeps its default, so no dialog is redrawn.
      showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
      playlistPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(LastBadHtmlKey);

      // A lookup in progress when the state was saved starts again when its progress dialog is
      // prepared.
      pendingItem = savedInstanceState.getParcelable(GettingTrackInfoKey);
      if (pendingItem != null) {
        playlistPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
      trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
      trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
      trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
      trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
      trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
      trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

      // Puts the saved title back before the service reconnects.
      statusText = savedInstanceState.getString(StatusTextKey);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressPending = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
      needRefreshAction = savedInstanceState.getBoolean(NeedRefreshActionKey);

      playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when absent; a track given here plays once both the playlist and the service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Only the launch track is honoured at creation.
    autoPlayPending = false;

    // While the manager is loading, its broadcast will deliver the list, so nothing is started
    // here.
    if (!Audio626381_PlaylistManager.isLoading(this)) {
      // Need to check for static (unexpandable) lists
      playlistExpandable =
          Playlist.hasExpandableTracks(this,
              R.array.Audio626381_track_types,
              R.array.Audio626381_track_files);

      // An expandable list goes through the manager, which also offers the refresh entry in the
      // menu.
      if (playlistExpandable) {
        needRefreshAction = true;
        // A one-day maximum age for the saved playlist file.
        long timeLimit = DateUtils.DAY_IN_MILLIS;
        if (showingTrackInfo || playlistPending) {
          // Track info was being shown, so load without waiting for the age limit.
          timeLimit = 0;
        }
        // The result arrives later, so the list stays empty until PlaylistManagerReceiver gets the
        // broadcast.
        loadPlaylist(timeLimit);
      } else {
        // Static list: built synchronously from the four resource arrays with the stored modes and
        // the class name as playlist id, then shown at once.
        Playlist.PlaylistExpander request =
            new Playlist.PlaylistExpander(this);
        request.playlistName = "Audio626381/playlist_1";
        Playlist.PlaylistExpander result =
            request.withResources(this,
                R.array.Audio626381_track_files,
                R.array.Audio626381_track_titles,
                R.array.Audio626381_track_descriptions,
                R.array.Audio626381_track_types);
        // Same settings as expandPlaylist uses, so both paths produce comparable playlists.
        result.syncMode = Playlist.SyncMode.AUTOMATIC;
        result.shuffleMode = getShuffleMode();
        result.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same value expandPlaylist uses.
        result.playlistId = getClass().getName();
        playlist =
            result.build();
        refreshList();
      }
    } else {
      // After recreation the saved flags are kept; only a fresh start derives them from the
      // resources, giving both fields the same value.
      if (savedInstanceState == null) {
        // Need to check for static (unexpandable) lists
        needRefreshAction = playlistExpandable =
            Playlist.hasExpandableTracks(this,
                R.array.Audio626381_track_types,
                R.array.Audio626381_track_files);
      }

      // An expansion still running shows the spinner, or marks it pending until the menu exists.
      if (Audio626381_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }
    // The hardware volume keys then control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSize.CONTENT);

    // getDefaultDisplay may return null, which is checked before the rotation is read.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // White here means no swatch yet, so the toolbar theme supplies the colours.
    applyToolbarColors(Color.WHITE);
  }

  /**
   * Item id -1 marks an entry with no track and goes to the superclass; otherwise the group id
   * picks the action and the item id is the track index. Unknown groups also go to the superclass,
   * and handled ones return true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the row index set in onCreateItemContextMenu.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        // Track info stores the item and shows the progress dialog, whose preparation starts the
        // lookup.
        case CONTEXT_MENU_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        // Each sound action first needs WRITE_SETTINGS, which canWriteSettings reports as held
        // below Marshmallow, and then storage permission; each stage stores the request so it can
        // resume when the system answers.
        case CONTEXT_MENU_RINGTONE:
          if (ringtoneEnabled) {
            // A disabled action is ignored but still returns true as handled.
            if (canWriteSettings()) {
              setRingtoneWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            } else {
              requestWriteSettingsPermission(SET_RINGTONE_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            }
          }
          break;

        case CONTEXT_MENU_NOTIFICATION_SOUND:
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            } else {
              requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            }
          }
          break;

        case CONTEXT_MENU_ALARM_SOUND:
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(SET_ALARM_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            } else {
              requestWriteSettingsPermission(SET_ALARM_PERMISSIONS_REQUEST_CODE,
                  trackIndex);
            }
          }
          break;

        // Shares the item's description as plain text through the system chooser intent.
        case CONTEXT_MENU_SHARE:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null) {
                String shareText = describeItem(audioItem);
                // describeItem always wraps its result in the listening_to text, so this fallback
                // only applies if that wrapping produces an empty string.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      ActivityIdHelper.getActivityName(this, defaultThemeColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Download and play: builds an AudioService play intent carrying the track index, playlist
        // id, manager action prefix, title and a PendingIntent that loads the saved playlist,
        // wraps it in a PendingIntent and hands it to the cache with the download request, through
        // the bound service or, if not bound, through a DOWNLOAD intent with AUTOPLAY set.
        case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null &&
                audioItem.isDownloadable() &&
                !audioItem.type.isLive()) {
              // download the item and play it once it is ready
              int requestId = IdGenerator.next();
              Playlist currentList = playlist;
              String title = audioItem.title;
              Intent intent = new Intent("com.mivorio.dev728034.app872487.audio.action.PLAY",
                  null, this,
                  AudioService.class);
              intent.putExtra("com.mivorio.dev728034.app872487.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
              // The id ties the play request to this screen's playlist.
              if (currentList != null) {
                intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_ID",
                    currentList.playlistId);
              }
              intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio626381_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.dev728034.app872487.extra.TITLE", title);
              }
              // This load intent rebuilds the playlist from the saved file for the play request.
              Intent loadIntent = Audio626381_PlaylistManager.createLoadIntent(this,
                  "Audio626381_playlist.json");
              intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
              // Flag 0 returns any existing PendingIntent that matches this intent and request
              // code.
              PendingIntent playIntent =
                  PendingIntent.getService(this, requestId,
                      intent, 0);
              // getService can return null, in which case an error toast is shown and nothing is
              // sent.
              if (playIntent != null) {
                // The bound service takes the request directly, while an unbound one receives the
                // same data as intent extras.
                if (cacheService != null) {
                  cacheService.download(audioItem.uri, false, true, playIntent);
                } else {
                  Intent cacheIntent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", audioItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT", playIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Download only: the same checks as download-and-play, without the play request.
        case CONTEXT_MENU_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null &&
                audioItem.isDownloadable() &&
                !audioItem.type.isLive()) {
              // Without a bound cache the download goes through a DOWNLOAD intent with AUTOPLAY
              // false.
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                cacheService.startDownload(audioItem.uri);
              }
            }
          }
          break;

        // Cancelling needs the bound cache service; without it the selection does nothing.
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
          if (playlist != null &&
              cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both play groups start the selected track the same way.
        case CONTEXT_MENU_PLAY_1:
        case CONTEXT_MENU_PLAY_2:
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only when the service plays our list and the chosen track is its
        // current one.
        case CONTEXT_MENU_PAUSE:
          // The same isSamePlaylist and current-index test also guards stop and reset below.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(),
                null, this,
                audioService.getClass()));
          }
          break;

        // Stop uses the same guard as pause.
        case CONTEXT_MENU_STOP:
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(),
                null, this,
                audioService.getClass()));
          }
          break;

        // For the track playing from our list, seeks the service to 0 and clears its stored
        // progress; for any other track only the cache's stored progress is reset, which needs the
        // cache service.
        case CONTEXT_MENU_RESET_POSITION:
          if (audioService != null && playlist != null) {
            boolean needRefresh = false;
            // A track playing from our list is also seeked in the player.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(trackIndex)) {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
              }
              needRefresh = true;
            } else if (cacheService != null) {
              // Other tracks only lose their stored position in the cache.
              cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
              needRefresh = true;
            }
            if (needRefresh) {
              RecyclerView.Adapter adapter = list.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletion goes through the bound cache or, if not bound, a DELETE intent.
        case CONTEXT_MENU_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev728034.app872487.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", audioItem.uri);
                startService(intent);
              } else {
                cacheService.deleteCachedFile(audioItem.uri);
              }
            }
          }
          break;

        // Groups not listed here are handed to the superclass.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    // Item id -1 means the entry carries no track.
    return super.onContextItemSelected(item);
  }

  /**
   * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for web items,
   * uses the bare uri when there is no title, and wraps the result in listening_to. Example: title
   * "A", artist "B", no album or year gives "A (B)"; a web item with uri U gives "A (B) U".
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Parentheses are added only when at least one detail exists, so a bare title stays as it
        // is.
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist) {
              details += ", " + artist;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasArtist) {
            details += artist;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        // Only web items get their uri appended.
        if (item.hasWebUri()) {
          result = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          result = title;
        }
      } else {
        // With no title, the uri alone is used, or an empty string when it is missing too.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          result = item.uri;
        }
      }
    }
    // Even an empty result is wrapped, so the returned string is never the raw empty string.
    return getString(R.string.listening_to, result);
  }

  /**
   * With stream statistics, the title gains the stream title after a blank line and the statistics
   * become five lines: status, listeners, peak, maximum and bitrate. Otherwise only the item's
   * title is used. Artist, album and year are always cleared, so their dialog sections stay
   * hidden; the description comes from the item.
   */
  private void fillTrackInfo(AudioItem item, DownloadResult info) {
    String shoutCast;
    // DownloadResult.empty() is compared by reference, so only that exact object counts as no
    // statistics.
    if (info != null &&
          info != DownloadResult.empty()) {
      // Lines are joined with the platform line separator.
      String crlf = System.getProperty("line.separator");
      // An empty stream title leaves just the item title.
      trackInfoTitle = info.getStreamTitle().length() > 0 ?
          item.title + crlf + crlf + info.getStreamTitle() : item.title;

      // Online status is chosen by a non-zero online field.
      StringBuilder messageBuilder = new StringBuilder();
      messageBuilder.append(
        getString(info.online != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline)).append(crlf);
      messageBuilder.append(
        getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(crlf);
      messageBuilder.append(
        getString(R.string.metadata_peak_listeners,
                  info.peakListeners));
      messageBuilder.append(crlf).append(getString(R.string.metadata_max_listeners,
          info.maxListeners));
      messageBuilder.append(crlf).append(getString(R.string.metadata_bitrate, info.bitrate));
      shoutCast = messageBuilder.toString();
    } else {
      // A null or empty result shows the title and description only.
      trackInfoTitle = item.title;
      shoutCast = "";
    }

    trackInfoShoutcast = shoutCast;
    // Empty strings hide these sections in prepareDialog.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * True for a non-null uri that differs from the last failed one.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /** Ends the finished track-info request, so a state save no longer stores it. */
  void endTrackInfoRequest() {
    infoTask = null;
    pendingItem = null;
  }

  /** The track-info dialog opens at the top of its text. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the request at once, then on the handler's thread removes the progress dialog, fills
   * the fields, resets the scroll offset, sets showingTrackInfo and shows dialog 2;
   * showingTrackInfo has to be set before showDialog because prepareDialog fills the views only
   * while it is true.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult info) {
    // Clearing first means a state save after this point no longer restarts the lookup.
    endTrackInfoRequest();
    // handler is final and assigned at construction, so this check always passes.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          resetTrackInfoScroll();

          // Cleared again by the dialog's OK and cancel listeners.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Expands the refresh action view when the menu entry exists; otherwise it remembers the request
   * in startProgressPending for onCreateOptionsMenu.
   */
  private void showRefreshIndicator() {
    boolean needProgress = true;

    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      needProgress = false;
    }
    startProgressPending = needProgress;
  }

  /**
   * Collapses the action view if present and always clears the pending request.
   */
  private void hideRefreshIndicator() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressPending = false;
  }

  /**
   * Puts a list built from the playlist name, modes and id, without the resource arrays, into the
   * manager's static holder, then asks the manager to expand from the four resource arrays and
   * save to the JSON file; the result arrives as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio626381_PlaylistManager.class);

    // The same name, modes and id as the static build in onCreate.
    Playlist.PlaylistExpander request =
        new Playlist.PlaylistExpander(this);
    request.playlistName = "Audio626381/playlist_1";
    request.syncMode = Playlist.SyncMode.AUTOMATIC;
    request.shuffleMode = getShuffleMode();
    request.repeatMode = getRepeatMode();
    request.playlistId = getClass().getName();

    // The manager reads this holder, and PlaylistManagerReceiver reads it again when the result
    // arrives.
    Audio626381_PlaylistManager.setCurrentPlaylist(request.build());

    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio626381_track_files);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio626381_track_titles);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio626381_track_descriptions);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio626381_track_types);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
        "Audio626381_playlist.json");
    // The expanded list is saved right away, so a later start can load it from the file.
    intent.putExtra(
        "com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Start loading
    showRefreshIndicator();
  }

  /**
   * Publishes our list through the manager's static holder before starting the SAVE action,
   * because the intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.action.SAVE",
        null, this, Audio626381_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME",
        "Audio626381_playlist.json");
    // A null playlist is passed on as it is.
    Audio626381_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * For expandable lists, chooses the next step from the manager's last status: EXPANDED leads to
   * a fresh expansion, SAVED to a load with the one-day age limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Static lists are already complete, so only expandable ones are reloaded.
    if (playlistExpandable) {
      AdLoader.refresh();

      // The status is stored by the manager, so it survives while the screen is stopped.
      LoadStatus status =
          Audio626381_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == LoadStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Set while the instance is retained and cleared again in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A primary colour other than white becomes the music-controls background; the swatch colour
   * always drives the icon and text tints.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
    // White counts as no colour, so the background is left as it is.
    if (primaryColor != Color.WHITE) {
      // Change color of the music controls
      toolbarColor = primaryColor;
      LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (toolbarLayout != null) {
        toolbarLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(swatchColor);
  }

  /**
   * The parameter shadows the field; this. refers to the field. A white input means the toolbar
   * theme's readable text colour is used as the accent, when that theme resolves. The inactive
   * tint is the theme's muted form of the accent, or the accent itself without a theme. Buttons
   * and text take the accent; shuffle and repeat take the inactive tint until refreshControls sets
   * their real state.
   */
  private void applyToolbarColors(int accentColor) {
    // Without a resolvable theme the previous accent stays.
    if (accentColor == Color.WHITE) {
      int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.accentColor = ThemeUtils.readableTextColor(ThemeUtils.getThemeStyle(this, theme));
      }
    } else {
      this.accentColor = accentColor;
    }
    // Starts equal to the accent and is muted only when a toolbar theme resolves.
    inactiveColor = this.accentColor;
    int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeStyle(this, theme), this.accentColor);
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.accentColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.accentColor);
    }
    ImageView previousImage = (ImageView) findViewById(R.id.prev);
    if (previousImage != null) {
      previousImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start inactive here; updateShuffleIndicator and updateRepeatIndicator
    // apply the accent when a mode is on.
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorImage != null) {
      indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.accentColor);
    }
  }

  /**
   * The managed-dialog framework calls this once per id and reuses the dialog on later showDialog
   * calls, running only onPrepareDialog, until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case DIALOG_TRACK_INFO: {
        // Kept in a field so prepareDialog and onSaveInstanceState can reach the dialog's views.
        trackInfoView =
            LayoutInflater.from(Audio626381.this)
                .inflate(R.layout.audio_track_info,
                    null);

        return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // clear the flag so that we don't reshow the dialog
                        showingTrackInfo = false;
                      }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        // clear the flag so that we don't reshow the dialog
                        showingTrackInfo = false;
                      }
                    }).create();
      }
      // An indeterminate progress dialog; the lookup itself starts in prepareDialog.
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling stops the lookup and drops the pending item so a state save does not restart
        // it; removeDialog discards this instance so the next show creates a new one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }

  /**
   * The dialog argument is not used; prepareDialog works on the stored views.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    prepareDialog(id);
  }

  /**
   * Fills a dialog from the activity's state: the open track-info dialog (2) gets the track-info
   * fields again, and the getting-info dialog (3) starts the lookup of pendingItem.
   */
  void prepareDialog(int id) {
    // Only ids 2 and 3 are handled; any other id does nothing.
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each of the five sections below shows its heading, divider and text only for a non-empty
        // value and hides all three otherwise; views missing from the layout are skipped.
        if (showingTrackInfo &&
                trackInfoView != null) {
          TextView textView;
          View headingView;
          View lineView;
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty or missing title shows track_has_no_title instead.
            titleText.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // The same heading, line and text triple repeats for album, year, shoutcast and
          // description.
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The saved scroll offset is applied only with a description, since only that
              // section scrolls.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after layout; before layout the view has no height to
                // scroll into.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    // Restore scrolling position
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      // Starts the lookup for pendingItem. Live streams fetch stream statistics with Downloads
      // unless the uri failed last time, assets read the file under the playlist's audio folder,
      // and other items go to RemoteTrackInfoTask. Each successful path ends in showTrackInfo.
      case DIALOG_GETTING_TRACK_INFO: {
        // Copied into a final local so the callbacks keep this item even after pendingItem
        // changes.
        final AudioItem item = pendingItem;

        // prepareDialog also runs for a restored dialog, so pendingItem may be null here.
        if (item != null) {
          // Live streams have no file tags, only stream statistics.
          if (item.type.isLive()) {
            // A uri equal to lastBadHtml skips the fetch and shows only the title and description.
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              Downloads streamTask = new Downloads(
                  new TrackInfoTask.Listener<DownloadResult>() {
                    @Override
                    public void onTrackInfo(DownloadResult result) {
                      // A failed lookup is not repeated for the same page.
                      if (result == null) {
                        lastBadHtml = item.uri;
                      }
                      showTrackInfo(item, result);
                    }
                  });
              // Stored so cancelling the progress dialog or onDestroy can cancel it.
              infoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            } else {
              // DownloadResult.empty() makes fillTrackInfo use the item's title only.
              showTrackInfo(item, DownloadResult.empty());
            }
            break;
          }
          // File-based items use the same tag listener, whatever the source.
          pendingItem = item;
          // The tags read are not used, so file items show only title and description.
          TrackInfoTask.Listener<TagInfo> taskObserver =
            new TrackInfoTask.Listener<TagInfo>() {
              @Override
              public void onTrackInfo(TagInfo result) {
                // A file has no stream statistics, so the dialog shows its title and description.
                showTrackInfo(item, DownloadResult.empty());
              }
            };
          // Assets are opened from the app package.
          if (item.isAsset()) {
            TrackInfoAssetTask assetTask = new TrackInfoAssetTask(taskObserver);
            infoTask = assetTask;
            try {
              String fileName = item.uri;
              // A restored dialog may be prepared before the playlist arrives.
              String folder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
              // Example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3"; a null or empty
              // folder leaves the uri as the path.
              String assetPath = folder != null && !"".equals(folder) ?
                  folder + "/" + fileName : fileName;
              // openFd throws IOException when the asset cannot be opened, which the catch below
              // handles.
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              // On failure the request is dropped, and the progress dialog removed and a toast
              // shown through the handler.
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showToast("Error: Unable to load file: " + item.uri);
                  }
                });
              }
            }
          } else {
            // Other items are looked up by uri.
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskObserver);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
          }
        } else {
          // Without a pending item only a toast is shown, and the progress dialog stays until it
          // is cancelled.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                showToast("Not a valid audio item");
              }
            });
          }
        }

        break;
      }
    }
  }

  /**
   * Builds the long-press menu for a valid row: the header from the track title, then track info,
   * ringtone, notification, alarm and share, each with its action as group and the row index as
   * item id. An invalid row or missing playlist leaves the menu empty.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu,
                                      int menuInfoIndex) {

    // isValidIndex guards getItem against an out-of-range row.
    if (playlist != null &&
        playlist.isValidIndex(menuInfoIndex)) {
      AudioItem audioItem = playlist.getItem(menuInfoIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(CONTEXT_MENU_TRACK_INFO,
            menuInfoIndex,
            0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio.
      if (ringtoneEnabled) {
        // disable if cellular isn't available
        if (hasPhone()) {
          menu.add(CONTEXT_MENU_RINGTONE,
              menuInfoIndex,
              0, R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationSoundEnabled) {
        menu.add(CONTEXT_MENU_NOTIFICATION_SOUND,
            menuInfoIndex,
            0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmSoundEnabled) {
        menu.add(CONTEXT_MENU_ALARM_SOUND,
            menuInfoIndex,
            0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_SHARE,
            menuInfoIndex,
            0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Each branch sets handled; unhandled items, including both shuffle entries, also reach the
   * superclass after their change is applied.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      // Saves the scroll position first, then expands again; when the new list arrives,
      // refreshList scrolls back to that row.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Without a playlist the repeat entries are left to the superclass.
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

      // Prefers the service's now-playing text plus, for a web item, its uri, even when the
      // service plays another screen's list; without a service track it describes our current
      // item; with neither, it names the activity.
      case R.id.share:
        // Compute what to share
        String shareText = "";
        // The no_track text is skipped, so an idle service contributes no text.
        if (audioService != null &&
            audioService.hasTrack()) {
          // Get now playing message
          String playing = audioService.getNowPlayingText();
          if (playing != null &&
              playing.length() > 0 &&
              !playing.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, playing);
          }

          // If it is an online resource, share the URL
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebUri()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null &&
                   playlist.getCurrentIndex() != -1) {
          // Get the currently selected item instead and use it
          shareText = describeItem(playlist.getCurrentItem());
        }
        // Fallback share text names the activity.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to,
              ActivityIdHelper.getActivityName(this, defaultThemeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(shareIntent);
        handled = true;
        break;

      // The stored mode changes before handling passes to the superclass.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      // Stopping from the menu works even when the service plays another screen's list.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    // Unhandled items go to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Inflates the menu, keeps or drops the share and refresh entries, and applies any refresh
   * spinner that was requested before the menu existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Pins share to the action bar with its icon, or removes it.
    if (shareMenuVisible) {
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

    // refreshItem is captured before showRefreshIndicator runs, so the action view can expand at
    // once.
    if (needRefreshAction) {
      // Stays null if the menu resource lacks the entry.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressPending) {
        showRefreshIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Make sure correct modes are identified
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    // The shuffle submenu marks the entry that matches the stored mode.
    if (shuffleMenuItem != null) {
      SubMenu submenu = shuffleMenuItem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checked = submenu.findItem(id);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }

    // Repeat defaults to the off entry for any mode other than ALL_TRACKS or ONE_TRACK.
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu submenu = repeatMenuItem.getSubMenu();
      if (submenu != null) {
        // The default covers OFF and any other value.
        int id = R.id.repeat_mode_off;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          default:
            break;
        }

        MenuItem checked = submenu.findItem(id);
        if (checked != null) {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The stored preference comes first; the playlist, the service and SEQUENTIAL are used only when
   * loadShuffleMode returns null, which happens only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = loadShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Same fallback order as getShuffleMode, ending with OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = loadRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      } else if (audioService != null) {
        result = audioService.getRepeatMode();
      } else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Binds the audio service unless bound or a bind is outstanding, binds the cache service, and
   * registers each of the three local receivers once, then refreshes the seek bar.
   */
  @Override
  public void onStart() {
    super.onStart();

    // The value is stored but the intents below always send player type 0.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested prevents a second bind while one is outstanding.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev728034.app872487.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev728034.app872487.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // cacheBound is false after onStop, so each start binds again.
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    // Null checks keep a receiver from being registered twice across repeated starts.
    if (serviceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev728034.app872487.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev728034.app872487.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver,
            intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev728034.app872487.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev728034.app872487.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver,
            ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter =
          new IntentFilter("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver,
            playlistFilter);
      }
    }

    // Shows the idle state while audioService is null; the connection callback refreshes it again.
    updateSeekBar();
  }

  /**
   * Saves the list position on each pause, so restoreListIndex finds it after a return or
   * rotation.
   */
  @Override
  public void onPause() {
    super.onPause();
    // This saves before the views are torn down.
    saveListState();

    retainingInstance = false;
  }

  /**
   * Undoes onStart in reverse: saves an expandable list, cancels the cache task, unbinds both
   * services and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is written out before the receivers are removed, unless the manager is
    // already saving or expanding it.
    if (playlistExpandable && !Audio626381_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }

    // Cancelling stops the background loop at the next item.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A requested bind is undone too, whether or not it has connected. bindRequested is cleared
    // only together with the binding.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unbinding only while cacheBound is true.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Both views are looked up again by setTrackTitle and updateSeekBar; a null seekBar also makes
    // a queued progress update do nothing.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressPending.
    hideRefreshIndicator();
  }

  /**
   * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE reports no phone.
   */
  private boolean hasPhone() {
    TelephonyManager tm =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null ||
        tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier versions have no runtime check for
   * this permission, so true is returned.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * Only MEDIA_MOUNTED counts, so read-only media fail the check.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(
        Environment.getExternalStorageState());
  }

  /**
   * Hands a newly loaded or expanded list to the service. With no service list the new one is
   * installed as it is. When the service's list matches ours, the new list only takes the player
   * state; when it does not match but is the same playlist, the service's current track is found
   * in the new list and made current first.
   */
  private void mergePlaylist(Playlist servicePlaylist) {
    // Without a service or a list there is nothing to merge.
    if (audioService != null && servicePlaylist != null) {
      Playlist current = audioService.getPlaylist();
      // A service with no list skips straight to installing the new one.
      if (current != null) {
        Playlist.beginSync();

        // Both callers set the playlist field to the new list before calling, so this compares the
        // service's list with the list being merged. If they don't match, the new list is handed
        // over only when the service's list isSamePlaylist with it. Otherwise the method returns and
        // the service keeps its own list.
        if (!current.matches(playlist)) {
          if (!current.isSamePlaylist(servicePlaylist)) {
            return;
          }
          // Find the service's current track in the new playlist
          int pos = current.getCurrentIndex();
          // Example: the service is at index 3, but its item 3 is not the service's current item;
          // indexOf, then indexOfUri, of the playing item in the new list decides, and an invalid
          // result leaves the new list's index unchanged.
          if (pos == -1 ||
              !AudioItem.tracksMatch(current.getItem(pos), audioService.getCurrentItem())) {
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null) {
              pos = servicePlaylist.indexOf(playingItem);
              if (pos == -1) {
                pos = servicePlaylist.indexOfUri(playingItem.uri);
              }
            } else {
              pos = -1;
            }
          }
          // -1 or an out-of-range index keeps the new list's own current index.
          if (servicePlaylist.isValidIndex(pos)) {
            servicePlaylist.setCurrentIndex(pos);
          }
        }
        // Carries the player state over so the new list reflects what the service is doing.
        servicePlaylist.playerState = audioService.getPlayerState();
      }

      // Install the merged list; the early return above skips this step.
      audioService.setPlaylist(servicePlaylist);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Zeros the seek bar and current time, looking the bar up if needed.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Reads the modes through the getters, so the icons match the stored preferences.
   */
  private void refreshControls() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Shows pause only when playing is true and the service plays our list; every other case shows
   * play, so exactly one of the two buttons is visible when both exist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // A list other than ours always shows play.
    boolean showPlay = !playing ||
        !isCurrentPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!showPlay) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (!showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks the seek bar up again every time. Without a service playing our list it shows the idle
   * state: disabled bar, zero times, no_track title, play button and no blink. Otherwise it sets
   * the range and position from the service, restores a lost or idle title, starts the updater if
   * playing and attaches the seek listener.
   */
  private void updateSeekBar() {
    // A fresh lookup replaces the reference cleared in onStop.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The idle state also redraws the rows.
      if (audioService == null || !isCurrentPlaying()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;

      }
      // We have a valid service connection
      seekBar.setEnabled(true);

      // Without a track only the progress is zeroed.
      if (audioService.hasTrack()) {
        // The duration is the maximum, so progress, seeks and the time labels all use the unit of
        // getPosition.
        seekBar.setMax(audioService.getDuration());

        // if the track title is not set, set it (may have been destroyed due
        // to rotation, etc.)
        if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
          // Restores a title lost to recreation or still showing no_track.
          setTrackTitle(audioService.getNowPlayingText());
        }

        // -1 means no position, shown as 0:00.
        int seekPosition = audioService.getPosition();
        String curTime;
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          curTime = TimeFormatter.format(seekPosition);
        } else {
          seekBar.setProgress(0);
          curTime = "0:00";
        }
        setCurrentTime(curTime);

        // -1 means no duration, shown as 0:00.
        int maxPosition = audioService.getDuration();
        String totTime = maxPosition != -1 ?
          TimeFormatter.format(maxPosition) : "0:00";
        setTotalTime(totTime);

        // The updater re-posts itself only while playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // The listener is set again on each call; only the last one set is active.
      seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // Only user drags seek; setProgress from the updater or receivers also calls this
              // method but with fromUser false.
              if (fromUser && audioService != null) {
                if (isCurrentPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing
          }
        }
      );
      // The buttons follow the service's playing state.
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Saves the lookup item, the failed uri, the dialog flag and text, the live scroll offset, the
   * refresh flags, the expandable flag and the title; onCreate reads all of them back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only a lookup still in progress is parcelled.
    if (pendingItem != null) {
      outState.putParcelable(GettingTrackInfoKey, pendingItem);
    }

    outState.putString(LastBadHtmlKey, lastBadHtml);
    outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
    // The offset is read only while the dialog is open; otherwise the key is not written and
    // onCreate falls back to 0.
    if (showingTrackInfo &&
          trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
      }
    }
    outState.putString(TrackInfoTitleKey, trackInfoTitle);
    outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
    outState.putString(TrackInfoArtistKey, trackInfoArtist);
    outState.putString(TrackInfoYearKey, trackInfoYear);
    outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
    outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
    outState.putBoolean(StartProgressWhenActionReadyKey,
        startProgressPending);
    outState.putBoolean(NeedRefreshActionKey, needRefreshAction);
    outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
    // Restored into the title view in onCreate.
    outState.putString(StatusTextKey, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Supplies audio_main, which must contain the recycler, the controls stub and the ad layout used
   * by onCreate.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Asks the shared static helper with the key "material".
   */
  @Override
  protected boolean isParentReachable() {
    return sHelper.isReachable(this, "material");
  }

  /**
   * Candidate parent class names come from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
}
