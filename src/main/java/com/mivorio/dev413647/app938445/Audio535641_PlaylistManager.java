/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action, and reports results as local broadcasts. Progress is
 * kept as a PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * checks can read it without a service instance. The static currentPlaylist links the steps: a
 * successful load or expand replaces it, while expand and save read it, so expanding needs an
 * earlier load or setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the main
 * thread and sets the volatile fields the worker checks.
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

public class Audio535641_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the private preferences file that holds the status; it equals getActionPrefix()
     * without the trailing dot.
     */
    private static final String PREFS_NAME = "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Shared by every instance and thread; load, expand and setCurrentPlaylist write it, and
     * expand, save and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing here resets it, so any later load or expand handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Copy of the last value passed to setStatus, used to fill EXTRA_STATUS in broadcasts; it
     * starts as UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio535641_PlaylistManager() {
        super("Audio535641_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio535641_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns null unless the saved playlist is fresh. Stale, missing and unreadable files set
     * STALE, NOT_FOUND or ERROR_LOADING, as does a failed loader. A cancelled loader returns
     * without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before the file is opened, so time spent opening does not count
            // toward the age.
            long now = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: now 10,000 and timestamp 4,000 give age 6,000; a max of 5,000 marks it
            // STALE, while a max of 6,000 or 0 loads it. A timestamp later than now gives a
            // negative age, which is stale unless the max is non-positive.
            long age = now - this.loader.timestamp;
            // A non-positive maximum age accepts a playlist of any age.
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent makes this playlist current and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so any component with a context can check
     * progress; valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string; the EXTRA_ keys do not, since
     * they lack the Audio535641 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app938445.Audio535641.PlaylistManager.";
    }

    /**
     * Supplies the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
     * with an error broadcast, as does an IOException; success returns early after the
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcastError reads the new value, and commit() writes
     * synchronously, so a static check such as isExpanding run straight after sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus before this; a null
     * filename or playlist ID leaves that extra out.
     */
    private void broadcastError(String filename, String errorPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (errorPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send path uses this manager, and onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING, while a
        // running or pending expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding is true for the whole
                // request, even when the filename check below fails straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the max age defaults to 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over whatever loadPlaylist set: even a FRESH load ends as
                // CANCELLED_LOADING and currentPlaylist is not replaced, though AudioService has
                // already been told of the playlist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing loaded, using the status left by loadPlaylist.
                    // That is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds; with none, the request ends
                // as ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the source playlist.
                String loadedPlaylistId = sourcePlaylist.id;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null) {
                            // Each ID defaults to 0 when its extra is absent, and getStringArray
                            // throws Resources.NotFoundException for an ID it cannot resolve, so
                            // callers must pass all four arrays.
                            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            // Carried over so the expanded playlist keeps the source's metadata,
                            // options, properties, settings, folder and owner.
                            playlistExpander.metadata = sourcePlaylist.metadata;
                            playlistExpander.options = sourcePlaylist.options;
                            playlistExpander.properties = sourcePlaylist.properties;
                            playlistExpander.settings = sourcePlaylist.settings;
                            playlistExpander.folder = sourcePlaylist.folder;
                            playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                        playlist = expandedPlaylist;
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that arrives during expansion still discards the built playlist: the
                // status becomes CANCELLED_EXPANDING and currentPlaylist keeps the source.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and is told before
                        // currentPlaylist switches to it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // A save runs only when EXTRA_SAVE_AFTER_EXPANDING is true and the
                        // filename is not empty; a missing filename is null, passes this test, and
                        // savePlaylist then reports ERROR_SAVING.
                        String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                        if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            savePlaylist(playlist, saveFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist is saved as it stands; if it is null the save ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can flag a request the worker is busy with; the
        // intent still goes to super and is queued, and onHandleIntent ignores it. stopSelf()
        // without a start ID asks the service to stop whatever starts are pending.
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
