package com.mivorio.dev413647.app938445;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio535641's page: its track list, built through Audio535641_PlaylistManager. A tap plays the
 * track through AudioService; a row's "Track info" shows the track's tags, or the live stream's
 * statistics, in dialog 2 after dialog 3 while they are fetched (Audio535641$16 to $19).
 */
public class Audio535641 extends MivorioActivity implements TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener
{

		boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The live stream whose server gave no status page; it is not asked again.
	 */
	volatile String lastBadHtml;

	private AudioItem pendingItem;
	private TrackInfoTask pendingTask;
	private View trackInfoView;
	private final Handler handler = new Handler();
	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;

	private static MivorioActivity.ParentReachability navigationChecker = new MivorioActivity.ParentReachability();

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioService = null;
		}
	};

	/**
	 * LOADED and EXPANDED show the manager's playlist, NOT_LOADED (no saved list) expands one from
	 * the track arrays, and the player's state changes show in the rows.
	 */
	private BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Audio535641_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
			{
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				if (recyclerView.getAdapter() != null)
				{
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else
			{
				playlist = Audio535641_PlaylistManager.getCurrentPlaylist();
				TrackAdapter adapter = new TrackAdapter(Audio535641.this, Audio535641.this, Audio535641.this, playlist, R.layout.audio_list_row_audio535641);
				adapter.playerEntries = false;
				recyclerView.setAdapter(adapter);
			}
		}
	};

	/**
	 * The manager builds the playlist from the seed and the track arrays, then saves it for the next
	 * start.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio535641/playlist_938445_413647_535641";
		expander.ownerClassName = getClass().getName();
		Audio535641_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent managerIntent = new Intent(Audio535641_PlaylistManager.ACTION_EXPAND, null, this, Audio535641_PlaylistManager.class);
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio535641_track_files);
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio535641_track_titles);
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio535641_track_descriptions);
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio535641_track_types);
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_FILENAME, "Audio535641_playlist.json");
		managerIntent.putExtra(Audio535641_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(managerIntent);
	}

	/**
	 * Shows a live stream's statistics; an empty MediaTrack (no status) gives only the item's title
	 * and description.
	 */
	void showTrackInfo(AudioItem item, MediaTrack track)
	{
		removeDialog(3);
		clearTrackInfo();
		dismissTrackInfoLoading();
		trackInfoTitle = item.title;
		if (track != MediaTrack.empty())
		{
			String endLine = System.getProperty("line.separator");
			if (track.getSongTitle().length() > 0)
			{
				trackInfoTitle += endLine + endLine + track.getSongTitle();
			}
			trackInfoShoutcast = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ endLine + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
					+ endLine + getString(R.string.metadata_peak_listeners, track.peakListeners)
					+ endLine + getString(R.string.metadata_max_listeners, track.maxListeners)
					+ endLine + getString(R.string.metadata_bitrate, track.bitrate);
		}
		trackInfoDescription = item.description;
		refreshTrackInfoViews();
		showingTrackInfo = true;
		showDialog(2);
	}

	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Puts the fields into dialog 2 once it exists; each section shows only when it has text.
	 */
	void refreshTrackInfoViews()
	{
		if (trackInfoView != null)
		{
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
			showSection(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
			showSection(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
			showSection(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
			showSection(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
			showSection(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
		}
	}

	private void showSection(String text, int headingId, int lineId, int textId)
	{
		int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Ends the pending lookup.
	 */
	void dismissTrackInfoLoading()
	{
		pendingTask = null;
		pendingItem = null;
	}

	@Override
	public void onTrackClick(int itemIndex)
	{
		if (itemIndex >= 0 && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
		}
	}

	/**
	 * Group 6 is "Track info"; the item ID is the track index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
	{
		AudioItem selectedTrack = playlist.getItem(itemIndex);
		if (selectedTrack != null)
		{
			contextMenu.setHeaderTitle(selectedTrack.title);
			contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Only records the track and opens the waiting dialog; the lookup starts in onPrepareDialog.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != 6)
		{
			return super.onContextItemSelected(item);
		}
		pendingItem = playlist.getItem(item.getItemId());
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, null)
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the lookup, so its result never comes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
						}
						dismissTrackInfoLoading();
						removeDialog(3);
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Dialog 3 starts the lookup of the pending track: the server's status for a live stream (not
	 * for one known to have none), else the file's tags. Without a pending track, as after a restart
	 * that lost the lookup, the user is told that there is no track info.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		if (dialogId == 2)
		{
			refreshTrackInfoViews();
		} else if (dialogId == 3)
		{
			AudioItem track = pendingItem;
			if (track == null)
			{
				handler.post(new Audio535641$19(this));
			} else if (track.type.isLiveStream())
			{
				if (track.uri.equals(lastBadHtml))
				{
					handler.post(new Audio535641$18(this, track));
				} else
				{
					ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new Audio535641$16(this, track));
					pendingTask = metadataTask;
					metadataTask.execute(track.uri);
				}
			} else if (track.isAsset())
			{
				LocalMetadataTask assetTask = new LocalMetadataTask(new Audio535641$17(this, track));
				pendingTask = assetTask;
				try
				{
					assetTask.execute(getAssets().openFd(track.uri));
				} catch (IOException e)
				{
					dismissTrackInfoLoading();
					handler.post(new Audio535641$18(this, track));
				}
			} else
			{
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio535641$17(this, track));
				pendingTask = remoteTask;
				remoteTask.execute(track.uri);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio535641_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// The dialogs come back by themselves after a restart; their texts come from here.
		if (savedInstanceState != null)
		{
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}

		IntentFilter intentFilter = new IntentFilter(Audio535641_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intentFilter.addAction(Audio535641_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intentFilter.addAction(Audio535641_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver, intentFilter);

		startService(Audio535641_PlaylistManager.createLoadIntent(this, "Audio535641_playlist.json"));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		bindService(new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unbindService(playbackConnection);
		audioService = null;
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
		}
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio535641_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
}
