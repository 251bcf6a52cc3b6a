package com.mivorio.dev413647.app938445;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a page's playlist. The PlaylistManagers report their lists through the two static hooks,
 * from their worker threads.
 */
public class AudioService extends Service {

    enum PlayerState { Preparing, Stopped, Playing, Paused }

    /** The service while it runs, else null. */
    private static volatile AudioService running;

    private volatile Playlist playlist;

    /**
     * A manager loaded a fresh list: the running service takes it if it holds no tracks. A list
     * it already holds stays; the page hands the new one over and keeps the track it is on.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        if (service != null && (service.playlist == null || service.playlist.size() == 0)) {
            service.setPlaylist(loaded);
        }
    }

    /**
     * A manager expanded a list. Every manager passes the list as it was before the expansion
     * (the seed the page gave it, which names the playlist but has no tracks yet); the expanded
     * list goes out in PLAYLIST_EXPANDED for the page to hand over. The seed is taken on the same
     * terms as a loaded list.
     */
    static void onPlaylistExpanded(Playlist seed) {
        onPlaylistLoaded(seed);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
