/*
 * Runs playlist work on this service's worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it, each picked by the intent's action.
 * Every step records a PlaylistStatus in a volatile field and in a private preferences file, so
 * other components can poll it through the static read helpers. Results go out as local broadcasts
 * carrying the status name, filename or playlist id. Expand and save act on the static current
 * playlist, so a successful load or setCurrentPlaylist must come first. A cancel intent is acted
 * on in onStartCommand: it flags the running loader or expander and stops the service.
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
 * Queued intents are handled one at a time on a single worker thread, so a load, expand and save
 * sent in that order run in that order.
 */
public class Audio535598_PlaylistManager extends IntentService {

    // Send messages.
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when no playlist is produced; its STATUS extra carries the status left by loadPlaylist.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError with STATUS and, when known, FILENAME and PLAYLIST_ID.
     */
    private static final String ERROR_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.ERROR";

    // Intent actions.
    private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.LOAD";
    private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.SAVE";
    private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand before the intent is queued; onHandleIntent does nothing with it.
     */
    private static final String CANCEL_ACTION = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.CANCEL";

    // Parameters to pass with Intent objects (Intent extras).
    private static final String FILENAME = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less skips the age check in loadPlaylist; an intent without this extra
     * gets DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ignored when FILENAME is the empty string.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the preferences file holding the last status.
    private static final String PREFERENCES_NAME = "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager";

    // Default values.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // one day.

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, never cleared.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read their STATUS from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced on each load and save so that onStartCommand and onDestroy can reach whichever
     * loader is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each action constant above, broadcast and intent alike, starts with this string; the extra
     * keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.";
    }

    // Create Intents.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; the zero max age below makes loadPlaylist skip
        // the age check.
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio535598_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L); // Force load.

        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Helpers to check status.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored; the stored string comes from setStatus as
        // an enum name, which valueOf turns back into the constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences savedValues = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (savedValues != null && savedValues.contains("STATUS")) {
            result = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio535598_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio535598_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so only receivers inside this app's process see
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Stop loading or saving.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // A save is left to finish because status is SAVING; a loader that is neither running
            // nor pending is not touched.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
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

            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // Set before the filename check so readers see a load in progress at once; a bad
                // filename then overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // createLoadIntent passes 0, so the age check is skipped; an intent without the
                // extra gets a one-day limit of 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    // Bad filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // See if we are supposed to cancel.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Checked after the load returns, so a playlist read before the cancel
                        // arrived is discarded and currentPlaylist keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Save a reference to the current playlist.
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the current playlist; stale,
                                // missing or failed loads leave the old one in place.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(FILENAME, filename);
                                playlistLoadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // The status left by loadPlaylist tells receivers why: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever the static field holds; when it is null the result
                // is ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four ids is read as 0 when absent, so callers are expected to
                    // supply all of them.
                    filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING and broadcasts an error.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts ends the request here without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // Expand the playlist using the configuration resources.
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so a cancel arriving
                                // meanwhile can reach it; metadata is copied from the current
                                // playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] filesArray = resources.getStringArray(filesResId);
                                    String[] titlesArray = resources.getStringArray(titlesResId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                    expander.artist = playlist.artist;
                                    expander.artworkUrl = playlist.artworkUrl;
                                    expander.description = playlist.description;
                                    expander.version = playlist.version;
                                    expander.folder = playlist.folder;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    // The expanded playlist is a new object; currentPlaylist still
                                    // points at the unexpanded one until the success branch below.
                                    expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // The expander's cancel state wins over a built result, so a playlist built
                    // after a late cancel is dropped.
                    if ((expander != null && expander.isCancelled())) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Save a reference to the current playlist.
                        if (expandedPlaylist != null) {

                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs in the same handler call, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread so cancellation reaches work already running on the
            // worker thread instead of waiting behind it in the queue.
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy; the cancel intent is still passed to super below,
                // so it is queued too and reaches the empty branch.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Create a Playlist object from the local file.
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Assigned before open so that a cancel arriving during the read can flag this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Taken before open, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the read was cancelled, the status stays LOADING and null is returned; if it
                // failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Make sure load date is within range.
                    long ageMilliSecs = now - loader.timestamp;
                    // With the one-day default, a timestamp two hours old is fresh, one 25 hours
                    // old is STALE, and a future timestamp gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only after it passes the freshness check, so a
                        // stale file yields null.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // Caught before IOException because it is a subclass; a missing file maps to
                // NOT_FOUND, other read errors to ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save a Playlist object to a local file.
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel during the save targets this loader; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only after save returns without throwing, and before the broadcast, so
                    // receivers polling readStatus already see SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Create an Intent to broadcast a message to the UI indicating the save completed.
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so another component calling readStatus sees the new value
        // as soon as this method returns.
        SharedPreferences savedValues = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for its STATUS extra, so each caller sets the status first; every
     * call in this class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

}
