package com.mivorio.dev413647.app938445;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Audio500589's page: its track list, built through Audio500589_PlaylistManager. A tap plays the
 * track through AudioService.
 */
public class Audio500589 extends MivorioActivity implements TrackAdapter.TrackClickListener {

	private static final String EXTRA = "com.mivorio.dev413647.app938445.PlaylistManager.extra.";

	private Playlist playlist;
	private RecyclerView recyclerView;
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;

	private static MivorioActivity.ParentReachability navigationChecker = new MivorioActivity.ParentReachability();

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioService = null;
		}
	};

	/**
	 * LOADED and EXPANDED show the manager's playlist, NOT_LOADED (no saved list) expands one from
	 * the track arrays, and the player's state changes show in the rows.
	 */
	private BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((Audio500589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			} else {
				playlist = Audio500589_PlaylistManager.getCurrentPlaylist();
				recyclerView.setAdapter(new TrackAdapter(Audio500589.this, Audio500589.this, null, playlist, R.layout.audio_list_row_audio500589));
			}
		}
	};

	/**
	 * The manager builds the playlist from the seed and the track arrays, then saves it for the next
	 * start.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio500589/playlist_938445_413647_500589";
		expander.ownerClassName = getClass().getName();
		Audio500589_PlaylistManager.setCurrentPlaylist(expander.build());

		Intent managerIntent = new Intent(Audio500589_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio500589_PlaylistManager.class);
		managerIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio500589_track_files);
		managerIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio500589_track_titles);
		managerIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio500589_track_descriptions);
		managerIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio500589_track_types);
		managerIntent.putExtra(EXTRA + "FILENAME", "Audio500589_playlist.json");
		managerIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
	}

	@Override
	public void onTrackClick(int itemIndex) {
		if (itemIndex >= 0 && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", itemIndex);
			startService(playIntent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio500589_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		IntentFilter intentFilter = new IntentFilter(Audio500589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		intentFilter.addAction(Audio500589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction(Audio500589_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		broadcastManager.registerReceiver(playlistReceiver, intentFilter);

		startService(Audio500589_PlaylistManager.createLoadIntent(this, "Audio500589_playlist.json"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(playbackConnection);
		audioService = null;
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio500589_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
}
