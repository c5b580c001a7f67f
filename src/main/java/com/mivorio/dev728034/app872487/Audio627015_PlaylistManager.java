/*
 * Runs playlist work on the service's worker thread: loading a playlist from a named file,
 * expanding the current playlist with track arrays read from app resources, and saving it back to
 * a file. Each step records a LoadStatus in a volatile field and in private shared preferences, so
 * the static helpers can report progress to other components. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The loaded or expanded playlist is kept in a
 * static field that expanding reads and saving writes out, and a cancel intent is acted on in
 * onStartCommand before it is queued.
 */
package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627015_PlaylistManager extends IntentService {

  private static final String ACTION_BASE = "action.";

  /**
   * Each action is the prefix, then "action.", then a name; ACTION_LOAD, for example, becomes
   * "com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.action.LOAD".
   */
  public static final String
    ACTION_LOAD = getActionPrefix() + ACTION_BASE + "LOAD",
    ACTION_EXPAND = getActionPrefix() + ACTION_BASE + "EXPAND",
    ACTION_SAVE = getActionPrefix() + ACTION_BASE + "SAVE",
    ACTION_CANCEL = getActionPrefix() + ACTION_BASE + "CANCEL";

  // extras use their own prefix, without the "Audio627015." part
  private static final String EXTRA_BASE = "com.mivorio.dev728034.app872487.PlaylistManager.extra.";

  public static final String
    EXTRA_FILENAME = EXTRA_BASE + "FILENAME",
    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING",
    EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID",
    EXTRA_STATUS = EXTRA_BASE + "STATUS";

  public static final String
    EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  /**
   * A long limit on the age of the saved file. Zero or a negative value turns the staleness check
   * off, and onHandleIntent uses one day when the extra is absent.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

  private static final String BROADCAST_BASE = "broadcast.";

  /**
   * Broadcast actions follow the same pattern as the actions, with "broadcast." in place of
   * "action.".
   */
  public static final String
    BROADCAST_PLAYLIST_LOADED = getActionPrefix() + BROADCAST_BASE + "PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + BROADCAST_BASE + "PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + BROADCAST_BASE + "PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = getActionPrefix() + BROADCAST_BASE + "PLAYLIST_SAVED",
    BROADCAST_ERROR = getActionPrefix() + BROADCAST_BASE + "ERROR";

  /**
   * Name of the private preferences file, and the key under which the current LoadStatus name is
   * stored.
   */
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev728034.app872487.Audio627015.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate, and every broadcast method relies on that having run.
   */
  private LocalBroadcastManager broadcaster;

  public Audio627015_PlaylistManager() {
    super("Audio627015_PlaylistManager");
  }

  /**
   * Passes a max age of 0, so the loaded file is accepted whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio627015_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Volatile because onStartCommand and onDestroy read it and mark it cancelled while the worker
   * thread may be using it.
   */
  private volatile Playlist.PlaylistLoader fileLoader;

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    fileLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (fileLoader != null) {
      try {
        // The time is taken before loading starts, so the file's age is measured against the start
        // of the load.
        long currentTimeInMillis = System.currentTimeMillis();
        fileLoader.load(this, filename);
        // On cancel or error the playlist stays null. A cancel leaves the status at LOADING; an
        // error sets ERROR_LOADING.
        if (!fileLoader.isCancelled() && !fileLoader.hasError()) {
          // Example: a file timestamped 10,000 ms ago with a limit of 5,000 gives an age of 10,000
          // and is STALE. A timestamp in the future gives a negative age, which also counts as
          // stale. In both cases the playlist stays null.
          long ageOfCachedFile = currentTimeInMillis - fileLoader.timestamp;
          if (maxAgeMillisecs > 0 && (ageOfCachedFile < 0 || ageOfCachedFile > maxAgeMillisecs)) {
            setStatus(LoadStatus.STALE);
          }
          else {
            // Only the fresh path builds the playlist and notifies AudioService.
            playlist = fileLoader.getPlaylist(this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (fileLoader.hasError()) {
          setStatus(LoadStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(LoadStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been stored, and otherwise turns the stored name back into
   * the constant with valueOf.
   */
  static LoadStatus readStatus(ContextWrapper contextWrapper) {
    LoadStatus loadStatus = LoadStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(Audio627015_PlaylistManager.KEY_STATUS))
        loadStatus = LoadStatus.valueOf(prefs.getString(Audio627015_PlaylistManager.KEY_STATUS, LoadStatus.UNKNOWN.name()));
    }
    return loadStatus;
  }

  public static final String getActionPrefix() {
    return "com.mivorio.dev728034.app872487.Audio627015.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio627015_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Volatile for the same reason as fileLoader: the cancel path touches it from outside the worker
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
   * error broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    Playlist savedPlaylist = null;
    if (playlistToSave != null) {
      if (filename != null && !"".equals(filename)) {
        setStatus(LoadStatus.SAVING);
        if (playlistToSave != null) {
          // This replaces fileLoader with a loader wrapping the playlist, and onDestroy leaves
          // that loader alone while the status is SAVING.
          fileLoader = new Playlist.PlaylistLoader(playlistToSave);
        }
        if (fileLoader != null) {
          try {
            fileLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            savedPlaylist = playlistToSave;
            broadcastSaved(filename);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (savedPlaylist == null) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Mirrors the stored status; broadcastError and the not-loaded broadcast send its name.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;

  private void setStatus(LoadStatus newStatus) {
    status = newStatus;
    storeStatus(KEY_STATUS, newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(savedIntent);
  }

  /**
   * Uses commit rather than apply, so the status is written before the method returns and
   * readStatus then sees it.
   */
  private void storeStatus(String key, LoadStatus status) {
    SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Includes the current status name, so receivers can tell a cancel from an error. Either
   * identifier may be null and is then left out.
   */
  private void broadcastError(String soughtByCaller, String playlistID) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (soughtByCaller != null)
      errorIntent.putExtra(EXTRA_FILENAME, soughtByCaller);
    if (playlistID != null)
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == LoadStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    LoadStatus status = readStatus(contextWrapper);
    return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    LoadStatus status = readStatus(contextWrapper);
    return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
  }

  /**
   * Set only by a cancel intent and never reset here, so later load or expand intents in the same
   * instance report as cancelled.
   */
  private volatile boolean cancelled;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // the file loader is left alone while saving
    if (status != LoadStatus.SAVING) {
      if (fileLoader != null) {
        if (fileLoader.isStarted() || fileLoader.isRunning()) {
          fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is recorded before the filename is checked, so an empty name moves straight from
        // LOADING to ERROR_LOADING.
        setStatus(LoadStatus.LOADING);
        Playlist playlist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the limit is one day. createLoadIntent always passes 0, which
        // turns the staleness check off.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Cancellation is checked first, so a playlist loaded just before a cancel is still
          // reported as cancelled.
          if (cancelled
            || (fileLoader != null && fileLoader.isCancelled())
            || (expander != null && expander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so receivers that call
              // getCurrentPlaylist get the new one.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else {
            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
        else {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        // The current playlist is read once into sourcePlaylist, so later changes to the static
        // field do not affect this run.
        setStatus(LoadStatus.EXPANDING);
        final Playlist sourcePlaylist = currentPlaylist;
        String currentPlaylistID = null;
        Playlist playlistToSave = null;
        if (sourcePlaylist != null) {
          currentPlaylistID = sourcePlaylist.id;
          // All four ids are read with no check, so each must name a string array when expansion
          // runs.
          int trackListResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty string skips the flag. A null filename still reads it, and savePlaylist
          // then rejects the null and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist expandedPlaylist = null;
          // A cancel that arrived before expansion began returns at once, without building the
          // expander.
          if (cancelled) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            Resources appRes = getResources();
            if (appRes != null) {
              expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (expander != null) {
                String[]
                  trackFilenames = appRes.getStringArray(trackListResID),
                  titles = appRes.getStringArray(titlesResID),
                  descriptions = appRes.getStringArray(descriptionsResID),
                  trackTypeKeys = appRes.getStringArray(trackTypesResID);
                // Copies the source playlist's metadata so the expanded playlist keeps it.
                expander.author = sourcePlaylist.author;
                expander.playlistId = sourcePlaylist.playlistId;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.album = sourcePlaylist.album;
                expander.category = sourcePlaylist.category;
                final Playlist expanderResult = expander.addTracks(
                  trackFilenames,
                  titles,
                  descriptions,
                  trackTypeKeys
                ).build();
                expandedPlaylist = expanderResult;
                playlistToSave = expanderResult;
              }
            }
          }

          // A cancel during addTracks or build takes priority over the built result.
          if (expander != null && expander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistID);
          }
          else if (playlistToSave != null) {
            setStatus(LoadStatus.EXPANDED);
            // This receives the expanded playlist before currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist becomes the current one, so a later SAVE intent writes it
              // out.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // Saving runs on the same worker thread after the broadcast, so receivers hear
            // EXPANDED before SAVED or the error.
            if (saveAfterExpanding) {
              savePlaylist(playlistToSave, filename);
            }
          }
          else {
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistID);
          }
        }
        else {
          // With no current playlist there is nothing to expand, so the error carries neither a
          // filename nor an id.
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again, and ends in SAVED or ERROR_SAVING.
        setStatus(LoadStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null)
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    return super.onStartCommand(intent, flags, startId);
  }

}
