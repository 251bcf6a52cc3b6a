/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step records a status both in a volatile field and
 * in private shared preferences, so the static isLoading, isSaving and isExpanding checks can read
 * progress without a service instance. A loaded or expanded playlist becomes the static current
 * playlist, which a later save request writes to a file, and an expand request can also save right
 * away. A CANCEL request is caught on the main thread in onStartCommand, which flags the running
 * loader or expander. The worker checks those flags after each step and reports a cancelled
 * status.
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audio500589_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every request and outlives a service instance; here it is
	 * replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker replaces it while the main thread may mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * broadcastError sends this field, so a failure status has to be set before the error is
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL request and read by the worker; nothing shown here clears
	 * it, so every later request on this instance sees it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio500589_PlaylistManager() {
		super("Audio500589_PlaylistManager");
	}

	/**
	 * MAX_AGE is 0 here, so loadPlaylist skips the staleness check; a LOAD intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent i = new Intent("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.LOAD", null, context, Audio500589_PlaylistManager.class);
		i.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", playlistFilename);
		i.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}
	
	/**
	 * Returns the read playlist or null; when it returns null, the status it left behind (STALE,
	 * NOT_FOUND, ERROR_LOADING or still LOADING) tells the caller why.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// Taken before open, so the time spent opening counts toward the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, playlistFilename);
			// A cancelled open returns null without a new status, so the caller reports LOADING; a
			// failed one reports ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loader.timestamp;
			// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age 90000000,
			// over the limit, so STALE. A timestamp later than now gives a negative age, which is
			// also STALE. A maxAge of 0 or less turns the check off.
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.readPlaylist(this);
			// FRESH is stored before AudioService hears of the playlist.
			setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
			// NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus from any instance, or UNKNOWN if none was
	 * stored; valueOf gets back the enum names that setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy leaves this write running
		// instead of cancelling it.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
            loader.save(this, playlistFilename);
            // SAVED is committed before PLAYLIST_SAVED goes out, so receivers that query the
            // status already see it.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", playlistFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
		
	}
	
	/**
	 * commit() writes synchronously, so the static status checks see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must allow
	 * for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand request may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
        // Every broadcast path uses this manager, so it relies on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A loader is left alone during SAVING so that a write in progress can finish; otherwise a
	    // pending or running loader or expander is marked cancelled.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || (loader.isRunning()))) {
		    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
		}
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
			return;
		}

	    String action = intent.getAction();
		
	    if ("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.LOAD".equals(action)) {

	        // Load a playlist from the given file

	        setStatus(PlaylistStatus.LOADING);

	        String playlistFilename = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
	        // Defaults to one day (86400000 ms) when the intent has no MAX_AGE extra.
	        long maxPlaylistAgeMilliseconds = intent.getLongExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        if (playlistFilename == null || "".equals(playlistFilename)) {
	            setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(playlistFilename, null);
	            return;
	        }

	        Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMilliseconds);
	        // Cancellation is checked before the result, so a playlist read after a cancel is
	        // dropped and CANCELLED_LOADING is reported.
	        if (cancelled || (loader != null && loader.isCancelled()) ||
	        		(expander != null && expander.isCancelled())) {
	            setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(playlistFilename, null);
	        } else if (playlist != null) {
	            if (playlist != null) {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Set before the broadcast, so receivers that call getCurrentPlaylist get the
	                // new playlist.
	                currentPlaylist = playlist;
	                broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", playlistFilename);
	                broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
	        } else {
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Carries STALE, NOT_FOUND, ERROR_LOADING or, after a cancel, LOADING, whichever
	            // loadPlaylist left behind.
	            broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS", this.status.name());
	            broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", playlistFilename);
	            broadcastManager.sendBroadcast(broadcastIntent);
	        }

	    } else if ("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.EXPAND".equals(action)) {

	        // Expand the current playlist with the tracks from the given resource arrays

	        setStatus(PlaylistStatus.EXPANDING);

	        Playlist expandedPlaylist = null;
	        // The expansion builds a new playlist from this snapshot's id, name and metadata; with
	        // no current playlist, the request ends at once with ERROR_EXPANDING.
	        Playlist oldPlaylist = currentPlaylist;
	        
	        String playlistId = null;
	        if (oldPlaylist != null) {
	        	playlistId = oldPlaylist.id;
	        } else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
	            return;
	        }
	    	
	        int filesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", 0);
	        int titlesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", 0);
	        int descriptionsResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        int trackTypesResId = intent.getIntExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        String playlistFilename = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
	        // An empty filename turns saving off; a null filename with the flag set still reaches
	        // savePlaylist, which then records ERROR_SAVING.
	        boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	        // The cancel flag is checked before any resources are read.
	        if (cancelled) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, oldPlaylist.id);
	        	return;
	        } else if (oldPlaylist != null) {
	            Resources res = getResources();
	            if (res != null) {
	                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	                if (expander != null) {
	                    // The four arrays come from resource ids passed as extras, each defaulting
	                    // to 0.
	                    String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] descriptions = res.getStringArray(descriptionsResId);
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
	
	                    expander.description = oldPlaylist.description;
	                    expander.album = oldPlaylist.album;
	                    expander.artist = oldPlaylist.artist;
	                    expander.artworkUrl = oldPlaylist.artworkUrl;
	                    expander.folder = oldPlaylist.folder;
	                    expander.ownerClassName = oldPlaylist.ownerClassName;
	                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                }
	            }
	        }
	        
	        // Checked after expand, so a cancel that arrives during expansion discards the built
	        // playlist.
	        if (expander != null && expander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
	        }

	        if (expandedPlaylist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told only once the expanded playlist has been built.
                AudioService.onPlaylistExpanded(expandedPlaylist);
	            if (expandedPlaylist != null) {
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Replaced before the broadcast; the optional save that follows then moves the
	                // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                currentPlaylist = expandedPlaylist;
	                broadcastIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            }
	            if (saveAfterExpanding) {
	            	savePlaylist(expandedPlaylist, playlistFilename);
	            }
	        } else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
	        }

	    } else if ("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.SAVE".equals(action)) {

	        // Save the current playlist to a file

	        setStatus(PlaylistStatus.SAVING);

	        // Saves the static current playlist, so with nothing loaded or expanded yet the
	        // request ends in ERROR_SAVING.
	        Playlist playlist = currentPlaylist;
	        String playlistFilename = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME");
	        savePlaylist(playlist, playlistFilename);

	    } else if ("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.CANCEL".equals(action)) {
	    
	    	// Cancellation is handled in onStartCommand

	    }

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    if ("com.mivorio.dev413647.app938445.Audio500589.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		        // Runs on the main thread while the worker may be busy; the volatile flags carry
		        // the cancel to it. The CANCEL intent still passes to super, so it is queued and
		        // later reaches onHandleIntent, which does nothing with it.
		        cancelled = true;
		        if (loader != null) {
		            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		        }
		        if (expander != null) {
		            expander.cancel();
		        }
		        // stopSelf() without a start id stops the service without waiting for queued
		        // intents, and onDestroy then cancels any loader or expander still pending or
		        // running.
		        stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
