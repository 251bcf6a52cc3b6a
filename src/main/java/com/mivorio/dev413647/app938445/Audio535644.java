/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle, repeat and seek controls.
 * Playback runs through a bound AudioService and cache bookkeeping through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio535644_PlaylistManager, whose results come back as local broadcasts that
 * replace the playlist and hand it to the service. Bindings and receivers live from onStart to
 * onStop, so service references and cached views are null-checked throughout. Track info runs
 * through progress dialog 3, which starts a metadata fetch, and then info dialog 2. Ringtone
 * requests pass write-settings and storage permission checks before reaching SetRingtoneService.
 */
package com.mivorio.dev413647.app938445;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener of the control buttons and the track adapter's click and
 * context-menu listener, so row taps and long presses come back to onTrackClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio535644 extends MivorioActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {
    private static boolean enabled = true;

    /**
     * Root view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's offset while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation and reapplied in
     * onPrepareDialog by a posted scrollTo; showTrackInfo and clearTrackInfo reset it to 0 for a
     * new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents, written by setTrackInfo and carried through
     * the instance-state bundle. In onPrepareDialog a null or empty value hides that section's
     * heading, divider and text, except the title, which falls back to a no-title message.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is in progress; non-null while dialog 3 waits. It is saved as a
     * parcelable, and when restored it makes onCreate load the playlist with a maximum age of 0.
     * The loaded-info callback drops results once it is null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Uri of a live stream whose last status fetch gave nothing; isNewHtml compares against it to
     * skip a repeat fetch. Because it is volatile, a write from any thread is seen by the next
     * read on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();
    /**
     * Registers and unregisters the three receivers for broadcasts within this process only.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource track lists must be expanded by the playlist manager. It chooses load
     * versus direct build in onCreate, triggers savePlaylist in onStop and the status check in
     * onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and the service connection start track 0. onCreate always clears
     * it, and each of those paths clears it again once it has acted.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync does not
     * keep walking the playlist after the screen stops.
     */
    private Audio535644.CacheSyncTask cacheSyncTask;

    /**
     * Refresh entry of the options menu, or null before the menu exists or when refresh is
     * disabled; showRefreshAction and hideRefreshAction swap its progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
     * applies it once the menu is built. Saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists.
     */
    private boolean refreshEnabled;
    /**
     * Last text given to setTrackTitle, saved and restored so the title survives recreation.
     * Several paths compare it with the no-track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * True while info dialog 2 is meant to be visible. OK and cancel clear it, and onPrepareDialog
     * fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Both icon colors start at the same fixed value and are replaced by applyThemeColors from the
     * toolbar theme or the swatch text color.
     */
    private int selectedIconColor = 0xDFFFFFFF;
    private int normalIconColor = 0xDFFFFFFF;
    /**
     * Swatch color from onToolbarSwatchReady, used as the music controls' background.
     */
    private int toolbarColor;

    /**
     * Set on connect and cleared in onDestroy, not on disconnect, so callers check for null and
     * use isPlayingThisPlaylist to learn whether the service plays this list.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service, null between onStop and the next connection. Most cache actions fall
     * back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheHelper cacheHelper;

    /**
     * The seek bar and text views are looked up lazily and cached; onStop nulls the seek bar and
     * title view so they are fetched again when the activity comes back.
     */
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it through AdSession.getDisplayNameId; it is passed to
     * AdSession.getDisplayName for the share text fallback.
     */
    int themeColor = -1;

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as pendingPermissionRequest
     * values, and map to ringtone, notification and alarm sound in onRequestPermissionsResult and
     * checkStoragePermission.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * pendingPermissionRequest holds the request code and pendingPermissionType the track index
     * picked in the context menu while a permission dialog or screen is open; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * serviceBound turns true on connect. serviceBinding marks a bindService call already made, so
     * onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * options item; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by each blink tick so the elapsed time alternates between shown and hidden.
     */
    private boolean progressBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper;
     * track-info results are posted through it before touching views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. The service connection or refreshAdapter plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, pulls the service out of the binder, refreshes the player UI, then reconciles
     * the two playlists before any auto-play, so the auto-played track comes from the reconciled
     * list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; the null checks below cover a reference
            // that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updatePlayerUi();

            // A service paused on this playlist restarts the blinking elapsed time that signals
            // the pause.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks adopts the activity's playlist from index 0 without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance so both share current index, modes and player state,
                    // and the adapter is pointed at it. A different playlist in the service is
                    // left alone, so its playback goes on.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over autoPlayPending, and both are cleared so a
                // later reconnect does not replay. Example: AutoPlayTrack 4 plays track 4; the
                // pending flag alone plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once bound, points the cache service at its cache file, merges this screen's own cache file
     * into it and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            // The merge comes before the sync task so the task sees the merged entries.
            audioCacheService.mergeCache("Audio535644_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = Audio535644.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Blink tick for the paused state: each call shows the elapsed time if the previous call hid
     * it and the other way round. It does nothing before currentTimeView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the service position and reschedules itself every
     * 1000 ms while the service plays. Once playback stops it is not posted again until
     * updatePlayerUi posts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known, so the label shows 0:00.
                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressSeekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Reconciles cache entries with files on disk and with the service's playback state on a
     * background thread, returning whether any entry changed so onPostExecute can redraw the list.
     * Each loop checks isCancelled, so onStop's cancel ends a run early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio535644 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean needUpdate = false;
                // Read once per run: whether caching may keep files at all, and whether queued
                // items may download automatically.
                boolean allowCaching = CachePolicy.isAvailable();
                boolean autoCache = CachePolicy.isDownloadAllowed();

                // Without a bound audio service only the downloaded flags and finished states are
                // checked against disk.
                if (activity.audioService == null) {
                    int count = activity.playlist.size();

                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A downloaded flag survives only while caching is allowed and the
                                // file still exists. Example: a deleted cache file makes
                                // isFileCached false, so the flag is cleared and the list redrawn.
                                if (cacheItem.downloaded) {
                                    boolean pinFile = (allowCaching && activity.isFileCached(cacheItem.fileName));

                                    if (!pinFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean autoPin = (allowCaching && activity.isFileCached(cacheItem.fileName));

                                    if (autoPin)
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise each row is compared with AudioItem.empty().
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; ((i < count) && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean pinFile = (allowCaching && activity.isFileCached(cacheItem.fileName));

                                    if (!pinFile) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean autoPin = (allowCaching && activity.isFileCached(cacheItem.fileName));

                                    if (autoPin)
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                    needUpdate = true;
                                }

                                // The status read here comes from cacheItem as fetched before the
                                // updates above.
                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a queued item starts downloading if it is
                                // downloadable and not a live stream.
                                if (autoCache && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.startDownload(item.uri);
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the entry
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);

                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }

                return new Boolean(needUpdate);
            } else if (activity.playlist != null) {
                AudioCacheService mService = activity.audioCacheService;
            }

            return new Boolean(false);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                // The Boolean unboxes here; the redraw happens on the main thread, where
                // onPostExecute runs.
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A loaded or expanded playlist replaces the current one, a playlist that could not be loaded
     * starts an expansion, and an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service takes the new list only if it
                // has none or holds the same playlist as the old one, so a service playing another
                // list is not switched.
                boolean attachToService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored shuffle and repeat modes override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535644_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded branch saves at once and refreshes the player UI, restarting the
                    // pause blink when the service is paused on this playlist.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlayerState() == AudioService.PlayerState.Paused))
                        startBlink();
                }
            } else if ("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as the loaded case, without saving or refreshing the player UI;
                // the refresh spinner ends either way, even when nothing came back.
                boolean attachToService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535644_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant, and valueOf throws on any other
                // non-null text. Only an expansion error needs the spinner hidden.
                String status = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist, so events about
     * another list never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState constant name; valueOf throws on other
                // text.
                switch (AudioService.PlayerState.valueOf(stateExtra)) {
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Stopped resets progress, shows play and stops blinking; the title is cleared
                    // only when it shows something other than the no-track text.
                    case Stopped:
                        refreshPlayerUi();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the coming title, the pause button and zero progress before
                    // playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (progressSeekBar != null)
                            progressSeekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and label without querying the
                // service again.
                if (progressSeekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or absent text shows the no-track string. While stopped, a real title
                // is replaced by an empty one unless no-track is already shown. Example: stopped
                // with statusText "Song" gives ""; stopped with statusText equal to no-track keeps
                // the new text.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                    nowPlaying = getString(R.string.no_track);
                else {
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                // Errors replace the title; an absent message leaves it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Each pause writes list position, player state and current track to preferences, which
        // refreshAdapter later uses to scroll back.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535644_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio535644_activity_title);

        // The controls come from a ViewStub; NO_ID leaves the inflated root with the id from its
        // own layout instead of renaming it, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        // Buttons may already be cached by updatePlayPauseButtons, so each is looked up only when
        // still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the list, since recyclerView is used unchecked here and in many
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AdSession.getDisplayNameId(this);

        // Set when a track info lookup was interrupted, forcing a fresh playlist load.
        boolean needLoad = false;

        // Restores dialog state, title and refresh flags; a restored statusText is written to the
        // title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack is taken only on a fresh start, so recreation such as rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built here from resources. The load's maximum age is 0 when track info is
        // showing or pending, else 24 * 60 * 60 * 1000 = 86,400,000 ms.
        if (!Audio535644_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio535644_track_types, R.array.Audio535644_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;
                loadPlaylist(showingTrackInfo || needLoad ? 0L : 24 * 60 * 60 * 1000L); // 24 hours
            } else {
                // The resource playlist gets the same fixed id as expandPlaylist uses, plus the
                // stored modes and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio535644/playlist_938445_413647_535644";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio535644_track_files,
                        R.array.Audio535644_track_titles, R.array.Audio535644_track_descriptions, R.array.Audio535644_track_types);
                resourceExpander.source = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is loading, the playlist arrives later by broadcast; flags are
            // recomputed only on a fresh start, and the spinner shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio535644_track_types, R.array.Audio535644_track_files);
                refreshEnabled = playlistExpandable;
            }

            if (Audio535644_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastDisplayRotation = display.getRotation();

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the receivers, each only when not already done, then
     * refreshes the player UI; onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and player type 0 travel on the bind intent.
            Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value becomes the flag, so a failed bind is tried again on the next
        // start.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are null after onStop, so each start registers fresh ones with their own
        // filters.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects too, where it shows the no-track state until the
        // connection refreshes it.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio535644_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding covers a bind that has not connected yet, which still needs
        // unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes updatePlayerUi and setTrackTitle look them up again after a restart.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any track info lookup and stops the blink timer before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The info dialog's scroll offset is stored only while the dialog is shown; otherwise no
     * offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a recreation that retains a non-configuration instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * A themeColor of -1 means no swatch color and leaves the controls' background as it was. The
     * text color is applied either way; -1 there makes applyThemeColors fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Codes 1 to 3 came from checkStoragePermission; on grant the remembered track index is set as
     * the matching sound type. The pending pair is cleared whatever the outcome, also for codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Dispatches on the clicked view's id. Play hands the activity's playlist to the service and
     * asks it to play the current index, or 0 when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves itself; otherwise only the local
                // current index moves and the rows redraw, without playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps with a negative index are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the track index, which onContextItemSelected
     * reads back. The info entry appears only for a found item, and the ringtone entry only on
     * devices with voice telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasVoiceTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the track index from the item id and dispatches on the group id. Any case that
     * breaks still returns true below, so every item with an index counts as handled except those
     * passed on by the default branch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first; without it the user is
                    // sent to the system screen, and onActivityResult continues with the storage
                    // check.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        else
                            requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);

                        return true;
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        else
                            requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);

                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                        else
                            requestSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);

                        return true;
                    }
                    break;
                case 4:
                    // Shares text built from the item's title, artist, album, year and remote uri;
                    // the display-name fallback applies only if that text is empty.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String nowPlayingText = buildNowPlayingText(trackItem);

                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to, AdSession.getDisplayName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // The item becomes pending and progress dialog 3 opens; its onPrepareDialog
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: the cache service gets a PendingIntent that starts
                // AudioService playing this index of this playlist, and that intent carries
                // another PendingIntent that loads the saved playlist file through the manager.
                // Distinct request ids keep the two PendingIntents from matching each other.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            PendingIntent loadPlaylistPendingIntent = null;
                            int requestId = RequestIdGenerator.next();
                            Playlist whichPlaylist = playlist;
                            String title = trackItem.title;

                            Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

                            if (whichPlaylist != null)
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", whichPlaylist.id);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio535644_PlaylistManager.getKeyPrefix());

                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", title);

                            Intent loadPlaylistIntent = Audio535644_PlaylistManager.createLoadIntent(this, "Audio535644_playlist.json");
                            loadPlaylistPendingIntent = PendingIntent.getService(this, RequestIdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download goes through it
                                // directly; otherwise a DOWNLOAD intent with autoplay starts the
                                // service.
                                if (audioCacheService != null)
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(trackItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Both groups simply play the track.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Rewind: on the service's current track it seeks to 0; in both branches the cache
                // entry's value for the uri is reset to 0 when the cache service is bound, and
                // rows redraw.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean modified = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setItemValue(uri, 0);
                            }

                            modified = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(index);
                            audioCacheService.setItemValue(uri, 0);
                            modified = true;
                        }

                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Share is forced to show as an action. Refresh is removed unless enabled, and a spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode menu items
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        // Each time the menu opens, the submenu entry matching the stored shuffle and repeat modes
        // is checked.
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeMenu = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenu != null)
                    modeMenu.setChecked(true);
            }
        }

        // Update the repeat mode menu items
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                MenuItem modeMenu = submenu.findItem(repeatModeMenuId);
                if (modeMenu != null)
                    modeMenu.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that do not set handled go on to super, and the result is false only when super
     * declines. Shuffle items therefore also reach super, and repeat items count as handled only
     * with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // List position is saved before the refresh so refreshAdapter can scroll back
                // after the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";

                // With a prepared service the text is the now-playing string plus the uri of a
                // remote current item; otherwise it comes from the playlist's current item.
                // Example: now playing "Song" from remote uri U gives the listening_to text for
                // "Song" followed by a space and U.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // Build the sentence to display to the user
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);

                    // Append the link if there is one
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";

                        nowPlayingText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(trackItem);
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AdSession.getDisplayName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Scrolls to the current track when its index is valid, otherwise shows a toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning, an expandable playlist follows the manager's last status: EXPANDED
        // expands again, SAVED reloads with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio535644_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog of a running lookup; each is
     * created once per id and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the task and removes the dialog, so the next showDialog(3)
                // builds a fresh one; without a running task the dialog only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so showing dialog 3 again starts a new lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (artist, album, year, stream status, description) shows
                // with its heading and divider only when its text is non-empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (titleView != null) {
                            if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                                titleView.setText(getString(R.string.track_has_no_title));
                            else
                                titleView.setText(trackInfoTitle);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);

                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);

                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);

                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);

                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);

                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionView != null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams fetch status metadata, local assets are read through a file descriptor
            // and other items are fetched remotely; results return through showTrackInfo or the
            // helper runnables.
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem trackItem = pendingTrackInfoItem;

                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose last metadata fetch returned nothing is not fetched
                        // again. Its info is shown empty straight away. Audio535644_StatusListener records the
                        // uri as lastBadHtml when the server has no status page, and shows the
                        // result through showTrackInfo, which clears the pending item.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio535644_StatusListener(this, trackItem));
                            pendingTrackInfoTask = shoutcastTask;
                            shoutcastTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, MediaTrack.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackItem;

                        final Audio535644_TagsListener trackInfoLoaded = new Audio535644_TagsListener(this, trackItem);
                        // Results are posted to the main-thread handler, and dropped when the
                        // lookup was cancelled and pendingTrackInfoItem cleared.
                        AudioInfoListener trackInfoHandler = new AudioInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(final TrackInfo info) {
                                if (pendingTrackInfoItem != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoLoaded.onTrackInfoLoaded(info);
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset()) {
                            LocalMetadataTask localTask = new LocalMetadataTask(trackInfoHandler);

                            pendingTrackInfoTask = localTask;

                            try {
                                String uri = trackItem.uri;
                                // Asset paths get the playlist folder in front. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                                // folder uses the uri as it is.
                                String mediaFolder = playlist != null ? playlist.folder : null;

                                if (mediaFolder != null && !"".equals(mediaFolder))
                                    uri = mediaFolder + "/" + uri;

                                localTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTrackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio535644_ItemInfoShower(this, trackItem));
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackInfoHandler);
                            pendingTrackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Nothing is pending, for example after recreation following a finished or
                    // cancelled fetch, so the progress dialog is dismissed and the user is told
                    // that no track info could be got.
                    if (handler != null)
                        handler.post(new Audio535644_FailureNotice(this));
                }
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, appends the uri for a remote
     * item, falls back to the uri when there is no title, and wraps the result in the listening_to
     * string. Example: title "Song", artist "Ann", no album, year "Y" gives "Song (Ann, Y)".
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";

        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            String title = trackItem.title;
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += artist;

                    if (hasAlbum)
                        title += ", " + album;

                    if (hasYear)
                        title += ", " + year;
                } else if (hasAlbum) {
                    title += album;

                    if (hasYear)
                        title += ", " + year;
                } else if (hasYear) {
                    title += year;
                }

                title += ")";
            }

            if (trackItem.isRemote()) {
                if (title.length() > 0)
                    title += " ";

                title += trackItem.uri;
            }

            nowPlayingText = title;
        } else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
            nowPlayingText = trackItem.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Publishes a playlist built from the expander to the manager, then starts an EXPAND request
     * naming the resource arrays and the playlist file, asking for a save after expansion. The
     * spinner shows until an EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio535644_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio535644/playlist_938445_413647_535644";
        expander.source = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio535644_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535644_track_files);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535644_track_titles);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535644_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535644_track_types);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535644_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE request
     * starts, because the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.SAVE", null, this, Audio535644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535644_playlist.json");
        Audio535644_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the playlist file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long refreshIntervalInMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535644.PlaylistManager.action.LOAD", null, this, Audio535644_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535644_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalInMillis);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track if the service already plays it
    private void applyPlaylist(Playlist newPlaylist) {
        // At both call sites playlist already refers to newPlaylist, so the content check compares
        // the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                if (!current.contentEquals(playlist)) {
                    // A changed list that is not the same playlist as the service's is not
                    // attached at all.
                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept only if the new list holds the service's current
                    // item there; otherwise the item is searched by equality, then by uri.
                    // Example: service on index 3 playing X, new list with X at 5 gives 5; X
                    // absent gives -1 and the new list keeps its own index.
                    int index = current.getCurrentIndex();

                    // The old index is trusted only while the new list's item at it is the one the
                    // service is actually playing. Otherwise the item is searched for in the new list.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's player state so rows show playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the track adapter on first use or points it at the current playlist, scrolls back to
     * the saved position, then handles a pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535644);
            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter audioAdapter = (TrackAdapter)adapter;
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is written by savePlaybackState; 0 when none is stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so
        // ongoing playback is not cut off. AutoPlayTrack is consumed either way, and both
        // auto-play branches clear autoPlayPending.
        if ((playlist != null) && (audioService != null)) {
            boolean playingThis;

            if (autoPlayTrack >= 0) {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, into this activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF when absent. valueOf never yields null, so the fallback chain runs
     * only if getPrefs returns null; an unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reshuffles the activity's playlist when shuffle turns on; the service's playlist is
     * reshuffled only when it is not already in the same order. The mode is stored under
     * PLAYLIST_MODE and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The mode goes to the service, the playlist, the icon and REPEAT_MODE, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateModeIndicators() {
        // Called after connection and playlist changes so the icons match the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE only recolors the current drawable; the other cases also reset it to the plain
     * shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the others the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS end in the selected color, OFF and unknown modes in the normal color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With real metadata the title gains the stream's song title after a blank line, and the
     * status text lists online state, listeners, peak, maximum and bitrate; without it only the
     * item title is used. Artist, album and year are always blank, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, MediaTrack track) {
        String separator = System.getProperty("line.separator");

        // Compared by reference with MediaTrack.empty().
        if ((track != null) && (track != MediaTrack.empty())) {
            if (track.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + track.getSongTitle();
            else
                trackInfoTitle = item.title;

            trackInfoShoutcast = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, track.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, track.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup at once, then on the handler removes the progress dialog, fills the fields,
     * resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack track) {
        if (pendingTrackInfoItem != null)
            pendingTrackInfoItem = null;

        pendingTrackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the dialog's scroll offset, so nothing of a previous track
     * remains.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The fields reach the info dialog's views in onPrepareDialog, which showDialog(2) runs each
     * time, also for a dialog already showing; every caller shows it next.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    void dismissTrackInfoLoading() {
        pendingTrackInfoItem = null;
        pendingTrackInfoTask = null;
    }

    /**
     * True for a non-null uri other than lastBadHtml; null gives false, so a live item without a
     * uri shows empty info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share listener, which tells them apart by the which argument; dismissing
        // with back goes to cancelListener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 takes the primary color of the toolbar theme style, keeping the current selected color
     * when that attribute does not resolve. The normal color is the style's secondary color
     * derived from the selected one; selected goes to play, pause, prev, next and the labels,
     * normal to shuffle and repeat.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (tbTheme != 0)
                selectedIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, tbTheme));
        } else
            selectedIconColor = textColor;

        normalIconColor = selectedIconColor;
        int tbTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (tbTheme != 0)
            normalIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, tbTheme), selectedIconColor);

        // Set the play/pause icon colors
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        // Update the text labels color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(selectedIconColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(selectedIconColor);

        // Set the prev/next icon colors
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);

        // Set the indicator icon colors
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);

        // Update the text labels color
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(selectedIconColor);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * voice telephony for the ringtone type, toasting at the first failure; then
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasVoiceTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request and index, then asks the user to open the system write-settings screen
     * for this package; declining or cancelling clears the pending pair.
     */
    private void requestSettingsPermission(int requestType, int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = index;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Records the request, then shows a rationale dialog, requests directly, or, with the
     * permission held, sets the sound now and clears the pending pair. The request code equals
     * requestType so onRequestPermissionsResult knows the sound type.
     */
    private void checkStoragePermission(final int requestType, final int index) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = index;

        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field at click time.
                                ActivityCompat.requestPermissions(Audio535644.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the settings screen, continues with the storage check if write access was
        // granted and a request is pending, otherwise forgets the request.
        switch (requestCode) {
            case SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                        checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below Android M there is no write-settings grant to check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean hasVoiceTelephony() {
        boolean hasPhone = true;

        TelephonyManager tmManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Assumes a phone unless TelephonyManager reports PHONE_TYPE_NONE; an unavailable manager
        // counts as a phone.
        if ((tmManager != null) && (tmManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            hasPhone = false;

        return hasPhone;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets the current index, then, if the adapter has an item there and the service is known,
     * gives the service the playlist and plays that index. The title view is dropped so it is
     * looked up again, and an unbound service is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * The cache service turns the stored file name into a path; false without the service or with
     * a null or empty name.
     */
    private boolean isFileCached(String cachePath) {
        boolean cached = false;

        if (audioCacheService != null && cachePath != null && cachePath.length() > 0) {
            File cacheFile = new File(audioCacheService.getCachedFilePath(cachePath));
            cached = cacheFile.exists();
        }

        return cached;
    }

    /**
     * The pause button shows, and play hides, only when the argument is true and the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean showPlayButton) {
        boolean playing = showPlayButton && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fetches the seek bar again on each call because onStop drops it. With the service on this
     * playlist it enables seeking, sets the maximum to the duration, shows position and duration,
     * starts progressUpdater while playing and installs a fresh listener; otherwise it resets to
     * the no-track state.
     */
    private void updatePlayerUi() {
        progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressSeekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                progressSeekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressSeekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when no title view is cached yet or the status
                    // is empty or no-track, so an error or other status stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationText = "0:00";

                    // A duration of -1 shows 0:00.
                    if (duration != -1)
                        durationText = TimeFormatter.format(duration);

                    setTotalTime(durationText);

                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdater, 1000);
                } else
                    progressSeekBar.setProgress(0);

                progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // thumb regardless.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressSeekBar.setEnabled(false);
                progressSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept as statusText even when the view cannot be found, so it can be restored
        // later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Restores visibility so stopping mid-blink does not leave the elapsed time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getRingtoneTypeName(int type) {
        int typeResId;

        // Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    // Without a menu item yet, remember to show the refresh progress once the menu is created
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            // The pending flag is cleared once the spinner is in place.
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    /**
     * Resets only progress and elapsed time; total time and title are left as they are.
     */
    private void refreshPlayerUi() {
        if (progressSeekBar == null)
            progressSeekBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressSeekBar != null)
            progressSeekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        // Also clears a pending spinner request, so a later menu creation does not show one.
        refreshInProgress = false;
    }
}
