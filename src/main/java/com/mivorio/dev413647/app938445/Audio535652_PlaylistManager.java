/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording
 * progress as a status held in a field and stored in shared preferences, and reporting outcomes as
 * local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent sends
 * each one to loadPlaylist, handleActionExpand or savePlaylist, setting the status before it
 * broadcasts. The playlist that was loaded or expanded is kept in a static field, so EXPAND and
 * SAVE act on whatever LOAD or setCurrentPlaylist stored last. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the worker checks between steps. onDestroy
 * also stops the loader and expander, but leaves the loader alone while a save is in progress.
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

/**
 * Static helpers let other code build intents and read the stored status without binding to the
 * service.
 */
public class Audio535652_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every result and error is sent through it, so broadcasts reach only
     * receivers registered in this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Names the preferences file that holds the status, so the static readStatus can see progress
     * from outside the running instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev413647.app938445.Audio535652.PlaylistManager";

    /**
     * These static initialisers call getActionPrefix, so each action is that prefix plus a suffix,
     * and receivers can build matching filters from the public prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of string arrays used by EXPAND. A missing extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Only positive values turn on the age check in loadPlaylist. createLoadIntent puts 0, so a
     * load it starts accepts a saved copy of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24*60*60*1000 = 86,400,000 ms, one day. The product fits in int arithmetic.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String PREF_STATUS = "STATUS";

    private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with the static accessors. It is
     * written on the worker thread and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = DEFAULT_STATUS;
    /**
     * Set only by a CANCEL intent and never cleared within an instance.
     */
    private volatile boolean cancelled;

    public Audio535652_PlaylistManager() {
        super("Audio535652_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio535652_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_STATUS;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, DEFAULT_STATUS.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as saving, since an expand may be followed by a
        // save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader is the one writing the file, so it is not cancelled and the write
     * can finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Ask the file loader to stop loading
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // Stop the playlist from expanding when the service is destroyed
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Setting LOADING first makes isLoading report true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than DEFAULT_MAX_AGE_MILLISECS is rejected as
                // STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load because cancellation can arrive during it. A cancelled
                // expander left from an earlier EXPAND also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // We managed to load a playlist
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                    return;
                }
                // Didn't get a playlist
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist recorded, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist, so a later change to the static field does
                // not affect this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a filename that is not empty allows saving. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist newPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    newPlaylist = null;
                    return;
                } else {
                    newPlaylist = handleActionExpand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }
                // Catches a cancel that arrived while handleActionExpand was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // We expanded the playlist, so let the service that hosts the playlist know
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the static field is replaced
                    // before the broadcast as well.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist sets SAVING and sends its own SAVED or ERROR broadcast
                        // after the EXPANDED one.
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                    return;
                }
                // Didn't get a playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Stores the loader in the field before opening the file, so CANCEL and onDestroy can reach
     * it. Every failure path returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Read before open, so time spent opening the file does not add to the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - loader.timestamp;
            // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now, the
            // age exceeds the limit, so the status is STALE. A timestamp in the future gives a
            // negative age and is also STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads four string arrays from resources, copies the source playlist's metadata onto a new
     * expander and builds the expanded playlist. The expander is stored in the field so a cancel
     * can reach it.
     */
    private Playlist handleActionExpand(Playlist srcPlaylist, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
        if (srcPlaylist == null) {
            return null;
        }
        Resources resources = this.getResources();
        if (resources == null) {
            return null;
        }
        Playlist newPlaylist = null;
        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
        if (expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] tracktypes = resources.getStringArray(trackTypesResId);
            final Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.artist = srcPlaylist.artist;
            playlistExpander.artworkUrl = srcPlaylist.artworkUrl;
            playlistExpander.album = srcPlaylist.album;
            playlistExpander.genre = srcPlaylist.genre;
            playlistExpander.folder = srcPlaylist.folder;
            playlistExpander.ownerClassName = srcPlaylist.ownerClassName;
            // The four arrays are passed in a fixed order: files, titles, descriptions, track
            // types.
            newPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
        }
        return newPlaylist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before creating a loader, with
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. While status is SAVING, onDestroy leaves it
        // running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // SAVED is set and the broadcast sent only after save returns without an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then the preferences. commit writes synchronously, so readStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the current status field, so each caller sets the status before calling this. Filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Runs on the main thread before the intent is queued. This lets CANCEL act at once instead of
     * waiting behind work already queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Ask the file loader to stop loading
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                // Stop the playlist from expanding after a cancel request
                if (expander != null) {
                    expander.cancel();
                }
                // The super call that follows still queues this intent, and onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
