/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the action of each incoming Intent, and reports each outcome as a local
 * broadcast. A load reads a playlist file and, unless the file is too old, hands the playlist to
 * AudioService and makes it the current playlist. An expand builds a new playlist from
 * string-array resources plus the current playlist's metadata, and can save it afterwards; a save
 * writes the current playlist to a file. The current playlist is a static field shared by every
 * instance and by the static accessors, and every status change is mirrored to SharedPreferences
 * so the static helpers can read it from any context. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander through volatile fields and stops
 * the service.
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

public class Audio535586_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.mivorio.dev413647.app938445.Audio535586";
	
	/**
	 * Both ACTION_PREFIX and BROADCAST_PREFIX begin with this string, so getActionPrefix lets
	 * receivers match every action and broadcast of this service by one prefix.
	 */
	private static final String MANAGER_PREFIX = PACKAGE + ".PlaylistManager.";
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
	
	private static final String STATUS_PREF_TAG = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; cancelling sets its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; onHandleIntent checks it before expanding and after loading.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it, and a
	 * SAVE intent writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio535586_PlaylistManager() {
		super("Audio535586_PlaylistManager");
		// Only the in-memory field is set here; the stored preference keeps its previous value
		// until setStatus runs.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an Intent with the LOAD action to load the playlist with
	 * the given file name.
	 * 
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, context,
				Audio535586_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies it when
		// maxAgeMillisecs > 0; without this extra onHandleIntent would use its 86,400,000 ms (24
		// hour) default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the file opens, neither fails nor is cancelled, and is young
	 * enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the status untouched on cancellation.
	 */
	private Playlist loadPlaylist(String fileName,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.open(this, fileName);
				// If the loader was cancelled, this returns null and leaves the status unchanged for
				// the caller to report; if it failed, the status is ERROR_LOADING.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Example: a start of 10,000 and a stored timestamp of 4,000 give an age of
					// 6,000; with a max age of 5,000 the file is STALE. A negative age, from a
					// timestamp later than start, is also STALE.
					long age = start - loader.timestamp;
					if (maxAgeMillisecs > 0
							&& (age < 0L
									|| age > maxAgeMillisecs)) {
						/*
						 * If the playlist file was saved earlier than the
						 * playlist age threshold ago, ignore the file.
						 */
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						/*
						 * Loading succeeded.
						 */
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sets the current playlist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file counts as NOT_FOUND rather than an error; the caller then
				// broadcasts PLAYLIST_NOT_LOADED carrying this status.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads and returns the value of the STATUS preference.
	 * @param context the context for the SharedPreferences
	 * @return PlaylistStatus.UNKNOWN if the STATUS preference doesn't exist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS_PREF_TAG)) {
			// The stored string must be a PlaylistStatus name, as setStatus writes it; any other
			// value would make valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns the common prefix of the playlist manager's intent names.
	 */
	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist,
			String fileName) {
		
		// Stays false for a null playlist, a null or empty file name, or an IOException, and each
		// of these ends in ERROR_SAVING plus an ERROR broadcast.
		boolean success = false;
		
		if (playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			/*
			 * Save the playlist in a file.
			 */
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver that
					// reads the status sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					//Intent and broadcast the filename
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);

					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError takes the status from the field, so setStatus must run first.
			broadcastError(fileName, null);
		}
	}
	/**
	 * Sets the status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		/*
		 * Save status to shared preferences for use by callers.
		 */
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_TAG, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus anywhere in
				// the app sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String id) {
		//Intent and broadcast the status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever the field holds at call time, which is why every caller stores the
		// error status just before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Tests whether the playlist is being expanded.
	 * @return true if playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests whether the playlist is being loaded or expanded.
	 * @return true if playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests whether the playlist is being saved or expanded.
	 * @return true if playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
	    super.onCreate();
		/*
		 * Initialize the broadcast manager.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load or expansion is
		// cancelled on destroy.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			/*
			 * Signal the loader to stop. This is not done while saving.
			 */
			loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending()
						|| expander.isRunning())) {
			/*
			 * Signal the expander to stop.
			 */
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Stored first so isLoadingOrExpanding reports true for the whole load, including
				// the empty-name error path.
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms when the intent has no max-age extra; intents from
				// createLoadIntent carry 0, which disables the age check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over the result: even a playlist that finished loading is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled
							|| (loader != null
									&& loader.isCancelled())
							|| (expander != null
									&& expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
						// receivers which one.
						if (playlist == null) {
							//Not loaded
							//Intent and broadcast the status
							Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(statusIntent);
						} else {
							//Load succeeded
							//Intent and broadcast the playListFileName
							if (playlist != null) {
								Intent playlistIntent = new Intent();
								playlistIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
								playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast goes out, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								playlistIntent.putExtra(EXTRA_FILENAME, fileName);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String fileName;
				final boolean saveAfterExpanding;
				String playlistId = null;
				
				// Read once into a local so a setCurrentPlaylist call from another thread cannot
				// swap the source during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = sourcePlaylist.id;
					
					// A missing resource id extra reads as 0, which names no resource, so all four
					// ids must be supplied.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null file name passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING; an empty name turns saving
					// off.
					saveAfterExpanding =
						(!("".equals(fileName)))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					// A cancel that arrived before expansion started ends the intent here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist != null ? sourcePlaylist.id : null);
						return;
					} else if (sourcePlaylist != null) {
						
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {

								/*
								 * Read the track property arrays from the resources.
								 */
								String[] filesArr = resources.getStringArray(filesResId);
								String[] titlesArr = resources.getStringArray(titlesResId);
								String[] descriptionsArr = resources.getStringArray(descriptionsResId);
								String[] trackTypesArr = resources.getStringArray(trackTypesResId);

								/*
								 * Expand the playlist.
								 */
								expander.artist = sourcePlaylist.artist;
								// Metadata is copied from the source so the expanded playlist
								// keeps its artist, artwork, album, genre, folder and owner; the
								// id and name were given to the constructor.
								expander.artworkUrl = sourcePlaylist.artworkUrl;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;
								expander.folder = sourcePlaylist.folder;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								playlist = expander
									.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
									.build();
							}
						}
					}
					// A cancel delivered through onStartCommand while expand ran is caught here,
					// before the result is used.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// The order is: AudioService is told, the current playlist is
							// replaced, PLAYLIST_EXPANDED is broadcast, and only then the playlist
							// is saved if requested.
							AudioService.onPlaylistExpanded(playlist);
							//Inform others that the playlist has expanded
							if (playlist != null) {
								Intent intentPlaylist = new Intent();
								intentPlaylist.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
								intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentPlaylist);
							}
							if (saveAfterExpanding) {
								//Save playlist
								savePlaylist(playlist, fileName);
							}
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself rejects a null current playlist or a bad file name with
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId) {
		if (intent != null ) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				// Runs on the main thread while onHandleIntent may be busy on the worker thread,
				// so cancellation is signalled through the volatile fields rather than waiting in
				// the queue.
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
	            // Stopping the service leads to onDestroy, which cancels the loader and expander
	            // again if they are still pending or running.
	            stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String BROADCAST_PREFIX =
		PACKAGE + ".PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX =
		PACKAGE + ".PlaylistManager.action.";
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND =
		ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "CANCEL";
	
	static final String EXTRA_PREFIX =
		"com.mivorio.dev413647.app938445.PlaylistManager.extra.";
	static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Last status set on the worker thread, read by onDestroy on the main thread and by
	 * broadcastError, and mirrored to SharedPreferences by setStatus.
	 */
	private volatile PlaylistStatus status;
}
