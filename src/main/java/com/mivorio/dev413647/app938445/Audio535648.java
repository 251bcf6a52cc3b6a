/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * either built straight from resource arrays in onCreate or, when it is expandable, loaded or
 * expanded by the Audio535648_PlaylistManager service, which hands it back through its static
 * current playlist and a local broadcast that PlaylistManagerReceiver applies.
 * AudioServiceReceiver keeps the seek bar, times, title and play/pause buttons in step with
 * service broadcasts, but only while the service is playing this activity's playlist. Shuffle and
 * repeat choices are stored in shared preferences and pushed into both the activity's playlist and
 * the service's playlist. Row context menus carry an action in the group id and the row in the
 * item id, which lead to ringtone setting behind a two-stage permission flow, sharing, downloads
 * and a track info dialog.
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
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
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
 * Serves as its own click listener for the control buttons and as the TrackAdapter's row click and
 * context menu listener, so every user action on the screen lands in a method of this class.
 */
public class Audio535648 extends MivorioActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it or starts its work every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * clear of 1 to 3, which are the request codes used for the storage permission request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Under this key the item whose track info was being fetched is saved; finding it on restore
     * tells onCreate that a lookup was in progress.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keeps lastBadHtml across recreation, so a live stream uri already known to have no status
     * page is not queried again.
     */
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saves refreshSpinning, so a refresh spinner that was requested before the menu existed still
     * starts after a rotation.
     */
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Saves needsRefresh, which decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Intent extra holding the index of a track to start playing on arrival; onCreate reads it
     * only on a fresh start, so recreating the activity does not start the track again.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * File name handed to the playlist manager for every load, expand and save request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio535648_playlist.json";
    /**
     * Shared preferences file for the shuffle and repeat modes; it differs from getPreferences,
     * which this activity uses for the list position and player state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev413647.app938445.AudioActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Cache file name set on the cache service as soon as it connects, before the other cache file
     * is merged in.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it
     * set, so code that uses it checks for null but does not check serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver playbackReceiver;
    /**
     * True once bindService for the cache service succeeds in onStart, and again when it connects;
     * onStop unbinds only while this is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that brings cache entries in line with the files on disk; it is started on
     * each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSync;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads
     * it to start the lookup, and it is saved in the bundle while set.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo and dismissTrackInfoLoading clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream that has no status page; isNewHtml compares against it so such a stream
     * skips the network lookup. Being volatile, a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource playlist needs expanding through the playlist manager; it picks the
     * load path in onCreate and gates the work done in onRestart and onStop.
     */
    private boolean expandable;
    /**
     * When true, track 0 is played once the service and the playlist are both ready;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for while no refresh menu item existed yet;
     * onCreateOptionsMenu then starts it and clears it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action belongs in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks AdSession for the id; it is later used to build the fallback share
     * text.
     */
    int displayNameId = -1;
    /**
     * Ringtone type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the row it
     * is for; -1 in either field means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint colours only; applyThemeColor replaces both before the indicators are drawn
     * with them.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set when the player service connects; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending,
     * and onStop still unbinds a bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share action; onContextItemSelected checks the
     * same switches again before it acts.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Phase of the current-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the UI thread's looper; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent, or -1; it is used once by onServiceConnected or
     * refreshList, whichever finds both the service and the playlist ready, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service; on connect it syncs the UI, playlist, pending autoplay and
     * the mode indicators, in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, which is possible because the
            // service runs in the same process.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Refreshes the controls from the service's state before the playlists are reconciled,
            // so the seek bar and title show what is already playing.
            updateUi();

            // If the current playlist is playing and paused, start the blink timer
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An idle service with no playlist is given this activity's playlist without autoplay.
            // If the service already holds the same playlist, its instance is adopted so that both
            // sides share one object with one current index and shuffle order, and the adapter is
            // pointed at it. Any other service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index from the intent takes precedence over autoPlayFirst;
                // both are cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from the stored modes, which by now may already have been
            // copied into the service's playlist.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Connection to the cache service; once bound it fixes the cache file, merges the
     * activity-named file in, and starts a CacheSyncTask against this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            // The cache file is set before the merge so that the merged entries go into it.
            cacheService.setCacheFile(CACHE_FILENAME);
            cacheService.mergeCache("Audio535648_cache.dat");

            // The task reads the playlist and both services from the activity field, so that field
            // must be set before execute.
            cacheSync = new CacheSyncTask();
            cacheSync.activity = Audio535648.this;
            cacheSync.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared here; onStop clears it when it unbinds.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the "listening to" text for a track: the title, then any artist, album and year in
     * parentheses joined by commas, then the uri for remote items. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". An item without a title gives
     * only its uri, or "" if the uri is empty too, and a null item gives "". The result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText;
        if (currentItem == null) {
            nowPlayingText = "";
        } else {
            nowPlayingText = currentItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // If we have any of the artist, album, or year, add
                // them to the "now playing" text
                if (hasArtist || hasAlbum || hasYear) {
                    // The parentheses are added only when at least one of the three parts is
                    // present, so a bare title stays free of empty "()".
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // A remote item also carries its uri, separated by one space from whatever text
                // came before it.
                if (currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                // With no title, the artist, album and year are ignored and only the uri is shown.
                final String uri = currentItem.uri;
                nowPlayingText = (uri != null && uri.length() > 0) ? currentItem.uri : "";
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets track trackIndex as ringtone (1), notification (2) or alarm (3) when external storage
     * may be written to; otherwise it asks for that permission. The pending type and track are
     * stored first so that the dialog and permission callbacks can finish the job, and they are
     * reset once it is done here directly. A type outside 1 to 3 does nothing but still clears the
     * pending state.
     */
    private void setRingtoneIfPermitted(final int type, int trackIndex) {
        pendingRequest = type;
        pendingTrack = trackIndex;

        // Setting the sound needs write access to external storage on top of the write-settings
        // access that callers check before calling this.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingTrack = -1;
        } else {
            // We don't have permission to write to the external storage, which setting
            // the selected track as a ringtone needs.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need access to the external storage before asking again.
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type is used as the permission request code, here
                                // and in the direct request below, so onRequestPermissionsResult
                                // can tell from the code alone which sound to set for
                                // pendingTrack.
                                ActivityCompat.requestPermissions(Audio535648.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog without a button drops the pending request, the
                // same as answering no.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Ask the system for access, which lets the user decide whether we should get it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Each tick flips the current time between visible and hidden, so a paused track's time
     * blinks; the first tick after blinkVisible starts false hides it. stopBlink makes the time
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager service to load the stored playlist; the manager receives
     * maximumAgeMillis as the allowed age of the stored file. onCreate passes 86400000 (24 × 60 ×
     * 60 × 1000, one day), or 0 when track info is showing or being fetched.
     * PlaylistManagerReceiver handles the broadcasts that answer this request.
     */
    private void loadPlaylist(long maximumAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.LOAD", null, this, Audio535648_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);

        startService(intent);
    }

    /**
     * Shows the track info dialog for an item, given metadata fetched for it. The lookup fields
     * are cleared at once, and the dialog work is posted to the UI handler because metadata tasks
     * and their listeners may call this from elsewhere; the dialog is shown only after the
     * progress dialog has been removed.
     */
    void showTrackInfo(final AudioItem item, MediaTrack track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            final MediaTrack fTrack = track;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog, rather than dismissing it, makes the next
                    // showDialog build a new one and run onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackAttributes;
                    final String eol = System.getProperty("line.separator");
                    // An absent track and the shared empty track, compared by identity, both lead
                    // to a title-only dialog with no stream attributes.
                    if (fTrack == null || fTrack == MediaTrack.empty()) {
                        trackInfoTitle = item.title;
                        trackAttributes = "";
                    } else {
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song, for example "Radio" + eol + eol + "Tune".
                        String trackName = fTrack.getSongTitle();
                        if (trackName.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackName;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream attributes are five lines: online state, current and unique
                        // listeners, peak listeners, the listener limit and the bit rate.
                        final String onlineText = getString(fTrack.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListenersText = getString(R.string.metadata_current_listeners, fTrack.currentListeners, fTrack.uniqueListeners);
                        final String peakListenersText = getString(R.string.metadata_peak_listeners, fTrack.peakListeners);
                        final String maxListenersText = getString(R.string.metadata_max_listeners, fTrack.maxListeners);
                        final String bitRateText = getString(R.string.metadata_bitrate, fTrack.bitrate);
                        trackAttributes = onlineText + eol + currentListenersText + eol + peakListenersText + eol + maxListenersText + eol + bitRateText;
                    }

                    // Artist, album and year are blanked because this path has none of them, so
                    // onPrepareDialog hides those sections.
                    trackInfoShoutcast = trackAttributes;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above and puts them into the views; the
                    // scroll offset has been reset to 0 so a new dialog opens at the top.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the track info fields and the dialog's scroll offset before a helper fills them.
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
     * Nothing to do here: onPrepareDialog puts the fields into the info dialog's views, and every
     * caller shows the dialog next.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * Ends the pending lookup, as showTrackInfo does.
     */
    void dismissTrackInfoLoading() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the accent colour and SHUFFLE tints it in the primary
     * colour; the accent tint therefore marks shuffle as off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * redraws the indicator, stores the mode and shows the message if there is one. The options
     * menu passes null, so that path shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            // The activity's playlist is shuffled first; if the service shares the same instance,
            // the hasSameOrder check below finds the same order and the list is not shuffled a
            // second time.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // If there is no current playlist or the service's playlist
                // isn't in the same order, shuffle the service's playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // A separate service playlist is shuffled on its own only when its order
                    // differs from the activity's, so two lists that were already in step are not
                    // pulled apart.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode or
                // onPrepareOptionsMenu reads it back.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Picks the repeat icon and tint: ONE_TRACK uses the repeat-one icon in the primary colour,
     * ALL_TRACKS uses the plain icon in the primary colour, and OFF uses the plain icon in the
     * accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service, if it is bound, and to the activity's playlist, then
     * redraws the indicator and stores the mode for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Yes and No share one listener, which tells them apart by the button id; the cancel listener
     * covers the back key and taps outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.yes, listener);
        dialog.setNegativeButton(android.R.string.no, listener);
        dialog.setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist; otherwise
     * play shows. Exactly one of the two is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks that a cached file for the given name exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service, since the file path comes from it; a null or empty name
        // counts as not available.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text on screen instead
     * of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last one found to have no
     * status page.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks, in a yes/no dialog, to open the system screen where the user lets this app change
     * system settings. Yes starts that screen for a result, and onActivityResult continues with
     * the storage check; no or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequest = type;
        pendingTrack = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives a freshly loaded playlist to the service. When the service already plays the same
        // playlist, the loaded copy's current index is moved to the track the service is really
        // playing. The callers in this class pass the same object they have just stored in
        // playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the loaded one is handed over without any index fix-up.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist already equals the activity's in content, the index
                // and identity checks are skipped and the player state is copied straight away.
                if (!servicePlaylist.contentEquals(playlist)) {
                    // Leave the service alone unless its playlist matches the loaded one
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // For example, if the service reports index 3 but the loaded list has another
                    // item at 3 and the playing item sits at 5, the lookup yields 5 and the loaded
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the loaded list's item at that
                    // index is really the one playing. Otherwise the playing item is looked up in the loaded list,
                    // first as an item and then by uri alone. A missing current item gives -1.
                    if (!loadedPlaylist.isValidIndex(index) || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the location of service's current item in the loaded playlist
                        final AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            index = loadedPlaylist.indexOf(serviceCurrent);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list still reports the same playing or
                // paused state once it replaces the service's list.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Tints the controls. The argument -1 means the primary colour comes from the toolbar theme,
     * and if that theme attribute is unset the previous primary colour stays. The accent is the
     * theme's secondary colour for that primary, or the primary itself when there is no theme.
     * Play, pause, previous, next, the title and both times use the primary colour; the shuffle
     * and repeat indicators use the accent.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            Context context = this;
            int themeId = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemeStyle(context, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The accent is derived after the primary is settled, because getSecondaryColor takes the
        // primary as input.
        int accentColor = this.primaryColor;
        Context context = this;
        int themeId = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemeStyle(context, themeId);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, this.primaryColor);
        }
        this.accentColor = accentColor;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the track is not a live stream and, for a ringtone, that the device has a phone.
     * The first failing check shows a toast and stops. Otherwise SetRingtoneService is started
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes trackIndex current in the activity's playlist, hands that playlist to the service
     * without autoplay, and starts the service's play action for the index. The item is read
     * through the adapter, so recyclerView must already be set up; without an item or a service
     * nothing is sent.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play request goes through startService, so the service receives the track index
            // as an intent extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forget the title view so it is looked up again on the next update.
            titleView = null;

            // If the connection is not up yet, binding with the same intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException. The callers in this class pass only the three RingtoneManager
     * types.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the bundle and
     * compared against the no_track string elsewhere.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it afterwards. The manager gets a playlist carrying the same id as the one built in onCreate
     * and the current modes, set as its static current playlist. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535648_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio535648/playlist_938445_413647_535648";
        expander.source = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio535648_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535648_track_files);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535648_track_titles);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535648_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535648_track_types);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Because the manager is told to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and scrolls to the position savePrefs stored. The adapter is
     * created on the first call and only repointed later. When the service is bound, a pending
     * autoplay is handled here; without a service it is left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535648));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as stopped, or paused on another playlist; a paused track from this same
                // playlist is left paused rather than restarted.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing queued to autoplay the method stops here, leaving autoPlayFirst
                // false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf throws
     * for a stored name the enum lacks. Without preferences it falls back to the playlist's mode,
     * then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, with SEQUENTIAL as the default and the same fallback
     * order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back there. The playlist's player state and current index are stored alongside it
     * when a playlist exists.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Below API 23 (M) there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager is treated as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, the spinner layout becomes its action view and the deferred
     * flag is cleared. Without it, the flag records the request so onCreateOptionsMenu can start
     * the spinner later, and the flag survives recreation through the bundle.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Rebuilds the control area from the service. When the service plays this playlist, the seek
     * bar is enabled and, once prepared, gets the duration, position and times. Otherwise the bar,
     * times, buttons and title are reset to the no-track state, the blink stops and the rows are
     * redrawn.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when none is shown yet or the
                    // no_track text is shown, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates; progressRunnable keeps
                        // posting itself while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag moves playback only when the service plays this playlist, but
                            // the time label follows the drag either way.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static current playlist and asks it to
     * write PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.action.SAVE", null, this, Audio535648_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio535648_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current time view has been looked up; otherwise it stops the timer
     * and forces the time visible so a blink cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and the current time to the service's position and posts itself again
     * after 1000 ms while the service is playing, so the updates stop by themselves when playback
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ring-tone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded or expanded playlists replace the activity's
     * playlist, a missing stored playlist starts an expansion, and an error status stops the
     * spinner when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the playlist has been loaded
            if ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we're playing this playlist
                boolean wasPlaylistActive = true;
                // This is worked out before playlist is replaced, because afterwards the
                // comparison would be against the new instance. A bound service with no playlist
                // counts as active, so it is given the loaded list below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaylistActive = false;
                }

                // Get saved repeat and playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio535648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist as our current playlist,
                    // with our saved modes
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called with the new playlist already stored in playlist, so the service's
                    // current track is found again in the loaded order before the list is shown.
                    syncServicePlaylist(playlist);

                    // Show the playlist
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded playlist
                    savePlaylist();

                    // If we were playing this playlist
                    if (wasPlaylistActive) {
                        // audioService cannot be null here, since wasPlaylistActive is false
                        // whenever the service is missing.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the ui
                    updateUi();
                    // Once the UI is redrawn, a paused track of this playlist starts the blink
                    // again.
                    if (audioService != null) {
                        // If we're playing the current playlist and it's paused
                        if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            // If the playlist couldn't be loaded because it doesn't exist
            else if ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start creating the playlist
                expandPlaylist();
            }

            // If the playlist was expanded
            else if ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If we're playing this playlist
                boolean wasPlaylistActive = true;
                // Same test as for a loaded playlist; the expanded result is applied the same way
                // but without saving it, because the expand request already asked the manager to
                // save.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    wasPlaylistActive = false;
                }

                // Get saved repeat and playlist modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio535648_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist as our current playlist,
                    // with our saved modes
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the playlist
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If we were playing this playlist
                    if (wasPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager hands back no playlist.
                stopRefreshAnimation();
            }

            // If the playlist was saved
            else if ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            // If there was a playlist manager error
            else if ("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws for any
                    // other string; only an expanding error has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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
     * Follows the player service's broadcasts for state, position, now-playing text and errors,
     * but ignores all of them unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the current playlist isn't playing, we don't care what's
            // happening to the player
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // If the audio player's state has changed
            else if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState; valueOf throws for a missing or unknown
                // name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing takes the new title from the service, shows pause, stops any blink
                    // and resets the bar and time to zero before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing runs the full updateUi, which also sets the duration and starts the
                    // progress updates.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Stopped looks the seek bar up if needed, resets it, and clears the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row that shows the playing
                // state stays in step.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // If the player's position has changed
            else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only after the seek bar has been found by updateUi or a
                // Stopped broadcast.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // If the now playing text has changed
            else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, incoming text is replaced by "" so a stopped player does not show a new
                // title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            // If the playing track changed
            else if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // If there was a player error
            else if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line, where the next state or text broadcast
                // replaces them.
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Negative row numbers are ignored; any other row is played at once.
     */
    @Override
    public final void onTrackClick(int trackNumber) {
        if (trackNumber < 0) {
            return;
        }

        playTrack(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, with the row index as every item id and the action as the group
     * id, which onContextItemSelected decodes. Invalid rows get no menu items.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // The info entry needs a real item, so a missing item gets only the generic header.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for an existing item; group 6 leads to
            // DIALOG_GETTING_TRACK_INFO.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone, matching the check in
        // setRingtone.
        if (showRingtoneOption) {
            if (hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535648_activity_title);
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
     * Delegates to the shared static checker with the "material" key.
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
     * After the write-settings screen, a granted permission continues the pending ringtone request
     * through the storage permission check, and a refusal drops it. Every request code then goes
     * on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // The user gave us permission to write settings, so check the
                    // external storage permission next and then set the ringtone.
                    if (pendingRequest != -1 && pendingTrack != -1) {
                        setRingtoneIfPermitted(pendingRequest, pendingTrack);
                    }
                } else {
                    // The user denied us permission to write settings, which means we can't
                    // set the ringtone, notification sound, or alarm sound.
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this playlist; otherwise they just move the
     * activity's own playlist cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is given this playlist before playing, so pressing play
                        // switches the service to it even if it was playing another list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist, track 0 is requested.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    boolean playlistMatches = isPlayingCurrentPlaylist();
                    if (playlistMatches) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    boolean playlistMatches = isPlayingCurrentPlaylist();
                    if (playlistMatches) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, as read back from the
                // stored mode.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                case R.id.indicator_repeat:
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Decodes a row context action: the item id is the row and the group id is the action. Groups
     * 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13 cancels
     * a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
     * Unknown groups and id -1 go to the superclass; the other groups are consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            boolean logEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // Write-settings access is checked first; the storage permission is asked
                        // for afterwards, inside setRingtoneIfPermitted or after the settings
                        // screen returns.
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneIfPermitted(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text is the row's now-playing text, with a fallback
                                // built from the display name when that text is empty.
                                String trackTitle = buildNowPlayingText(trackItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AdSession.getDisplayName(this, displayNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stop (17) and pause (16) act only when the row is the service's current track in
                // this playlist; on other rows they do nothing.
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Queues a download of a downloadable, non-live track, calling the bound cache
                // service directly or starting the service with a DOWNLOAD intent when it is not
                // bound.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Downloads a track and has it played when the download completes. The cache
                // service receives a PendingIntent for the player's play action that carries the
                // row, the playlist id, the manager's action prefix, the title if any, and a
                // PendingIntent to load PLAYLIST_FILENAME.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestIdGenerator, because PendingIntents that differ only in
                            // extras match an existing one and would reuse its extras.
                            int requestCode = RequestIdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", playlist.id);
                            }

                            String prefix = Audio535648_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", title);
                            }
                            // The play intent also carries the playlist id, the action prefix and a
                            // PendingIntent that loads PLAYLIST_FILENAME. That way the play
                            // request names its playlist and how to load it.
                            Intent loadIntent = Audio535648_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Without a PendingIntent the user is told and the item is
                                // consumed without logging.
                                return true;
                            }
                        }
                    }
                    break;

                // Rewinds a row: the current track of this playlist is sought to 0, and the cached
                // value for the row's uri is set to 0 whenever the cache service is bound. The
                // rows are redrawn only when something changed.
                case 18:
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String sourcePath = playlist.getUri(position);
                                cacheService.setItemValue(sourcePath, 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            String sourcePath = playlist.getUri(position);
                            cacheService.setItemValue(sourcePath, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, calling the bound cache service directly or starting it
                // with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(position);
                    logEvent = true;
                    break;

                // The info action only stores the item and shows the progress dialog;
                // onPrepareDialog then starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads pendingItem to
                            // choose and start the lookup.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and spinner state, then gets the
     * playlist. An expandable playlist is loaded through the manager unless a manager operation is
     * already running; otherwise it is built synchronously from resource arrays. Theme colours are
     * applied last, once the inflated controls can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = this;
        // The broadcast manager is kept for registering and unregistering the receivers in onStart
        // and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        setToolbarTitle(R.string.Audio535648_activity_title);

        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields, since updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list and its layout manager must exist before any playlist path below, because
        // refreshList and playTrack use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1) {
            displayNameId = AdSession.getDisplayNameId(this);
        }

        final Intent intent = getIntent();

        boolean refreshPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            // A saved pending item means a lookup was under way; refreshPlaylist then makes the
            // playlist load below use a zero maximum age.
            pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            refreshPlaylist |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(BUNDLE_KEY_EXPANDABLE_PLAYLIST);
        }

        // The autoplay index is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate asks to autoplay the first track.
        autoPlayFirst = false;

        // When the manager is already working, no new load is started; the running operation
        // answers through the receiver, and expandable is worked out only on a fresh start.
        if (Audio535648_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(context, R.array.Audio535648_track_types, R.array.Audio535648_track_files);
                needsRefresh = expandable;
            }

            // A PlaylistManager expanding operation is in progress
            if (Audio535648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            expandable = Playlist.isExpandable(context, R.array.Audio535648_track_types, R.array.Audio535648_track_files);

            // If we need to expand the URLs in the playlist
            if (expandable) {
                needsRefresh = true;

                // Loads with a one-day maximum age normally, but with 0 while track info is shown
                // or being fetched.
                boolean refreshIfNeeded = !(showingTrackInfo || refreshPlaylist);

                // If we're not viewing track info
                if (refreshIfNeeded) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // A playlist that needs no expansion is built here from the four resource arrays,
                // with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio535648/playlist_938445_413647_535648";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio535648_track_files, R.array.Audio535648_track_titles, R.array.Audio535648_track_descriptions, R.array.Audio535648_track_types);
                resourceExpander.source = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(context, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs once. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK and cancel handlers
     * clear showingTrackInfo. The progress dialog is indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog.Builder viewBuilder = builder.setView(trackInfoView);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder okBuilder = viewBuilder.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder cancelBuilder = okBuilder.setOnCancelListener(cancelListener);
                AlertDialog result = cancelBuilder.create();
                return result;

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling cancels a running lookup with interruption and removes the
                        // dialog, so the next showDialog creates it again and starts a new lookup;
                        // with no task, cancelling only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * when needsRefresh is set, starting a deferred spinner now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Clearing refreshItem makes later spinner requests wait for a menu that has the item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and stops the blink timer; audioService is dropped so that
     * callbacks arriving late see no service.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Jumping to the current track, setting repeat modes, sharing,
     * stopping and refreshing are consumed here. The shuffle items change the mode and still go on
     * to the superclass. Repeat items need a playlist and otherwise fall through too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolling needs a valid current index; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            // Prefers the prepared service's now-playing text, skipping the no_track text, and
            // adds the uri for remote items. Otherwise it builds text from the playlist's current
            // item. Empty text falls back to a line built from the display name.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(currentItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AdSession.getDisplayName(this, displayNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                itemHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            case R.id.refresh:
                // The list position is stored before the playlist is rebuilt from resources.
                savePrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
        }
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Stores the list position and player state on every pause, so refreshList can scroll back
     * after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePrefs();
        retained = false;
    }

    /**
     * Fills the info dialog or starts the metadata lookup each time a dialog is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are applied only while showingTrackInfo is set and the view exists. Each
            // section (artist, album, year, stream attributes, description) shows its heading,
            // line and text only when its value is non-empty, and an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the
                        // description is measured would have no room to move. It runs only when a
                        // description is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata lookup for pendingItem each time the progress dialog is
            // prepared. Live streams go to ShoutcastMetadataTask and local items are read from the
            // app's assets; everything else goes to RemoteMetadataTask. Every successful path ends
            // in showTrackInfo or a track-info helper, which removes this dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri matches lastBadHtml skips the network and shows the
                // dialog with the title only.
                if (item.type.isLiveStream()) {
                    final boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        // TrackInfoDialogListener marks this uri when its server has no status
                        // page.
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(new TrackInfoDialogListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, MediaTrack.empty());
                    }
                } else {
                    pendingItem = item;
                    AudioInfoListener notifier = new TrackInfoLoadedListener(this, item);
                    // Asset paths are prefixed with the playlist folder when one is set, for
                    // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                    final boolean isLocal = item.isAsset();
                    if (isLocal) {
                        LocalMetadataTask metadataTask = new LocalMetadataTask(notifier);
                        infoTask = metadataTask;
                        try {
                            String fileName = item.uri;
                            String assetsDir = playlist != null ? playlist.folder : null;
                            if (assetsDir != null && !"".equals(assetsDir)) {
                                fileName = assetsDir + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // runnable is posted to show whatever info the item has.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up by its uri on a background task.
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(notifier);
                        infoTask = metadataTask;
                        String string = item.uri;
                        metadataTask.execute(string);
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error runnable is posted in place of a lookup.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the menu entries that match the stored shuffle and repeat modes, so the submenus open
     * with the current choice marked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem groupMenuItem = menu.findItem(R.id.shuffle_mode);
        if (groupMenuItem != null) {
            SubMenu submenu = groupMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        groupMenuItem = menu.findItem(R.id.repeat_mode);
        if (groupMenuItem != null) {
            SubMenu submenu = groupMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type set by setRingtoneIfPermitted: 1 ringtone, 2
     * notification, 3 alarm. A grant sets that sound for pendingTrack and a refusal does nothing.
     * Any other code goes to the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status from the manager triggers a new
     * expansion and a SAVED status reloads with a one-day maximum age; other statuses leave the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio535648_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Marks the activity as retaining a configuration instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the dialog fields and the spinner and refresh flags. The scroll
     * offset is read from the live dialog and saved only while the info dialog is open, so
     * onCreate falls back to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needsRefresh);
        savedInstanceState.putBoolean(BUNDLE_KEY_EXPANDABLE_PLAYLIST, expandable);
        savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers. Everything
     * registered here is undone in onStop, and each step is guarded so it happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested is set before binding so onStop unbinds even if the connection never
        // completes.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService's result becomes cacheBound directly, so a failed bind is not unbound
            // later.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (playbackReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playbackReceiver = new AudioServiceReceiver();
            if (playbackReceiver != null) {
                broadcastManager.registerReceiver(playbackReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app938445.Audio535648.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed at once, showing the no-track state until the service connects.
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters the receivers. Cached views are dropped so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (expandable && !Audio535648_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSync != null) {
            cacheSync.cancel(true);
            cacheSync = null;
        }

        // The bind is undone whether it connected or was only requested.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls keep their background; the
        // text colour goes on to applyThemeColor, where -1 again means the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets this screen's layout; the superclass decides when it is called.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist and both
         * services through it on a background thread.
         */
        Audio535648 activity;

        /**
         * Walks the playlist and repairs each cache entry, returning whether any entry changed.
         * Cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service, and the result
            // is then false.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent counts only together with playingThisPlaylist, so when another
                    // playlist plays no row is treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone, or whose storage is
                                // unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A queued item resumes downloading when downloads are allowed and
                                // it is downloadable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    // An item marked as playing or streaming that the player is no
                                    // longer on is set to STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the player is on gets STREAMING or PLAYING while playing, or
                            // PAUSED when paused; in any other player state it is left alone.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded flags are repaired against
                    // the files, and changed is set only when a flag or state was rewritten.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
