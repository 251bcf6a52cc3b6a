/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the shared playlist to a file. Each step records its progress through
 * setStatus in both a field and SharedPreferences, so other components can poll it through
 * readStatus and its helpers. Outcomes go out as local broadcasts carrying the file name, playlist
 * id or status name, and a loaded or expanded playlist is kept in a static field for later EXPAND
 * and SAVE requests. CANCEL is handled on the main thread in onStartCommand by flagging the loader
 * and expander that the worker thread is using.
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

public class Audio535595_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread; savePlaylist reuses the loader field for
     * writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared afterwards in this instance; the LOAD and EXPAND
     * paths test it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; the broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; set after a successful load or expand and read
     * as the input of EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio535595_PlaylistManager() {
        super("Audio535595_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted whatever its
     * timestamp; without this extra onHandleIntent would default to one day (86400000 ms).
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio535595_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio535595_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read and its age fits; every other outcome returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String inputFileName, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long loadStarted = System.currentTimeMillis();
                loader.open(this, inputFileName);
                // When the loader was cancelled, null is returned and status stays LOADING for the
                // caller, which checks for cancellation. A failed read is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a load started at 1,000,000 with a file timestamp of 400,000 gives
                    // an age of 600,000 ms, accepted only when maxAgeMillis is at least 600,000. A
                    // negative age, meaning a timestamp later than the start, is rejected unless
                    // the check is off.
                    long ageMillis = loadStarted - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            // Cancel runs here on the main thread instead of waiting in the queue, because a
            // queued intent would only be handled after the running load or expand had finished.
            if ((Audio535595_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The super call still queues this intent, CANCEL included; onHandleIntent does nothing
        // for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the preferences file named by the action prefix without its trailing dot, the same
     * file setStatus writes. Returns UNKNOWN when no STATUS has been stored yet; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(Audio535595_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String stateName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stateName);
        }

        return status;
    }

    /**
     * EXPANDING counts as loading too, so this is true for either LOAD or EXPAND work in progress.
     */
    static boolean isLoading(ContextWrapper cw) {
        boolean loading;
        PlaylistStatus status = readStatus(cw);
        switch (status) {
            case LOADING:
            case EXPANDING:
                loading = true;
                break;
            default:
                loading = false;
                break;
        }

        return loading;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes to disk synchronously, so a readStatus from another component right after this
     * call sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(Audio535595_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared by every failure and cancel outcome; the file name and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String inputFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio535595_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", status.name());

        if (null != inputFileName) {
            intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", inputFileName);
        }

        if (null != playlistId) {
            intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING, so a write that has
        // started is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before any reading so that pollers see isLoading true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String inputFileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the intent carries no max age.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // A null or empty file name fails straight away with ERROR_LOADING and no load is
                // tried.
                if (null != inputFileName && !"".equals(inputFileName)) {
                    playlist = loadPlaylist(inputFileName, maxAgeMillis);

                    // Checked after loadPlaylist returns, so a cancel reports CANCELLED_LOADING
                    // even when a playlist was read, replacing whatever status loadPlaylist set.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFileName, null);
                    return;
                }

                if (null != playlist) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it at once through
                    // getSharedPlaylist.
                    sharedPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", inputFileName);
                    loadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", inputFileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on sharedPlaylist, so a LOAD or setSharedPlaylist has to come
                // first; without one the result is ERROR_EXPANDING with no playlist id.
                final Playlist inputPlaylist = sharedPlaylist;

                if (null != inputPlaylist) {
                    Playlist playlist = null;
                    final int playlistFilesId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int playlistTitlesId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int playlistDescriptionsId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int playlistTrackTypesId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String outputFileName = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
                    // Needs both the flag and a non-empty name; a null name passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFileName) &&
                        intent.getBooleanExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expanding began stops here without touching
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (null != inputPlaylist) {
                        Resources appResources = getResources();

                        if (null != appResources) {
                            // Assigned to the field before expand runs so that a CANCEL on the
                            // main thread can reach it mid-expand.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);

                            if (null != expander) {
                                String[] files = appResources.getStringArray(playlistFilesId);
                                String[] titles = appResources.getStringArray(playlistTitlesId);
                                String[] descriptions = appResources.getStringArray(playlistDescriptionsId);
                                String[] trackTypes = appResources.getStringArray(playlistTrackTypesId);
                                expander.artist = inputPlaylist.artist;
                                expander.artworkUrl = inputPlaylist.artworkUrl;
                                expander.description = inputPlaylist.description;
                                expander.copyright = inputPlaylist.copyright;
                                expander.folder = inputPlaylist.folder;
                                expander.ownerClassName = inputPlaylist.ownerClassName;
                                playlist = expander.expand(files,
                                                              titles,
                                                              descriptions,
                                                              trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (null != playlist) {
                        // Order: EXPANDED, AudioService, broadcast, then the optional save, which
                        // moves status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (null != playlist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever sharedPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancel action is dealt with in onStartCommand
            }
        }
    }

    /**
     * saved stays false on every early exit and on IOException, so all failure paths end in one
     * ERROR_SAVING broadcast. Example: an empty outputFileName skips the write and broadcasts
     * ERROR_SAVING with "" as the FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String outputFileName) {
        boolean saved = false;
        if (null != playlist && null != outputFileName && !"".equals(outputFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, but status is already SAVING, so onDestroy will not
            // cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, outputFileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", outputFileName);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
        }
    }

    /**
     * Every action, broadcast and preferences name is built from this prefix; LOAD, for example,
     * is this string followed by "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app938445.Audio535595.PlaylistManager.";
    }
}
