/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers without binding to the service. A loaded or expanded playlist
 * is kept in a static field shared by the process, and expand and save act on that stored
 * playlist, so they depend on an earlier successful load. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service, while the worker checks those flags after its steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio535642_PlaylistManager extends IntentService {
    /**
     * Action and extra keys use different prefixes; ACTION_PREFIX is also returned by
     * getActionPrefix, which lets other code build the same broadcast action names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app938445.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as the staleness limit when a load
     * intent has no max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Preference file and key that keep the status name across service instances; readStatus reads
     * them from any ContextWrapper.
     */
    private static final String PREF_NAME = "com.mivorio.dev413647.app938445.Audio535642.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every broadcast path relies on it being non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance and is seen by expand and save
     * requests handled later.
     */
    private static Playlist currentPlaylist;

    public Audio535642_PlaylistManager() {
        super("Audio535642_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept a file of any age; a null or empty filename makes
     * onHandleIntent report ERROR_LOADING.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio535642_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist, or null when it is stale, missing, unreadable, cancelled or failed.
     * Status holds the reason, except on cancel, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before opening, so the age is measured from the start of the request back
                // to the loader's timestamp.
                long start = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = start - this.loader.timestamp;
                    // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
                    // start, age exceeds the limit and the result is STALE; a negative age, from a
                    // timestamp after start, is also stale; a limit of 0 or below skips the test.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist with
                        // setCurrentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader wrapping the playlist; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                this.broadcastManager.sendBroadcast(savedIntent);
                // Leaving here on success keeps the path from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * The field is set first, then persisted with commit(), which writes synchronously, so
     * readStatus returns the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this;
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            error.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the field, so they work from any context without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a save in progress is not flagged as
        // cancelled; a running or pending expander is cancelled whatever the status.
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before anything else so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (playlistFile != null && !"".equals(playlistFile)) {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeInMillisecs);
                    // Checked before the result because a cancelled load returns null with status
                    // still LOADING; without this it would be broadcast as NOT_LOADED. The
                    // expander test also catches an expander cancelled earlier in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                        return;
                    } else if (playlist == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, playlistFile);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    } else {
                        return;
                    }
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist stored by an earlier load or expand; with none stored, the
                // request ends at the ERROR_EXPANDING broadcast below with no id.
                Playlist toBeExpanded = getCurrentPlaylist();
                if (toBeExpanded != null) {
                    String toBeExpandedId = toBeExpanded.id;
                    Playlist expanded = null;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id that names none, including the default
                    // 0.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set; a missing filename extra is null, which passes
                    // the empty-string test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // True when a cancel arrived through onStartCommand before this point.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toBeExpanded.id);
                        return;
                    } else if (toBeExpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(toBeExpanded.id, toBeExpanded.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                // Metadata is copied from the source so the built playlist keeps
                                // the same id, name and descriptive fields as the one it replaces.
                                currentExpander.description = toBeExpanded.description;
                                currentExpander.artworkUrl = toBeExpanded.artworkUrl;
                                currentExpander.artist = toBeExpanded.artist;
                                currentExpander.category = toBeExpanded.category;
                                currentExpander.folder = toBeExpanded.folder;
                                currentExpander.ownerClassName = toBeExpanded.ownerClassName;
                                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is null only when getResources returned null, leaving expanded
                    // null and ending in ERROR_EXPANDING; a cancelled expander instead ends in
                    // CANCELLED_EXPANDING below.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notified with the expanded playlist, which setCurrentPlaylist below
                            // stores.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expanded);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // The save starts after the EXPANDED broadcast, so receivers get that
                            // first and then SAVED or an error.
                            if (save) {
                                savePlaylist(expanded, saveToFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, toBeExpandedId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpandedId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no stored playlist it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already acted on in onStartCommand; the queued intent has nothing
                // left to do.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag work the worker is
        // doing now, which sees the flags through the volatile fields. The cancelled flag stays
        // true for the rest of this instance, so loads and expands still queued behind it report
        // as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
