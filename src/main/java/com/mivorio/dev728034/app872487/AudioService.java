package com.mivorio.dev728034.app872487;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist. The playlist managers reach the running service through the
 * static calls below.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    // Set while the service runs
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A manager has loaded the playlist from its file (on its worker thread): a running service
     * that holds the same playlist takes the loaded one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = runningService;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())) {
            service.setPlaylist(playlist);
        }
    }

    /**
     * A manager has expanded the playlist; it passes the playlist as it was before expanding,
     * which holds no tracks yet. A running service that holds the same playlist keeps playing
     * its own until a screen hands it the expanded one on PLAYLIST_EXPANDED, so nothing is
     * swapped here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
