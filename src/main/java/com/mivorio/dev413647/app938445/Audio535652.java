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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener; refreshList passes `this` in all three roles when it builds the
 * TrackAdapter.
 */
public class Audio535652 extends MivorioActivity implements
        View.OnClickListener,
        TrackAdapter.TrackClickListener,
        TrackAdapter.TrackContextListener {
    /**
     * Created in onCreate; layoutManager also supplies the first fully visible row that
     * savePlaybackState stores and refreshList scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources need the playlist manager to expand them; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and survives
     * recreation through the saved state bundle.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs and also when the menu drops the
     * refresh action.
     */
    private MenuItem refreshItem;
    /**
     * progressWhenReady records that startRefreshIndicator ran before the menu existed, so
     * onCreateOptionsMenu starts the spinner later; needRefreshAction decides whether the menu
     * keeps the refresh item at all.
     */
    private boolean progressWhenReady, needRefreshAction;

    /**
     * The list shown by this screen; after onServiceConnected finds the service on the same
     * playlist, this field points at the service's own Playlist object, so changes to one are seen
     * by both.
     */
    private Playlist playlist = null;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
     * for null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private AudioServiceReceiver audioReceiver = null;
    /**
     * serviceBinding is set as soon as a bind is requested, so onStart does not bind twice while a
     * connection is pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private boolean retainingConfig = false;

    /**
     * Cached views looked up lazily by the setters; onStop clears trackTitleView and seekBar so
     * the next use looks them up again.
     */
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private CacheHelper cacheHelper;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; the receivers and
     * updateControls compare it with the no_track string to decide whether to overwrite the title,
     * and it is restored from the saved state bundle.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Handles the audio service's local broadcasts; every action is ignored unless the service
     * holds this screen's playlist, so another list's progress and state never show in these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState and NullPointerException when the extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // The seek bar is looked up again here because onStop clears the field; the
                    // title is blanked only when it does not already read no_track, so that
                    // message stays visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button at once and restarts the time at 0:00,
                    // before any position broadcast for the new track arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The blinker makes the current time label flash while paused; every other
                    // state calls stopBlinking, which also forces the label back to visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list is redrawn on every state change so its rows can reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar's maximum, which updateControls
                // sets from getDuration.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; a real text that arrives while the service
                // is stopped is blanked if the title currently shows something other than
                // no_track, matching what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles the playlist manager's results; unlike the audio receiver it is not gated on
     * isPlaylistActive, since it is what puts a new playlist in place.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; it is also true when the service has no
                // playlist yet.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the swap, so the loaded list takes
                // the user's current shuffle and repeat choice rather than whatever was stored
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio535652_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the adapter already sees the current index and
                    // player state that were copied from the service.
                    applyServicePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back right away, which also makes it the manager's current
                    // playlist again.
                    savePlaylist();
                    // Hands the new list to the service even when applyServicePlaylistState
                    // returned early because the service's list matched the old playlist but not
                    // the new one.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays; that
                // reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, without savePlaylist, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio535652_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServicePlaylistState(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist, so it never
                // keeps spinning after an expansion ends.
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name that PlaylistStatus does not define; a missing
                // extra is treated as no status.
                PlaylistStatus status = statusCode == null ? null : PlaylistStatus.valueOf(statusCode);
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion ends the spinner, since expansion is the
                        // operation that starts it.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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
            }
            else if ("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player's current
     * state, off the main thread; the activity field must be set before execute, as
     * cacheConnection does, and the list is redrawn only when a record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio535652 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Skips the redraw when onStop cancelled the task; the cast and unboxing rely on
            // doInBackground always returning a Boolean.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            // Without both a playlist and a bound cache service the task does nothing and reports
            // no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                // With the audio service bound, the first loop also marks the service's current
                // track; the second loop does only the file checks.
                if (activity.audioService != null) {
                    // isCurrent is only used together with isThisPlaylist, so the placeholder item
                    // used for another playlist never marks a row as current.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every track, so the cancel in onStop ends it
                    // between tracks rather than after the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String streamUri = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.hasItem(streamUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                            // A record flagged as downloaded loses the flag when storage is
                            // unavailable or its file no longer exists.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(streamUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadedOk = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (downloadedOk) {
                                    activity.cacheService.setDownloaded(streamUri, true);
                                }
                                else {
                                    activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued download starts only when policy allows downloads and the
                            // item is downloadable and not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                boolean used = isThisPlaylist && isCurrent;
                                if (!used) {
                                    activity.cacheService.setState(streamUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other service state its record is left as it
                        // is.
                        if (isThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setState(streamUri, activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(streamUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service is bound, so only the downloaded flags and DOWNLOADED
                    // states are checked against the files.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String streamUri = item.uri;
                        if (activity.cacheService.hasItem(streamUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(streamUri);
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(streamUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean downloadedOk = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (downloadedOk) {
                                    activity.cacheService.setDownloaded(streamUri, true);
                                }
                                else {
                                    activity.cacheService.setState(streamUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Filled by showTrackInfo and clearTrackInfo, saved and restored across recreation, and read
     * by onPrepareDialog to fill the info dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Holds the uri that isNewHtml treats as already seen; volatile makes a write on any thread
     * visible to readers on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up; while it is set, a lookup is pending, and onCreate
     * then loads the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or refreshList plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean pendingPlay;

    /**
     * Builds the share text for an item: the title followed by whichever of album, artist and year
     * are present in parentheses, then the uri for remote items, all wrapped in the listening_to
     * string. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     * Without a title the uri alone is used, or "" when that is empty too; a null item also yields
     * "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album    = audioItem.album;
                String artist   = audioItem.artist;
                String year     = audioItem.year;

                boolean hasAlbum  = album  != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(text);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    text = sb.toString();
                }

                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // An untitled item falls back to its uri; the remote-uri suffix above is not added
                // in this case, so the uri never appears twice.
                text = audioItem.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Display name resource id from AdSession, fetched once in onCreate and used for the fallback
     * share text.
     */
    int iconRes = -1;
    /**
     * The context group and list index of a sound request that is waiting on a permission, -1 when
     * none; the group constant doubles as the permission request code.
     */
    private int pendingPermission = -1;
    private int pendingTrack = -1;

    /**
     * Remembers the request, then either shows a rationale dialog, asks for the storage permission
     * with ringtoneType as the request code so onRequestPermissionsResult can finish it, or, when
     * already granted, sets the sound at once. Example: CONTEXT_GROUP_NOTIFICATION (2) maps to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private void checkStoragePermission(int ringtoneType, int listIndex) {
        pendingPermission = ringtoneType;
        pendingTrack = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermission holds the ringtoneType stored above,
                                        // so the result arrives with the group constant as its
                                        // request code.
                                        ActivityCompat.requestPermissions(Audio535652.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so a later permission result cannot act on it.
                                        pendingPermission = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                case CONTEXT_GROUP_RINGTONE:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete, so the pending values are cleared.
            pendingPermission = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The request code is the context group constant that checkStoragePermission used; the track
     * comes from pendingTrack, because the result carries no list index. An empty grantResults
     * array, as for an interrupted request, sets nothing, and the pending values are cleared for
     * every request code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case CONTEXT_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case CONTEXT_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermission = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its
     * maximum age; onCreate passes 0 while track info is pending and 86400000 ms, one day,
     * otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.action.LOAD", null,
                this, Audio535652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535652_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        // Issue the intent to save the playlist
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.action.SAVE", null,
                this, Audio535652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535652_playlist.json");
        // The intent carries only the file name, so the manager must be given the playlist through
        // this static setter before the save request is sent.
        Audio535652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; most
     * controls use it to decide whether to command the service or only move the local selection.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists;
     * it is false when no cache service is bound or the name is empty, and it runs on the
     * CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // When the service has no playlist, the new one is handed over without any index or state
        // changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Both receivers assign the field before calling, so this compares the service's
                // list with the new one; equal contents skip the index search, and a different
                // playlist leaves the service untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the new playlist's item at it
                    // is the one the service is actually playing. Otherwise the current item is
                    // looked up in the new playlist, first by item and then by uri. Example: the
                    // service is on index 4, but the new list has one track removed before it.
                    // indexOf then finds the track at 3.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When the track cannot be found, index stays -1 and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so savePlaybackState stores it and the rows
                // show it.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // From here the service plays from the new list object, starting from index 0 of its
            // start position.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group ids of the track context menu; each item's id is the list index. RINGTONE,
     * NOTIFICATION and ALARM also serve as permission request codes. onCreateTrackContextMenu adds
     * only TRACK_INFO, RINGTONE, NOTIFICATION, ALARM and SHARE; onContextItemSelected handles the
     * other groups too.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1,
                            CONTEXT_GROUP_NOTIFICATION = 2,
                            CONTEXT_GROUP_ALARM = 3,
                            CONTEXT_GROUP_SHARE = 4,
                            CONTEXT_GROUP_CACHE = 11,
                            CONTEXT_GROUP_CACHE_ONLY = 12,
                            CONTEXT_GROUP_CACHE_REMOVE = 13,
                            CONTEXT_GROUP_PLAY = 14,
                            CONTEXT_GROUP_STREAM = 15,
                            CONTEXT_GROUP_PAUSE = 16,
                            CONTEXT_GROUP_STOP = 17,
                            CONTEXT_GROUP_RESET_POSITION = 18,
                            CONTEXT_GROUP_CACHE_DELETE = 19,
                            CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * Each flag gates one context menu entry and its handler; shareMenuEnabled decides whether the
     * toolbar share action is shown or removed.
     */
    private boolean ringtoneEnabled     = true,
                    notificationEnabled = true,
                    alarmEnabled        = true,
                    shareEnabled        = true,
                    shareMenuEnabled    = true;

    /**
     * Settings.System.canWrite exists only from API 23, and below that the write settings
     * permission needs no runtime approval, so true is returned.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE hides the
        // ringtone entry and makes setAsSound refuse a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The write settings permission has no runtime dialog, so after confirmation the user is sent
     * to the system settings screen with request code 50, and onActivityResult picks the request
     * back up.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int listIndex) {
        pendingPermission = ringtoneType;
        pendingTrack = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return the permission is checked again, since the result code does not say whether
        // the user allowed it; if allowed, the stored request continues to the storage permission
        // check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrack != -1) {
                    checkStoragePermission(pendingPermission, pendingTrack);
                }
            }
            else {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connection the cache service gets its shared cache file, merges this screen's own cache
     * file into it, and only then starts a fresh CacheSyncTask, so the sync runs after both steps.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).reference.get();
            cacheConnected = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio535652_cache.dat");

            // A new task is created for each connection, because an AsyncTask can execute only
            // once; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio535652.this;
            cacheTask.execute();
        }

        // Android calls this only when the connection is lost, not on unbindService, so onStop
        // clears the same fields itself.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * On connection the controls are brought up to date, the paused blink restarts, and the two
     * playlists are reconciled before any pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).reference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this screen's list without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track takes priority over pendingPlay; both are cleared so they
                // fire only once, and here playback starts whatever state the service is in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay) {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the bound flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set from bindService's result in onStart and again on connection; it keeps onStart from
     * binding twice and tells onStop whether to unbind.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;

    /**
     * Created in onCreate; onStart registers the receivers with it and onStop unregisters them, so
     * only in-app local broadcasts arrive.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Applies the mode to the service, to this playlist and to the indicator, then stores it under
     * REPEAT_MODE so getRepeatMode returns it from then on; commit writes synchronously, and an
     * empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Preferences are the source of truth, with OFF when the key is missing; valueOf throws on a
     * stored name the enum does not define, and the playlist and service are consulted only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String preference = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(preference);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The last setColorFilter call decides the tint: OFF ends up inactiveColor, ONE_TRACK and
     * ALL_TRACKS end up activeColor. ONE_TRACK also switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this list first; the service's list is shuffled as well only if its order now
     * differs from this one. When onServiceConnected adopted the service's object both fields are
     * the same list, so hasSameOrder holds and it is shuffled once, not twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, which getShuffleMode and
                // onPrepareOptionsMenu read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String preference = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(preference);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE is tinted activeColor and SEQUENTIAL inactiveColor; only SEQUENTIAL resets
            // the icon.
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the previous text instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private preferences that savePlaybackState uses.
        return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Each tick shows or hides the current time label and flips blinkVisible, so the label
     * alternates while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Besides stopping the timer, the label is forced visible so a stop during the hidden phase
     * never leaves it blank; nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the position once a second while playing and reschedules itself on the seek bar; it
     * stops when the service is gone, the seek bar is null or playback is no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekTime = audioService.getPosition();
                // getPosition returns -1 when there is no position; that is passed to the seek
                // bar, which clamps progress to its range, and the label shows 0:00.
                if (seekTime != -1) {
                    seekBar.setProgress(seekTime);
                    setCurrentTime(TimeFormatter.format(seekTime));
                }
                else {
                    seekBar.setProgress(seekTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Both start equal; applyThemeColors replaces them once the theme, and later the toolbar
     * swatch, are known.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;

    /**
     * A white primary means no usable color was given, so activeColor comes from the toolbar
     * theme's primary color; any other color is used directly. inactiveColor is the theme's
     * secondary color derived from activeColor, and it tints the shuffle and repeat indicators
     * while the buttons and labels take activeColor.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == Color.WHITE) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeRes));
            }
        }
        else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeRes), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its label for the error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for without telephony; otherwise
     * SetRingtoneService does the work, whose answer comes back to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // A position of -1, as when pendingTrack was already cleared, fails isValidIndex and
            // ends in the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the list's current index, then hands the list to the service and sends a play intent
     * with the position; without an adapter item or a bound service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updateControls treat the title as unset and replace it with
            // the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // When no service is bound yet, the same play intent is used for binding, and
                // onServiceConnected refreshes the controls.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this screen's list; exactly one of the two
        // buttons is visible in every case.
        boolean isServicePlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands the manager a playlist built from the expander's id, modes and owner class, then asks
     * it to expand the resource arrays into it and save the result to the JSON file; the reply
     * arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio535652_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio535652/playlist_938445_413647_535652";
        expander.source = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio535652_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535652_track_files);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535652_track_titles);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535652_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535652_track_types);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535652_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshIndicator();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored, so a click on a row that is no longer bound to a
        // position does nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the list index and its group the action, which onContextItemSelected
     * reads back; an item that cannot be read gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is not found, so later comparisons and the
        // saved state still see the text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called on every pause, so the scroll position and player state are stored even if the
        // process is later killed.
        savePlaybackState();
        retainingConfig = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // getPreferences is private to this activity; refreshList reads listIndex back from
            // it.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Builds the adapter on first use or swaps the playlist into the existing one, restores the
     * saved scroll row, then handles pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackAdapter adapter = new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio535652);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped or paused on another list, so
                // it never interrupts playback or restarts a paused track of this list; the
                // pending values are cleared in every case.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlay = false;
            }
            else if (pendingPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingPlay = false;
            }
        }
    }

    /**
     * Looks the seek bar up on every call. With this screen's list active it enables the bar and,
     * once the service is prepared, sets the maximum to the duration, the title, both times and
     * the polling; otherwise it resets every control to the no-track state and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was reset or it reads no_track, so
                    // an error message shown by the receiver is not overwritten.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString = "0:00";
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        timeString = TimeFormatter.format(seekTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int trackTime = audioService.getDuration();
                    timeString = trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00";
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling of progressUpdater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this list,
                        // since it may have switched playlists after the listener was set; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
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
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        // False for null or for the uri stored in lastBadHtml, so a live stream already known to
        // have no status page is not queried again.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The same listener serves Yes and No and tells them apart by `which`; the cancel listener
     * covers back and outside taps, which send no button click.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        //set up dialog
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
        .show();
    }

    private void startRefreshIndicator() {
        // Before the menu exists there is no item to spin, so the request is remembered and
        // onCreateOptionsMenu starts the spinner.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // The flag is cleared too, so a later menu creation does not start the spinner again.
        progressWhenReady = false;
    }

    /**
     * The running metadata lookup; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Rotation of the default display at creation time.
     */
    private int lastRotation = -1;
    private CacheSyncTask cacheTask;

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads the autoplay
     * extra on a fresh start only, then obtains the playlist: when the manager is idle, an
     * expandable list is loaded and a plain one is built from resources and shown at once; while
     * the manager is busy, its broadcast will supply the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio535652_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its layout file.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconRes == -1) {
            iconRes = AdSession.getDisplayNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh start reads the autoplay extra, so recreation after a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlay = false;

        if (!Audio535652_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535652_track_types, R.array.Audio535652_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or shown track info forces a fresh load with maximum age 0; otherwise
                // a saved list up to one day old is accepted.
                loadPlaylist(showingTrackInfo || trackInfoItem != null ? 0 : 86400000);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio535652/playlist_938445_413647_535652";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio535652_track_files,
                        R.array.Audio535652_track_titles,
                        R.array.Audio535652_track_descriptions,
                        R.array.Audio535652_track_types);
                trackExpander.source = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // After recreation the saved flags are kept; only a fresh start recomputes them,
                // and an expansion already underway shows the spinner.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535652_track_types, R.array.Audio535652_track_files);
            }
            if (Audio535652_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(Color.WHITE);
    }

    /**
     * The share action is pinned to the toolbar when enabled; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Every item added by onCreateTrackContextMenu carries its list index as its id, so -1
        // marks an item from elsewhere, which the base class handles.
        int listIndex = menuItem.getItemId();

        if (listIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Download, then play: the cache service receives a pending play intent to fire when
            // the download ends, which also carries a pending load intent for this screen's saved
            // playlist; live streams and non-downloadable items are skipped.
            case CONTEXT_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestIdGenerator.next(). Two PendingIntents for the same action and
                            // component that differ only in extras and share a request code would
                            // be treated as one, and the older extras would be reused.
                            int requestId = RequestIdGenerator.next();
                            // A local copy of the field, so the extras below are read from one
                            // playlist object.
                            Playlist playlist = this.playlist;
                            String trackTitle = item.title;
                            Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", listIndex);
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio535652_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio535652_PlaylistManager.createLoadIntent(this,
                                    "Audio535652_playlist.json");
                            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestIdGenerator.next(),
                                            loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                    intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested by starting the service with AUTOPLAY and the
                                // pending play intent.
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Download only: same checks as above, without a play intent and with AUTOPLAY false.
            case CONTEXT_GROUP_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                return true;
            case CONTEXT_GROUP_CACHE_REMOVE:
                // Cancelling needs a bound cache service; without one nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case CONTEXT_GROUP_CACHE_DELETE:
                // Deletion works with or without a bound cache service, falling back to a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(listIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            // Remove the cache file
                            Intent serviceIntent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case CONTEXT_GROUP_PLAY:
            // Play and stream both go through playTrack.
            case CONTEXT_GROUP_STREAM:
                playTrack(listIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_GROUP_RESET_POSITION:
                // Stores 0 for the track's uri in the cache service, and when the row is the
                // service's current track also seeks to 0; with neither the service match nor a
                // cache service nothing changes and the list is not redrawn.
                boolean needsReload = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(listIndex), 0);
                        }
                        needsReload = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(listIndex), 0);
                        needsReload = true;
                    }
                }
                if (needsReload) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // The write settings permission comes first, and checkStoragePermission runs
                    // only once it is granted, now or in onActivityResult.
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_GROUP_RINGTONE, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, listIndex);
                    }
                }
                return true;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_GROUP_NOTIFICATION, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, listIndex);
                    }
                }
                return true;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_GROUP_ALARM, listIndex);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, listIndex);
                    }
                }
                return true;
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog lets onPrepareDialog start the lookup
                        // for it.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case CONTEXT_GROUP_SHARE:
                // Shares the row's item as plain text; a missing playlist or item shows the
                // matching error toast instead.
                if (shareEnabled) {
                    int resId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(listIndex);
                        if (currentAudioItem != null) {
                            String nowPlaying = buildNowPlayingText(currentAudioItem);
                            // An empty text falls back to listening_to with the app's display
                            // name.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AdSession.getDisplayName(this, iconRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        resId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel stops the lookup and removes the dialog, so the next
        // showDialog builds a new one; the info dialog's view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated only when the dialog is created; onPrepareDialog fills it on each
                // showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel clear the flag, so the dialog is not filled or
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                )
                        .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Cancels a lookup still running, so its result is not delivered to a destroyed activity;
        // unbinding was already done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Share builds text from the service when it is prepared, adding the uri for remote items,
     * otherwise from the playlist's current item, and falls back to the app display name when the
     * result is empty. Repeat and shuffle items go through the same setters as the control
     * buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null &&
                            currentAudioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AdSession.getDisplayName(this, iconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode:
                // The parent items only open their submenus.
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode:
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled stays false for both shuffle choices, so the base class also receives
                // the item after the mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                // The list scrolls to the current track; without one, the no_current_track toast
                // shows.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    // layoutManager is created in onCreate, before any menu item can be chosen.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // Save the current playback state
                savePlaybackState();

                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            // Items not handled here go to the base class; its result is returned when true.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine    = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine    = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine    = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine    = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's views are laid out,
                            // when the description's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams get a status page lookup unless their uri is already known to have
                // none, in which case the dialog opens at once with only the item's own fields.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        // Audio535652_StatusListener keeps the uri in lastBadHtml when its server has no
                        // status page.
                        ShoutcastMetadataTask loader = new ShoutcastMetadataTask(new Audio535652_StatusListener(this, audioItem));
                        infoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, MediaTrack.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    // Other items get a tag lookup, from the asset file for bundled tracks and
                    // from the uri for everything else.
                    AudioInfoListener callback = new Audio535652_TagsListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        // An asset
                        LocalMetadataTask assetTask = new LocalMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            // Get an AssetFileDescriptor
                            String assetName = audioItem.uri;
                            // Assets live under the playlist's folder when it has one; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(assetName);

                            // Queue the task
                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        }
                        catch (IOException e) {
                            // The dialog removal is posted rather than done here, because this
                            // code is still inside onPrepareDialog for that same dialog. The info
                            // dialog then shows the item's own title and description.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio535652_ItemInfoShower(this, audioItem));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // No pending item, as after the progress dialog was cancelled, so a failure notice
                // is posted instead of a lookup.
                if (handler != null) {
                    handler.post(new Audio535652_FailureNotice(this));
                }
            }
        }
    }

    /**
     * Posted to the main handler so the work runs after the current dialog callback and on the
     * main thread; it removes the progress dialog, fills the fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final MediaTrack info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // Without status data the title is the item's own and the status section is
                    // left empty, which hides it.
                    if (info == null || info == MediaTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // A song title is appended after a blank line: item "Radio" playing "Tune"
                        // gives "Radio", two line separators, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + nl + nl + info.getSongTitle() : item.title;
                        // Online status, current and unique listeners, peak, maximum and bitrate
                        // are each placed on their own line.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners,
                                    info.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate,
                                    info.bitrate);
                    }

                    // Album, artist and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts at the top of the description, and the flag lets it
                    // survive recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the scroll offset, so nothing of an earlier track stays.
     */
    void clearTrackInfo() {
        // Chained assignment sets all four fields to the same empty string.
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * onPrepareDialog fills the info dialog's views from the fields whenever it is shown, and every
     * caller shows it next, so there is nothing to do here.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    void dismissTrackInfoLoading() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Marks the submenu entries that match the stored modes each time the menu opens, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected, so a mode without a case still checks a valid entry.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an expandable list is refreshed from the manager's
        // last status: EXPANDED triggers a new expansion and SAVED a load with one-day maximum
        // age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            // Check to see if we want to expand the playlist
            PlaylistStatus playlistStatus = Audio535652_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Find the player type to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed; bindService does not pass
        // the intent to the service's onStartCommand.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            // Set from bindService's result, so a failed bind leaves it false and onStop does not
            // try to unbind.
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when not already registered, and onStop
        // unregisters and clears it, so they stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date before the service connection, which calls updateControls
        // again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not busy, so a running save or expansion
        // is not overwritten.
        if (playlistExpandable) {
            // Save the new playlist state
            if (!Audio535652_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Stop the cache sync task
        if (cacheTask != null) {
            // Cancelling lets the sync loop stop at its next isCancelled check, and onPostExecute
            // then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included because a bind that has not connected yet still has to be
        // unbound.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheService = null;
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

        // Clearing the views makes the setters and updateControls look them up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves everything onCreate restores under the same keys; the info dialog's scroll offset is
     * read from the live view only while it is showing, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle customState) {
        super.onSaveInstanceState(customState);
        if (trackInfoItem != null) {
            customState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        customState.putString("LastBad7Html", lastBadHtml);
        customState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                customState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        customState.putString("TrackInfoTitle", trackInfoTitle);
        customState.putString("TrackInfoAlbum", trackInfoAlbum);
        customState.putString("TrackInfoArtist", trackInfoArtist);
        customState.putString("TrackInfoYear", trackInfoYear);
        customState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        customState.putString("TrackInfoDescription", trackInfoDescription);
        customState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        customState.putBoolean("NeedRefreshAction", needRefreshAction);
        customState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        customState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int color) {
        // A white background is treated as no usable color and leaves the controls bar as it is;
        // the swatch's text color still goes to applyThemeColors.
        if (background != Color.WHITE) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this list to the service and plays its current index, so it takes
                // over playback even from another playlist.
                case R.id.play:
                    // Start the audio service
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // On the service's list, previous and next are commands to the service;
                    // otherwise they only move this list's selection and redraw it.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes, reading the current one
                    // from preferences.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
}
