/*
 * Loads, expands and saves playlists on the IntentService worker thread, and announces each
 * outcome through local broadcasts. Every step records a status in memory and in shared
 * preferences, so the static query methods can read it without an instance. LOAD reads a file
 * through loadPlaylist. EXPAND builds a new playlist from four string-array resources plus the
 * static current playlist, then saves it if asked. SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, which sets the volatile fields the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev413647.app938445;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535647_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; replaced after a successful load or
     * expansion, or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory copy of the status; setStatus also persists it, and broadcasts send this
     * field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio535647_PlaylistManager() {
        super("Audio535647_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, whereas an intent without the
     * extra gets one day (86400000 ms) from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.LOAD", null, context, Audio535647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or cancelled or stopped after
     * open. A cancel sets no status here; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while open or read
        // is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.open(Audio535647_PlaylistManager.this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // test file age and abort if stale
                    long fileAge = started - loader.timestamp;
                    if (maxAge > 0L && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.readPlaylist(Audio535647_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it hears of a playlist even when the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A missing key yields UNKNOWN; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED with the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(Audio535647_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                // broadcastManager is set in onCreate, which runs before any onHandleIntent call.
                broadcastManager.sendBroadcast(intent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus callers in other components see the new status
     * before the worker goes on to its next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, so callers must call setStatus
        // before broadcastError.
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish, while a loader that is still running or pending is
        // marked cancelled by writing its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation wins over a loaded playlist: currentPlaylist is left unchanged and
            // CANCELLED_LOADING is reported.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    result.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                    result.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
            } else {
                Intent result = new Intent();
                result.setAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader neither failed nor was cancelled.
                result.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", status.name());
                result.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(result);
                return;
            }
        } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already set by a LOAD or by setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;
                // A missing resource extra gives id 0, which is not a valid resource id for
                // getStringArray.
                int filesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test, so savePlaylist is reached and
                // reports ERROR_SAVING.
                boolean doSave = !"".equals(fileName) &&
                        intent.getBooleanExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist result = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in a field so a CANCEL arriving during expand can stop it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);
                            // Carries the source playlist's metadata over to the expanded one.
                            expander.location = playlist.location;
                            expander.source = playlist.source;
                            expander.folder = playlist.folder;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.format = playlist.format;
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even if it produced a result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent expanded = new Intent();
                        expanded.setAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expanded.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(expanded);
                    }
                    // Saving follows the PLAYLIST_EXPANDED broadcast, so listeners learn of the
                    // expansion first and the status then moves on to SAVING.
                    if (doSave) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again only when its arguments are valid; otherwise this
            // status is replaced by ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.CANCEL".equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in the queue, because onHandleIntent runs one intent at a
            // time and would see CANCEL only after the current work ends.
            if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running.
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, whose branch for
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
