/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new Playlist from
 * four string-array resources through a PlaylistExpander and can chain a save. SAVE writes the
 * shared currentPlaylist. Progress is kept in a status field mirrored into private
 * SharedPreferences, so the static is* helpers can read it from any ContextWrapper without a
 * service instance. A CANCEL intent is handled in onStartCommand, which flags the service and
 * marks the active loader or expander.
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

public class Audio535648_PlaylistManager extends IntentService {
/**
 * Set only by a CANCEL intent in onStartCommand and never reset here, so once true it makes every
 * later LOAD or EXPAND handled by this service instance end as cancelled.
 */
private volatile boolean cancelled;
/**
 * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra from
 * here, while other components read the persisted copy through getStatus.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Static so it outlives each service instance; EXPAND and SAVE read it as their input, and a
 * successful LOAD or EXPAND replaces it with its result.
 */
private static Playlist currentPlaylist = null;
/**
 * Assigned in onCreate; every broadcast goes through it, so results reach only receivers
 * registered in this app process.
 */
private LocalBroadcastManager broadcaster;
/**
 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker thread
 * reassigns it; it keeps the most recent loader even after that loader finished.
 */
private volatile Playlist.PlaylistLoader playlistLoader;
/**
 * Same threading as playlistLoader; the LOAD branch also checks this field, so an expander
 * cancelled earlier in this instance makes a later load count as cancelled.
 */
private volatile Playlist.PlaylistExpander playlistExpander;

/**
 * The name passed to super is used for the IntentService worker thread.
 */
public Audio535648_PlaylistManager() {
    super("Audio535648_PlaylistManager");
}

/**
 * Returns null when the load is cancelled, fails, finds no file, hits a read error or finds a
 * stale file. On cancel no status is set here, so it stays as the caller left it; a loader
 * failure sets ERROR_LOADING.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    // The loader is published in the field before open, so a CANCEL arriving during the read can
    // mark this loader.
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader == null) {
        return null;
    } else {
        try {
            // The time is taken before opening, so time spent reading the file does not add to its
            // age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);
            if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
                if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } else {
                // Example: with the one-day LOAD default of 86,400,000 ms and a file saved
                // 90,000,000 ms ago, the age exceeds the maximum and the result is STALE; a
                // timestamp in the future gives a negative age, which also fails unless the
                // maximum is non-positive.
                long age = (currentTimeMillis - this.playlistLoader.timestamp);
                Playlist playlist;
                // a non-positive maximum age disables the staleness check
                if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                    playlist = this.playlistLoader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent stores the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                return playlist;
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
}

/**
 * Writes the given playlist under fileName and broadcasts PLAYLIST_SAVED with the file name, or an
 * ERROR broadcast with ERROR_SAVING when the playlist or name is missing or the write throws;
 * currentPlaylist is not changed.
 */
private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist == null) || ((fileName == null) || ("".equals(fileName)))) {
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    } else {
        // SAVING is also set here because EXPAND with SAVE_AFTER_EXPANDING calls this method
        // directly; onDestroy leaves the loader running while this status holds.
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }
    }
    return;
}

/**
 * Builds an explicit intent for this service that runs the LOAD branch; without the age extra,
 * onHandleIntent would apply its one-day default instead.
 */
static Intent createLoadIntent(Context context, String fileName)
{
    Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.LOAD", null, context, Audio535648_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
    // a maximum age of zero accepts a saved playlist of any age
    intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/**
 * Reads the persisted status, so it reflects the last state written even when no service instance
 * is running.
 */
static boolean isExpanding(ContextWrapper wrapper)
{
    return Audio535648_PlaylistManager.getStatus(wrapper).equals(PlaylistStatus.EXPANDING);
}

/**
 * True for LOADING or EXPANDING.
 */
static boolean isLoading(ContextWrapper wrapper)
{
    PlaylistStatus currentStatus = Audio535648_PlaylistManager.getStatus(wrapper);
    if (!currentStatus.equals(PlaylistStatus.LOADING)) {
        if (!currentStatus.equals(PlaylistStatus.EXPANDING)) {
            return false;
        }
    }
    return true;
}

/**
 * True for SAVING or EXPANDING.
 */
static boolean isSaving(ContextWrapper wrapper)
{
    PlaylistStatus currentStatus = Audio535648_PlaylistManager.getStatus(wrapper);
    if (!currentStatus.equals(PlaylistStatus.SAVING)) {
        if (!currentStatus.equals(PlaylistStatus.EXPANDING)) {
            return false;
        }
    }
    return true;
}

/**
 * Sets the playlist that the next EXPAND or SAVE reads; no status is written and no broadcast is
 * sent.
 */
static void setCurrentPlaylist(Playlist playlist)
{
    Audio535648_PlaylistManager.currentPlaylist = playlist;
    return;
}

/**
 * commit writes synchronously, so a receiver that calls getStatus after a broadcast sees the
 * status that broadcast was sent with.
 */
private void setStatus(PlaylistStatus status)
{
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }
    return;
}

/**
 * Runs on the worker thread, one queued intent at a time in arrival order. Each of LOAD, EXPAND
 * and SAVE first records an in-progress status, then a final status, and broadcasts the outcome.
 */
@Override
protected void onHandleIntent(Intent intent)
{
    if (intent != null) {
        String action = intent.getAction();
        if (!"com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.LOAD".equals(action)) {
            if (!"com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.EXPAND".equals(action)) {
                // CANCEL and unknown actions have no effect here; cancellation already took effect
                // in onStartCommand before the intent was queued.
                if (!"com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.SAVE".equals(action)) {
                    "com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.CANCEL".equals(action);
                } else {
                    // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audio535648_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME"));
                }
            } else {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so the whole expansion works on one playlist.
                Playlist current = Audio535648_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Playlist expanded;
                    // Each of the four ids is read with a default of 0 and passed to
                    // getStringArray; the four arrays go together to expand.
                    int filesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs the flag and a non-empty name; a null name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!("".equals(fileName))) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion started ends the request here with
                    // the playlist id in the ERROR broadcast.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander gets the id and name, and the lines below copy the
                                // remaining metadata, so the expanded playlist keeps the same
                                // identity and details.
                                this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (this.playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = this.playlistExpander;
                                    expander.description = current.description;
                                    expander.artworkUrl = current.artworkUrl;
                                    expander.artist = current.artist;
                                    expander.link = current.link;
                                    expander.folder = current.folder;
                                    expander.ownerClassName = current.ownerClassName;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // Checked after expansion: a cancel during expand wins even when a playlist
                    // was built, and that playlist is discarded.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expanded == null) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        } else {
                            // A save chained below can then change the status to SAVING and SAVED
                            // or ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is swapped to it below.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the expanded playlist.
                                Audio535648_PlaylistManager.currentPlaylist = expanded;
                                expandedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcaster.sendBroadcast(expandedIntent);
                            }
                            // The chained save sends its own PLAYLIST_SAVED or ERROR broadcast
                            // after PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expanded, fileName);
                            }
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the ERROR
                    // broadcast carries neither a file name nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
            // When the extra is absent the maximum age defaults to one day, 86,400,000 ms.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName != null) && (!("".equals(fileName)))) {
                Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                // A cancel during the load discards its result, even if loadPlaylist already set
                // FRESH and notified AudioService.
                if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers of PLAYLIST_LOADED can
                            // read it through getCurrentPlaylist.
                            Audio535648_PlaylistManager.currentPlaylist = loaded;
                            loadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else {
                // A null or empty file name fails at once without creating a loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
    }
    return;
}

/**
 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for a
 * stored name that is not a PlaylistStatus constant.
 */
static PlaylistStatus getStatus(ContextWrapper wrapper)
{
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
}

/**
 * Action and broadcast names start with this prefix; extra keys use a different prefix without the
 * Audio535648 segment.
 */
public static String getActionPrefix()
{
    return "com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.";
}

@Override
public void onCreate()
{
    super.onCreate();
    // onCreate runs before any onHandleIntent, so the broadcaster is set before any broadcast is
    // sent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
    return;
}

/**
 * Cancels whatever is still pending or running when the service goes away; the loader is marked by
 * setting its state directly, while the expander uses cancel().
 */
@Override
public void onDestroy()
{
    // a save in progress is left to finish
    if ((!this.status.equals(PlaylistStatus.SAVING)) && ((this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))) {
        this.playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
        this.playlistExpander.cancel();
    }
    super.onDestroy();
    return;
}

/**
 * Runs on the main thread before the intent is queued, so CANCEL reaches a load or expansion in
 * progress at once. The intent still goes to super, which queues it, and onHandleIntent then does
 * nothing with it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    if ((intent != null) && ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
        this.cancelled = true;
        if (this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (this.playlistExpander != null) {
            this.playlistExpander.cancel();
        }
        this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
}

static Playlist getCurrentPlaylist()
{
    return Audio535648_PlaylistManager.currentPlaylist;
}

/**
 * The STATUS extra reports the status in effect when the error was sent; load and save errors
 * carry a file name, expand errors carry a playlist id, and each is added only when non-null.
 */
private void broadcastError(String fileName, String playlistId)
{
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
    return;
}
}
