/*
 * Base for the audio pages whose track list lives in a background manager service. onCreate
 * registers for the manager's local broadcasts and asks it to load the saved list. A not-loaded
 * reply makes the page hand the manager a seed and ask it to expand the list from the track arrays
 * and save it; a loaded or expanded reply fetches the manager's playlist and rebuilds the rows.
 * AudioService is bound only between onStart and onStop, so taps play only while bound, and
 * state-change broadcasts redraw the rows.
 */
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
 * An audio page that shows its track list through its own PlaylistManager (Audio535595,
 * Audio535641, Audio535643, Audio500589): the list saved in its file, or else expanded from the
 * page's track arrays and saved; a tap plays the track through AudioService. Each page names its
 * manager's calls, its playlist and its resources.
 */
abstract class PlaylistPage extends MivorioActivity implements TrackAdapter.TrackClickListener {

    /**
     * Prefix of the extra keys sent to the manager; each key is this prefix plus a name such as
     * FILES_RES_ID.
     */
    private static final String EXTRA = "com.mivorio.dev413647.app938445.PlaylistManager.extra.";

    /**
     * Shared by every page; it keeps no per-page state.
     */
    private static MivorioActivity.ParentReachability navigationChecker = new MivorioActivity.ParentReachability();

    private final Class<?> managerClass;
    /**
     * Starts every action name of this page's manager, both for the intents it sends and for the
     * broadcasts it receives, e.g. actionPrefix + "action.EXPAND".
     */
    private final String actionPrefix;
    private final String playlistId;
    /**
     * File name passed to the manager both for loading and for saving after expanding.
     */
    private final String playlistFile;
    private final int titleRes;
    final int rowLayoutRes;
    /**
     * With the next three fields, the ids of the four parallel arrays the manager expands the
     * track list from.
     */
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    /**
     * Null until the first loaded or expanded broadcast; the rows and taps use this list.
     */
    Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * Non-null only while bound, so taps do nothing at other times.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is taken from the ServiceBinder's reference.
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
            // Any action other than NOT_LOADED and STATE_CHANGED is taken as loaded or expanded,
            // since those are the only other actions registered.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // A state change can arrive before any list has, while there is still no adapter.
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                playlist = getManagerPlaylist();
                // A new adapter each time, bound to the newly fetched list rather than to the old
                // one.
                recyclerView.setAdapter(createTrackAdapter());
            }
        }
    };

    PlaylistPage(Class<?> managerClass, String actionPrefix, String playlistId, String playlistFile, int titleRes,
            int rowLayoutRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.playlistId = playlistId;
        this.playlistFile = playlistFile;
        this.titleRes = titleRes;
        this.rowLayoutRes = rowLayoutRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    /** The manager's intent that loads the saved playlist from the file. */
    abstract Intent createLoadIntent(String playlistFile);

    /** The manager's current playlist; each manager names its own getter and setter. */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The rows; they have no context menu. */
    TrackAdapter createTrackAdapter() {
        return new TrackAdapter(this, this, null, playlist, rowLayoutRes);
    }

    /**
     * The manager builds the playlist from the seed and the track arrays, then saves it for the next
     * start.
     */
    private void expandPlaylist() {
        // The seed holds only the id and owner; the manager fills its copy with tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.ownerClassName = getClass().getName();
        // The seed reaches the manager before the EXPAND intent is sent; that intent carries only
        // resource ids, the file name and the save flag.
        setManagerPlaylist(expander.build());

        Intent managerIntent = new Intent(actionPrefix + "action.EXPAND", null, this, managerClass);
        managerIntent.putExtra(EXTRA + "FILES_RES_ID", filesRes);
        managerIntent.putExtra(EXTRA + "TITLES_RES_ID", titlesRes);
        managerIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes);
        managerIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesRes);
        managerIntent.putExtra(EXTRA + "FILENAME", playlistFile);
        // Asks the manager to write the expanded list to playlistFile, so the next start can load
        // it instead of expanding again.
        managerIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes are ignored, and so are taps before the service is bound.
        if (itemIndex >= 0 && audioService != null) {
            // On every tap the service gets the whole list, startIndex is reset to 0 and autoplay
            // is turned off before the play intent names the tapped track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            // The tapped track travels as this extra on the play action.
            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which has already set the layout and the action bar.
        setToolbarTitle(titleRes);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        IntentFilter intentFilter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered before the load request, so the LOADED or NOT_LOADED reply cannot be missed.
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);

        // A load is requested on every onCreate, including after a configuration change, and its
        // reply decides between showing and expanding.
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts until
        // onStop.
        bindService(new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class), playbackConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(playbackConnection);
        // Cleared at once, because onServiceDisconnected is not called on an unbind.
        audioService = null;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate, so no
        // broadcast reaches a destroyed page.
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
        // Up shows only when some class named in activity_000_classes, other than this page,
        // exists.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
