/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome by local broadcast. onHandleIntent sends LOAD, EXPAND and SAVE intents to loadPlaylist,
 * an inline expansion step and savePlaylist. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag the loader and expander the worker is using. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences for the static queries;
 * broadcastError copies the current status, so set the status first.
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

public class Audio535643_PlaylistManager extends IntentService
{
	/**
	 * Actions are built from this prefix and broadcasts extend it; getActionPrefix exposes it to
	 * other code.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app938445.Audio535643.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * CANCEL is checked only in onStartCommand; onHandleIntent has no branch for it, so once
	 * queued it does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Preferences file holding the last status under PREF_STATUS, written by setStatus and read by
	 * the static getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev413647.app938445.Audio535643.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile; it is never
	 * reset, so every later LOAD or EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save; onStartCommand and onDestroy reach it from the main thread to
	 * cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by all instances; written on load and expand, read by EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context packageContext, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio535643_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded this
		// way is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed after open. A cancel leaves the status as the caller set it; a failure is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				boolean fresh = true;
				// The clock is read before open, so time spent opening is not counted toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				
				// Only an open that was neither cancelled nor failed goes on to the age check; a
				// cancelled one sets no status here, leaving LOADING for onHandleIntent to turn
				// into CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// check for stale playlist
					long age = currentTime - playlistLoader.timestamp;
					
					// Only a positive max age enables the check. Example: maxAgeMillis 1000 and a
					// timestamp 5000 ms before now give age 5000, over 1000, so the result is
					// STALE and the file is never read; a future timestamp gives a negative age
					// and is stale too.
					if (maxAgeMillis > 0)
					{
						if (age < 0L || age > maxAgeMillis)
						{
							fresh = false;
						}
					}
					
					if (fresh)
					{
						playlist = playlistLoader.readPlaylist(this);
					}

					if (fresh)
					{
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{							
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is NOT_FOUND, kept apart from read errors, which are
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		boolean success = false;
		
		// A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
		    setStatus(PlaylistStatus.SAVING);			

			// The loader is rebuilt around the playlist to write it; while status is SAVING,
			// onDestroy leaves this loader alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					// success turns true only when save returns without an IOException.
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}				
			}
		}
		
		if (success)
		{
		    setStatus(PlaylistStatus.SAVED);
			final Intent intentPlaylistSaved = new Intent();
			intentPlaylistSaved.setAction(Audio535643_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			intentPlaylistSaved.putExtra(EXTRA_FILENAME, fileName);

			broadcastManager.sendBroadcast(intentPlaylistSaved);
		}
		else
		{
		    setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries ERROR_SAVING because the status was set on the line
			// before.
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREF_STATUS, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		final Intent intentError = new Intent();

		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the status first; file name and
		// playlist id are added only when non-null.
		intentError.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null)
		{
			intentError.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intentError);
	}
	
	public Audio535643_PlaylistManager()
	{
		super("Audio535643_PlaylistManager");
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// An absent key yields UNKNOWN; valueOf needs the stored text to match a
				// PlaylistStatus constant name, which setStatus keeps by storing name().
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio535643_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created before any intent is handled, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy()
	{
		// A running or pending loader is cancelled unless status is SAVING, so a save in progress
		// is left to finish; the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
			    // LOADING is set before the file name is checked, so status queries see the
			    // request at once.
			    setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent a nonzero default applies and staleness is checked;
				// createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName == null || "".equals(fileName))
				{
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

				// Any of three cancel sources counts: the instance flag, the loader, or an
				// expander left from an earlier EXPAND. Any of them turns the result into
				// CANCELLED_LOADING even when a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null)
				{
					final Intent intentPlaylistLoaded = new Intent();
					intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
					intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist(playlist);
										
					intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
					intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentPlaylistLoaded);
				}
				else
				{
					// The not-loaded broadcast carries whatever status loadPlaylist left, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					final Intent intentPlaylistNotLoaded = new Intent();
					intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
			    setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expanded = null;

				// EXPAND works on the current playlist set by an earlier LOAD or EXPAND; without
				// one it ends in ERROR_EXPANDING with neither file name nor id.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null)
				{
					playlistId = playlist.id;
				
					// Resource ids default to 0 when absent, and all four are passed to
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A null file name still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						saveAfterExpanding = true;
					}

					if (cancelled)
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null)
							{		
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist; only the track
								// arrays come from resources.
								playlistExpander.artist = playlist.artist;
								playlistExpander.genre = playlist.genre;
								playlistExpander.album = playlist.album;
								playlistExpander.year = playlist.year;
								playlistExpander.folder = playlist.folder;
								playlistExpander.ownerClassName = playlist.ownerClassName;

								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion is
					// dropped even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expanded != null)
					{
					    setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the expanded playlist replaces the current
						// one and is broadcast.
						AudioService.onPlaylistExpanded(expanded);
					
						if (expanded != null)
						{
							final Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expanded);							

							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
					}
					else
					{
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Reached only after a successful expansion, because every other branch
					// returns first.
					if (saveAfterExpanding)
					{
						savePlaylist(expanded, fileName);
					}
				}
				else
				{
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
			    // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
			    // then SAVED or ERROR_SAVING.
			    setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL is handled here on the main thread before queueing, so it reaches a loader or
			// expander the worker is busy with.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}

				if (playlistExpander != null)
				{
				    playlistExpander.cancel();
				}
				
				// stopSelf ends the service and leads to onDestroy; the CANCEL intent is still
				// passed to super and queued, where onHandleIntent ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
