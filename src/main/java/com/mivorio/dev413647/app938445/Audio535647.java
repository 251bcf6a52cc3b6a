/*
 * Runs one audio playlist screen: a track list, a bar of player controls and a context menu with
 * per-track actions. Playback goes through a bound AudioService and caching through a bound
 * AudioCacheService; the playlist is built either straight from resource arrays or by the
 * Audio535647_PlaylistManager service, whose LOAD, EXPAND and SAVE requests answer by local
 * broadcast. onStart binds both services and registers three local receivers, and onStop undoes
 * all of it, so each visible period starts fresh. The playlist, audioService and audioCacheService
 * fields are shared by the receivers, the service connections, the background CacheSyncTask and
 * the click handlers. Track info is fetched while a managed progress dialog is shown, then
 * displayed in a second managed dialog that onPrepareDialog fills from the trackInfo fields.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is itself the click listener for every player button and the track adapter's click
 * and context listener; refreshList hands this instance to the TrackAdapter for all three roles.
 */
public class Audio535647 extends MivorioActivity
        implements View.OnClickListener,
        TrackAdapter.TrackClickListener,
        TrackAdapter.TrackContextListener {

    // Context menu groups
    private static final int ORDER_RINGTONE = 1;
    /**
     * Each ORDER_ value serves as a menu group id. onCreateTrackContextMenu adds each entry with
     * the track index as its item id, and onContextItemSelected switches on the group to choose
     * the action and reads the index back from getItemId, so group numbers must stay distinct from
     * one another.
     */
    private static final int ORDER_NOTIFICATION = 2;
    private static final int ORDER_ALARM = 3;
    private static final int ORDER_SHARE = 4;
    private static final int ORDER_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 drive the cache and playback cases in onContextItemSelected, where each acts
     * on the track whose index is the item id.
     */
    private static final int ORDER_GROUP_START_CACHE = 11;
    private static final int ORDER_GROUP_CACHE = 12;
    private static final int ORDER_GROUP_STOP_CACHE = 13;
    private static final int ORDER_GROUP_PLAY = 14;
    private static final int ORDER_GROUP_PLAY_CACHED = 15;
    private static final int ORDER_GROUP_PLAY_PAUSE = 16;
    private static final int ORDER_GROUP_STOP = 17;
    private static final int ORDER_GROUP_RESET = 18;
    private static final int ORDER_GROUP_DELETE_CACHE = 19;

    // Pending permission commands (also used as permission request codes)
    private static final int COMMAND_SET_RINGTONE = 1;
    /**
     * Because these values are passed to ActivityCompat.requestPermissions,
     * onRequestPermissionsResult can map a grant straight back to a sound type: 1 becomes
     * TYPE_RINGTONE, 2 becomes TYPE_NOTIFICATION and 3 becomes TYPE_ALARM.
     */
    private static final int COMMAND_SET_NOTIFICATION_SOUND = 2;
    private static final int COMMAND_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it sits
     * apart from the 1 to 3 permission codes so the two kinds of result cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once per id, and onPrepareDialog runs
     * on every showDialog call for that id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * Mirrors the text last passed to setTrackTitle, including when the title view is missing; it
     * is compared with R.string.no_track to decide whether a title may be blanked, and it is saved
     * and restored across recreation.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives; it becomes the
     * background of the music controls.
     */
    private int toolbarColor;

    /**
     * Static, so all instances of this activity share one reachability helper; isParentReachable
     * queries it with "material".
     */
    private static MivorioActivity.ParentReachability analyticsHelper = new MivorioActivity.ParentReachability();

    // Audio properties & data
    private Playlist playlist;
    /**
     * Index to play once the service and playlist are both ready, or -1 for none. It is taken from
     * the launch intent only on a fresh start, and onServiceConnected or refreshList consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate fills it from AdSession.getDisplayNameId; the share paths pass it to
     * AdSession.getDisplayName for the fallback text.
     */
    private int appColor = -1;
    /**
     * Command and track index carried across the write-settings screen and the permission dialogs;
     * -1 in either means nothing is pending, and every ending of those flows sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Rotation of the default display captured in onCreate; it stays -1 when no default display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Utility objects
    private Toast toast = null;

    // Normal and active icon colors
    private int normalIconColor = -536870913;
    /**
     * Both colours start at the same value until applyToolbarColors replaces them. The normal
     * colour tints play, pause, previous, next and the time and title text; the active colour
     * tints the shuffle and repeat indicators in their off states.
     */
    private int activeIconColor = -536870913;

    // UI objects
    private TextView blinkView;
    /**
     * These views are looked up lazily by their setters. trackTitleView is also nulled in onStop
     * and in playTrack, which makes refreshPlayerControls rewrite the title from the service.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Only ever set to null here, when the cache service disconnects.
     */
    private CacheHelper cacheHelper;

    // Audio Service to handle playback
    private AudioService audioService;
    /**
     * audioService is set when the service connects and cleared only in onDestroy, while
     * audioCacheService is cleared in onStop. Code that reaches either one checks it for null
     * first.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field doubles as a registered flag: onStart registers only when the field is
     * null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One sync task per cache connection; onStop cancels it so its loop ends early.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;

    // Flag to keep track of bound state of AudioService
    private boolean serviceBound = false;
    /**
     * serviceBound turns true only once the connection arrives, while serviceBindRequested turns
     * true as soon as bindService is called; the check in onStart needs both, so a bind still in
     * flight is not requested twice. onStop resets both together.
     */
    private boolean serviceBindRequested = false;
    /**
     * Holds the boolean returned by bindService, so it is true once the bind is accepted, before
     * the connection callback has run.
     */
    private boolean cacheServiceBound;

    // Flag to enable "Set as Ringtone" option
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates one context menu entry and its handler; the ringtone entry also needs
     * isCellularPhone.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true the share action is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean shareInToolbar = true;

    // Flag to keep track of blinking state of the current time text
    private boolean blinkState = false;

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so runnables posted here run on the UI thread; background listeners post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();

    // Status flags
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable says the track arrays need the manager's expansion, rather
     * than a direct build from resources; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;

    // Playlist controls
    protected RecyclerView recyclerView;
    /**
     * Both are created in onCreate, and the later code assumes recyclerView is present without
     * checking it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh item was removed; start and stop of the spinner act on it only
     * when it exists.
     */
    private MenuItem refreshMenuItem;

    // Track info data
    String trackInfoTitle;
    /**
     * The trackInfo strings are filled by showTrackInfo or by the local-info listener, copied into
     * the dialog by onPrepareDialog, and written to and read from the saved state so the dialog
     * survives recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream URI that already produced bad metadata. It is volatile so a write made on another
     * thread is visible to the UI thread's isNewBadHtml check.
     */
    volatile String lastBadHtml;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; OK and cancel set it false, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info description, captured at save time and reapplied by a posted
     * scrollTo; set to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The fetch currently running; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It stays non-null while a fetch runs, so a restore can
     * tell that the info flow was interrupted.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Reconciles the cache records of the playlist's items with the cached files on disk and, when
     * the audio service is bound, with its playback state. The work runs off the UI thread, and
     * the returned flag tells onPostExecute whether the list needs a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before execute; doInBackground dereferences it with no null check.
         */
        Audio535647 activity;

        /**
         * Returns true if any cache record was rewritten. Nothing is done and false is returned
         * when either the playlist or the cache service is missing.
         */
        @Override
        protected Boolean doInBackground(Object[] objects) {

            // Set by every write to a cache record except the startDownload call, which counts as
            // a request rather than a change of state.
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policies are read once, so every item in one run is judged against the same
                // values.
                boolean cacheAllowed = CachePolicy.isAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                // With the service bound, playback states are also synced; without it only the
                // files on disk are reconciled, in the else branch.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is the empty item, and
                    // every track-state update below also requires playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once; the isCancelled check lets onStop's cancel end the
                    // loop between items.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.uri;
                            // Against the empty item, no track matches, so isCurrent is false
                            // throughout a run in which the service is on another playlist.
                            boolean isCurrent = item.matches(currentItem);
                            // Items with no cache record skip straight to the playback-state step
                            // below.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged as downloaded keeps the flag only while caching
                                // is allowed and its file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream. A
                                // PLAYING or STREAMING record that is not the service's current
                                // track on this playlist is marked STOPPED.
                                CacheItem.CacheState cache_state = cacheItem.state;
                                if (downloadAllowed && cache_state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cache_state == CacheItem.CacheState.PLAYING ||
                                        cache_state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's state is then taken from the service: playing
                            // gives STREAMING or PLAYING according to isStreaming, paused gives
                            // PAUSED, and any other service state leaves the record alone.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // No-service pass: the same flag and file checks as above, with no
                    // playback-state updates.
                    int count = activity.playlist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A flagged record whose file is still present needs no
                                        // change, so it skips the modified mark below.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    // Only records in the DOWNLOADED state are looked at further;
                                    // all other states are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the three writes above, so each
                                // rewritten record marks the run as modified.
                                modified = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(modified);
        }

        /**
         * Runs on the UI thread, so the adapter can be refreshed here. A cancelled task, or a run
         * that changed nothing, leaves the list alone.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled run never
         * redraws the list.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which setAsRingtone
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the results of loadPlaylist, expandPlaylist and savePlaylist from the playlist
     * manager service, and swaps the loaded playlist into the screen and, where it matches, into
     * the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED: the manager's current playlist replaces the local one, keeps the user's
            // shuffle and repeat modes, is reconciled with the service, is shown, and is then
            // saved back.
            if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compare the currently active playlist (if any) with the original
                boolean consolidate =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // consolidate was decided above against the old playlist, before it is replaced.
                // The modes are read here for the same reason: getShuffleMode and getRepeatMode
                // fall back to the playlist's own modes when no preferences are available.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result changes nothing: the old playlist stays and no controls are
                // touched.
                Playlist loaded = Audio535647_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Replace playlist with one loaded from disk but setup with current settings
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Consolidate current, original and loaded if a playlist is currently active
                    consolidatePlaylist(playlist);

                    // Rebinds the adapter to the new instance, restores the saved scroll position,
                    // and can start a pending autoplay.
                    refreshList();

                    // Update track shuffle & repeat mode controls
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save old or newly created playlist
                    savePlaylist();

                    // If matched current service playlist, consolidate (note, index is zero based)
                    if (consolidate) {
                        // consolidatePlaylist has already handed the loaded list to the service
                        // when the service had a playlist; doing it again here also covers the
                        // case where the service had none at all.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh now playing info
                    refreshPlayerControls();

                    // A paused track blinks its time. It starts once the controls are refreshed.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // BlinkTimer is started only after refreshPlayerControls, whose time text
                        // looks up blinkView, the view the blinking toggles.
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Request expansion
                expandPlaylist();

            } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Compare the currently active playlist (if any) with the original
                boolean consolidate =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // EXPANDED follows the LOADED steps, but it does not save, because the EXPAND
                // request already asked the manager to save after expanding. The refresh spinner
                // stops even when no playlist came back. NOT_LOADED, above, starts an expansion in
                // place of the failed load.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio535647_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Replace playlist with one loaded from disk but setup with current settings
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Consolidate current, original and loaded if a playlist is currently active
                    consolidatePlaylist(playlist);

                    refreshList();

                    // Update track shuffle & repeat mode controls
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If matched current service playlist, consolidate
                    if (consolidate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner was started by expandPlaylist, so the expansion's result ends it
                // either way.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved, do nothing

            } else if ("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant for valueOf
                // to accept it. Only ERROR_EXPANDING needs handling, to end the refresh spinner;
                // save and load errors are left alone.
                String status = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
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
     * Keeps the player bar and list rows in line with the audio service's local broadcasts while
     * the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped entirely, so its time, title and
            // buttons never reach this screen.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlayerState constant name for valueOf.
                String state = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Once stopped, a real track title is blanked, while a no-track message,
                        // or a title that was never set, is left showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text straight away and switches to
                    // the pause button, with time and progress back at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlayerControls resets the seek bar range and restarts the
                    // once-per-second progress polling.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The pause button is hidden and the time text starts blinking until a later
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update any visible list row
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so each row's playing or paused display
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same unit as the seek bar's maximum, which
                // refreshPlayerControls sets from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track message. A real text arriving while
                // the service is stopped blanks the title when it currently shows something else,
                // which matches the Stopped case above; otherwise the text is shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                String displayText = nowPlayingText;
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            displayText = "";
                        }
                    }
                }
                setTrackTitle(displayText);

            } else if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                // An error text replaces the title and statusText; a broadcast with no message
                // leaves both unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Adopts the service when it binds: updates the controls, reconciles its playlist with the
     * local one, and fires any autoplay that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Returns an instance of the AudioService held by its binder
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            // Set only here, after audioService is assigned, so a bound flag always comes with a
            // service reference.
            serviceBound = true;

            // Update now playing and player controls
            refreshPlayerControls();

            // A paused service blinks its time, so blinking starts once the controls are
            // refreshed.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // An empty service takes the local playlist. A service on the same playlist lends its
            // instance to the activity and adapter so both share one current index and state. A
            // service on another playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replace local with active service playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay is consumed here once; both markers are cleared so refreshList will not
                // play the track again. It needs a playlist, so it waits for refreshList if the
                // playlist arrives later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refresh shuffle mode indicator
            updateShuffleIndicator(getShuffleMode());

            // Refresh repeat mode indicator
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy, and every
        // use checks it for null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Prepares the cache service when it binds and starts a sync of the cache records against disk
     * and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Returns an instance of the AudioCacheService held by its binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            // Also set from bindService's return in onStart; both paths mean onStop has something
            // to unbind.
            cacheServiceBound = true;

            // Setup index and cache file names
            audioCacheService.setCacheFile("audio_cache.dat");
            // Both file names are set on every connect, before the sync task starts reading
            // records.
            audioCacheService.mergeCache("Audio535647_cache.dat");

            // A new task on each connection; AsyncTask instances run only once, and onStop cancels
            // the previous one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio535647.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Handler to manage the blinking text
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

        // Each tick flips blinkView between visible and invisible; blinkState holds what the next
        // tick will show.
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up the time view.
            if (blinkView != null) {
                if (blinkState) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position while playing and reposts itself through the seek bar once a
     * second. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The chain ends as soon as the service is not playing; a later Playing
                    // broadcast restarts it through refreshPlayerControls.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative adapter positions are ignored; any other position is played through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track index becomes the id of every entry, so onContextItemSelected knows which track an
     * entry refers to. A null item still gets the sound and share entries, under a generic header
     * but with no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ORDER_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone type; setAsRingtone checks
            // this again.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(ORDER_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ORDER_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ORDER_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ORDER_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535647_activity_title);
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
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Derives the normal and active icon colours and applies them to every control in the player
     * bar. A textColor of -1 means take the primary colour of the toolbar theme; if there is no
     * such theme, the previous normal colour is kept.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
                textColor = ThemeUtils.getPrimaryColor(themeContext);
                normalIconColor = textColor;
            }
        } else {
            normalIconColor = textColor;
        }

        // The active colour falls back to the normal colour when no toolbar theme is set.
        activeIconColor = normalIconColor;

        // Get accent color for active toolbar items
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemeStyle(this, themeResId);
            // The theme's secondary colour becomes the active colour, with the normal colour
            // passed along as the second argument.
            activeIconColor = ThemeUtils.getSecondaryColor(themeContext, normalIconColor);
        }

        // Now set the new color into any visible control
        ImageView playVw = (ImageView) findViewById(R.id.play);
        // The remaining steps tint whichever controls exist: normal for play, pause, previous,
        // next, title and both times; active for shuffle and repeat.
        if (playVw != null) {
            playVw.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseVw = (ImageView) findViewById(R.id.pause);
        if (pauseVw != null) {
            pauseVw.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tVw = (TextView) findViewById(R.id.track_title);
        if (tVw != null) {
            tVw.setTextColor(normalIconColor);
        }
        tVw = (TextView) findViewById(R.id.time_current);
        if (tVw != null) {
            tVw.setTextColor(normalIconColor);
        }
        ImageView prevVw = (ImageView) findViewById(R.id.prev);
        if (prevVw != null) {
            prevVw.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextVw = (ImageView) findViewById(R.id.next);
        if (nextVw != null) {
            nextVw.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleVw = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleVw != null) {
            shuffleVw.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatVw = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatVw != null) {
            repeatVw.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        tVw = (TextView) findViewById(R.id.time_total);
        if (tVw != null) {
            tVw.setTextColor(normalIconColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must come first, because the findViewById calls below depend on the
        // content view being in place.
        super.onCreate(savedInstanceState);

        // Taken here so onStart can register the receivers and the broadcasts can find them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Apply toolbar title
        setToolbarTitle(R.string.Audio535647_activity_title);

        // Inflate the music controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into their stub. With the inflated id set to NO_ID, the
        // inflated root keeps its own layout id instead of taking one from the stub.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Hook up listeners to player & navigation controls
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them
            // often; the other buttons only need their listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Setup the manager objects for the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: the adapter calls in several methods dereference
        // recyclerView without a check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app color
        if (appColor == -1) {
            // Filled only once, since appColor starts at -1.
            appColor = AdSession.getDisplayNameId(this);
        }

        // This local flag is also true when a fetch was pending at save time, so the playlist load
        // below can skip the age limit whenever the info flow was active.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore saved properties
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item marks an interrupted fetch; reshowing the progress dialog
            // runs onPrepareDialog again, which fetches the info anew.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is absent, which puts the description at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the menu and spinner state as it was at save time.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pick up any autoplay track index from our intent
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the activity after a rotation does not replay
        // the autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always cleared; autoplay needs autoPlayTrack to be 0 or more.
        autoPlayPending = false;

        // Attempt to load any saved playlist
        if (!Audio535647_PlaylistManager.isLoading(this)) {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535647_track_types, R.array.Audio535647_track_files);
            // Expandable playlists are loaded through the manager service; LOADED or NOT_LOADED
            // arrives later by broadcast, and NOT_LOADED triggers expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist older than one day
                // counts as stale.
                long maxAgeMillis = 24 *                        // Hours
                        60 *                // Minutes
                        60 *                // Seconds
                        1000;               // Milliseconds
                // Don't let a cached playlist expire while track info is shown
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable, just build playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string as expandPlaylist gives the expanded list.
                expander.id = "Audio535647/playlist_938445_413647_535647";
                expander = expander.withResources(this,
                        R.array.Audio535647_track_files,
                        R.array.Audio535647_track_titles,
                        R.array.Audio535647_track_descriptions,
                        R.array.Audio535647_track_types);
                expander.source = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // A playlist built from resources is available at once, so refreshList shows it
                // without waiting for a broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after recreation, so none is started. The
            // flags are recomputed only on a fresh start, since a restore already brought them
            // back.
            if (savedInstanceState == null) {
                // Get any save playlist status
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535647_track_types, R.array.Audio535647_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still in progress keeps its spinner; the EXPANDED or ERROR broadcast
            // stops it.
            if (Audio535647_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any required ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation stays -1 if the window manager returns no display.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means theme-derived colours until onToolbarSwatchReady supplies a text colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_TRACK_INFO inflates the view later filled by onPrepareDialog; both ways of
        // closing it clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate spinner
        // whose cancel stops the fetch.
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDlg = new android.app.AlertDialog.Builder(this)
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
                return trackInfoDlg;

            case DIALOG_GETTING_TRACK_INFO:
                // A final copy of the id lets the cancel listener below remove this same dialog.
                final int dialogId = id;
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch runs: it stops the task, forgets the
                        // item, and removes the dialog so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(dialogId);
                        }
                    }
                });
                return progress;

        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // DIALOG_TRACK_INFO copies the trackInfo fields into its view. DIALOG_GETTING_TRACK_INFO
        // starts the fetch each time it is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Skipped after the dialog was closed, or before its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows R.string.track_has_no_title rather than a blank
                    // line.
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set the artist heading and line visibility
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    // Set the artist text field and visibility
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows the same rule: a non-empty field shows its heading,
                    // divider line and text, and an empty or null field hides all three with GONE
                    // so no space is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Set the album heading and line visibility
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    // Set the album text field and visibility
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Set the year heading and line visibility
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    // Set the year text field and visibility
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast heading and line visibility
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    // Set the shoutcast text field and visibility
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Set the description heading and line visibility
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    // Set the description text field and visibility
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Now scroll to last position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // trackInfoScrollY is restored only when a description is shown.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The progress dialog starts the fetch here rather than where it is requested. Every
            // showDialog(DIALOG_GETTING_TRACK_INFO) after setting pendingTrackInfoItem therefore starts a
            // new task.
            case DIALOG_GETTING_TRACK_INFO:
                // Held in a final local so the listener and runnables below use this item even if
                // the field is changed later.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams go to the stream metadata task. A URI equal to lastBadHtml is
                    // not fetched again; the dialog opens with the item's own details and
                    // MediaTrack.empty().
                    if (item.type.isLiveStream()) {
                        // Get stream info asynchronously unless this stream already gave bad html
                        if (isNewBadHtml(item.uri)) {
                            // pendingTrackInfoItem stays set while the fetch runs, so
                            // onSaveInstanceState can store it. onCreate then reopens the flow
                            // after a restart. Audio535647_StatusListener keeps a stream that gave bad html
                            // in lastBadHtml.
                            pendingTrackInfoItem = item;
                            // The task keeps a reference in trackInfoTask so the progress dialog's
                            // cancel and onDestroy can stop it.
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio535647_StatusListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Return what we have
                            showTrackInfo(item, MediaTrack.empty());
                        }
                    } else {
                        // Local and remote tracks share one listener. It drops the fetch
                        // references at once, then posts the dialog work to the UI thread through
                        // handler.
                        pendingTrackInfoItem = item;
                        // Get track info
                        AudioInfoListener listener = new AudioInfoListener() {

                            @Override
                            public void onTrackInfoLoaded(final TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Dismiss the progress indicator
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // The item supplies the defaults; any non-null field
                                            // of info then overrides its own default. For example,
                                            // an info with title "X" and a null artist gives title
                                            // X and an empty artist.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            // With a null info the dialog shows just the item's
                                            // title and description.
                                            if (info != null) {
                                                if (info.title != null) {
                                                    trackInfoTitle = info.title;
                                                }
                                                if (info.album != null) {
                                                    trackInfoAlbum = info.album;
                                                }
                                                if (info.artist != null) {
                                                    trackInfoArtist = info.artist;
                                                }
                                                if (info.year != null) {
                                                    trackInfoYear = info.year;
                                                }
                                                if (info.description != null) {
                                                    trackInfoDescription = info.description;
                                                }
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            // Launch the dialog
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the asset manager, with the path prefixed by
                        // the playlist folder: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing or unreadable asset ends the fetch here, and the
                                // item's own details are shown instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Just show the item info
                                if (handler != null) {
                                    handler.post(new Audio535647_ItemInfoShower(this, item));
                                }
                            }
                        } else {
                            // Remote tracks are read from their URI by the remote metadata task.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item there is nothing to fetch. Removal is posted rather
                    // than done directly because the dialog is still being prepared; the user is
                    // told that no track info could be got.
                    handler.post(new Audio535647_FailureNotice(this));
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned in the toolbar with its icon or removed outright.
        if (shareInToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view; a
            // spinner requested earlier is started now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes. SEQUENTIAL checks off and any other
     * shuffle mode checks on; repeat defaults to off, with ONE_TRACK and ALL_TRACKS mapped to
     * single and all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle choices leave handled false, so super also sees them and its answer decides the
        // return value. Repeat choices count as handled only when a playlist exists.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (menuItem.getItemId()) {

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Asks the service through its own stop action and class rather than calling
                    // it directly.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, (Class<?>) audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position and playback state are saved before the expansion replaces
                // the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;
                // Scrolls only when the playlist has a valid current index; otherwise a long toast
                // says there is no current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                handled = true;
                // The share text is built in this order: the prepared service's now-playing title
                // plus its URI for remote items; else the playlist's current item; else a
                // listening-to line with the display name.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // nowPlayingText wraps the item text in the listening_to format.
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = nowPlayingText(item);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AdSession.getDisplayName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                // The menu passes no alert text, so these changes show no toast.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        // Items not handled here go to super, and false is returned only when super also declines.
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed, the stored command
        // resumes with the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Check if we were requesting permission to set ringtone
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestSetAudioPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Silently fail
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs the stored command on pendingPermissionTrack; a denial does nothing. The
        // track is still set at this point because it is cleared only after the switch.
        switch (requestCode) {
            case COMMAND_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case COMMAND_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case COMMAND_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always reset pending privilege request and track index
        pendingPermissionRequest = -1;
        // Cleared after every result, granted or not, including codes passed to super.
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onDestroy() {
        // Stops the fetch and drops the references, so the pending callbacks find nothing to
        // update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track every time the screen leaves
        // the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are checked. The manager's status says what to do: EXPANDED
        // re-expands, SAVED reloads with a one-day limit (86,400,000 ms), and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio535647_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 *                        // Hours
                        60 *                // Minutes
                        60 *                // Seconds
                        1000;               // Milliseconds
                // Attempt to reload playlist
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read by onCreate under the same name, including LastBad7Html.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save display state
        if (pendingTrackInfoItem != null) {
            // Saved only while a fetch runs, which lets onCreate tell an interrupted fetch apart.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is shown; otherwise the
        // previous trackInfoScrollY is kept but not saved.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binding and registering happen here and are undone in onStop, so the service and
        // receivers are attached exactly while the activity is visible.
        super.onStart();

        // Get the current player type used for streaming
        playerType = PodcastPreferences.getPlayerType(this);

        // Create and bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Marked before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            // The bind uses the START action with player type 0.
            Intent serviceIntent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // True when the bind was accepted, so onStop unbinds even if the connection never
            // arrived.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Manage a receiver to hear about service change state, etc.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, so a repeated onStart never
            // registers twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Manage SetRingtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manage PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set title and sub-title text based on service status
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save refreshable playlist if necessary
        if (playlistExpandable && !Audio535647_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved unless a save is already under way.
            savePlaylist();
        }

        // Make sure running background tasks stop
        if (cacheTask != null) {
            // Cancelling stops the sync loop between items and skips its redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBindRequested) {
            // A pending bind is unbound too, and both flags are reset so the next onStart binds
            // afresh; audioService itself stays set until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // The cache service reference is cleared at once, so context actions fall back to
            // intents until it binds again.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Just null the view references to avoid leaks
        trackTitleView = null;
        // Nulling these makes the next use look them up again.
        seekBar = null;

        // The spinner is stopped while hidden; a running expansion is noticed again in onCreate or
        // onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity installs as the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch colour; only a real colour paints the controls' background. The text
        // colour is applied in any case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad once the base class signals a delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands the service this playlist and starts the current index, or 0 if there is
            // no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, (Class<?>) audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, (Class<?>) audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, (Class<?>) audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, with no
                // playback; with no playlist a toast is shown.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, (Class<?>) audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, (Class<?>) audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String repeatMsg = "";
                // Each tap moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // with a toast naming it.
                switch (repeatMode) {
                    case OFF:
                        repeatMsg = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    case ONE_TRACK:
                        repeatMsg = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    case ALL_TRACKS:
                        repeatMsg = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, repeatMsg);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Sets the current index, then plays the item the adapter shows at that index through the
     * service. If no adapter item exists it returns after setting the index, with no playback.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (clickedItem == null) {
            return;
        }

        // Request the AudioService to play this track
        if (audioService != null) {
            // The service always takes this playlist before the play intent names the index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, (Class<?>) audioService.getClass());
            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces refreshPlayerControls to rewrite the title from the service, since it
            // rewrites when trackTitleView is null.
            trackTitleView = null;
            // When not yet bound, the play intent is also bound so the service stays alive;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                // Ensure the audio service stays around
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        // The item id is the track index set in onCreateTrackContextMenu; -1 marks the framework's
        // own entries.
        int index = menuItem.getItemId();

        // Let the super handle android default values and -1 command
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case ORDER_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrackInfoItem.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case ORDER_RINGTONE:
                if (ringtoneAllowed) {
                    // Sound entries need both grants: if writing system settings is allowed, the
                    // storage permission step runs at once; otherwise the user is sent to the
                    // settings screen first and onActivityResult resumes the command.
                    if (canWriteSettings()) {
                        requestSetAudioPermission(COMMAND_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(COMMAND_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case ORDER_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(COMMAND_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(COMMAND_SET_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;

            case ORDER_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(COMMAND_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(COMMAND_SET_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;

            case ORDER_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // The same text rules as the toolbar share, applied to the chosen
                            // track.
                            String nowPlaying = nowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AdSession.getDisplayName(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Download then play: a PendingIntent that plays the track is built and handed to the
            // cache service, which fires it once the download ends.
            case ORDER_GROUP_START_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Cache and start this item
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code for each request keeps separate tracks'
                        // PendingIntents apart, since PendingIntent matching ignores extras.
                        int streamNo = RequestIdGenerator.next();
                        String fromUri = item.uri;
                        String title = item.title;
                        // The play intent carries the index, playlist id, manager prefix and
                        // title, which the service needs to start this track.
                        Intent playIntent = new Intent("com.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio535647_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", title);
                        }
                        // The playlist-load intent also gets its own request code from
                        // RequestIdGenerator, which keeps it apart from other pending load intents.
                        Intent loadIntent = Audio535647_PlaylistManager.createLoadIntent(this, "Audio535647_playlist.json");
                        playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
                        PendingIntent startIntent = PendingIntent.getService(
                                this, streamNo, playIntent, 0);
                        if (startIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same autoplay intent starts it.
                                audioCacheService.download(fromUri, false, true, startIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", fromUri);
                                downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", startIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case ORDER_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Just cache this item
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Downloads without playing; a bound service is called directly, otherwise
                        // the intent carries AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for this
            // entry.
            case ORDER_GROUP_STOP_CACHE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Just cancel downloading this item
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // A bound cache service deletes directly; otherwise a DELETE intent carries the URI.
            case ORDER_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Both play entries go through playTrack.
            case ORDER_GROUP_PLAY:
            case ORDER_GROUP_PLAY_CACHED:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case ORDER_GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service holds; for any other row the entry does nothing.
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, (Class<?>) audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case ORDER_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, (Class<?>) audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case ORDER_GROUP_RESET:
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the service's current track, playback seeks to 0 and the stored value is
                    // reset. For any other track only the stored value is reset, which needs the
                    // cache service. Rows are redrawn after either reset.
                    if (sameList && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Handled by this activity
        return true;
    }

    /**
     * Builds the share line for one item. The title gets whichever of artist, album and year exist
     * in parentheses: title Song, artist Band, album Live gives "Song (Band, Live)". Remote items
     * append their URI, items without a title fall back to the URI alone, and the result is
     * wrapped in the listening_to format.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Streams also share their address
                if (item.isRemote()) {
                    // The title is non-empty here, so a space always separates it from the URI.
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlaying = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is younger than maxAgeMillis; the
     * answer arrives as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the playlist building intent
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.LOAD",
                null, this, Audio535647_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535647_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Sets a new playlist with this screen's id and current modes as the manager's current
     * playlist. The track arrays are passed by resource id for the manager to expand, with saving
     * after expansion requested, and the refresh spinner starts.
     */
    private void expandPlaylist() {
        // Start the playlist building intent
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio535647_PlaylistManager.class);
        // Build JSON playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio535647/playlist_938445_413647_535647";
        expander.source = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String ownerName = this.getClass().getName();
        expander.ownerClassName = ownerName;
        Playlist newPlaylist = expander.build();
        Audio535647_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535647_track_files);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535647_track_titles);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535647_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535647_track_types);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535647_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Hands the loaded playlist to the service. When the service holds the same playlist with
     * different content, the loaded copy takes over the service's current track and player state.
     */
    private void consolidatePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Identical content skips the index search but still takes the player state.
                if (!current.contentEquals(playlist)) {
                    // Handle session changes to tracks
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is kept only if the loaded list holds the same item
                    // there. If the playing item moved from index 3 to 4, areSame fails at 3 and
                    // indexOf finds 4.
                    int trackIndex = current.getCurrentIndex();
                    // The saved index is kept only if the loaded list's item at it is the one the
                    // service is actually playing. Otherwise the active track is looked up in the loaded
                    // list, first by item and then by URL.
                    if (!loaded.isValidIndex(trackIndex) || !AudioItem.areSame(loaded.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            trackIndex = loaded.indexOf(activeTrack);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that fits neither by item nor by URI leaves the loaded list's own
                    // current index.
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                loaded.playerState = audioService.getPlayerState();
            }
            // A service playlist that is a different playlist returned above, so only a matching
            // or empty service reaches this point.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the file at
     * the service's cached path must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    private boolean isCellularPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports false.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M no runtime grant exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the command and track, then asks the user to open the write-settings screen. Any
     * answer other than OK, and any cancel, drops the pending command.
     */
    private void requestWriteSettingsPermission(final int command, final int track) {
        pendingPermissionRequest = command;
        pendingPermissionTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Points the system screen at this app's own package entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Stores the command and track, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it
     * already is, the sound is set at once and the pending fields are cleared; otherwise
     * onRequestPermissionsResult finishes the job.
     */
    private void requestSetAudioPermission(int request, int track) {
        pendingPermissionRequest = request;
        pendingPermissionTrack = track;
        // Check if we have write permission
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, the request waits for the user's OK; cancel or
            // refusal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain why storage access is needed before asking
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] permissions = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                        // Reads the field when the click happens, so the request
                                        // code is still the command stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio535647.this,
                                                permissions,
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Just request permission
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                // The command doubles as the request code, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        request);
            }
        } else {
            switch (request) {
                case COMMAND_SET_RINGTONE:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case COMMAND_SET_NOTIFICATION_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case COMMAND_SET_ALARM_SOUND:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. This needs
     * mounted external storage, a playlist, a valid index and a track that is not a live stream; a
     * ringtone also needs a phone. Each failure shows its own toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder for resolving its
                            // file, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. A stored name must match a
     * ShuffleMode constant for valueOf to accept it. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences are returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local and the service playlist, updates the indicator, persists it,
     * and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertMsg) {
        // Ensure shuffle mode is updated on current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Ensure shuffle mode is updated when playlist is active
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local playlist or
            // hasSameOrder reports a different order, so a service list already matching the
            // freshly shuffled local one is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Update playlist mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        // Show mode alert message
        if (alertMsg != null && alertMsg.length() > 0) {
            showToast(alertMsg);
        }
    }

    /**
     * Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the saved setting,
     * as in setShuffleMode, but with no reshuffle step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMsg) {
        // Ensure the audioService is updated and persistent settings
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Ensure repeat mode is updated on current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Update any persistent mode setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show mode alert message
        if (alertMsg != null && alertMsg.length() > 0) {
            showToast(alertMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in the active colour, ONE_TRACK the repeat-one icon in the
     * normal colour, and ALL_TRACKS the plain icon whose final tint is the normal colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatModeIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the active colour. SHUFFLE only retints the current
     * icon with the normal colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named private file shared by every instance of this screen; it holds PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes to the activity's own preferences file, separate from getPrefs. It stores the first
     * fully visible row (0 when none is fully visible) and, with a playlist, the player state name
     * and the current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = 0;
        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Shows the playlist in the list, creating the adapter on the first call and swapping the
     * playlist afterwards, then restores the saved scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        // Check that we have something to update
        if (recyclerView == null) {   // Nothing to do here
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio535647));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Autoplay track if pending
        if (playlist != null && audioService != null) {
            // Autoplay needs the service. Without it, the request waits for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or when it is paused on a
                // different playlist. A track already playing or paused on this list is left
                // alone.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The track is consumed even when the service state blocked it, so it never plays
                // on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesPlaylist)) {
                    playTrack(0);
                }
            } else {   // Nothing to do here
                // With nothing pending the method returns here, leaving autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from cancel by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the one on screen instead
            // of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The buttons show playing only when the service also holds this playlist; then exactly
        // one of play and pause is visible.
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * If the refresh item does not exist yet, refreshAnimating stays true so onCreateOptionsMenu
     * can start the spinner later. Once the spinner is set, the flag clears.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshAnimating = false;  // Done
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player bar from the service. With the service on this playlist, the seek bar is
     * enabled and, once prepared, gets its range, position, times and title. Otherwise everything
     * resets to idle.
     */
    private void refreshPlayerControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view is not cached, when no title was set,
                    // or when the title shows the no-track message.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getPosition();
                    String curTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        curTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(curTime);
                    int duration = audioService.getDuration();
                    String totTime = "0:00";
                    if (duration != -1) {
                        totTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totTime);
                    // Polling runs only while playing; progressUpdater reposts itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on the service's own playlist, though the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            // Seek to new position
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Update play/pause/stop buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // For another playlist or no service, the controls reset to an idle no-track
                // display with a steady time.
                seekBar.setEnabled(false); // Not the active playlist
                // Sets the idle display: zero progress, play button, 0:00 times and the no-track
                // title.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Start the SAVE playlist intent
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app938445.Audio535647.PlaylistManager.action.SAVE",
                null, this, Audio535647_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535647_playlist.json");
        // The manager saves whichever playlist is set as its current one, so this playlist is set
        // there before the SAVE intent.
        Audio535647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Blinking stops only after setCurrentTimeText has found the time view. The text is forced
     * visible so it never stays hidden.
     */
    private void stopBlinking() {
        if (blinkHandler != null) {
            if (blinkView != null) {
                blinkHandler.stop();
                // Ensure the time text is visible
                blinkView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // The view is looked up once and then reused; with no view the text is dropped.
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            // The text goes to the view that the blink timer toggles.
            blinkView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so it survives even when the title view
        // is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isNewBadHtml(String text) {
        boolean newBadHtml = false;
        // True only for a non-null text that differs from lastBadHtml; with lastBadHtml null, any
        // stream URI counts as new.
        if (text != null && !text.equals(lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * Shows stream info: the fetch references are dropped at once, and the dialog fields are
     * filled and shown on the UI thread through handler.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss the progress indicator
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Cleared first so the status lines below never append to an older track's
                    // info.
                    trackInfoShoutcast = "";
                    // MediaTrack.empty() is compared by identity. Only that instance falls back
                    // to the plain title.
                    if (info != null && info != MediaTrack.empty()) {
                        String break_text = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // getSongTitle must return a non-null text, since its length is read.
                        // Title "Radio" and song "Tune" give Radio, a blank line, then Tune.
                        String stream_name = info.getSongTitle();
                        if (stream_name.length() > 0) {
                            trackInfoTitle = trackInfoTitle + break_text + break_text + stream_name;
                        }
                        // A non-zero online value shows the online text; the lines after it give
                        // listeners, peak, maximum and bitrate, one per line.
                        String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += status + break_text +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + break_text +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + break_text +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + break_text +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Streams have no album, artist or year, so those sections are hidden.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    // The description comes from the item for both branches.
                    trackInfoDescription = item.description;

                    // Ensure the scroll view starts at the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Launch the dialog
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the dialog's scroll offset, so nothing of a previous track
     * remains.
     */
    void clearTrackInfo() {
        // Empty strings rather than null, so onPrepareDialog hides each section and shows the
        // no-title text.
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * The fields reach the info dialog's views in onPrepareDialog, which
     * showDialog(DIALOG_TRACK_INFO) runs each time; every caller shows it next.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    void dismissTrackInfoLoading() {
        // Only the references are dropped; the task is not cancelled and the progress dialog stays
        // until removeDialog runs.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }
}
