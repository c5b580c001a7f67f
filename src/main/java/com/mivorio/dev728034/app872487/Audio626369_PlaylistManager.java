/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a LoadStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll getStatus
 * while the work runs. Results go out as local broadcasts carrying the status name and the
 * filename or playlist id. The loaded or expanded playlist is kept in a static field that callers
 * share. A CANCEL intent is caught in onStartCommand on the main thread and flags the running
 * loader and expander.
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

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio626369_PlaylistManager extends IntentService {
    /**
     * Also serves as the SharedPreferences file name. With a trailing dot it is the prefix that
     * getActionPrefix returns.
     */
    private static final String ACTION_BASE = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev728034.app872487.Audio626369.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREF_FILE = ACTION_BASE;
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it on success, EXPAND
     * and SAVE read it, and other classes reach it through the static accessors.
     */
    private static Playlist _currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work. Loading and saving both reuse _loader.
     */
    private volatile Playlist.PlaylistLoader _loader;
    private volatile Playlist.PlaylistExpander _expander;
    private LocalBroadcastManager _localBroadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared in this instance, so a later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean _cancelled;

    /**
     * In-memory copy of the last status. onDestroy reads it to spare a running save, and every
     * broadcast sends its name.
     */
    private volatile LoadStatus _status = LoadStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as accepting a file of any age. The one-day
     * default in onHandleIntent applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626369_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit() writes synchronously, so the status is stored before the broadcast that follows
     * each setStatus call, and a receiver calling getStatus sees it.
     */
    private void saveStatus(String name, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status the worker last stored, or UNKNOWN if none was stored, from any context
     * rather than only this service. valueOf throws IllegalArgumentException if the stored text is
     * not a LoadStatus name.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_NAME_STATUS, status.name()));
        }
        return status;
    }

    /**
     * This helper and the two below read the stored status once. A finished status such as FRESH
     * or SAVED makes them return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = getStatus(context);
        if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        LoadStatus status = getStatus(context);
        if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        _currentPlaylist = currentPlaylist;
    }

    public Audio626369_PlaylistManager() {
        super("Audio626369_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left alone so the save can finish. An active
     * expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Do not stop Saving
        if (_status != LoadStatus.SAVING) {
            if (_loader != null && (_loader.isStarted() || _loader.isRunning())) {
                _loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (_expander != null && (_expander.isStarted() || _expander.isRunning())) {
            _expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag work already
     * running on the worker thread. The CANCEL intent is still passed to super and queued, but
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                _cancelled = true;
                // Cancel whatever the loader and the expander are doing
                if (_loader != null) {
                    _loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (_expander != null) {
                    _expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intents are handled one at a time on the worker thread, in the order they arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the intent has no max age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the CANCEL flag, from the loader, or from an
                    // expander left over from an earlier EXPAND in this instance. It takes
                    // precedence over whatever loadPlaylist returned or set as status.
                    if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist == null) {
                            // The status says why: NOT_FOUND, STALE or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            _localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                _currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                _localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(LoadStatus.EXPANDING);
                // Always try to expand the current playlist
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is absent. Each id must name a
                    // string-array resource for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still makes the first test true. With the flag set, a save
                    // is then attempted and savePlaylist reports ERROR_SAVING. Example: filename
                    // null and flag true give saveAfter true, while an empty filename gives false.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (_cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, gets
                            // the metadata copied below, then takes tracks from the four resource
                            // arrays. build() returns the new playlist.
                            _expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (_expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                _expander.description = playlistToExpand.description;
                                _expander.author = playlistToExpand.author;
                                _expander.playlistId = playlistToExpand.playlistId;
                                _expander.category = playlistToExpand.category;
                                _expander.imageUrl = playlistToExpand.imageUrl;

                                newPlaylist = _expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (_expander != null && _expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist before _currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            _localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save writes the expanded playlist just stored in _currentPlaylist.
                        // Its outcome is broadcast separately, as SAVED or as an error.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. It reports ERROR_SAVING and sends an error
                // broadcast when there is no current playlist or the filename is null or empty.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns the playlist only when the file loads without error or cancellation and is young
     * enough. Otherwise it returns null and leaves the reason in the status (NOT_FOUND, STALE or
     * ERROR_LOADING). A cancelled load leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        _loader = new Playlist.PlaylistLoader();
        if (_loader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                _loader.load(this, filename);
                if (!_loader.isCancelled() && !_loader.hasError()) {
                    long fileAge = now - _loader.timestamp;
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        newPlaylist = _loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // _currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (_loader.hasError()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Any failure ends in ERROR_SAVING and an error broadcast, including a null playlist or a null
     * or empty filename. An IOException is printed rather than thrown.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The loader is rebuilt around the playlist, so _loader now refers to the save, and
            // onDestroy sees it while the status is SAVING.
            _loader = new Playlist.PlaylistLoader(playlistToSave);
            if (_loader != null) {
                try {
                    _loader.save(this, filename);
                    success = true;
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(LoadStatus status) {
        _status = status;
        saveStatus(PREF_NAME_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        _localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers must set the status first, since the broadcast carries its current name. The
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        _localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
