/*
 * Presents one fixed playlist of audio tracks as a scrolling list with transport buttons, a seek
 * bar, shuffle and repeat toggles, per-track context actions and a track-info dialog. In onStart
 * it binds the playback service and the cache service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them again. The activity's playlist field, the
 * service's playlist and the track adapter are made to share the same list object wherever the
 * service is already on this playlist. The list is either built straight from resource arrays or,
 * when those arrays are expandable, loaded or expanded by the playlist manager service, whose
 * result arrives as a broadcast. Shuffle and repeat modes are stored in a named preference file
 * and override the modes carried by any loaded playlist.
 */
package com.mivorio.dev413647.app938445;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.mivorio.dev413647.app938445.CacheItem.CacheState;
import com.mivorio.dev413647.app938445.Playlist.AdvanceReason;
import com.mivorio.dev413647.app938445.Playlist.LoadMode;
import com.mivorio.dev413647.app938445.Playlist.PlaylistExpander;
import com.mivorio.dev413647.app938445.Playlist.RepeatMode;
import com.mivorio.dev413647.app938445.Playlist.ShuffleMode;
import com.mivorio.dev413647.app938445.TrackAdapter.TrackClickListener;
import com.mivorio.dev413647.app938445.TrackAdapter.TrackContextListener;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the track adapter's row-click and
 * context-menu listener. Most playback commands are sent to the audio service as intents through
 * startService rather than as direct calls. UI updates arrive through AudioServiceReceiver.
 */
public class Audio535642 extends MivorioActivity
        implements
        View.OnClickListener,
        TrackClickListener,
        TrackContextListener {

    /**
     * Runs off the main thread and reconciles the cache service's entries for every playlist row
     * with what is really on disk and with what the audio service is playing. It returns a Boolean
     * telling onPostExecute whether any entry changed, so the list is only redrawn when needed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection right before execute; doInBackground dereferences it without a
         * null check, so a task started without it fails.
         */
        Audio535642 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // Both the playlist and a bound cache service are needed. Otherwise no entry is
            // touched and the result stays false, so no redraw follows.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // storageAvailable means storage is available and downloadAllowed means downloads are allowed. Both are
                // read once, so one pass sees a single consistent answer even if conditions change
                // partway through.
                boolean storageAvailable = CachePolicy.isAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (owner.audioService != null) {
                    // playingThisPlaylist is true only when the service is playing this same playlist. Otherwise
                    // currentItem is the empty item and no row can match it, so no row is marked as
                    // playing.
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the task is cancelled, which onStop does. Any
                    // fixes already written for earlier rows stay written.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrent compares each row with the item the service reports, or
                            // with the empty item when the service is on another playlist.
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A row flagged as downloaded whose file is gone, or whose storage
                                // can't be reached, loses the flag so it is no longer offered as
                                // cached.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only while downloads are allowed,
                                // and only for items that are downloadable and not live streams.
                                // Starting a download does not set changed.
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the live
                            // service state. Because changed is set each time this happens, every
                            // pass made while a track plays or is paused ends in a list redraw.
                            if (playingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service no row is current, so only the downloaded flags
                    // are reconciled and the play states are left as they are.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                }
                                // This line is reached only after one of the two fixes above has
                                // been written.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed because the untyped AsyncTask passes an Object to onPostExecute, which casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The redraw is skipped when the task was cancelled, when nothing
         * changed, or when the list view is absent.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the audio service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String extra;
            action = intent.getAction();
            // Every broadcast is dropped while the service plays some other playlist, so that
            // playback never changes this activity's controls.
            if (!isPlayingFromPlaylist()) {
                return;
            }
            // The STATE extra holds the name of an AudioService.PlayerState. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the seek bar and time label. Playing
                // refreshes everything from the service. Paused starts the time label blinking,
                // and Stopped resets the controls.
                switch (AudioService.PlayerState.valueOf(extra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no-track text.
                        // statusText mirrors whatever was last set through setTrackTitleText.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlaybackUi reads the duration and position from the service and
                    // restarts the one-second progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change all rows are rebound, so row icons follow the new state.
                // trackList is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position uses the same units as the seek bar's maximum, which updatePlaybackUi
            // sets from getDuration. When seekBar is null the broadcast changes nothing.
            if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
            } else {
                // An empty or missing text shows the no-track string. When the service is stopped
                // and the title doesn't already show that string, the title is blanked instead.
                if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    extra = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                    if (extra == null || extra.length() == 0) {
                        extra = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                    setTrackTitleText(extra);
                    return;
                }
                // Track changes need no handling here; the title and state arrive through their
                // own broadcasts.
                if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                // A non-null error message replaces the title line.
                if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Receives results from the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            action = intent.getAction();
            if ("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is computed before the playlist field is replaced, so it is
                // tested against the old list. The service follows only if it had no playlist or
                // was already using this one.
                boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences first and then written onto the loaded
                // playlist, so the user's stored choice wins over the modes saved in the file.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535642_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // At this point playlist and loadedPlaylist are the same object, so
                    // syncServicePlaylist compares the service's list with the newly loaded one.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved right back through the manager, with the preference
                    // modes applied.
                    savePlaylist();
                    // startIndex is reset to 0 each time a list is handed to the service, as at
                    // every other setPlaylist call in this activity.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingFromPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            // Nothing usable was saved, so the list is rebuilt from resources. The answer comes
            // back as PLAYLIST_EXPANDED or ERROR.
            if ("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a loaded list, except there is no savePlaylist call and no playback UI
            // refresh. The refresh spinner is stopped even when no playlist came back.
            if ("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535642_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only the ERROR action gets past this test. Its STATUS extra is a PlaylistStatus
            // name, and only ERROR_EXPANDING stops the spinner.
            if (!"com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
            String action;
            action = intent.getAction();
            if (!"com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of the activity.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It is saved in the instance state and compared with
     * the no-track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. It guards
     * the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask playlistCacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for progress dialog 3. It is parcelled into the saved
     * state so a lookup that was in progress counts as open after re-creation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A uri is stored here by the Shoutcast callback, according to the comment at the lookup.
     * volatile makes a write made on another thread visible to the main thread's reads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean needsAutoPlayRefresh;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item is kept only while this is true. It is set for playlists built through
     * the manager.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AdSession.getDisplayNameId. It is passed to
     * AdSession.getDisplayName when share text has to be built without any track data.
     */
    int defaultAccentColor;
    /**
     * pendingRequestCode and pendingItemIndex carry the chosen sound type (1, 2 or 3) and row
     * across permission dialogs and activity results; -1 means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a bind that
     * is still pending, so onStart doesn't bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * These flags are set to true in the constructor and gate the ringtone, notification, alarm
     * and share entries and the share action.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Blink phase read and flipped by the blink runnable on each tick.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Posted
     * runnables show and remove dialogs there.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Row index from the AutoPlayTrack extra on a fresh start. -1 means none, and it is reset to
     * -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkController;
    private Runnable progressUpdater;

    /**
     * Sets the field defaults and builds both service connections and both runnables. They capture
     * the activity and read its fields when they run, not when they are built.
     */
    public Audio535642() {
        defaultAccentColor = -1;
        pendingRequestCode = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareAction = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder only carries a reference to the service; the null checks that follow
                // cover a reference that yields null.
                audioService = (AudioService) ((ServiceBinder) ibinder).reference.get();
                serviceBound = true;
                updatePlaybackUi();
                if (audioService != null && isPlayingFromPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
                // If the service already holds a non-empty copy of this same playlist, the
                // activity adopts the service's object, so both share one list and one current
                // index. If the service has no list or an empty one, it is given this one. A
                // service holding a different playlist is left alone.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A pending autoplay row from the launching intent is played as soon as both
                    // the list and the service exist, and is then cleared so it plays only once.
                    // Unlike in updateTrackList, here it plays without checking the service's
                    // current state.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        needsAutoPlayRefresh = false;
                    } else if (needsAutoPlayRefresh) {
                        playTrack(0);
                        needsAutoPlayRefresh = false;
                    }
                }
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).reference.get();
                cacheBound = true;
                // The cache file is set and the per-activity cache file merged in before the
                // reconcile task starts, so the task sees the merged entries.
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.mergeCache("Audio535642_cache.dat");
                // A new task is made on every connection, replacing the old reference. onStop
                // cancels whichever one is current.
                playlistCacheTask = new PlaylistCacheTask();
                playlistCacheTask.owner = Audio535642.this;
                playlistCacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flags are cleared here; the audioCacheService field keeps its old value
                // until onStop nulls it.
                cacheBound = false;
                cacheHelper = null;
            }
        };
        // toggles the current time label to make it blink while paused
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    TextView textview;
                    int i;
                    // Each tick flips the label: with titleVisible false it is hidden and the flag
                    // becomes true, and on the next tick it is shown and the flag goes back to
                    // false.
                    if (titleVisible) {
                        textview = currentTimeView;
                        i = 0;
                    } else {
                        textview = currentTimeView;
                        i = TextView.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    titleVisible = !titleVisible;
                }
            }
        });
        // Updates the seek bar and time label once, then posts itself again after 1000 ms while
        // the service is still playing, so the loop ends by itself on pause or stop. A position of
        // -1 is shown as 0:00.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        } else {
                            seekBar.setProgress(i);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds share text from the item's tags. For example, title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended, and
     * the result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem audioitem) {
        String s;
        String text;
        text = "";
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                s = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (s != null && s.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The parenthesis is written only if at least one of artist, album or year is
                // non-empty, and the parts present are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + s;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + s;
                        }
                    } else if (hasYear) {
                        text = text + s;
                    }
                    text = text + ")";
                }
                if (audioitem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioitem.uri;
                }
            } else {
                // With no title, the uri alone goes into listening_to. When the uri is empty too,
                // or the item is null, the string is formatted with "".
                text = "";
                s = audioitem.uri;
                if (s != null && s.length() > 0) {
                    return getString(R.string.listening_to, audioitem.uri);
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * requestCode is the request code (1 ringtone, 2 notification, 3 alarm) and trackIndex is the track index. Both
     * are kept in fields because the permission result arrives later in
     * onRequestPermissionsResult, which only sees the request code.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        // If the permission is missing, the ringtone isn't set here. After a rationale dialog or a
        // direct request, the work continues in onRequestPermissionsResult, which finds the row in
        // pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                        // Declining clears the pending state, and any other value clears it too.
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;

                            // The permission is requested with the stored request code, so the
                            // result's switch can map it back to a sound type.
                            case -1:
                                ActivityCompat.requestPermissions(Audio535642.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;

                        }
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
                return;
            }
        }
        // The permission is already granted, so request codes are mapped to RingtoneManager types:
        // 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4 (alarm). An unknown code does nothing,
        // but the pending state is still cleared.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds that the manager should accept for the saved playlist
     * file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.action.LOAD", null, this, Audio535642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535642_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a metadata lookup ends. Clearing the task and item first marks the lookup as
     * finished, and the dialog work is posted to the handler so it runs on the activity's thread
     * whatever thread the callback used.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String status;
                    removeDialog(3);
                    // MediaTrack.empty() is compared by identity, so only that shared empty
                    // instance, or null, counts as having no Shoutcast data.
                    if (info != null && info != MediaTrack.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title;
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + separator + separator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        // The title gains the current song on its own paragraph, for example
                        // "Station", a blank line, then "Song". The Shoutcast section is built
                        // from five lines: online status, current and unique listeners, peak,
                        // maximum and bitrate.
                        if (info.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = status + separator + getString(R.string.metadata_current_listeners, new Object[]{
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        }) + separator + getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        }) + separator + getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        }) + separator + getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        });
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked because these lookups don't fill them, so
                    // onPrepareDialog hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the dialog's
                    // views.
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track-info fields and the dialog's scroll offset, so nothing of a previous track
     * remains.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The fields reach the dialog's views in onPrepareDialog, which showDialog(2) runs each time,
     * also for a dialog already showing; every caller shows it next.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    void dismissTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void updateShuffleIcon(ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            // SEQUENTIAL shows the shuffle drawable tinted with secondaryColor. SHUFFLE keeps the
            // current drawable and tints it with primaryColor, and any other value is treated like
            // sequential.
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity's playlist, then the service's list separately when hasSameOrder
     * reports it doesn't match the activity's, so a matching list isn't shuffled a second time.
     * commit writes the mode before this method returns.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        // Only SHUFFLE reorders anything. Switching to SEQUENTIAL just stores the mode on each
        // list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service's list gets the same mode even when it is a different playlist from this
        // activity's.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously. getShuffleMode reads this key first, so the stored value
        // decides the mode from then on.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            // OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the plain icon, both ending with a primaryColor filter applied
            // at the end of the method.
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The service gets the mode directly, whichever playlist it holds, and the activity's
        // playlist gets it as well.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers a back press or an outside tap.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void updatePlayPauseButtons(boolean b) {
        boolean flag = false;
        // The pause button shows only when b is true and the service is on this playlist;
        // otherwise the play button shows. The button views are looked up lazily and kept.
        if (b && isPlayingFromPlaylist()) {
            flag = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
                return;
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the file path
     * comes from the service and existence is checked on disk.
     */
    private boolean cachedFileExists(String s) {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getCachedFilePath(s)).exists();
    }

    /**
     * True for any non-null uri that differs from the uri last stored in lastBadHtml, including
     * when nothing has been stored yet.
     */
    private boolean isDifferentFromLastHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;

                    case -1:
                        // Opens the system screen for this package's write-settings permission.
                        // Its result arrives in onActivityResult with request code 50, and the
                        // pending code and row are kept for it.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.mivorio.dev413647.app938445").toString()));
                        startActivityForResult(intent, 50);
                        return;
                }
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Moves the service onto newPlaylist while keeping its current track highlighted. When the
     * service holds different content from a different playlist, the method returns before
     * setPlaylist, and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list has the same content as the playlist field, no index
                // search is needed, and only the player state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the new list's item at it is the
                    // one the service is actually playing. Otherwise the current item is looked up in the
                    // new list, first by item and then by uri, so a reordered or re-expanded list
                    // still highlights the right row.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so row icons show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is made and reused, so a new message replaces the text shown instead of
            // queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
                return;
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's primary color. If the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor defaults to primaryColor and is derived from the toolbar theme when that
        // attribute exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeResId), primaryColor);
        }

        // The transport buttons, title and time labels take primaryColor, and the shuffle and
        // repeat indicators take secondaryColor.
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }

        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null) {
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null) {
            textview.setTextColor(primaryColor);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // "mounted" is Environment.MEDIA_MOUNTED. Any other storage state stops here with a toast
        // naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioitem;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioitem = playlist.getItem(trackIndex);
                } else {
                    audioitem = null;
                }
                if (audioitem != null) {
                    // Live streams have no fixed file to use as a sound, and a ringtone (type 1)
                    // is refused on a device without telephony.
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            getTypeLabel(type)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // SetRingtoneService does the work, given the item, the playlist's asset
                        // folder and the sound type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                getTypeLabel(type)
            }), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The playlist index is set first, so the service starts on the chosen row. Nothing is sent
     * unless the adapter has a row at position and the service is bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
        // The command is sent only if the adapter has an item at that position and the service is
        // bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitleText look it up again.
            trackTitleView = null;
            // When the service isn't bound yet, the play intent is also used to bind, and the UI
            // is refreshed later in onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
            return;
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
            return;
        }
    }

    /**
     * Always returns "audio_event": "Audio" plus "_event", lowercased.
     */
    private static String getAnalyticsEventName() {
        return (new StringBuilder()).append("Audio").append("_event").toString().toLowerCase();
    }

    /**
     * The values are the RingtoneManager types used by setRingtone: 1 ringtone, 2 notification, 4
     * alarm.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case 4:
                return getString(R.string.alarm_sound);

            case 2:
                return getString(R.string.notification_sound);

            case 1:
                return getString(R.string.ringtone);
        }
        // Any other type throws; every setRingtone call in this activity passes 1, 2 or 4.
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
    }

    /**
     * statusText is recorded even when the view can't be found, so it still reaches the saved
     * state and the no-track comparisons.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(s);
            return;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535642_PlaylistManager.class);
        // An empty placeholder carrying the id, the current modes and the owner class is handed to
        // the manager before EXPAND is sent. The manager fills it from the four resource arrays
        // and then saves it to the JSON file.
        PlaylistExpander playlistexpander = new PlaylistExpander(this);
        playlistexpander.id = "Audio535642/playlist_938445_413647_535642";
        playlistexpander.source = LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio535642_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535642_track_files);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535642_track_titles);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535642_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535642_track_types);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535642_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshProgress();
    }

    private void updateTrackList() {
        SharedPreferences sharedpreferences;
        if (trackList == null) {
            return;
        }
        // The adapter is created once, with this activity as both the click and context listener;
        // later calls only swap in the current playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535642));
        } else {
            TrackAdapter adapter = (TrackAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position comes from "listIndex" in the per-activity preferences, written by
        // savePlaybackState.
        sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        // Autoplay below needs both the playlist and the bound service; if either is missing, the
        // pending row waits for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // A pending intent row plays only when the service is stopped, or paused on another
        // playlist; either way the row is then cleared. A service already busy with this playlist
        // is not interrupted.
        if (autoPlayTrack >= 0) {
            boolean flag;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                flag = true;
            } else {
                flag = false;
            }
            // && binds tighter than ||. Playback starts if the service is stopped, or if it is
            // paused on a different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !flag) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!needsAutoPlayRefresh) {
                return;
            }
            boolean flag;
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                flag = true;
            } else {
                flag = false;
            }
            if (audioService.isStopped() || audioService.isPaused() && !flag) {
                playTrack(0);
            }
        }
        needsAutoPlayRefresh = false;
    }

    /**
     * This named preference file holds the shuffle and repeat modes. getPreferences(MODE_PRIVATE) is a
     * separate per-activity file used for the list position, player state and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences;
        RepeatMode repeatmode;
        sharedpreferences = getPrefs();
        repeatmode = null;
        if (sharedpreferences != null) {
            // The default is the OFF name when the key is absent. Enum.valueOf throws if the
            // stored text is not a RepeatMode name.
            repeatmode = RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = RepeatMode.OFF;
            }
        }

        return repeatmode;
    }

    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences;
        ShuffleMode shufflemode;
        sharedpreferences = getPrefs();
        shufflemode = null;
        if (sharedpreferences != null) {
            shufflemode = ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflemode;
    }

    private void savePlaybackState() {
        int i;
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, and it is stored as row 0.
        i = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == -1) {
            i = 0;
        }
        // Player state and current index are saved only when a playlist exists; the list position
        // is saved either way.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
                return;
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * playlist. The receivers, buttons and seek bar all use this to decide whether they control
     * this activity's playback.
     */
    private boolean isPlayingFromPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonymanager;
        telephonymanager = (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having telephony.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Without the menu item the request is only recorded; onCreateOptionsMenu calls this again
     * once the item exists.
     */
    private void startRefreshProgress() {
        boolean flag;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears the deferred request, so a later menu creation doesn't restart the spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop nulls it; without one the
        // method does nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean playingThisPlaylist = false;
        if (audioService != null && isPlayingFromPlaylist()) {
            playingThisPlaylist = true;
        }

        // When the service isn't on this playlist, every control returns to its idle state and the
        // title shows the no-track string.
        if (!playingThisPlaylist) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
        } else {
            seekBar.setEnabled(true);
            // Before the player is prepared, only the progress is reset; duration, times and title
            // wait for a later call.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only if there is no cached view, no status text, or only
                // the no-track placeholder, so a title set by a broadcast isn't overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int j = audioService.getPosition();
                String s;
                if (j != -1) {
                    seekBar.setProgress(j);
                    s = TimeFormatter.format(j);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                j = audioService.getDuration();
                if (j != -1) {
                    s = TimeFormatter.format(j);
                } else {
                    s = "0:00";
                }
                setTotalTimeText(s);
                // Starts the one-second progress loop; progressUpdater keeps posting itself while
                // the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener is set on every call. Only user drags (fromUser true) seek, and
            // only while the service is still on this playlist; the time label follows the drag
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int j, boolean flag) {
                    if (flag && audioService != null) {
                        if (isPlayingFromPlaylist()) {
                            audioService.seekTo(j);
                        }
                        setCurrentTimeText(TimeFormatter.format(j));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.action.SAVE", null, this, Audio535642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535642_playlist.json");
        // The playlist is handed to the manager through its static current playlist before the
        // SAVE intent starts, and the manager saves that object.
        Audio535642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs only once the time view has been found, and leaves the label visible whatever phase the
     * blink was in.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A negative position means the row has no adapter position and is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is the action and its item id is the row position; onContextItemSelected
     * reads both back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
        AudioItem audioitem;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioitem = playlist.getItem(position);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (showRingtoneOption && hasTelephony()) {
            contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            return;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535642_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing this activity and
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. If the write permission now
     * holds and a choice is pending, the flow continues to the storage permission step; otherwise
     * the choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    id = playlist.getCurrentIndex();
                } else {
                    id = 0;
                }
                intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", id);
                intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the local current index moves, and the list is redrawn to show it.
                if (isPlayingFromPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if (id == R.id.next) {
                    if (isPlayingFromPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the mode stored in
                    // preferences.
                    if (id == R.id.indicator_shuffle) {
                        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                            setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        } else {
                            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                        // each with its toast.
                        RepeatMode repeatmode = getRepeatMode();
                        switch (repeatmode) {
                            case OFF:
                                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;

                            case ONE_TRACK:
                                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;

                            case ALL_TRACKS:
                                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int trackIndex;
        // The item id is the row position set when the menu was built; -1 marks an entry that
        // isn't tied to a row.
        trackIndex = menuitem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuitem);
        }
        // The group id selects the action. Groups 1 to 3 go through the write-settings check
        // before the storage permission step.
        switch (menuitem.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            // Share text comes from buildTrackDescription, with the display-name fallback used
            // only when that text is empty.
            case 4:
                if (showShareOption) {
                    Intent intent;
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String description = buildTrackDescription(item);
                            String shareText;
                            if (description.length() == 0) {
                                shareText = getString(R.string.listening_to, AdSession.getDisplayName(this, defaultAccentColor));
                            } else {
                                shareText = description;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Only the item is recorded here; showDialog(3) runs onPrepareDialog, which starts the
            // actual metadata lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Downloads the track and plays it when done. The play PendingIntent carries the row,
            // playlist id and manager prefix, plus a nested PendingIntent that reloads the
            // playlist file, so the service can rebuild the list on its own.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestIdGenerator, so
                        // the two don't overwrite each other or an earlier pair with the same
                        // intent.
                        int requestCode = RequestIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio535642_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio535642_PlaylistManager.createLoadIntent(this, "Audio535642_playlist.json");
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY set to true carries the same
                        // play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only, with no play afterwards; the unbound path sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;

            // Cancel needs the bound cache service; without it this does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop (groups 16 and 17) act only when the row is the service's current
            // track on this playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean flag = false;
                    // For the current row the service seeks to 0 as well. For any row with a bound
                    // cache service, the cache value stored for its uri is set to 0, and the list
                    // is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        }
                        flag = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
                        flag = true;
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuitem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio535642_activity_title);
        // The control bar is inflated from the stub; setInflatedId(-1) leaves the inflated
        // layout's own id unchanged.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null) {
                viewstub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }

        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AdSession.getDisplayNameId(this);
        }

        boolean restoringTrackInfo;
        // On re-creation the dialog fields, spinner flags and title text are restored.
        // restoringTrackInfo is true if the info dialog was showing or a lookup was pending.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The autoplay row is read only on a fresh start, so re-creation doesn't play it again.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlayRefresh = false;
        // If the manager is already loading or expanding, no new request is made; the result
        // arrives as a broadcast, and only the flags and spinner are restored.
        if (!Audio535642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio535642_track_types, R.array.Audio535642_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to 0x5265c00 ms old, which is 86,400,000 ms or 24
                // hours. 0 is passed instead when the info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 0x5265c00L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored modes.
                PlaylistExpander playlistexpander = new PlaylistExpander(this);
                playlistexpander.id = "Audio535642/playlist_938445_413647_535642";
                PlaylistExpander withResources = playlistexpander.withResources(this, R.array.Audio535642_track_files, R.array.Audio535642_track_titles,
                        R.array.Audio535642_track_descriptions, R.array.Audio535642_track_types);
                withResources.source = LoadMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                updateTrackList();
            }
        } else {
            // On re-creation the flags came from the saved state; on a fresh start they are
            // recomputed from the resources.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio535642_track_types, R.array.Audio535642_track_files);
            }
            if (Audio535642_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display's rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is the track info view. Its OK button and cancel both clear
            // showingTrackInfo, so it isn't re-shown after re-creation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();

            // Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it cancels
            // the task and drops the pending item, so a late result isn't shown.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for manager-built playlists; a spinner requested earlier is
        // started now that the item exists.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        // Passes the inflater and menu on to the base class's three-argument overload, with false
        // as its last argument.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled and the blink timer stopped, so neither runs after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        flag = false;
        switch (menuitem.getItemId()) {
            // Refresh saves the list position and state first, then rebuilds the list from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            case R.id.share:
                String text = "";
                // While the service has a prepared player, its now-playing text and, for a remote
                // item, its uri make up the text, even if the service is on another playlist.
                // Otherwise the activity's current row is described.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                String shareText;
                // Without any track text, the share falls back to the display name from AdSession.
                if (text.length() == 0) {
                    shareText = getString(R.string.listening_to, AdSession.getDisplayName(this, defaultAccentColor));
                } else {
                    shareText = text;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                flag = true;
                break;

            // Scrolls to the current row, or explains with a toast that there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                flag = true;
                break;

            // The shuffle entries leave flag false, so the item is passed on to
            // super.onOptionsItemSelected as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                flag = true;
                break;

            // The repeat entries need a playlist; without one flag stays false and the base class
            // gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    flag = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    flag = true;
                }
                break;
        }

        if (flag) {
            return true;
        }
        if (super.onOptionsItemSelected(menuitem)) {
            return true;
        }
        return false;
    }

    /**
     * The list position, player state and current row are saved each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs each time dialog 2 is shown. A section stays hidden unless showingTrackInfo is
            // set and the view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textview != null) {
                String s;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    s = trackInfoTitle;
                } else {
                    s = getString(R.string.track_has_no_title);
                }
                textview.setText(s);
            }
            // Artist, album, year, Shoutcast and description each have a heading, a divider line
            // and a text view; the whole section shows only when its text is non-empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoArtist);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textview = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoAlbum);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textview = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoYear);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoShoutcast);
                    textview.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textview = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textview != null) {
                    textview.setText(trackInfoDescription);
                    textview.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the new text
                    // has been laid out.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textview != null) {
                    textview.setVisibility(View.GONE);
                    return;
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks the lookup. A live stream queries its Shoutcast status unless the uri
            // is recorded in lastBadHtml; an asset file reads its own tags; anything else is
            // fetched remotely.
            final AudioItem audioitem = pendingTrackItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioitem.uri)) {
                        pendingTrackItem = audioitem;
                        // The callback also keeps a uri whose server has no status page in
                        // lastBadHtml.
                        ShoutcastMetadataTask.DialogResultListener shoutcastCallback = new AudioTrackItemCallback(this, audioitem);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    } else {
                        showTrackInfo(audioitem, MediaTrack.empty());
                        return;
                    }
                } else {
                    pendingTrackItem = audioitem;
                    // The file's tags fill artist, album and year.
                    AudioInfoListener metadataCallback = new AudioTrackInfoLoadCallback(this, audioitem);
                    // Asset paths are prefixed with the playlist's folder when it is set, for
                    // example folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioitem.isAsset()) {
                        LocalMetadataTask localTask = new LocalMetadataTask(metadataCallback);
                        trackInfoTask = localTask;
                        try {
                            String s = audioitem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                s = (new StringBuilder()).append(folder).append("/").append(s).toString();
                            }
                            localTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(s)
                            });
                            return;
                        }
                        catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                        }
                        // Reached only when the asset can't be opened; the posted runnable closes
                        // the progress dialog and shows a toast.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio535642.this, R.string.unable_to_get_track_info, Toast.LENGTH_SHORT).show();
                                    showingTrackInfo = false;
                                }
                            });
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                }
            } else {
                // No pending item means nothing to look up, so the dialog is removed with a toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio535642.this, R.string.no_track_info_is_available, Toast.LENGTH_SHORT).show();
                            showingTrackInfo = false;
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * The checked submenu entries are taken from the stored modes each time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int i;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = submenu.findItem(i);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatmode = getRepeatMode();
                int j = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case OFF:
                    default:
                        break;

                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(j);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 1 maps to sound type 1, 2 to 2 and 3 to 4, using the row kept in pendingItemIndex. An empty
     * result array, as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemIndex, 1);
                break;

            case 3:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemIndex, 4);
                break;

            case 2:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
                setRingtone(pendingItemIndex, 2);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For manager-built lists only: an EXPANDED status triggers another expansion, and a SAVED
     * status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus expandstatus = Audio535642_PlaylistManager.readStatus(this);
            if (expandstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandstatus == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's current scroll offset is read from the view so it can be restored; the keys
     * must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested blocks a second bind while the first hasn't connected yet. The
        // playback UI is refreshed later, in onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered at most once per start and unregistered in
        // onStop, which nulls the field so the next start registers again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535642.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Puts the controls into their idle state until the service connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager isn't already saving or expanding, so no second
        // write competes with one in progress.
        if (playlistExpandable && !Audio535642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // A bind that is still pending is unbound too, and both flags are cleared so onStart binds
        // again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next calls look them up again, and the spinner is
        // stopped along with any deferred request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch color was found, and the control bar keeps its background. textColor is still
     * passed on, and -1 there again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color is passed on whether or not a swatch was found.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout to the base class's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
