/*
 * Keeps a cache of audio entries keyed by source URI. It hands downloads to a FileDownloader
 * service, and it saves or reloads named cache maps through the AudioCacheSaver and
 * AudioCacheLoader services. Those services report back as local broadcasts, which four inner
 * receivers handle: they update the current map, the pending-download set and the active-download
 * count, then send AudioCache broadcasts for clients. Named maps go into a static registry before
 * a saver is started, because the saver intent carries only the name. Each queued download raises
 * the foreground notification, and when the count falls back to zero the map is saved if it
 * changed. onCreate sets the broadcast manager, the map directory and the receivers, so it must
 * run before any other entry point.
 */
package com.mivorio.dev728034.app872487;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide table of named cache maps, created lazily by registerCache. It is a
     * ConcurrentHashMap, which rejects null keys and values, so registerCache filters out empty
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight. loadFile will not start a second load for
     * the same name. The loader receiver clears it when that load ends, and onCreate and onDestroy
     * reset it to "".
     */
    private String loadingFileName;
    /**
     * Name of a load that waits for the running save to finish. Any outcome of the save (SAVED,
     * CANCELLED or ERROR) starts that load and then clears the field, and loadFile also clears it
     * when it starts that same name.
     */
    private String pendingLoadName = "";
    /**
     * Name of the cache file whose save is in flight. startSaver skips a repeat save of the same
     * name, and the saver receiver acts only on results whose name matches, then resets this to
     * "".
     */
    private String savingFileName;
    /**
     * An empty value means no cache has been selected yet. selectCache treats that case as an
     * import of the unnamed current map into the first named cache.
     */
    private String currentCacheName = "";
    /**
     * Source URIs with a download in progress. It stays null while nothing is pending, because
     * every removal path sets it back to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding foreground requests. Each queued download adds one, and each
     * completion, cancellation or error of a pending download takes one off. The value is clamped
     * at zero; at zero a save runs if the map is dirty and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Reports deletions made by a map: a success becomes a DELETED broadcast, and a failure
     * becomes an ERROR broadcast naming the path. It is attached to every map this service creates
     * or adopts.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {

                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created while the service object is built, before onCreate. onCreate then attaches the
     * status listener, and replaces this map only if it is null or the EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Set when the saver reports SAVED for the name being saved. The map is dirty while
     * lastChangeTime is later than this value.
     */
    private long lastSaveTime;
    /**
     * Bumped by every status change, every progress update and every load or merge. For example, a
     * change at 1000 after a save at 900 makes isDirty true, and a SAVED at 1200 makes it false
     * again.
     */
    private long lastChangeTime;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Optional outside listener. Every status change the maps report is forwarded to it after the
     * broadcast has been sent.
     */
    private AudioCacheApi.CacheStatusListener statusListener;
    /**
     * Status listener attached to each map in use. It marks the cache dirty by updating
     * lastChangeTime, sends STATUS_CHANGE with the state name and the key, then forwards the event
     * to statusListener.
     */
    private AudioCacheApi.CacheStatusListener cacheEventListener = new AudioCacheApi.CacheStatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // broadcast update so clients can refresh
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev728034.app872487.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The field is read once into a local, so the null check and the call use the same
            // reference.
            final AudioCacheApi.CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap created here.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call counts one more active download. Using the same notification id each time
     * replaces the shown notification instead of adding a new one.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry, and any other cache replaces
     * whatever was registered under that name.
     */
    public static void registerCache(final String name, final AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(name, cache);

                } else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, or before the first
     * registration.
     */
    public static AudioCacheMap getCache(final String name) {
        if (name != null && name.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(name);
        }
        return null;
    }

    /**
     * Stores a notfound_<name> flag in the service's private preferences, so that loadAndMergeFile
     * skips that name from then on. apply writes the flag asynchronously.
     */
    private static void markNotFound(final Context context, final String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }

        }
    }

    /**
     * Reads the flag written by markNotFound. It returns false for an empty name or when the flag
     * is absent.
     */
    private static boolean isNotFound(final Context context, final String name) {
        boolean result = false;
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + name, false);
            }
        }
        return result;
    }

    /**
     * Registers the map under the name before the intent goes out, since the intent carries only
     * the name. A second call for the name already being saved does nothing until the saver
     * receiver clears savingFileName. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later, and plain startService before that.
     */
    private void startSaver(final String name, final AudioCacheMap cache) {
        if (name != null && name.length() > 0 && cache != null) {
            if (!name.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(name, cache);
                intent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
                savingFileName = name;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If nothing is registered under name, the file load is started, and the current map is
     * registered under name when load is set, else a fresh empty one. The file's data arrives
     * later through AudioCacheLoaderReceiver, which calls this again with load set. When an
     * existing map is reused, the current map is merged into it only if load is set and it is a
     * different map. Listeners are always reattached because onDestroy and other paths detach them.
     */
    private void switchCache(final String name, final boolean load) {
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            // With load false, a fresh empty map replaces the current one, so the map just saved
            // under the previous name stays registered and untouched. With load true, the current
            // map is kept and given the new name.
            if (!load || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheEventListener;
            registerCache(name, currentCache);
            loadFile(name);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheEventListener;
            if (load && currentCache != null) {
                if (cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set last so that later loader and downloader results are matched against the new name.
        currentCacheName = name;
    }

    /**
     * Starts a save of the current map under the current name only when something changed since
     * the last confirmed save. The save counts as done only once SAVED arrives and updates
     * lastSaveTime.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentCacheName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(final String source, final String destination) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", source);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map again under the current name and then saves it. With an empty
     * name, registerCache and startSaver both do nothing.
     */
    private void saveCurrent() {
        registerCache(currentCacheName, currentCache);
        saveCache(currentCacheName);
    }

    /**
     * A strict comparison, so equal timestamps count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused, so progress updates edit the same notification. Its
     * channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name is passed. SAVE_CACHE with an explicit
     * file name can therefore write the current map under a name that is not currentCacheName.
     */
    private void saveCache(final String name) {
        startSaver(name, currentCache);
    }

    /**
     * ArraySet stores each URI once, so a DOWNLOADING broadcast that adds a URI already queued by
     * download leaves the set unchanged.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {                                                           // create lookup set to track downloads in progress
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);                                                                // add this file to pending download list
    }

    /**
     * Does nothing for an empty name, or for the name whose load is already in flight. The loader
     * is started with plain startService, and its result comes back to AudioCacheLoaderReceiver.
     */
    void loadFile(final String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
            loadingFileName = name;
            startService(intent);

            if (name.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Updates lastChangeTime itself, so a progress update alone makes the cache dirty. Nothing
     * happens once onDestroy has cleared the current map.
     */
    public final void setItemProgress(final String key, final int progress) {
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setProgress(key, progress);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Passes the change to the current map and does nothing when there is none.
     */
    public final void setItemProgressAndStatus(final String key, final int progress, final CacheItem.CacheState status) {
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Passes the change to the current map and does nothing when there is none.
     */
    public final void setItemStatus(final String key, final CacheItem.CacheState status) {
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Tells clients that the file from source is now stored at destination.
     */
    void broadcastDownloaded(final String source, final String destination) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", source);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the entry's cached flag in the current map and does nothing when there is none.
     */
    public final void setItemFlag(final String key, final boolean flag) {
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    /**
     * Returns true if the URI is already pending, is already cached with its file on disk, or has
     * just been queued. Returns false for a null or empty URI, or when offline and not already
     * cached. The foreground notification is raised only for a queued download, so each one adds
     * to activeDownloads and its terminal event takes it off.
     */
    public final boolean download(final String sourceUri, final boolean overwrite, final boolean play, final PendingIntent playIntent) {
        boolean result = false;
        // A URI already in flight counts as success. It neither starts a second download nor adds
        // to activeDownloads.
        if (isPending(sourceUri)) {
            result = true;
        } else {
            final AudioCacheMap cache = currentCache;
            if (cache != null && sourceUri != null && sourceUri.length() > 0) {
                // A cached entry counts only if its file still exists. If the file is gone, result
                // stays false and the code goes on to download it again.
                if (!overwrite && cache.isCached(sourceUri)) {
                    String dest = cache.getFilePath(sourceUri);
                    if ((new File(dest)).exists()) {
                        cache.setStatus(sourceUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(sourceUri, dest);
                        result = true;
                    }
                }
                // When offline, an entry that is not on disk gives false and nothing is queued.
                if (!result && ConnectivityUtils.isOnline()) {
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                    // Counted before the work starts. Each later terminal event for this URI takes
                    // the count down again.
                    showForegroundNotification(notification);

                    cache.setStatus(sourceUri, CacheItem.CacheState.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // A new path is created and stored on the entry first, so getFilePath below
                    // returns the destination for this download.
                    String destPath = cache.createPath(sourceUri);
                    cache.setPath(sourceUri, destPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", sourceUri);
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", cache.getFilePath(sourceUri));
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", play);
                    // Carries the cache name, so FileDownloaderReceiver can tell whether a result
                    // belongs to the cache that is current when the result arrives.
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    intent.putExtra("com.mivorio.dev728034.app872487.extra.OVERWRITE", false);
                    ArrayList<String> types = new ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev728034.app872487.extra.UNACCEPTABLE_MIME_TYPES", types);
                    startService(intent);                                                             // issue download intent
                    addPendingDownload(sourceUri); // add this file to pending download list
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }

    /**
     * Tells clients that the cached file for source, stored at destination, was deleted.
     */
    void broadcastDeleted(final String source, final String destination) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", source);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", destination);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast whose FILE extra is "" and which has no ERROR_MESSAGE extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FILE", ""); // indicate error occurred but without error message
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * name must be non-null, because length() is called on it. Nothing is started if the name is
     * marked not found or is the current cache. The loader gets MERGE_AND_DELETE, so
     * AudioCacheLoaderReceiver merges the current map into the loaded one and deletes the file
     * afterwards.
     */
    public final void loadAndMergeFile(final String name) {
        if (name.length() > 0 && !isNotFound(this, name) && !name.equals(currentCacheName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
            intent.putExtra("com.mivorio.dev728034.app872487.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * ERROR broadcast that carries both the message and the name it concerns.
     */
    void broadcastErrorMessage(final String name, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FILE", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Trace for a non-empty name: if it is the current name, nothing happens. If no name is set
     * yet, switchCache(name, true) keeps the current map's entries under the new name. Otherwise
     * the current map is saved under the old name and switchCache(name, false) starts from a fresh
     * map, unless the new name is already registered. With no current map, the code goes straight
     * to switchCache(name, false).
     */
    public final void selectCache(final String name) {
        if (name.length() > 0) {
            if (currentCache != null) {
                if (name.equals(currentCacheName)) {
                    return;
                }
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    switchCache(name, true); // import data from current cache
                    return;
                }
                saveCurrent();
            }
            switchCache(name, false);
        }
    }

    /**
     * Returns false for a null key or when nothing is pending.
     */
    boolean isPending(final String key) {
        boolean result = false;
        if (pendingDownloads != null) {
            if (key != null && pendingDownloads.contains(key)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Never overwrites, never autoplays, and has no play intent.
     */
    public final boolean startDownload(final String sourceUri) {
        return download(sourceUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. The pending-set and count
     * bookkeeping happens later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String sourceUri) {
        if (currentCache != null && sourceUri != null && sourceUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(sourceUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.mivorio.dev728034.app872487.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );

                intent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", sourceUri);
                intent.putExtra("com.mivorio.dev728034.app872487.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev728034.app872487.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Requires a cached key and a connection. It returns true as soon as those hold, even when the
     * path is empty or the deletion later fails. The outcome arrives asynchronously as a DELETED
     * or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        final AudioCacheMap cache = currentCache;
        if (cache != null && key != null && key.length() > 0 && ConnectivityUtils.isOnline() && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteTaskListener() {
                        @Override
                        public final void onResult(final boolean deleted) {
                            if (deleted) {
                                // The map that held the file is updated, even if another cache
                                // was selected meanwhile.
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the entry is reset directly and no broadcast is
                    // sent.
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getCacheItem(final String key) {
        CacheItem result;

        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * Returns false when there is no current map.
     */
    public final boolean containsItem(final String key) {
        boolean result = false;
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    /**
     * Returns false when there is no current map.
     */
    public final boolean hasCachedFile(final String key) {
        boolean result = false;
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            result = cache.isCached(key);
        }
        return result;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCachedFilePath(final String key) {
        String result = "";
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            result = cache.getFilePath(key);
        }
        return result;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheFileName(final String key) {
        String result = "";
        final AudioCacheMap cache = currentCache;
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }

    /**
     * Tells clients that the named cache file has been loaded or merged.
     */
    void broadcastLoaded(final String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells clients that the save or load of the named file was cancelled.
     */
    void broadcastCancelled(final String name) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);                                                          // called when the app's task is removed (e.g. by swiping it away in the recent apps list)
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.setContext(this);
        // Sets the shared directory used by all maps to an audio_cache folder in the app's private
        // files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the EMPTY map, so that later code can write entries into it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheEventListener;

        // Each receiver is created and registered only once. Its field stays set until onDestroy
        // unregisters it.
        if (downloaderReceiver == null) {                                                         // register for messages from FileDownloader
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app872487.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {                                                              // register for saved cache message from AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a newly created service, so the field starts
                // cleared.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {                                                             // register for load cache message from AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // No load can be in flight for a newly created service, so the field starts
                // cleared.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {                                                            // register for messages from AudioCacheUpdater
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so the SAVED broadcast for that
        // save is not handled here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs below, so startSaver does not skip the final save
            // for a name that was already being saved.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The maps' listeners are detached so later callbacks from them do not reach this destroyed
        // service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Only maps wired to this instance's listener are detached. Maps attached to some other
        // listener keep it.
        if (cacheRegistry != null) {
            for (AudioCacheMap cache : cacheRegistry.values()) {
                if (cache.statusListener == cacheEventListener) {
                    cache.statusListener = null;
                    cache.deleteListener = null;
                }
            }
        }
        // After this point the entry points that guard currentCache with a null check do nothing.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // intent.getAction() is called directly, so the intent and its action must be non-null.
        String action = intent.getAction();
        // START only gets the service running (onCreate has already done the setup). SET_ITEM
        // below also does nothing here.
        if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
            // An empty FILENAME falls back to the current cache name.
            if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                name = currentCacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only while isDirty is true. Without it, the
            // save always runs.
            if (!onlyIfChanged || isDirty()) {
                saveCache(name);
            }
        } else if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
            // An empty FILENAME falls back to the current cache name.
            if ((name == null || name.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
                name = currentCacheName;
            }
            loadFile(name);
        } else if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.DOWNLOAD")) {
            String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT");
            // The return value is dropped. Clients learn the outcome through broadcasts.
            download(sourceUri, overwrite, play, playIntent);
        } else if (action.equals("com.mivorio.dev728034.app872487.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
            // The return value is dropped. Clients learn the outcome through broadcasts.
            deleteCachedFile(key);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles results from AudioCacheUpdater. FileDownloaderReceiver starts that service for
     * downloads whose cache was not current when they finished. Every branch ignores a missing or
     * empty key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.PATH");

                    boolean play = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
                    // The play intent sent with the download comes back in the extras, because
                    // FileDownloaderReceiver copies all of the downloader's extras into the
                    // updater intent.
                    if (play) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignored
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending key also leaves the
                    // set and lowers activeDownloads.
                    if (isPending(key)) {                                                             // file download is in the pending list

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // When the last active download ends, the map is saved if changed and the
                        // notification is removed. The clamp keeps extra terminal events from
                        // pushing the count below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is not pending was never counted, so it leaves activeDownloads
                    // alone.
                    if (isPending(key)) {                                                             // file download is in the pending list

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is not pending was never counted, so it leaves activeDownloads
                    // alone.
                    if (isPending(key)) {                                                             // file download is in the pending list

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each one is acted on only when its name matches savingFileName, so
     * results for other names leave the state unchanged. Each handled result frees the saving slot
     * and then starts any load that was waiting for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    // This marks the cache clean up to now. A change made between startSaver and
                    // this moment is therefore counted as saved too.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev728034.app872487.extra.FILENAME", name);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadFile(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Results of a merge load (MERGE_AND_DELETE) take a separate path from
     * normal loads. Only normal loads and cancellations are tied to loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    if(intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.MERGE_AND_DELETE", false)) {

                        boolean handled = false;
                        // Merge path: the loaded file must be registered under its own name and
                        // must not be the current cache. The current map is merged into the loaded
                        // map, which then becomes the current map under the current name. If no
                        // map is registered under that name, nothing happens and no broadcast is
                        // sent.
                        if (name != null && name.length() > 0 && !name.equals(currentCacheName)) {
                            final AudioCacheMap cache = getCache(name);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = cacheEventListener;
                                    if (cache != currentCache) {
                                        if (currentCache != null) {
                                            cache.mergeFrom(currentCache);
                                        }
                                    }
                                    currentCache = cache;
                                    registerCache(currentCacheName, currentCache);
                                }

                                // After the merge, the file under that name is deleted in the
                                // background and the name is marked not found. The registry entry
                                // is also dropped, so neither the file nor the name is loaded
                                // again.
                                final Context localContext = AudioCacheService.this;
                                final File file = localContext.getFileStreamPath(name);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteTaskListener() {
                                        @Override
                                        public final void onResult(final boolean result) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(localContext, name);
                                if (name != null && name.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(name);
                                    }
                                }
                                handled = true;
                            }
                        }
                        if (handled) {

                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }

                    } else {
                        // A load result is applied only if its name is still the current cache. A
                        // load that finishes after another cache was selected only frees the
                        // loading slot.
                        if (name.equals(currentCacheName)) {
                            // The loaded map should now be registered under this name, so
                            // switchCache adopts it. It merges the current map into the loaded one
                            // only when they are different objects.
                            switchCache(name, true);
                            if (name.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingFileName = "";
                        } else if (name.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                // Only a cancellation for the load in flight is reported to clients.
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");

                // A merge source that is missing is flagged, so loadAndMergeFile skips that name
                // from then on. A missing file for a normal load is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError(); // nothing to load - treat same as error
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FILENAME");
                // Errors from merge loads are dropped. Only the load in flight reports an error.
                if (!intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied when it names the current cache, or when
     * its URI is an entry of the current map. That map is dereferenced directly, so it must exist
     * while this receiver is registered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String name = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.AUDIO_CACHE_FILENAME");
            // Compared with the cache name written into the download intent. The download may have
            // started while another cache was current.
            boolean isCurrentCache = name != null && name.equals(currentCacheName);

            if ("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(sourceUri)) {
                        String destination = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.TO_PATH");

                        currentCache.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADING);

                        // The URI goes into the pending set again. This is a no-op if download
                        // already added it, but it covers downloads this instance did not queue.
                        addPendingDownload(sourceUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev728034.app872487.extra.FROM_URI", sourceUri);
                        downloadingIntent.putExtra("com.mivorio.dev728034.app872487.extra.TO_PATH", destination);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev728034.app872487.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(sourceUri)) {
                        String destination = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.TO_PATH");

                        currentCache.setCached(sourceUri, true);
                        currentCache.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);

                        boolean play = intent.getBooleanExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY", false);
                        if (play) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev728034.app872487.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                            }
                        }

                        // An event for the current cache always counts toward activeDownloads. For
                        // another cache it counts only when this service still lists the URI as
                        // pending.
                        boolean wasPending = isCurrentCache || isPending(sourceUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourceUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sourceUri, destination);

                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another named cache is passed to AudioCacheUpdater with all
                    // of the downloader's extras, plus KEY and PATH. If the URI is also an entry
                    // of the current map, both this step and the update above run for the same
                    // event.
                    if (!isCurrentCache) {

                        String destination = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.TO_PATH");
                        if (name != null && name.length() > 0) {
                            if (sourceUri != null && sourceUri.length() > 0) {
                                if (destination != null && destination.length() > 0) {
                                    Intent startIntent = new Intent(
                                        "com.mivorio.dev728034.app872487.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class
                                    );
                                    // intent is the received broadcast, so this check always
                                    // passes here.
                                    if (intent != null) {
                                        startIntent.putExtras(intent.getExtras());
                                    }
                                    startIntent.putExtra("com.mivorio.dev728034.app872487.extra.AUDIO_CACHE_FILENAME", name);
                                    startIntent.putExtra("com.mivorio.dev728034.app872487.extra.KEY", sourceUri);
                                    startIntent.putExtra("com.mivorio.dev728034.app872487.extra.PATH", destination);
                                    ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(sourceUri)) {

                        long progress = intent.getLongExtra("com.mivorio.dev728034.app872487.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev728034.app872487.extra.TOTAL_BYTES", 0);
                        String destination = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.TO_PATH");

                        // Keeps only the file name for the notification text. For example, a path
                        // ending in /audio_cache/a.mp3 shows as a.mp3. Backslashes are tried only
                        // when there is no slash, and a null destination shows as "".
                        String path = "";
                        if (destination != null) {
                            path = destination;
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(sourceUri)) {

                        currentCache.setStatus(sourceUri, CacheItem.CacheState.CANCELLED);
                        // The decrement follows the same counting rule as in the DOWNLOADED branch
                        // above.
                        if (isCurrentCache || isPending(sourceUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app872487.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentCache || currentCache.contains(sourceUri)) {

                        currentCache.setStatus(sourceUri, CacheItem.CacheState.ERROR);

                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast. Otherwise broadcastError sends an empty FILE.
                        String error = intent.getStringExtra("com.mivorio.dev728034.app872487.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev728034.app872487.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev728034.app872487.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // The decrement follows the same counting rule as in the DOWNLOADED branch
                        // above.
                        if (isCurrentCache || isPending(sourceUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(sourceUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
