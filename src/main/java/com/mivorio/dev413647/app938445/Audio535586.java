/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, shuffle, repeat and
 * seek controls, playing it through a bound AudioService while a bound AudioCacheService tracks
 * downloads. The playlist is built straight from resource arrays or, when expandable, comes from a
 * playlist manager service that loads, expands and saves it and answers with local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into control updates.
 * onStart binds both services and registers the three receivers; onStop saves the playlist and
 * releases all of them. Shuffle and repeat modes are kept in shared preferences and read back from
 * there, and a track's long-press menu leads to ringtone setting behind a permission chain,
 * sharing, downloads and a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev413647.app938445;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio535586 extends MivorioActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextListener {

  private static boolean debug = true;

  /**
   * Ids passed to showDialog and removeDialog: 2 for the track info dialog, 3 for the wait dialog
   * shown while metadata is fetched. onCreateDialog and onPrepareDialog switch on them.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private LocalBroadcastManager broadcastManager;

  /**
   * True while the info dialog should show its fields. It is set before
   * showDialog(DIALOG_TRACK_INFO), cleared by the dialog's OK and cancel listeners, saved as
   * "ShowingTrackInfo", and checked by onPrepareDialog before it fills any view.
   */
  boolean showingTrackInfo;
  /**
   * The track whose info is being fetched, non-null while the wait dialog works. It is saved as a
   * parcelable so a recreation restarts the lookup. It is cleared when a result is shown or the
   * lookup is cancelled, and the metadata listener checks for that to drop late results.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so cancelling the wait dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it, a posted
   * scrollTo in onPrepareDialog reapplies it, and each new track resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog sections. onPrepareDialog hides any section whose string is null or
   * empty, and all six strings survive recreation through the saved bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * URL of a live stream that has no status page. It is volatile so that a write made on another
   * thread is seen by the UI thread, which reads it in onPrepareDialog.
   */
  volatile String lastBadHtml;

  private CacheHelper cacheHelper;
  private View trackInfoView;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
   * R.string.no_track to decide whether a title may be replaced, and it is saved across
   * recreation.
   */
  private String statusText;
  /**
   * The refresh item of the options menu. It is null until onCreateOptionsMenu runs, or when that
   * method removes the item. While a playlist expands, its action view is swapped for a progress
   * layout.
   */
  private MenuItem refreshMenuItem;
  private int toolbarColor;
  private boolean retainedForConfig;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set when startRefreshProgress runs before the menu exists, so that onCreateOptionsMenu starts
   * the spinner later. It is saved across recreation.
   */
  private boolean progressStartPending;
  /**
   * Whether the options menu keeps its refresh item; it follows playlistExpandable.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track resources describe an expandable playlist. An expandable list is loaded
   * through the playlist manager, saved on stop and reloaded on restart.
   */
  private boolean playlistExpandable;
  private AudioService audioService;
  private Playlist playlist;
  private CacheSyncTask cacheTask;
  private AudioCacheService cacheService;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fetches AdSession.getDisplayNameId. The value is then passed to
   * AdSession.getDisplayName to build the fallback share text.
   */
  int defaultListenColor = -1;
  /**
   * The request code (1 ringtone, 2 notification, 3 alarm) and the track index, held across the
   * permission dialogs and system screens. -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;

  private static MivorioActivity.ParentReachability navigationChecker = new MivorioActivity.ParentReachability();

  /**
   * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
   * another toast.
   */
  private Toast toast = null;
  
  /**
   * Tints for enabled and disabled controls. Both start equal and are recomputed by
   * applyToolbarTheme from the toolbar theme or swatch colour.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * serviceBound turns true when the player connection arrives. serviceBinding is set as soon as
   * bindService is called, so onStart does not bind twice while a connection is pending, and
   * onStop unbinds in either case.
   */
  private boolean serviceBound = false;

  private boolean serviceBinding = false;

  /**
   * The set-as flags and showShareMenu are checked both when the context menu is built and when an
   * entry is picked. showShareAction decides whether the toolbar share item stays.
   */
  private boolean showRingtoneMenu = true;
  private boolean showNotificationMenu = true;
  private boolean showAlarmMenu = true;
  private boolean showShareMenu = true;
  private boolean showShareAction = true;
  /**
   * When set, asks for track 0 to play once the service and the playlist both exist.
   * onServiceConnected or refreshPlaylistAdapter consumes it.
   */
  private boolean autoPlayPending;

  /**
   * -1 means no track was requested; onCreate reads it from the "AutoPlayTrack" extra of a new start.
   */
  private int autoPlayTrack = -1;
  
  /**
   * True from the moment bindService for the cache returns true, before the connection arrives, so
   * onStop also unbinds a binding that is still pending. The disconnect callback clears it.
   */
  private boolean cacheBound;

  /**
   * The visibility the next blink tick applies; it flips on each tick.
   */
  private boolean blinkVisible = false;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      
      ServiceBinder binder = (ServiceBinder) iBinder;
      
      audioService = (AudioService) binder.reference.get();
      
      serviceBound = true;
      
      // Controls are drawn from the player as soon as it is known; the playlist may still be
      // swapped for the service's object below.
      refreshPlaybackControls();
      
      // A paused player on this list makes the current time blink, as the Paused broadcast does.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        startBlink();
      }
      
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist;
        servicePlaylist = audioService.getPlaylist();
        // Three cases. If the service holds this same non-empty list, the activity adopts the
        // service's object so both share one instance. If the service holds no list or an empty
        // one, it gets the local list. If it holds a different list, that list is left untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            TrackAdapter adapter;
            adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        
        // A track index from the start intent takes priority over the request to play from the
        // start. Each is consumed once, so a later reconnection does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Both indicators are redrawn from the saved modes.
      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
    
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      
      ServiceBinder binder = (ServiceBinder) iBinder;
      
      cacheService = (AudioCacheService) binder.reference.get();
      
      cacheBound = true;
      
      // The shared cache file is set before the activity's own cache file is merged into it. The
      // sync task then reconciles the entries with the files on disk and with the player's state.
      cacheService.setCacheFile("audio_cache.dat");
      cacheService.mergeCache("Audio535586_cache.dat");

      // A new task on each connection; onStop cancels the running one.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio535586.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Builds share text from a track: its title, then its non-empty album, artist and year in
   * parentheses, then the uri for remote items, all formatted through R.string.listening_to. For
   * title "Song", album "Live", no artist and year "1999", the inner text is "Song (Live, 1999)";
   * a remote item adds a space and its uri. A track without a title uses its uri alone. A null
   * item yields listening_to formatted with an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    
    String text;
    String message;
    String description;
    String album;
    String artist;
    String shoutcast;
    boolean hasAlbum;
    boolean hasArtist;
    boolean hasShoutcast;
    
    text = "";
    
    if (item != null) {
      description = item.title;
      if (description != null && description.length() > 0) {
        album = item.album;
        artist = item.artist;
        shoutcast = item.year;
        hasAlbum = (album != null && album.length() > 0);
        hasArtist = (artist != null && artist.length() > 0);
        hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
        // Commas go only between parts that are present, in the order album, artist, year, so no
        // leading or doubled separator appears.
        if (hasAlbum || hasArtist || hasShoutcast) {
          message = description + " (";
          if (hasAlbum) {
            message += album;
            if (hasArtist) {
              message += ", " + artist;
            }
            if (hasShoutcast) {
              message += ", " + shoutcast;
            }
          } else if (hasArtist) {
            message += artist;
            if (hasShoutcast) {
              message += ", " + shoutcast;
            }
          } else if (hasShoutcast) {
            message += shoutcast;
          }
          description = message + ")";
        }
        if (item.isRemote()) {
          message = item.uri;
          if (description.length() > 0) {
            message = description + " " + message;
          }
          description = message;
        }
        text = description;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    
    message = getString(R.string.listening_to, new Object[] { text });
    
    return message;
  }

  /**
   * Stores the request code and track index first, because the rationale dialog and
   * onRequestPermissionsResult read them later. Without storage permission it either explains and
   * then asks, or asks directly; with the permission it sets the sound at once. Codes 1, 2 and 3
   * map to ringtone, notification and alarm, the same numbers used as context menu groups and in
   * onRequestPermissionsResult.
   */
  private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
    
    String message;

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The rationale is shown when Android reports that the user refused before. OK then issues
      // the request with the stored code; Cancel or dismissing the dialog clears the pending
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int which) {
            switch (which) {
              case android.content.DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio535586.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      
      // The permission is already granted, so no callback follows and the pending values are
      // cleared here after use.
      switch (requestCode) {
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist JSON file, passing maxAge in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the receiver answers the second by calling expandPlaylist.
   */
  private void loadPlaylistFromCache(long maxAge) {
    Intent managerIntent = new Intent("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.action.LOAD",
        null, this, Audio535586_PlaylistManager.class);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535586_playlist.json");
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(managerIntent);
  }

  /**
   * Runs once metadata is ready, possibly from a background callback. It clears the pending lookup
   * at once and posts the dialog work to the handler, which was created on the thread that built
   * the activity, so the views are touched on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final MediaTrack track) {
    
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {

      handler.post(new Runnable() {
        @Override
        public void run() {
          // Remove "wait ..." dialog
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // The fields are filled before showDialog because onPrepareDialog, which showDialog
          // runs, copies them into the views.
          fillTrackInfo(item, track);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastHtml(item.uri);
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
   * The fields reach the info dialog's views in onPrepareDialog, which showDialog(DIALOG_TRACK_INFO)
   * runs each time, also for a dialog already showing; every caller shows it next.
   */
  void refreshTrackInfoViews() {
  }

  /**
   * Ends the pending lookup, as showTrackInfo does.
   */
  void dismissTrackInfoLoading() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * Fills the info fields for a live stream. With metadata, the title gains the current song after
   * two line breaks, and the status block lists online state, current and unique listeners, peak,
   * maximum and bitrate, one per line. For example, title "Radio One" with song "Tune" gives
   * "Radio One", a blank line, then "Tune". Without metadata only the title and description
   * remain. Artist, album and year are cleared so their sections hide.
   */
  private void fillTrackInfo(AudioItem item, MediaTrack track) {

    String message;

    // The empty test compares by reference with the value MediaTrack.empty() returns, which is
    // what callers pass when no metadata exists.
    if (track != null && track != MediaTrack.empty()) {
      String endLine = System.getProperty("line.separator");
      trackInfoTitle = (track.getSongTitle().length() > 0 ? item.title + endLine + endLine + track.getSongTitle() : item.title);
      message = getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      message += endLine + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
      message += endLine + getString(R.string.metadata_peak_listeners, track.peakListeners);
      message += endLine + getString(R.string.metadata_max_listeners, track.maxListeners);
      message += endLine + getString(R.string.metadata_bitrate, track.bitrate);
    } else {
      trackInfoTitle = item.title;
      message = "";
    }
    trackInfoShoutcast = message;

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * SHUFFLE keeps the current drawable and applies the active tint. Every other mode restores the
   * shuffle icon with the inactive tint. A layout without the indicator is skipped.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    
    ImageButton shuffleIndicator;
    Resources resources;
    
    shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      resources = getResources();
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the local list and then to the service's list, redraws the
   * indicator, stores the mode under "PLAYLIST_MODE" where getShuffleMode reads it, and shows the
   * message if one is given. Entering SHUFFLE reorders the list at once; going back to SEQUENTIAL
   * only changes the mode field here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    
    Playlist servicePlaylist;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is reshuffled only if its order differs from the local one. After
      // onServiceConnected both references point to the same object: playlist.shuffle() has then already
      // reordered it, hasSameOrder is true, and it is not shuffled a second time. With no local
      // playlist (playlist null), the service list is always shuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);
    
    prefs = getAppPreferences();
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit updates the preferences synchronously, so a following getShuffleMode call, such
        // as the one in onPrepareOptionsMenu, already sees the new value.
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon. ALL_TRACKS shows the plain repeat icon in the active
   * tint. OFF and anything else show the plain icon inactive. The view is looked up on each call,
   * and a layout without it is skipped.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    
    ImageView repeatIndicator;
    Resources resources;
    
    repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      resources = getResources();
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the repeat mode on the service first, then on the local list (which may be the same
   * object). It then redraws the indicator, stores the mode under "REPEAT_MODE" and shows the
   * optional message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    Playlist p;
    
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    p = playlist;
    if (p != null) {
      p.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    
    prefs = getAppPreferences();
    if (prefs != null) {
      editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One listener serves both buttons, so callers tell them apart by the which argument and treat
   * anything other than BUTTON_POSITIVE as a refusal. The cancel listener covers back presses and
   * outside taps, which press no button.
   */
  private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
    new android.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows pause and hides play only when the player is playing and its list is this activity's
   * list; playback of another list leaves play visible. Each button is looked up only if it is not
   * cached yet.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    
    boolean playing;
    
    playing = (isPlaying ? isPlayingThisPlaylist() : false);
    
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


  /**
   * Background pass that brings the cache service's entries for this playlist in line with the
   * files on disk and with the player. It runs off the UI thread and reads the activity's fields
   * through activity. It stops early when cancelled and returns a Boolean that tells onPostExecute
   * whether any rows changed.
   */
  final class CacheSyncTask extends AsyncTask {
    
    Audio535586 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {

      // returns a boolean indicating whether the adapter needs to be refreshed
      
      Playlist playlist;
      boolean keepCachedFiles;
      boolean shouldResumeQueued;
      AudioService audioService;
      AudioCacheService cacheService;
      AudioItem currentTrack;
      boolean isCurrentPlaylist;
      boolean isCurrentTrack;
      int i, n;
      AudioItem track;
      boolean refreshList;
      String url;
      CacheItem item;
      CacheItem.CacheState status;
      File audioFile;
      
      refreshList = false;
      
      playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null) {
        // keepCachedFiles decides whether existing files count at all; when it is false, every
        // downloaded entry is reset. shouldResumeQueued lets queued downloads restart.
        keepCachedFiles = CachePolicy.isAvailable();
        shouldResumeQueued = CachePolicy.isDownloadAllowed();
        audioService = activity.audioService;
        if (audioService != null) {
          // When the service plays another list, currentTrack is AudioItem.empty() and
          // isCurrentPlaylist is false, so no track in this pass is treated as the playing one.
          isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
          currentTrack = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          
          n = activity.playlist.size();
          for (i = 0; i < n && !isCancelled(); i++) {
            track = activity.playlist.getItem(i);
            if (track != null) {
              url = track.uri;
              isCurrentTrack = track.matches(currentTrack);
              if (activity.cacheService.hasItem(url)) {
                item = activity.cacheService.getCacheItem(url);
                // An entry flagged as downloaded keeps the flag only if keeping files is allowed
                // and its named file exists. A missing name or a missing file clears the flag.
                if (item.downloaded) {
                  boolean keepFile = false;

                  if (keepCachedFiles) {
                    audioFile = null;
                    if (activity.cacheService != null) {
                      if (item.fileName != null && item.fileName.length() > 0) {
                        audioFile = new File(activity.cacheService.getCachedFilePath(item.fileName));
                      }
                    }
                    if (audioFile != null && audioFile.exists()) {
                      keepFile = true;
                    }
                  }
                  

                  if (!keepFile) {
                    activity.cacheService.setDownloaded(url, false);
                    refreshList = true;
                  }

                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                  boolean keepAudioCache = false;

                  if (keepCachedFiles) {
                    audioFile = null;
                    if (activity.cacheService != null) {
                      if (item.fileName != null && item.fileName.length() > 0) {
                        audioFile = new File(activity.cacheService.getCachedFilePath(item.fileName));
                      }
                    }
                    if (audioFile != null && audioFile.exists()) {
                      keepAudioCache = true;
                    }
                  }

                  if (keepAudioCache) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }

                  refreshList = true;

                }
                
                status = item.state;
                // A queued download restarts only if downloading is allowed, the track is
                // downloadable and it is not a live stream. A PLAYING or STREAMING state left on a
                // track that is not the service's current one becomes STOPPED.
                if (shouldResumeQueued && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable()) {
                    if (!track.type.isLiveStream()) {
                      activity.cacheService.startDownload(track.uri);
                    }
                  }
                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                    refreshList = true;
                  }
                }
              }
              
              // The current track's state is then set from the player: STREAMING or PLAYING while
              // playing, PAUSED while paused. A stopped player leaves the state as it is.
              if (isCurrentPlaylist && isCurrentTrack) {
                
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                  }
                  refreshList = true;
                } else if (audioService.isPaused()) {
                  activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                  refreshList = true;
                }
                
              }
            }
          }
        } else {
          // Without a player only the disk checks run, and queued and playing states are left
          // alone.
          n = activity.playlist.size();
          for (i = 0; i < n && !isCancelled(); i++) {
            track = activity.playlist.getItem(i);
            if (track != null) {
              url = track.uri;
              if (activity.cacheService.hasItem(url)) {
                item = activity.cacheService.getCacheItem(url);
                if (item.downloaded) {
                  boolean keepFile = false;

                  if (keepCachedFiles) {
                    audioFile = null;
                    if (activity.cacheService != null) {
                      if (item.fileName != null && item.fileName.length() > 0) {
                        audioFile = new File(activity.cacheService.getCachedFilePath(item.fileName));
                      }
                    }
                    if (audioFile != null && audioFile.exists()) {
                      keepFile = true;
                    }
                  }


                  if (!keepFile) {
                    activity.cacheService.setDownloaded(url, false);
                    refreshList = true;
                  }

                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {

                  boolean keepAudioCache = false;

                  if (keepCachedFiles) {
                    audioFile = null;
                    if (activity.cacheService != null) {
                      if (item.fileName != null && item.fileName.length() > 0) {
                        audioFile = new File(activity.cacheService.getCachedFilePath(item.fileName));
                      }
                    }
                    if (audioFile != null && audioFile.exists()) {
                      keepAudioCache = true;
                    }
                  }


                  if (keepAudioCache) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                  }

                  refreshList = true;

                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        cacheService = activity.cacheService;
      }
      
      return new Boolean(refreshList);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshList;
      
      refreshList = (Boolean) result;
      
      // A cancelled task, as after onStop, skips the refresh, so the adapter is not touched once
      // the activity has released the cache.
      if (!isCancelled() && refreshList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter;
        adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
      
    }

  }
  
  /**
   * Each BlinkTimer tick flips the current-time view between visible and invisible.
   * resetTitleBlink stops the timer and leaves the view visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created on the thread that constructs the activity, so runnables posted to it run on the UI
   * thread. Metadata callbacks use it to reach the views.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Updates the seek bar and current time once, then reposts itself every 1000 ms while the player
   * is playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
      
      int position;

      if (audioService != null) {
        if (seekBar != null) {
          position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }

  };

  /**
   * True only when a service reference exists, a local list exists and the service's list is the
   * same playlist. Control updates and all AudioServiceReceiver handling depend on it.
   */
  private boolean isPlayingThisPlaylist() {

    return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);

  }

  /**
   * Settings.System.canWrite exists from API 23 (M). Earlier versions have no runtime check for
   * it, so the method returns true.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
  }

  /**
   * First step of the chain for setting a sound. It stores the pending request and, if the user
   * agrees, opens the system write-settings screen for this package with request code 50;
   * onActivityResult then continues with the storage step. Refusing or cancelling clears the
   * pending values.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(android.content.DialogInterface dialog, int which) {
        switch (which) {

          case android.content.DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            permissionIntent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
            startActivityForResult(permissionIntent, 50);
            break;

          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;

        }
      }
    }, new android.content.DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(android.content.DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * A phone type of PHONE_TYPE_NONE means the device has no telephony, so ringtones are not
   * offered. A missing TelephonyManager counts as having telephony.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * True when url is non-null and differs from lastBadHtml. A null url gives false, so that url is
   * never queried.
   */
  private boolean isDifferentFromLastHtml(String url) {
    String lastHtml;
    boolean isDifferent;
    lastHtml = lastBadHtml;
    isDifferent = (url == null ? false : !url.equals(lastHtml));
    return isDifferent;
  }

  private void showToast(String msg) {
    
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
    
  }

  /**
   * Recomputes the two tints and applies them. With -1, the active colour comes from the primary
   * colour of the toolbar theme attribute; otherwise it is the given colour. The inactive colour
   * is the theme's secondary colour for that active colour. If the attribute is missing, the
   * active colour keeps its previous value and the inactive colour equals it. Transport buttons,
   * title and times get the active tint; both mode indicators get the inactive tint.
   */
  private void applyToolbarTheme(int toolbarColor) {

    int toolbarTheme;
    ImageView imageView;
    TextView textView;
    
    if (toolbarColor == -1) {
      toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
      }
    } else {
      activeColor = toolbarColor;
    }
    
    inactiveColor = activeColor;
    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
    }

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
   * track exists, it is not a live stream, and, for TYPE_RINGTONE only, the device has a phone.
   * The first failed check shows a long toast. On success, SetRingtoneService receives the item,
   * the playlist folder and the type, and reports back through RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {

    AudioItem selectedItem;
    Intent ringtoneIntent;

    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        // Get selected track
        if (playlist.isValidIndex(trackIndex)) {
          selectedItem = playlist.getItem(trackIndex);
        } else {
          selectedItem = null;
        }
        if (selectedItem != null) {
          if (!selectedItem.type.isLiveStream()) {
            if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", selectedItem);
              ringtoneIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Makes position the local current index. Only if the adapter has an item at that position and a
   * service reference exists does it hand the local list to the service and send the play action
   * with the index. Without a service reference, only the index changes.
   */
  private void playTrackAt(int position) {

    Intent playIntent;
    AudioItem track;
    
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    TrackAdapter adapter;
    
    // recyclerView is set in onCreate. The item is taken from the adapter, which holds the same
    // list once refreshPlaylistAdapter has run.
    adapter = (TrackAdapter) recyclerView.getAdapter();

    track = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
    if (track != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      
      playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
      
      startService(playIntent);

      // Dropping the cached title view makes refreshPlaybackControls treat the title as unset and
      // take the service's now-playing text.
      trackTitleView = null;

      // When no binding exists, the play intent doubles as the bind intent, and onServiceConnected
      // refreshes the controls once connected.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackControls();
      }
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to their display names for toasts. Any other value
   * throws, and every call in this class passes one of the three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    
    int resourceId;
    
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    
    return getString(resourceId);
  }

  private void setTrackTitle(String title) {

    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTotalTimeText(String timeText) {

    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Starts a full rebuild. A playlist built without the resource arrays, carrying the id, modes
   * and owner class, is set as the manager's current list. The manager is then told to fill it
   * from the four resource arrays and save it to the JSON file afterwards. The toolbar spinner
   * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist() {

    Intent managerIntent;
    Playlist.PlaylistExpander expander;

    managerIntent = new Intent(
            "com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio535586_PlaylistManager.class
    );

    expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio535586/playlist_938445_413647_535586";
    expander.source = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio535586_PlaylistManager.setCurrentPlaylist(expander.build());

    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535586_track_files);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535586_track_titles);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535586_track_descriptions);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535586_track_types);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535586_playlist.json");
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(managerIntent);
    startRefreshProgress();

  }

  /**
   * Binds the current list to the list view: it creates the adapter on first use and otherwise
   * swaps its list. It then scrolls to the "listIndex" that savePlaybackState stored in the
   * activity's own preferences, a different file from getAppPreferences. Pending autoplay is
   * handled only when both a list and a service exist.
   */
  private void refreshPlaylistAdapter() {

    TrackAdapter adapter;
    int firstVisibleIndex;
    SharedPreferences prefs;

    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535586));
    } else {
      adapter = (TrackAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      firstVisibleIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleIndex);
      }
    }

    if (playlist != null && audioService != null) {
      // Autoplay never interrupts playback: it starts only when the player is stopped, or paused
      // on another list. An explicit track request is consumed even when it does not start; for
      // example, with the player already playing this list, an autoPlayTrack of 4 is simply
      // cleared.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
    
  }

  /**
   * Holds the shuffle and repeat modes. It is separate from getPreferences, which stores the list
   * scroll position and the playback state.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads "REPEAT_MODE" and defaults to OFF when it is unset. valueOf throws
   * IllegalArgumentException if the stored name is not a constant. The playlist and service
   * fallbacks apply only if the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    
    SharedPreferences prefs;
    Playlist.RepeatMode mode;
    
    mode = null;
    prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    
    return mode;
  }

  /**
   * Works like getRepeatMode, but reads "PLAYLIST_MODE" and defaults to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    
    SharedPreferences prefs;
    Playlist.ShuffleMode mode;
    
    mode = null;
    prefs = getAppPreferences();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }

  /**
   * Saves the first fully visible row as "listIndex", using 0 when the layout manager reports -1
   * because no row is fully visible. The list's player state and current index are saved with it.
   * Nothing is saved before the layout manager exists.
   */
  private void savePlaybackState() {
    
    int firstVisibleIndex;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    
    if (layoutManager != null) {
      firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }
      prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);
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
   * Carries the player's position over to a freshly loaded or expanded list before the service
   * receives it. If the service's list differs in content from the local field and is another
   * playlist, the method returns without touching the service. Otherwise it finds the service's
   * current item in the new list, copies the player state and installs the new list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {

    int itemIndex;
    boolean foundIt;
    AudioItem currentItem;
    Playlist servicePlaylist;

    if (audioService != null && newPlaylist != null) {
      servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        if (!servicePlaylist.contentEquals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track the service is on as the current track of the new playlist
          itemIndex = servicePlaylist.getCurrentIndex();
          // The validity guard keeps get() in range. The stored index only counts if the new
          // list's item at that index is the one the service is playing, since the list may have
          // been reordered or expanded.
          foundIt = (!newPlaylist.isValidIndex(itemIndex) ? false : AudioItem.areSame(newPlaylist.getItem(itemIndex), audioService.getCurrentItem()));
          if (!foundIt) {
            currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Fallback search by item, then by uri. For example, if tracks were inserted and the
              // playing track moved from index 3 to 5, the index test fails and indexOf gives 5.
              itemIndex = newPlaylist.indexOf(currentItem);
              if (itemIndex == -1) {
                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              itemIndex = -1;
            }
          }
          // An index that is still -1 leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(itemIndex)) {
            newPlaylist.setCurrentIndex(itemIndex);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // Also reached when the service holds no list, which then simply receives the new one.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void startBlink() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Handles the playlist manager's results. attachToService is decided before the field changes:
   * it stays true only if a service exists and it holds no list or is already on the old local
   * list, so a service playing another list keeps that list.
   */
  public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();
      final Playlist.RepeatMode repeatMode;
      final Playlist.ShuffleMode shuffleMode;
      String stringValue;
      final PlaylistStatus status;
      boolean attachToService;
      Playlist loadedPlaylist;

      attachToService = true;

      if ("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          attachToService = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        // The manager hands the list over through a static holder, and the saved shuffle and
        // repeat modes then override whatever the list carries.
        loadedPlaylist = Audio535586_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          // Save the new playlist so that it gets used the next time the activity is started
          savePlaylistToCache();
          // attachToService being true implies audioService was non-null when it was checked.
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          refreshPlaybackControls();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlink();
          }
        }
      } else if ("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, so the list is rebuilt from the resources.
        expandPlaylist();
      } else if ("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as for PLAYLIST_LOADED, but without saving, because expandPlaylist already
        // asked the manager to save after expanding. The spinner stops even when no list came
        // back.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          attachToService = false;
        }
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        loadedPlaylist = Audio535586_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();

          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshProgress();
      } else if ("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only expansion starts the spinner, so only ERROR_EXPANDING stops it. valueOf throws on a
        // status string it does not know.
        stringValue = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
        if (stringValue != null) {
          status = PlaylistStatus.valueOf(stringValue);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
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

  /**
   * Registered in onStart for the ringtone service's result actions. It reads the action but
   * changes nothing in the activity.
   */
  public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action;

      action = intent.getAction();

      if (!"com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action);
      }

    }

  }

  /**
   * Swaps the refresh item for a progress view. When the menu does not exist yet, it only records
   * the request in progressStartPending for onCreateOptionsMenu.
   */
  private void startRefreshProgress() {

    boolean startPending;

    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      startPending = false;
    } else {
      startPending = true;
    }
    progressStartPending = startPending;
  }

  private void stopRefreshProgress() {

    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressStartPending = false;

  }

  /**
   * Redraws the seek bar, times, title and buttons from the player. The seek bar is looked up on
   * every call because onStop drops it. With a player on this list, it sets the range, position
   * and times, starts the progress chain if playing, and installs a seek listener; otherwise
   * everything is reset to the no-track state.
   */
  private void refreshPlaybackControls() {

    String timeText;
    int currentPosition;
    int duration;

    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when none is shown yet: no cached view (as
          // after playTrackAt or onStop), no text so far, or the no-track text.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            timeText = TimeFormatter.format(currentPosition);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          duration = audioService.getDuration();
          if (duration != -1) {
            timeText = TimeFormatter.format(duration);
          } else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);

          // progressRunnable keeps reposting itself only while playing, so a single post here
          // resumes the once-per-second updates.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

            // Only user drags seek, and only while the player still holds this list. setProgress
            // calls from the refresh paths have fromUser false and do nothing here.
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(position);
                }
                setCurrentTimeText(TimeFormatter.format(position));
              }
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
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));

        // The current time is made visible in case a pause left it blinking, and the rows are
        // redrawn because no track is active.
        resetTitleBlink();

        RecyclerView.Adapter adapter;

        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Publishes the local list through the manager's static holder, then asks for it to be written
   * to the JSON file. The PLAYLIST_SAVED broadcast that follows needs no action.
   */
  private void savePlaylistToCache() {
    Intent managerIntent = new Intent("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.action.SAVE",
        null, this, Audio535586_PlaylistManager.class);
    managerIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535586_playlist.json");
    Audio535586_PlaylistManager.setCurrentPlaylist(playlist);
    startService(managerIntent);
  }

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

  }

  /**
   * Turns player broadcasts into screen updates. Every broadcast is ignored unless the player is
   * on this activity's list.
   */
  public class AudioServiceReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action;
      String playerState;
      String trackTitle;
      int position;
      RecyclerView.Adapter adapter;
      
      action = intent.getAction();
      
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
        playerState = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
        intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlayerState.valueOf(playerState)) {
          // Preparing shows the pause button before playback actually starts, and resets the time
          // display to 0:00 for the new track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            resetTitleBlink();
            // A stop blanks the title unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing goes through the full refresh so the duration, seek range and progress
            // updates start.
            refreshPlaybackControls();
            updatePlayPauseButtons(true);
            resetTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        
        // Rows are redrawn after any state change so each row's play state matches the player.
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
      } else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
        
        if (seekBar != null) {
          position = intent.getIntExtra("com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        
      } else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        trackTitle = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
        
        // Empty text becomes the no-track text. While the player is stopped, new text is blanked
        // unless the title already reads no-track.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }

        setTrackTitle(trackTitle);

      } else if ("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
        trackTitle = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
        if (trackTitle != null) {
          setTrackTitle(trackTitle);
        }
      }

    }

  }

  private void resetTitleBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A negative index, such as RecyclerView.NO_POSITION, is ignored.
   */
  @Override
  public void onTrackClick(int itemIndex) {

    if (itemIndex < 0) {
      return;
    }

    playTrackAt(itemIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row. The row index goes into each entry's item id and the
   * action into its group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info), which
   * onContextItemSelected decodes. The info entry appears only when the track exists, and the
   * ringtone entry only on devices with a phone.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {

    AudioItem selectedTrack;

    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        selectedTrack = playlist.getItem(itemIndex);
        if (selectedTrack != null) {
          contextMenu.setHeaderTitle(selectedTrack.title);
          contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneMenu) {
          if (hasPhoneService()) {
            contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (showNotificationMenu) {
          contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
          contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
          contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The permission
   * is checked again with canWriteSettings rather than taken from the result code. If it is
   * granted and a request and track are still pending, the chain continues with the storage step.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable() {
    return navigationChecker.isReachable(this, "material");
  }

  /**
   * Dispatches the control buttons. Play gives the local list to the service and starts the list's
   * current index, or 0 without a list. Previous and next go to the service when it plays this
   * list; otherwise they only move the local cursor and redraw the rows. Shuffle toggles, and
   * repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view) {
    
    int viewId;
    
    if (view != null) {
      viewId = view.getId();
      
      if (viewId == R.id.play) {
        
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          if (playlist == null) {
            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", 0);
          } else {
            playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", playlist.getCurrentIndex());
          }
          playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        
      } else if (viewId == R.id.pause) {
        
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        
      } else if (viewId == R.id.stop) {
        
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }

      } else if (viewId == R.id.prev) {

        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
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

      } else if (viewId == R.id.next) {

        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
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

      } else if (viewId == R.id.indicator_shuffle) {

        boolean sequential = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);

        if (sequential) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (viewId == R.id.indicator_repeat) {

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
   * Handles the track context entries; the item id is the track index and the group id the action.
   * Ringtone, notification and alarm first need write-settings access, then storage permission.
   * Download entries call the cache service directly when it is bound and otherwise send it an
   * intent. Pause, stop and rewind affect the player only when it is on this list and the entry is
   * its current track.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId;
    int groupId;
    Intent intent;
    String message;
    AudioItem selectedTrack;

    itemId = item.getItemId();
    // Entries without a track index go to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    groupId = item.getGroupId();

    switch (groupId) {

      case 1: // Set as ringtone
        if (showRingtoneMenu) {
          // Without write-settings access the chain starts at the system screen; with it, the
          // chain starts at the storage permission step.
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2: // Set as notification sound
        if (showNotificationMenu) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3: // Set as alarm sound
        if (showAlarmMenu) {
          if (canWriteSettings()) {
            requestStoragePermissionThenSet(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4: // Share
        if (showShareMenu) {
          if (playlist != null) {

            selectedTrack = playlist.getItem(itemId);

            if (selectedTrack != null) {
              message = buildNowPlayingText(selectedTrack);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AdSession.getDisplayName(this, defaultListenColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
              startActivity(intent);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 6: // Get track info
        if (playlist != null) {
          selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null) {
            selectedTrack.type.isLiveStream();
            // onPrepareDialog for the wait dialog starts the lookup for pendingItem.
            pendingItem = selectedTrack;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case 11: // Download and play
        if (playlist != null) {
          selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
            // Two separate request codes from RequestIdGenerator keep the play PendingIntent and
            // the loader PendingIntent from matching earlier PendingIntents for the same
            // component, which would otherwise be reused with their old extras.
            int requestCode = RequestIdGenerator.next();
            Playlist audioPlaylist = playlist;
            String audioTitle = selectedTrack.title;
            Intent autoPlayIntent = new Intent(
                "com.mivorio.dev413647.app938445.audio.action.PLAY",
                null,
                this,
                AudioService.class
            );
            // The play request travels with the download and is sent once the download completes.
            // It carries the track index, the playlist id, the manager's action prefix, the title
            // if there is one, and a PendingIntent that starts loading the playlist from its JSON
            // file.
            autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", itemId);
            autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            if (audioPlaylist != null) {
              autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", audioPlaylist.id);
            }
            autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio535586_PlaylistManager.getActionPrefix());
            if (audioTitle != null && !audioTitle.isEmpty()) {
              autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", audioTitle);
            }
            Intent loaderIntent = Audio535586_PlaylistManager.createLoadIntent(this, "Audio535586_playlist.json");
            autoPlayIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loaderIntent, 0));
            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
            if (autoPlayPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            if (cacheService != null) {
              cacheService.download(selectedTrack.uri, false, true, autoPlayPendingIntent);
            } else {
              Intent downloadIntent = new Intent(
                  "com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
              );
              downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", selectedTrack.uri);
              downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
              startService(downloadIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: // Download
        if (playlist != null) {
          selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.startDownload(selectedTrack.uri);
            } else {
              Intent downloadIntent = new Intent(
                  "com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
              );
              downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", selectedTrack.uri);
              downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case 13: // Cancel download
        if (playlist != null && cacheService != null) {
          selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null) {
            cacheService.cancelDownload(selectedTrack.uri);
          }
        }
        break;
      case 14:
      case 15: // Play
        playTrackAt(itemId);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: // Pause
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17: // Stop
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 18: // Rewind
        if (audioService != null && playlist != null) {
          boolean rewound = false;
          // For the player's current track, playback goes back to position 0 and the cache entry's
          // item value is reset. For any other track only the cache entry is reset, which needs
          // the bound cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemValue(playlist.getUri(itemId), 0);
            }
            rewound = true;
          } else if (cacheService != null) {
            cacheService.setItemValue(playlist.getUri(itemId), 0);
            rewound = true;
          }
          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: // Delete
        if (playlist != null) {
          AudioItem track = playlist.getItem(itemId);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(track.uri);
            } else {
              Intent deleteIntent = new Intent(
                  "com.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class
              );
              deleteIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI", track.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio535586_activity_title);
  }

  /**
   * Builds the controls, restores saved state and obtains the playlist. The list view must be set
   * before refreshPlaylistAdapter and playTrackAt run, as both use it. A fresh start reads the
   * "AutoPlayTrack" extra; a recreation restores the track-info dialog state, the title and the
   * menu flags.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    Intent intent;
    boolean gettingTrackInfo;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio535586_activity_title);

    // Inflates the music controls into the stub; NO_ID keeps the inflated layout's own id. If the
    // inflate returns null, the stub is hidden.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(ViewStub.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
    }

    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultListenColor == -1) {
      defaultListenColor = AdSession.getDisplayNameId(this);
    }

    // A saved pending track means the wait dialog was open, which counts as getting track info
    // even if the dialog flag was false.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }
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

      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }

    intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // If the manager is idle, an expandable list is loaded from its saved file, with maxAge
    // 24*60*60*1000 = 86,400,000 ms normally and 0 while an info dialog is being restored; a plain
    // list is built straight from the resource arrays and shown. If the manager is busy, its
    // result arrives later through PlaylistManagerReceiver.
    if (!Audio535586_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio535586_track_types,
              R.array.Audio535586_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        if (!showingTrackInfo && !gettingTrackInfo) {
          maxAge = 24 * 60 * 60 * 1000;
        }
        loadPlaylistFromCache(maxAge);
      } else {

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio535586/playlist_938445_413647_535586";
        expander = expander.withResources(this,
                R.array.Audio535586_track_files,
                R.array.Audio535586_track_titles,
                R.array.Audio535586_track_descriptions,
                R.array.Audio535586_track_types
        );

        expander.source = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        refreshPlaylistAdapter();
      }
    } else {
      // The flags are recomputed only on a fresh start; a recreation already restored them from
      // the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio535586_track_types,
                R.array.Audio535586_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio535586_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  /**
   * When enabled, the share item is always shown as an action; otherwise it is removed. The
   * refresh item stays only for expandable lists, and a spinner requested before the menu existed
   * starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    
    MenuInflater inflater;
    MenuItem shareMenuItem;
    
    inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (showShareAction) {
      shareMenuItem = menu.findItem(R.id.share);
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
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata lookup so its result is not delivered to a destroyed activity, and
   * stops the blink timer.
   */
  @Override
  protected void onDestroy() {

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinkController.stop();
    super.onDestroy();
  }

  /**
   * Handles toolbar items. Refresh saves the scroll position, then rebuilds the list. Share uses
   * the player's now-playing text plus the uri of a remote track; it falls back to the local
   * current track and then to a generic listening text. The shuffle items leave selected false, so
   * they also reach the superclass, whose result decides the return value. The repeat items count
   * as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    
    int itemId;
    String trackTitle;
    String nowPlaying;
    AudioItem track;
    
    boolean selected;
    
    itemId = item.getItemId();
    selected = true;
    switch (itemId) {
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.share:
        trackTitle = "";
        if (audioService != null && audioService.isPrepared()) {
          nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            trackTitle = getString(R.string.listening_to, nowPlaying);
          }
          track = audioService.getCurrentItem();
          if (track != null && track.isRemote()) {
            if (trackTitle.length() > 0) {
              trackTitle += " ";
            }
            trackTitle += track.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackTitle = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (trackTitle.length() == 0) {
          trackTitle = getString(R.string.listening_to, AdSession.getDisplayName(this, defaultListenColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        selected = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        selected = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          selected = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          selected = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          selected = false;
        }
        break;
      default:
        selected = false;
        break;
    }
    if (!selected) {
      if (!super.onOptionsItemSelected(item)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Saves the scroll position and playback state whenever the activity leaves the foreground, so
   * refreshPlaylistAdapter can scroll back later.
   */
  @Override
  protected void onPause() {
 
    super.onPause();
 
    savePlaybackState();

    retainedForConfig = false;

  }

  /**
   * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and both its OK and its cancel clear showingTrackInfo. Cancelling the
   * wait dialog cancels the running lookup, clears the pending state and removes the dialog, so it
   * is built again next time.
   */
  @Override
  protected android.app.Dialog onCreateDialog(int dialogId) {
    
    android.app.ProgressDialog progressDialog;
    android.app.AlertDialog.Builder b;
    
    Dialog dialog = null;
    LayoutInflater layoutInflater;

    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        layoutInflater = LayoutInflater.from(this);
        trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
        b = new android.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(android.content.DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        
        dialog = b.create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(android.content.DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    
    return dialog;
  }

  /**
   * Runs each time a dialog is shown. For the info dialog it copies the stored fields into the
   * views, hiding each section whose text is empty. For the wait dialog it starts the lookup for
   * pendingItem: live streams go through the stream metadata task, asset tracks are read locally
   * and other tracks remotely.
   */
  @Override
  protected void onPrepareDialog(int dialogId, final android.app.Dialog dialog) {

    android.widget.TextView textView;
    View heading;
    String trackInfo;
    View headingLine;
    TextView infoView;
    View albumHeading;
    View shoutcastHeading;
    View yearHeading;
    
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackInfo = trackInfoTitle;
          } else {
            trackInfo = getString(R.string.track_has_no_title);
          }
          textView.setText(trackInfo);
        }

        heading = trackInfoView.findViewById(R.id.artist_heading);
        headingLine = trackInfoView.findViewById(R.id.artist_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (infoView != null) {
            infoView.setText(trackInfoArtist);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        albumHeading = trackInfoView.findViewById(R.id.album_heading);
        headingLine = trackInfoView.findViewById(R.id.album_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (infoView != null) {
            infoView.setText(trackInfoAlbum);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        yearHeading = trackInfoView.findViewById(R.id.year_heading);
        headingLine = trackInfoView.findViewById(R.id.year_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (infoView != null) {
            infoView.setText(trackInfoYear);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (infoView != null) {
            infoView.setText(trackInfoShoutcast);
            infoView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        headingLine = trackInfoView.findViewById(R.id.description_line);
        infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (infoView != null) {
            infoView.setText(trackInfoDescription);
            infoView.setVisibility(View.VISIBLE);

            // Posted so that the stored offset is applied after the view has laid out the new
            // text.
            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
              scrollview.post(new Runnable() {
                @Override
                public void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (infoView != null) {
            infoView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem track = pendingItem;
      if (track != null) {
        if (track.type.isLiveStream()) {
          // A live stream whose URL equals lastBadHtml is not queried again; it opens the info
          // dialog with empty metadata. A null URL is treated the same way. TrackShoutcastCallback
          // records the URL in lastBadHtml when the server has no status page.
          if (isDifferentFromLastHtml(track.uri)) {
            pendingItem = track;
            ShoutcastMetadataTask metadataTask;
            metadataTask = new ShoutcastMetadataTask(new TrackShoutcastCallback(this, track));
            pendingTask = metadataTask;
            metadataTask.execute(new String[] { track.uri });
            return;
          }
          showTrackInfo(track, MediaTrack.empty());
          return;
        }

        pendingItem = track;
        // Result path for asset and remote lookups; the view work runs on the handler's thread. A
        // null pendingItem means the lookup was cancelled, so only the wait dialog is removed. A
        // null result opens the info dialog with the track's own title and description.
        AudioInfoListener trackInfoListener = new AudioInfoListener() {
          @Override
          public void onTrackInfoLoaded(final TrackInfo trackInfo) {

            if (handler != null) {

              handler.post(new Runnable() {
                @Override
                public void run() {

                  if (pendingItem == null) {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    return;
                  }
                  if (trackInfo == null) {
                    showTrackInfo(track, MediaTrack.empty());
                    return;
                  }

                  String albumName = trackInfo.album;
                  String artistName = trackInfo.artist;
                  String title = trackInfo.title;
                  String year = trackInfo.year;

                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                  // Missing metadata falls back: an empty title uses the track's title, and other
                  // nulls become empty strings so their sections hide.
                  trackInfoTitle = (title == null || title.length() == 0 ? track.title : title);
                  trackInfoArtist = (artistName == null ? "" : artistName);
                  trackInfoAlbum = (albumName == null ? "" : albumName);
                  trackInfoYear = (year == null ? "" : year);
                  trackInfoShoutcast = "";
                  trackInfoDescription = track.description;
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }

              });
            }
          }
        };

        if (track.isAsset()) {
          LocalMetadataTask assetTask;
          assetTask = new LocalMetadataTask(trackInfoListener);
          pendingTask = assetTask;

          try {
            String filename = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Assets are opened relative to the playlist folder when one is set; for example,
            // folder "music" and uri "a.mp3" open "music/a.mp3".
            String path = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  showTrackInfo(track, MediaTrack.empty());
                }
              });
            }
            return;
          }
        }

        RemoteMetadataTask remoteTask;
        remoteTask = new RemoteMetadataTask(trackInfoListener);
        pendingTask = remoteTask;
        remoteTask.execute(new String[] { track.uri });
      } else {
        // With no pending track the waiting dialog is removed, so it cannot stay open with nothing
        // behind it, and the user is told that no track info could be got.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }

    }

  }

  /**
   * Checks the radio items that match the saved shuffle and repeat modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem;
    SubMenu subMenu;
    MenuItem radioButton;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    MenuItem repeatMenuItem;
    
    shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    
    if (shuffleMenuItem != null) {
      subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          radioButton = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          radioButton = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (radioButton != null) {
          radioButton.setChecked(true);
        }
      }
    }
    
    repeatMenuItem = menu.findItem(R.id.repeat_mode);
    
    if (repeatMenuItem != null) {
      subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            radioButton = subMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            radioButton = subMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            radioButton = subMenu.findItem(R.id.repeat_mode_all);
            break;
          default:
            radioButton = subMenu.findItem(R.id.repeat_mode_off);
            break;
        }
        if (radioButton != null) {
          radioButton.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 are the storage requests from requestStoragePermissionThenSet. An empty
   * grantResults array, as for an interrupted request, counts as denied. The track index comes
   * from the pending state, and both pending values are cleared afterwards whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists, reads the manager's last status when the activity returns from the
   * stopped state. EXPANDED triggers another expansion, SAVED reloads the saved file with a
   * one-day max age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    PlaylistStatus status;
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      status = Audio535586_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(24 * 60 * 60 * 1000);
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

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
   * while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player only when neither bound nor already binding, and the cache when not bound; its
   * connection then runs the CacheSyncTask. Each receiver is registered once and set to
   * null in onStop, so a start/stop pair registers and unregisters exactly once.
   */
  @Override
  protected void onStart() {
    super.onStart();

    IntentFilter intentFilter;
    
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // bindService returns true once binding has started, so cacheBound is already true while the
      // connection is still pending.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioReceiver == null) {
      
      intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      
      intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {

      intentFilter = new IntentFilter("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev413647.app938445.Audio535586.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // The controls are drawn with whatever player reference is held now; onServiceConnected
    // redraws them once the connection arrives.
    refreshPlaybackControls();
  }

  /**
   * The playlist is saved on stop unless the manager is already saving or expanding. Both bindings
   * and all three receivers are released, and the cached views are dropped so the next onStart
   * looks them up again.
   */
  @Override
  protected void onStop() {

    super.onStop();

    if (playlistExpandable && !Audio535586_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToCache();
    }

    // Cancelled before the cache service is unbound, so its loop stops and onPostExecute skips the
    // refresh.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    trackTitleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  /**
   * A titleColor of -1 leaves the controls' background unchanged. bodyColor goes to
   * applyToolbarTheme, where -1 means the theme colours are used.
   */
  @Override
  protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
    
    LinearLayout layout;
    
    if (titleColor != -1) {
      toolbarColor = titleColor;
      layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(bodyColor);
  }

  @Override
  protected void onUserLeaveHint() {

  }

}
