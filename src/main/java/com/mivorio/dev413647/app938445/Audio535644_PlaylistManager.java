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
 * IntentService that loads, expands and saves the shared playlist on a worker thread. Each step's
 * status is written to a private preferences file so other components can poll it. Results go out
 * as local broadcasts.
 */
public class Audio535644_PlaylistManager extends IntentService {
    // Actions this service handles
    private static final String LOAD_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.CANCEL";
    // Broadcast actions
    private static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.ERROR";
    private static final String KEY_PREFIX = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.";
    // keys for extra data
    private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app938445.PlaylistManager.";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // name of the preferences file and keys for preferences
    private static final String PREFERENCES_NAME = "com.mivorio.dev413647.app938445.Audio535644.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    public Audio535644_PlaylistManager() {
        super("Audio535644_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load a playlist from the given file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Set up an Intent to load the playlist in a background Service
        Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio535644_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would fall back to one day.
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l);

        return loadIntent;
    }

    /**
     * Loads the playlist with the given file name and records the resulting status.
     *
     * @param filename The name of the file from which to load the playlist.
     * @param maxAgeMillis The maximum age of the saved playlist; 0 or less accepts any age.
     * @return the loaded playlist, or null if there was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        // Start fresh
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return newPlaylist;
        }

        // Load the playlist
        try {
            // The time is taken before the read, so the read's own duration does not count toward
            // the saved playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);

            // A cancel returns null here without recording a new status; the caller checks for
            // cancellation itself. A failure is recorded as ERROR_LOADING.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return newPlaylist;

            // If the saved playlist is too old, don't use it.
            long ageMillis = currentTimeMillis - loader.timestamp;
            // The age is checked only when a positive maximum is given. A negative age, meaning a
            // timestamp in the future, also counts as stale. Example: a maximum of 86,400,000 ms
            // and an age of 90,000,000 ms gives STALE.
            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }

            newPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh loads, not stale, missing or failed ones.
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException fnfe) {
            // A missing file is recorded as NOT_FOUND, apart from other read errors, and is not
            // logged.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Reads the status from the shared preference
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PREFERENCE)) {
                String preference = sp.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                newStatus = PlaylistStatus.valueOf(preference);
            }
        }

        return newStatus;
    }
    
    public static String getKeyPrefix() {
    	return KEY_PREFIX;
    }

    // The playlist shared with the rest of the app
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist is shared app-wide and outlives each service instance.
     */
    static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
        currentPlaylist = theCurrentPlaylist;
    }

    // This instance's status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The loader that loads playlists
    private volatile Playlist.PlaylistLoader loader;

    // The expander we'll use if needed
    private volatile Playlist.PlaylistExpander expander;

    // To handle the need for the interface to cancel operations
    private volatile boolean cancelled;

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the write, so onDestroy leaves this loader running and
        // isSaving reports true.
        setStatus(PlaylistStatus.SAVING);

        // Start fresh
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // Store the playlist
        try {
            // On success listeners get PLAYLIST_SAVED with the filename. On IOException they get
            // an ERROR broadcast instead.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_SAVED_ACTION);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // Attach file name extra
            broadcast.putExtra(FILENAME_EXTRA, filename);

            // Broadcast that we've saved a playlist
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field and the preferences file. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATUS_PREFERENCE, newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called first. Filename and playlist ID
     * are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Attach status extra
        broadcast.putExtra(STATUS_EXTRA, status.name());

    	// Attach file name if we have it
    	if (filename != null) {
    		broadcast.putExtra(FILENAME_EXTRA, filename);
    	}

        // Attach playlistId extra if we have one
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        // Broadcast the error
        broadcaster.sendBroadcast(broadcast);
    }

    // The object we use to send broadcasts to listeners
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving in these checks.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcaster must exist before any Intent is handled, because every branch of
     * onHandleIntent sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Prepare to broadcast
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running load is cancelled by setting its state directly, but not while a save
     * is in progress. A pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if it is still busy, unless we are saving a playlist.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions. Called on a worker thread; queued
     * Intents are processed one at a time in the order in which they were submitted.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Pull out the action from the intent, and branch according to what's specified
        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // Set status flag
            setStatus(PlaylistStatus.LOADING);

            // Get the playlist filename and the maximum age we accept
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // The default when the extra is absent is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
            // day. createLoadIntent always sets 0, which accepts any age.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000L);

            // If we can't use that filename, we're done
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from disk
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // If the operation has been cancelled, don't proceed
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancellation outranks the load result. Even a loaded playlist is dropped, and
                // ERROR is sent instead of PLAYLIST_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (loadedPlaylist != null) {
                // If we successfully loaded a playlist, hold on to it, and broadcast that information.
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist replaces the shared one before listeners are told.
                    currentPlaylist = loadedPlaylist;
                    
                    // Attach file name extra
                    broadcast.putExtra(FILENAME_EXTRA, filename);

                    // Attach playlist ID extra
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);

                    // Broadcast that we loaded a playlist
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast that we don't have a playlist
                Intent broadcast = new Intent();
                // The status extra carries the reason, such as STALE or NOT_FOUND, so listeners
                // can tell why no playlist came back.
                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Attach status extra
                broadcast.putExtra(STATUS_EXTRA, status.name());

                // Attach file name extra
                broadcast.putExtra(FILENAME_EXTRA, filename);

                // Broadcast that we didn't load a playlist
                broadcaster.sendBroadcast(broadcast);
            }

            return;
        }

        // If we're expanding the playlist...
        if (EXPAND_ACTION.equals(action)) {
            // Set status flag
            setStatus(PlaylistStatus.EXPANDING);
        	Playlist expandedPlaylist = null;
        	
        	// Get the current playlist
        	Playlist playlist = currentPlaylist;
        	// Expansion works on the shared playlist, which must already be set by a load or
        	// setCurrentPlaylist.
        	if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
        	String playlistId = playlist.id;

        	// Now get the arrays of information
        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
        	int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        	
        	// And where we are saving the expanded playlist
            String savePlaylistFilename = intent.getStringExtra(FILENAME_EXTRA);
            // A save after expanding also requires SAVE_AFTER_EXPANDING to be true.
            boolean saveAfterExpanding = false;
            if (!"".equals(savePlaylistFilename)) {
            	saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            }

            // If the operation has been cancelled, don't expand
        	if (cancelled) {
                // A cancel before expansion records CANCELLED_EXPANDING, and expandedPlaylist stays null.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
        	}

        	// Try to create the expanded playlist
        	else if (playlist != null) {
        		Resources resources = getResources();
        		if (resources != null) {
    	        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	        	if (expander != null) {
        	    		String[] files = resources.getStringArray(filesResId);
        	    		String[] titles = resources.getStringArray(titlesResId);
        	    		String[] descriptions = resources.getStringArray(descriptionsResId);
        	    		String[] types = resources.getStringArray(typesResId);
	        	        // Only the ID and name go through the constructor. Artist, artwork, album,
	        	        // genre, folder and owner are copied over here.
	        	        expander.artist = playlist.artist;
	        	        expander.artworkUrl = playlist.artworkUrl;
                        expander.album = playlist.album;
	        	        expander.genre = playlist.genre;
	        	        expander.folder = playlist.folder;
	        	        expander.ownerClassName = playlist.ownerClassName;
	        	        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
    	        	}
        		}
        	}
     	             
            // Checked after expand(), so a cancel that arrives during expansion wins over its
            // result.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified of the expanded playlist before currentPlaylist is
                // replaced by it.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast that we expanded the playlist
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    
                    // Attach playlist ID extra
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                    // Broadcast that we expanded a playlist
                    broadcaster.sendBroadcast(broadcast);
                }
                
            	// If we're still here, and we need to, write the playlist back out to disk
            	if (saveAfterExpanding) {
                    // The save runs after the EXPANDED broadcast, so listeners hear of the
                    // expansion even if the save then fails.
                    savePlaylist(expandedPlaylist, savePlaylistFilename);
            	}

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        // If we're saving the playlist...
        if (SAVE_ACTION.equals(action)) {
            // Set status flag
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist
        	Playlist playlist = currentPlaylist;

            // Get the filename for the playlist
            String filename = intent.getStringExtra(FILENAME_EXTRA);

            // Saves whatever playlist is shared at this moment. savePlaylist reports ERROR_SAVING
            // when there is none.
            savePlaylist(playlist, filename);
            return;
        }

        // If we're cancelling...
        if (CANCEL_ACTION.equals(action)) {
            // Don't do anything
            return;
        }

        // No need to handle any other actions here
    }

    /**
     * Cancel is handled here, on the main thread, because onHandleIntent runs queued Intents one
     * at a time and would see it only after the current work. The volatile fields make these
     * writes visible to the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any running load or expansion and then stops the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;

                // Force the loader to stop
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                
                // Force the expander to stop
                if (expander != null) {
                	expander.cancel();
                }

                // Stopping the service runs onDestroy, which cancels any pending or running loader
                // or expander again.
                stopSelf();
            }
        }
        
        // The CANCEL Intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
