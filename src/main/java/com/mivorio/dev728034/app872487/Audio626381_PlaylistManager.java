/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * answers each with a local broadcast. A LOAD reads a file into the static currentPlaylist. An
 * EXPAND builds a larger playlist from string-array resources on top of that playlist and replaces
 * it, and can save it afterwards. A SAVE writes currentPlaylist to a file. Each step writes a
 * LoadStatus both to a field and to SharedPreferences, so the static isLoading, isBusy and
 * readStatus helpers can query it from other components. CANCEL is handled in onStartCommand on
 * the main thread, so it can reach a job that is already running.
 */
package com.mivorio.dev728034.app872487;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626381_PlaylistManager extends IntentService {

	/**
	 * The trailing dot lets action names be appended directly; the SharedPreferences file name is
	 * this prefix with that dot removed.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev728034.app872487.Audio626381.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent has no branch for it.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * ERROR always carries EXTRA_STATUS, and carries the filename or playlist id only when they
	 * are non-null.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev728034.app872487.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev728034.app872487.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev728034.app872487.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev728034.app872487.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives a single service instance. LOAD sets it, EXPAND reads and then
	 * replaces it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides touch them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Mirrors the persisted status; sendErrorBroadcast and the NOT_LOADED broadcast read it, so it
     * must be set before they are called.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Once CANCEL sets this, nothing in this class clears it, so later LOAD and EXPAND intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast below can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio626381_PlaylistManager() {
    	super("Audio626381_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio626381_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept a file of any age; the 24-hour default applies
    	// only when this extra is absent.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }
    
    /**
     * Returns null if the file is missing, unreadable, older than maxAgeMillis, or the loader
     * reports cancel or error. On a cancel the status set by the caller is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    	Playlist playlist = null;
    	// Kept in a field rather than a local, so CANCEL and onDestroy can mark this loader
    	// cancelled while load runs.
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (this.playlistLoader != null) {
	    	try {
	    		// Taken before load, so age is measured from the start of loading.
	    		long now = System.currentTimeMillis();
	            this.playlistLoader.load(this, filename);
	            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
	            	
	    			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
	    			// now, age is over the limit and the result is STALE. A timestamp after now
	    			// gives a negative age and is also STALE, unless maxAgeMillis is 0 or less.
	    			long age = now - this.playlistLoader.timestamp;
	    			
	    			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		    			playlist = this.playlistLoader.getPlaylist(this);
		            	setStatus(LoadStatus.FRESH);
		            	// AudioService is told about the playlist here, before onHandleIntent runs
		            	// its cancel check and sends the broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else
	    				setStatus(LoadStatus.STALE);	            
	            }
	            else if (this.playlistLoader.hasError())
	            	setStatus(LoadStatus.ERROR_LOADING);
	    	}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(LoadStatus.NOT_FOUND);
			} 
	        catch (IOException e) {
	            e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
	        }
    	}

        return playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading; isBusy instead counts SAVING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}
	
	static LoadStatus readStatus(ContextWrapper context) {
		
		LoadStatus status = LoadStatus.UNKNOWN;
		
		// Reads the same file and key that writeStatus uses. A missing key yields UNKNOWN. A
		// stored string that is not an enum name makes valueOf throw IllegalArgumentException.
		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS"))
				status = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		
		return status;		
	}
	
	private void setStatus(LoadStatus newStatus) {
		// The field is updated first, so a broadcast sent right after this call reports the new
		// status.
		this.status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	private void writeStatus(String key, LoadStatus newStatus) {
		
		SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (sharedPrefs != null) {
			Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				sharedPrefsEditor.commit();
			}
		}	
	}
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist current) {
    	currentPlaylist = current;
    }
        
	@Override
    public void onCreate() {
		super.onCreate();		
	    broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// During SAVING the loader field holds the saving loader, and onDestroy leaves it
    	// unmarked. It is marked cancelled only when it is started or running.
    	if (this.status != LoadStatus.SAVING) {
    		if (this.playlistLoader != null) {
	    		if (this.playlistLoader.isStarted() || this.playlistLoader.isRunning())
		        	this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;                
	        }
    	}

        if (this.playlistExpander != null) {
        	if (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()) {
        		this.playlistExpander.cancel();
        	}
        }

    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
            final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can flag a job
			// already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default: 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty filename fails before any loader is created. sendErrorBroadcast
                // leaves out a null filename but includes an empty one.
                if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over the result. A playlist that was loaded and
                // already passed to AudioService is not broadcast or stored here.
                if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
                	sendErrorBroadcast(filename, null);
                	return;
                }
                if (playlist != null) {
	    			if (playlist != null) {
	    				Intent intentBroadcast = new Intent();
	    				intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
	    				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Stored before the broadcast, so receivers that call getCurrentPlaylist
	    				// see the new playlist.
	    				currentPlaylist = playlist;
	    				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
	    				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    				broadcastManager.sendBroadcast(intentBroadcast);
	    			}
            	}
                else {
                	
                	Intent intentBroadcast = new Intent();
                	intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Status here is STALE, NOT_FOUND or ERROR_LOADING.
                	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(intentBroadcast);
                	
                }              
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(LoadStatus.EXPANDING);
                final Playlist playlist;
                // A missing extra leaves 0. That is never a valid resource id, so the matching
                // getStringArray call throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // EXPAND works on the playlist from an earlier LOAD or EXPAND. Without one, it
                // fails with ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, null);
                	return;
                }
                final String playlistId = playlist.id;
                final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. With the flag set, savePlaylist then rejects
                // it and reports ERROR_SAVING after EXPANDED.
                final boolean saveAfterExpanding = (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
				Playlist expandedPlaylist = null;
				// Checked before any resources are read, so a CANCEL received earlier skips the
				// build.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlist.id);
                	return;
				}
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                if (this.playlistExpander != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.playlistId = playlist.playlistId;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.link = playlist.link;
                            // The playlist's id, description, author, image and link are copied onto
                            // the expander before building, so the expanded playlist keeps them.
                            expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
	                }			
                }
                // This check comes after the build, so a cancel that arrives mid-build discards
                // any result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                	return;
                }
                if (expandedPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
	                if (expandedPlaylist != null) {
	    				Intent intentBroadcast = new Intent();
	    				intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	    				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Replacing currentPlaylist means a later SAVE writes the expanded
	    				// playlist.
	    				currentPlaylist = expandedPlaylist;
	    				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    				broadcastManager.sendBroadcast(intentBroadcast);
	                }
	                // The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
	                // then SAVING, then SAVED or ERROR_SAVING.
	                if (saveAfterExpanding) {
	                	savePlaylist(expandedPlaylist, expandedFilename);
	                }
                }
                else {
					setStatus(LoadStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current at the time this intent is handled; if none
                // is set, the result is ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }    
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(LoadStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        	return;
        }
        setStatus(LoadStatus.SAVING);
		// A loader wrapping the playlist does the saving. It replaces the field, so CANCEL and
		// onDestroy now see this saver rather than the last loader.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null)
	   	    return;
        try {
            this.playlistLoader.save(this, filename);
        	setStatus(LoadStatus.SAVED);
            // The SAVED broadcast goes out only after save returns without throwing.
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
        	sendErrorBroadcast(filename, null);
        }
    }
    
    private void sendErrorBroadcast(String filename, String playlistId) {
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reports the status field as it is at call time, which is why every caller sets the
    	// status first.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void sendSavedBroadcast(String filename) {
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
	
}
