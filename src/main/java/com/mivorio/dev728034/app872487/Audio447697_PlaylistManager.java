/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each step records a LoadStatus in a volatile field and also in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * The playlist that was loaded or expanded is kept in a static field that every request shares.
 * ACTION_EXPAND and ACTION_SAVE read that field, so something must fill it first, normally a
 * successful ACTION_LOAD. A cancel intent is caught in onStartCommand on the main thread, which
 * flags the loader or expander that is running instead of waiting its turn in the queue.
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

public class Audio447697_PlaylistManager extends IntentService {
	
	/**
	 * Intent names
	 */
	
	final static String ACTION_PREFIX = "com.mivorio.dev728034.app872487.Audio447697.PlaylistManager.";
	final static String EXTRA_PREFIX = "com.mivorio.dev728034.app872487.PlaylistManager.extra.";

	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * A max age of 0 means loadPlaylist applies no age limit, so a saved copy is accepted however
	 * old it is. An intent without this extra gets a one-day limit, the default used in
	 * onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio447697_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	final private static String PREFS_NAME = "com.mivorio.dev728034.app872487.Audio447697.PlaylistManager";
		
	final private static String PREF_PLAYLIST_STATUS = "STATUS";
	
	public static String getPrefPrefix() {
		return ACTION_PREFIX;
	}
	
	/*
	 * Status-related static methods
	 */
	
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Reads the persisted value, not the instance field, so it works when no service instance is
	 * running. Returns UNKNOWN when nothing has been saved yet; valueOf throws
	 * IllegalArgumentException if the stored name matches no LoadStatus constant.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(PREF_PLAYLIST_STATUS)) {
			String name = sharedPreferences.getString(PREF_PLAYLIST_STATUS, LoadStatus.UNKNOWN.name());
			result = LoadStatus.valueOf(name);
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}
	
	/**
	 * The field is what broadcastError and the NOT_LOADED broadcast send, so it must be set before
	 * they run. The same value is also persisted for the static getters.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(PREF_PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step of the request runs.
				editor.commit();
			}
		}
	}

	/*
	 * Non-static methods, etc.
	 */
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	
	// Loader
	private volatile Playlist.PlaylistLoader loader;
	
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Other instance variables
	 */

	// Current playlist
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Set when a cancel request arrives
	private volatile boolean cancelled = false;
	
	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio447697_PlaylistManager() {
		super(Audio447697_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives. A cancel therefore reaches a request
		// that the worker thread is already handling, instead of waiting behind it in the queue.
		String action = intent == null ? null : intent.getAction();
		if(intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if(loader != null) {
				// onHandleIntent checks loader.isCancelled() once loading returns, and then
				// reports CANCELLED_LOADING.
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed on and queued, but when it reaches onHandleIntent it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loader cancellation is skipped while SAVING, because savePlaylist also stores its saver in
	 * the loader field and flagging it would mark a save as cancelled.
	 */
	@Override
	public void onDestroy() {
		// Kill loader
		if(status != LoadStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Kill expander
		if(expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Requests run one at a time. Load moves status from LOADING to FRESH, STALE, NOT_FOUND,
		// ERROR_LOADING or CANCELLED_LOADING. Expand moves it from EXPANDING to EXPANDED,
		// ERROR_EXPANDING or CANCELLED_EXPANDING.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails before any loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Also checks the expander left over from an earlier expand request.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// We've been asked to cancel
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist gets the new playlist.
							Audio447697_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING. The status
						// extra lets receivers tell these apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			Playlist originalPlaylist = Audio447697_PlaylistManager.getCurrentPlaylist();
			if(originalPlaylist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = originalPlaylist.id;
			Playlist playlist = null;
			// Get the resource IDs
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			// Any resource id missing from the intent defaults to 0.
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// The filename to save the expanded playlist under
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a filename that is not empty. A null filename passes
			// this check, but savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				// We've been asked to cancel
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Start expanding
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = originalPlaylist.author;
						expander.playlistId = originalPlaylist.playlistId;
						expander.album = originalPlaylist.album;
						expander.imageUrl = originalPlaylist.imageUrl;
						expander.description = originalPlaylist.description;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Only the expander's own flag is checked here. A cancel that arrived before expansion
			// began was handled by the earlier cancelled check.
			if(expander != null && expander.isCancelled()) {
				// We've been asked to cancel
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService is told with the expanded playlist before the current playlist
					// is replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio447697_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs inside the same request, after the EXPANDED broadcast, and moves
					// the status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// Save the playlist
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			// If no playlist is held, or the filename is null or empty, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Sends the status field as it currently stands, so callers must call setStatus before this.
	 * Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Assigns a new loader to the field so that a cancel request can reach this load. On cancel
	 * without an error the status stays LOADING, and onHandleIntent then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// Loading has been disturbed
					result = null;
					if (loader.hasError()) {
						setStatus(LoadStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					// Example: with a one-day limit of 86,400,000 ms, a timestamp 2 hours old
					// gives an age of 7,200,000, which is FRESH. At 25 hours old the result is
					// STALE and null. A negative age, from a timestamp later than now, is STALE
					// unless maxAgeMillis is 0 or less.
					if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the one for IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Wraps the playlist in a new loader held in the shared loader field, which onDestroy leaves
	 * alone while the status is SAVING. Only success returns early. Every other path, including an
	 * IOException, falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(LoadStatus.SAVING);
			
			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
}
