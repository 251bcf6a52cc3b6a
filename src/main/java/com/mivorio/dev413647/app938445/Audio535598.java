/*
 * Shows one fixed playlist of audio tracks with player controls and drives playback through a
 * bound audio service, a bound audio cache service and a playlist manager service. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded or expanded by the
 * playlist manager and delivered through local broadcasts that PlaylistManagerReceiver handles.
 * Player state reaches the controls through AudioServiceReceiver broadcasts and through direct
 * calls on the bound service. Shuffle and repeat modes are stored in shared preferences and copied
 * to both the activity's playlist and the service's playlist. Bindings and receivers are set up in
 * onStart and released in onStop, so any code that reads audioService or audioCacheService has to
 * cope with null.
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

public class Audio535598 extends MivorioActivity
		implements View.OnClickListener, TrackAdapter.TrackClickListener,
		TrackAdapter.TrackContextListener
{
	private static boolean enabled = true;

	/** Decides whether the parent activity can be reached. */
	private static MivorioActivity.ParentReachability activityHelper = new MivorioActivity.ParentReachability();

	/** Keep track of whether or not the configuration is changing. */
	private boolean configChanging;

	/** The background color of the music controls, taken from the toolbar swatch. */
	private int toolbarColor;

	/** The accent color. */
	int accentColor = -1;

	/** Set to true if the first track should be played once the playlist is ready. */
	private boolean autoPlayFirst;
	/**
	 * Track index taken from the "AutoPlayTrack" start extra, where -1 means no request.
	 * onServiceConnected or refreshPlaylistView plays it and then sets it back to -1, so it plays
	 * at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Track index of a ringtone, notification or alarm action that is waiting for a permission. It
	 * is kept while the user goes through the write-settings screen or the storage permission
	 * prompt, and set back to -1 when that flow ends or is declined.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Action code of the pending action: 1 for ringtone, 2 for notification sound, 3 for alarm
	 * sound, matching the context menu group ids. It is also passed as the request code for the
	 * storage permission, so onRequestPermissionsResult can map the answer back to the action; -1
	 * means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int displayRotation = -1;

	/** The color of the main player controls. */
	private int lightColor = 0xDFFFFFFF;

	/** The color of the shuffle and repeat indicators when they are off. */
	private int darkColor = 0xDFFFFFFF;

	/** A reference to the audio service, obtained when the service is bound. */
	private AudioService audioService;
	/**
	 * Set to true only in onServiceConnected. Together with serviceBinding it stops onStart from
	 * binding a second time, and onStop unbinds whenever either flag is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set to true as soon as bindService is called, in onStart or in playTrack, before the
	 * connection callback arrives. This keeps a second bind from being started while the first one
	 * is still pending.
	 */
	private boolean serviceBinding = false;

	/** A reference to the audio cache service. */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so it is true once the bind request was accepted,
	 * even before onServiceConnected runs.
	 */
	private boolean cacheBound;

	/** The broadcast manager used by this activity.  This is initialized in
	 * onCreate and is then used in onStart, etc.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Used when synchronizing the cache with the file system. */
	private CacheSyncTask cacheSyncTask;

	/** Used to receive audio service broadcasts.*/
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * These flags decide which context menu entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on them. A disabled group is still consumed and returns true,
	 * with no effect.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/** This is the current blink state of the elapsed time view. */
	private boolean blinkOn = false;

	/** Blinks the elapsed time view while playback is paused. */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the elapsed time view. When blinkOn is false the view is hidden
			// and the flag flips, so successive ticks alternate between hidden and visible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/** The view that currently shows the track's elapsed time. */
	private TextView currentTimeView;

	/** The view that currently shows the track's total time length. */
	private TextView totalTimeView;

	/** The text last shown as the track title. */
	private String statusText;

	/** The view that currently shows the track's title. */
	private TextView trackTitleView;

	/**
	 * Only one of these two buttons is visible at a time; updatePlayPauseButtons switches them.
	 * They are looked up lazily and kept for the life of the activity.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created along with the activity on the main thread. Work is posted to it so that dialogs can
	 * be removed or shown after onPrepareDialog returns rather than during it.
	 */
	private final Handler handler = new Handler();

	/** The seek bar shows the current track elapsed play time and is used to
	 * change the track play position.
	 */
	private SeekBar seekBar;

	private CacheHelper cacheHelper;

	private Playlist playlist;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built in
	 * onCreate. It controls the refresh action, saving in onStop and reloading in onRestart, and
	 * it is kept in the instance state.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Holds the refresh action's menu item, or null before the menu exists or when the refresh
	 * action was removed. startRefreshAnimation attaches the progress view to this item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was asked for before the menu existed. onCreateOptionsMenu
	 * starts the spinner once the item is found, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set true for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Stream URI recorded when its server had no status page. isNewBadHtml compares against it so
	 * that the same URI does not start another Shoutcast lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Track info dialog state. All of these fields are written to the saved instance state and
	 * read back in onCreate, so an open dialog or a pending lookup survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	AudioItem gettingTrackInfoItem;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * A single Toast reused by showToast, so that quick mode toggles replace the text already
	 * shown instead of queueing new toasts.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535598_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is left to the shared static helper, called with the
		// "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, restores saved state and gets the playlist either at once or
		// through the playlist manager. The audio service is not bound yet at this point; onStart
		// binds it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio535598_activity_title);
		View controlsView;

		// The controls layout is inflated into the stub. With View.NO_ID the inflated root keeps
		// whatever id its own layout gives it instead of taking an id from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			controlsView = stub.inflate();
			if (controlsView == null) stub.setVisibility(View.GONE);
		}

		// Each control is wired to onClick when it exists. Missing views are skipped, so layouts
		// without some of the buttons still work.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The recycler view is used without a null check, here and in other places, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 acts as a sentinel here. The value is filled in once and later passed to
		// AdSession.getDisplayName when share text needs a fallback.
		accentColor = accentColor == -1 ? AdSession.getDisplayNameId(this) : accentColor;

		boolean isUiStateRestored = false;
		// The keys here mirror those written in onSaveInstanceState, including "LastBad7Html".
		// isUiStateRestored is true only when a track info lookup was pending at save time.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isUiStateRestored = gettingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back into the title view before the service connects and
			// sends a new one.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityStartIntent = getIntent();

		// The auto-play extra is read only on a fresh start. After recreation the saved state
		// stands in for it, so rotating the screen does not replay the track.
		if (activityStartIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityStartIntent.getIntExtra("AutoPlayTrack", -1);
			activityStartIntent.getBooleanExtra("fromNotification", false);
		}
		// We won't auto-play any tracks on window creation.
		autoPlayFirst = false;
		// There are three cases. If the manager is idle and the list is expandable, a load is
		// requested. If the manager is idle and the list is not expandable, the list is built at
		// once from resource arrays. If the manager is busy, the activity waits for its broadcast,
		// recomputes expandability only on a fresh start, and shows the spinner while an expansion
		// is running.
		if (!Audio535598_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535598_track_types, R.array.Audio535598_track_files);
			if (playlistExpandable) {
				// The load asks for a saved file no older than 86400000 ms (24 × 60 × 60 × 1000,
				// one day). A max age of 0 is passed when a track info dialog or lookup is being
				// restored.
				needRefreshAction = true;
				// Request a file-based playlist from the playlist manager service.
				requestPlaylistLoad(showingTrackInfo || isUiStateRestored ?
						0L : 86400000L);
			} else {
				// Builds the playlist directly from the four parallel resource arrays. The id
				// string is the same one expandPlaylist uses, so both paths produce lists that are
				// compared as the same playlist.
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio535598/playlist_938445_413647_535598";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.withResources(this,
						R.array.Audio535598_track_files, R.array.Audio535598_track_titles,
						R.array.Audio535598_track_descriptions, R.array.Audio535598_track_types);
				tracksExpander.source = Playlist.LoadMode.AUTOMATIC;
				// The shuffle and repeat modes come from the stored preferences, so a newly built
				// list starts in the modes the user last chose.
				tracksExpander.shuffleMode = getPlaylistMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();

				playlist = tracksExpander.build();

				refreshPlaylistView();
			}
		} else {
			// The expandability check is repeated only when there is no saved state, because a
			// restored playlistExpandable is already correct.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio535598_track_types, R.array.Audio535598_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu does not exist yet, the spinner request is held in
			// startProgressWhenReady until onCreateOptionsMenu runs.
			if (Audio535598_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// displayRotation stays -1 when the default display cannot be read.
		if (display != null) displayRotation = display.getRotation();

		// -1 takes the control colors from the toolbar theme. onToolbarSwatchReady applies them
		// again once a swatch color is known.
		applyThemeColors(-1);
	}
	
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/** Colors the player controls; -1 takes the color from the toolbar theme. */
	private void applyThemeColors(int color) {
		// lightColor comes either from the toolbar theme's primary color or from the given color.
		// If the theme attribute is missing, the previous lightColor stays, starting at
		// 0xDFFFFFFF.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				lightColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
			}
		} else {
			lightColor = color;
		}
		// darkColor starts equal to lightColor and is replaced only when a toolbar theme exists,
		// with lightColor passed as the base for the secondary color. Without a theme both colors
		// match, and the shuffle and repeat indicators look the same whether they are on or off.
		darkColor = lightColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			darkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), lightColor);
		}

		// SRC_IN keeps each icon's shape and paints it entirely in the filter color. The shuffle
		// and repeat icons get darkColor here; updateModeIndicators later sets them to the color
		// for their current mode.
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) playImageView.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) titleTextView.setTextColor(lightColor);

		final TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) timeTextView.setTextColor(lightColor);

		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) prevImageView.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) nextImageView.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) shuffleImageView.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) repeatImageView.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);

		final TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null) totalTextView.setTextColor(lightColor);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 is the progress dialog shown while info is
		// fetched. The framework creates each once and keeps it until removeDialog, and it calls
		// onPrepareDialog on every showDialog.
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated without a parent, because the AlertDialog supplies its own
			// container.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear showingTrackInfo, so a later recreation does
						// not show the dialog again.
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

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes dialog 3, so the next
			// showDialog(3) builds a fresh dialog. When no task is pending, nothing is cleared.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The check keeps a cancel that arrives after the lookup has finished from
					// removing anything.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		return super.onCreateDialog(id);
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Sections are filled only while showingTrackInfo is set and the view has been inflated.
		// Otherwise the dialog keeps whatever it showed before.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the "no title" string instead.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// An empty or null artist hides the heading, the divider and the text together, so
				// no empty block is left. Album, year, Shoutcast and description follow the same
				// pattern.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the text has been laid out;
						// scrolling before layout would have no height to scroll within.
						// trackInfoScrollY comes from the saved state or is 0 after showTrackInfo.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}

		} else if (id == 3) {
			// The item is copied to a local variable because the listeners and showTrackInfo clear
			// gettingTrackInfoItem. Each branch returns after starting its work, so only the case
			// with no item reaches the error task at the end.
			final AudioItem trackItem = gettingTrackInfoItem;
			if (trackItem != null) {
				// Live streams are queried through their Shoutcast status page, unless their URI
				// is the one last recorded in lastBadHtml.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						gettingTrackInfoItem = trackItem;
						// The listener also records a URI whose server has no status page in
						// lastBadHtml.
						ShoutcastMetadataTask.DialogResultListener shoutcastCallback =
								new TrackInfoShoutcastListener(this, trackItem);
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcastCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
						return;
					}
					// A URI already recorded as having no status page skips the network and shows
					// only the item's own title and description.
					showTrackInfo(trackItem, MediaTrack.empty());
					return;
				}
				gettingTrackInfoItem = trackItem;
				// The file's tags fill artist, album and year beside the track's own title and
				// description.
				final AudioInfoListener callback = new TrackInfoAudioListener(this, trackItem);
				// For assets, a file descriptor is opened from the APK and the tags are read
				// locally; other tracks go to RemoteMetadataTask with their URI.
				if (trackItem.isAsset()) {
					LocalMetadataTask task = new LocalMetadataTask(callback);
					trackInfoTask = task;
					try {
						String path;
						String streamUrlString = trackItem.uri;
						// Example: a folder of "music" and a uri of "a.mp3" give "music/a.mp3".
						// With a null or empty folder, or no playlist, the path is just "a.mp3".
						String assetDir = playlist != null ? playlist.folder : null;
						if (assetDir == null || "".equals(assetDir)) {
							path = streamUrlString;
						} else {
							path = assetDir + "/" + streamUrlString;
						}
						// AssetManager.openFd throws IOException for a missing asset and for one
						// stored compressed; both cases go to the catch below.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						// On failure the pending state is cleared and the fallback is posted, so
						// it runs after this prepare call has returned.
						if (handler != null) handler.post(new TrackInfoFallbackTask(this, trackItem));
					}
					return;
				}
				// Any track that is neither a live stream nor an asset is read remotely by its URI
				// string.
				RemoteMetadataTask streamTask = new RemoteMetadataTask(callback);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no item to fetch, dialog 3 is removed later through the handler rather than
			// inside its own prepare call, and a toast says no track info could be got.
			if (handler != null) handler.post(new TrackInfoErrorTask(this));
		}
	}

	/**
	 * Clears the pending lookup at once, so onSaveInstanceState no longer saves it. The dialog
	 * work is posted: dialog 3 is removed, the fields are filled, the scroll offset is reset to
	 * the top, and dialog 2 is shown, which runs onPrepareDialog with the new fields.
	 */
	void showTrackInfo(final AudioItem item, final MediaTrack info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		// Without the handler nothing is shown, and the progress dialog stays open.
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					applyShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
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
		trackInfoAlbum = "";
		trackInfoArtist = "";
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

	/** Ends the pending lookup, as showTrackInfo does. */
	void dismissTrackInfoLoading() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Fills the info fields for a live stream. Artist, album and year are always cleared, and the
	 * description comes from the item.
	 */
	private void applyShoutcastInfo(AudioItem item, MediaTrack info) {
		String shoutcastText;
		// With no metadata, or the shared empty instance, the title is the item title alone and
		// the Shoutcast section is left empty, so it is hidden.
		if (info == null || info == MediaTrack.empty()) {
			trackInfoTitle = item.title;
			shoutcastText = "";
		} else {
			// Example: an item title "Radio X" and a song title "Song" give "Radio X", a blank
			// line, then "Song". An empty song title leaves just "Radio X".
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			// Five status lines follow: online or offline (any nonzero online value counts as
			// online), current and unique listeners, peak, maximum, and bitrate.
			shoutcastText =
				getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null URI that differs from lastBadHtml. A null URI counts as not new, so
	 * onPrepareDialog shows it without a network lookup.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Requires a bound cache service and a non-empty file name, then checks that the file exists
	 * on disk. CacheSyncTask calls this from its worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resuming goes through applyWithStoragePermission, so the storage permission is
				// checked next.
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Create the list view's options menu.
	 * 
	 * @param	menu View's options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, then adjusts the share action and the refresh action.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is always shown in the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// The refresh item is kept and remembered only for expandable playlists. A spinner
		// requested before the menu existed is started here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Check the current shuffle and repeat modes in their submenus.
	 * 
	 * @param	menu View's options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the submenu entries that match the stored modes. Example: a stored REPEAT_MODE of
		// "ALL_TRACKS" checks repeat_mode_all, and OFF or any other value checks repeat_mode_off.
		MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
		if (playlistModeItem != null) {
			SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			if (playlistModeMenu != null) {
				MenuItem orderItem;
				// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
				orderItem = playlistModeMenu.findItem(
						getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (orderItem != null) orderItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem repeatItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				repeatItem = repeatModeMenu.findItem(id);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases that set handled return true. The shuffle cases change the mode but leave handled
		// false, so the item is also passed to super, as are the repeat items when there is no
		// playlist.
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Scrolls to the current track only when the playlist has a valid current index;
			// otherwise a long toast says there is no current track.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast toast;
				toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat modes need a playlist here; without one the choice is not applied.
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
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			// The list position is saved first, so refreshPlaylistView can scroll back to it once
			// the expanded list arrives.
			handled = true;
			savePlaybackPosition();

			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// The share text comes from the service's now-playing text when it is prepared, with
			// the remote URI added; a title equal to the "no track" string is ignored.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				// For a remote item, the URI is appended after a space, or stands alone when there
				// is no title.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					String urlString = currentItem.uri;
					if (text.length() > 0) text += " ";
					text += urlString;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// If the service is not prepared, the playlist's current item is described
				// instead.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			// If neither source gave any text, a generic "listening to" line with the display name
			// is used.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AdSession.getDisplayName(this, accentColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			handled = true;
			break;
		// Stop is sent as a service start with the service's stop action, not as a direct call.
		case R.id.stop:
			if (audioService != null) startService(new Intent(
					audioService.getStopAction(), null, this, audioService.getClass()
			));
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
		} else return true;
		return false;
	}

	/**
	 * Called when an item in the list view context menu is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu adds each entry with its action as the group id and the track
		// index as the item id, so both are read back here.
		final int trackIndex = item.getItemId();

		// An item id of -1 carries no track and goes straight to super.
		if (trackIndex != -1) {
			Toast toast;
			switch (item.getGroupId()) {
			case 1: // Set ringtone.
				if (!ringtoneMenuEnabled) break;
				// The write-settings permission is checked first; only after it does the storage
				// permission step run and the ringtone get set.
				if (canWriteSettings()) applyWithStoragePermission(1, trackIndex);
				else requestWriteSettingsPermission(1, trackIndex);
				return true;
			case 2: // Set notification sound.
				if (!notificationMenuEnabled) break;
				if (canWriteSettings()) applyWithStoragePermission(2, trackIndex);
				else requestWriteSettingsPermission(2, trackIndex);
				return true;
			case 3: // Set alarm sound.
				if (!alarmMenuEnabled) break;
				if (canWriteSettings()) applyWithStoragePermission(3, trackIndex);
				else requestWriteSettingsPermission(3, trackIndex);
				return true;
			case 4: // Share track.
				if (!shareMenuEnabled) break;
				// The intent stays null when the playlist or item is missing; a toast is shown and
				// the case falls through to return true without starting anything.
				Intent intent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String text;
						text = buildNowPlayingText(track);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AdSession.getDisplayName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
				break;
			case 6: // Show track info.
				// Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
				// reads gettingTrackInfoItem.
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.type.isLiveStream();
						gettingTrackInfoItem = track;
						showDialog(3);
					}
				}
				return true;
			case 11: // Download track and play it afterwards.
				if (playlist == null) break;
				// Downloading needs a downloadable item that is not a live stream; any other item
				// breaks out with no effect.
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) break;

				PendingIntent playPendingIntent = null;
				// Fresh request codes from RequestIdGenerator keep each PendingIntent distinct. With
				// flags 0, a request whose intent and request code match an existing one would get
				// the existing PendingIntent back with its old extras.
				int requestCode = RequestIdGenerator.next();
				// The PLAY intent names the track index, a player type of 0, the playlist id, the
				// manager's action prefix and the title when it is non-empty. The cache service
				// receives it as a PendingIntent.
				Playlist currentPlaylist = playlist;
				String title = playItem.title;

				Intent playIntent = new Intent(
						"com.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class
				);

				playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

				if (currentPlaylist != null) playIntent.putExtra(
						"com.mivorio.dev413647.app938445.extra.PLAYLIST_ID", currentPlaylist.id
				);

				playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
						Audio535598_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev413647.app938445.extra.TITLE", title);
				}

				// A nested PendingIntent that loads the saved playlist file goes inside the play
				// intent.
				Intent loadIntent = Audio535598_PlaylistManager.createLoadIntent(this, "Audio535598_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(
						this, RequestIdGenerator.next(), loadIntent, 0
				);

				playIntent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
						loadPendingIntent);

				playPendingIntent = PendingIntent.getService(
						this, requestCode, playIntent, 0
				);

				// A bound cache service is called directly. Otherwise a DOWNLOAD intent with
				// AUTOPLAY true and the play PendingIntent starts the service.
				if (playPendingIntent != null) {
					if (audioCacheService != null) {
						audioCacheService.download(playItem.uri, false, true,
								playPendingIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI",
								playItem.uri);
						downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT",
								playPendingIntent);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				} else {
					toast = Toast.makeText(this,
							R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
					toast.show();
				}
				return true;
			case 12: // Download track.
				if (playlist == null) break;
				playItem = playlist.getItem(trackIndex);
				if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) break;
				// Same as the case above but without autoplay: a direct call when the cache
				// service is bound, or a DOWNLOAD intent with AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.startDownload(playItem.uri);
				} else {
					Intent downloadIntent = new Intent(
							"com.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI",
							playItem.uri);
					downloadIntent.putExtra("com.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case 13: // Delete track download.
				// Cancelling a download needs a bound cache service; there is no intent fallback
				// for it.
				if (playlist == null || audioCacheService == null) break;
				playItem = playlist.getItem(trackIndex);
				if (playItem == null) break;
				audioCacheService.cancelDownload(playItem.uri);
				return true;
			case 14:
			case 15: // Play this track.
				// Groups 14 and 15 both play the track.
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16: // Pause this track.
				if (audioService == null || playlist == null) break;
				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one; otherwise they break out with no effect.
				boolean isSelectedPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()
				) && playlist.isCurrentIndex(trackIndex);

				if (isSelectedPlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()
					);
					startService(pauseIntent);
					return true;
				}
				break;
			case 17: // Stop playing this track.
				if (audioService == null || playlist == null) break;
				isSelectedPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()
				) && playlist.isCurrentIndex(trackIndex);

				if (isSelectedPlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()
					);
					startService(stopIntent);
					return true;
				}
				break;
			case 18: // Play again from beginning.
				if (audioService == null || playlist == null) break;
				isSelectedPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()
				) && playlist.isCurrentIndex(trackIndex);

				// Playing again from the start resets the stored value for the track's URI to 0 in
				// the cache service. For the current track of the service's playlist it also seeks
				// to 0. The list is then redrawn.
				boolean needsRefresh = false;
				if (isSelectedPlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					// The stored value is reset only when the cache service is bound.
					if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
					}
					needsRefresh = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getUri(trackIndex), 0);
						needsRefresh = true;
					}
				}
				if (needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			case 19: // Delete this track from the cache.
				if (playlist == null) break;
				playItem = playlist.getItem(trackIndex);
				if (playItem == null) break;
				// Deletes the cached file directly when the cache service is bound, or through a
				// DELETE intent with the URI otherwise.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(playItem.uri);
				} else {
					Intent deleteIntent = new Intent(
							"com.mivorio.dev413647.app938445.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev413647.app938445.extra.FROM_URI",
							playItem.uri);
					startService(deleteIntent);
				}
				return true;
			// Groups not listed here go to super.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}

		// An item id of -1 is not a track entry and goes to super.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Handles clicks on the player controls.
	 */
	@Override
	public void onClick(View view) {
		// Routes clicks from the player controls. Play, pause and stop act only with a bound
		// service; prev and next fall back to moving the selection locally.
		if (view == null) return;

		Toast toast;
		Intent service;
		int viewId = view.getId();

		// Play hands the activity's playlist to the service and plays its current index, or index
		// 0 when there is no playlist, with a player type of 0.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				service = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass()
				);
				service.putExtra(
						"com.mivorio.dev413647.app938445.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0
				);
				service.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
				startService(service);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		} else if (viewId == R.id.prev) {
			// When the service plays this playlist, the previous action goes to the service.
			// Otherwise only the list's current index moves and the rows are redrawn, without
			// playing anything.
			if (isPlayingThisPlaylist()) {
				service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			} else {
				// Without a playlist there is nothing to move, so an error toast is shown.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, showing a toast with the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
				);
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
				);
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}


	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Sets the activity's list mode first and shuffles it when switching to shuffle.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is shuffled only when its order differs from the activity's list.
		// When both refer to one object that was just shuffled, hasSameOrder is true, so it is not
		// shuffled a second time.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (
					shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
			) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is written under PLAYLIST_MODE with commit, which writes synchronously, so
		// getPlaylistMode reads the new value at once.
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// Only the enum name is stored; getPlaylistMode turns it back into the enum with
				// valueOf.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Repeat mode is set on the service and on the playlist separately, then stored under
		// REPEAT_MODE.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}


	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call because onStop clears the field. Without a
		// seek bar nothing is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// When this activity's playlist is not the one playing, the controls go back to an idle
		// state: disabled seek bar, 0:00 times, the "no track" title and no blinking.
		if (audioService == null || ! isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		} else {
			seekBar.setEnabled(true);
			// Before the service is prepared, the seek bar is enabled but stays at 0 and the times
			// are left unchanged.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when none is shown or the "no track"
				// string is shown, so a title already set by a broadcast stays.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String elapsedTimeString;
				int currentPos = audioService.getPosition();
				// A position of -1 from the service means unknown and is shown as 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					elapsedTimeString = TimeFormatter.format(currentPos);
				} else {
					seekBar.setProgress(0);
					elapsedTimeString = "0:00";
				}
				setCurrentTimeText(elapsedTimeString);

				String totalTimeString;
				int duration = audioService.getDuration();
				if (duration != -1) {
					totalTimeString = TimeFormatter.format(duration);
				} else {
					totalTimeString = "0:00";
				}
				setTotalTimeText(totalTimeString);

				// While playing, progressUpdater is scheduled to refresh the position after 1000
				// ms; it then keeps rescheduling itself.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on every refresh. It seeks only on user drags,
			// and only when this playlist is the one playing, while still updating the elapsed
			// time text.
			final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
				@Override
				public void onProgressChanged(
						SeekBar seekBar, int progress, boolean fromUser
				) {
					// We're only interested in progress changes made by the user.
					if (! fromUser) return;

					// Without a bound service a drag changes nothing but the bar itself.
					if (audioService != null) {
						if (isPlayingThisPlaylist()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// No effect.
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// No effect.
				}
			}

			// The buttons are updated last, from the service's playing state.
			seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it and
		// the next lookup shows it.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up only once and then cached; onStop clears only the title view and
		// seek bar, not this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		// Resets only the elapsed part; the total time is left as it was.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private SharedPreferences getModePreferences() {
		// The modes live in this named preferences file. The list position lives in the activity's
		// own getPreferences file, which is a separate file.
		return getSharedPreferences("com.mivorio.dev413647.app938445.AudioActivity", MODE_PRIVATE);
	}
	
	private boolean isPlayingThisPlaylist() {
		// False if either the service or the playlist is missing; otherwise the playlist's
		// isSamePlaylist decides.
		return audioService == null || playlist == null ? false :
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored name with OFF as the default. The chain through the playlist, then the
		// service, then OFF is used only when no preferences object is returned.
		SharedPreferences settings = getModePreferences();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
			);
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

	private Playlist.ShuffleMode getPlaylistMode() {
		// Same as getRepeatMode, with SEQUENTIAL as the default.
		SharedPreferences settings = getModePreferences();
		Playlist.ShuffleMode playlistMode = null;
		if (settings != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
			);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		/** 
		 * This handles broadcasts from the audio service while it plays this
		 * activity's playlist.
		 */
		@Override 
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are dropped entirely while the service plays a different playlist, or
			// while no service or playlist is known.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			} else if ("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.STATE");
				intent.getIntExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
				// Each player state is mapped to the controls: Preparing shows the new title and
				// the pause button, Stopped clears the title, Playing runs a full refresh, and
				// Paused shows play and blinks the elapsed time. The rows are redrawn after any
				// state change.
				switch (AudioService.PlayerState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop, the title is blanked unless it already shows the "no track" string.
					if (statusText != null && !statusText.equals(
							getString(R.string.no_track)
					)) setTrackTitle("");
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			} else if ("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates reach the controls only while a seek bar is held, which is
				// between refreshPlayerUi and onStop.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0
					);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			} else if ("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the "no track" string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the service is stopped and a real title is showing, a new non-empty
					// text blanks the title instead of replacing it.
					if (audioService != null &&
							audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if (!"com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED passes through these checks without effect; only ERROR shows its
				// message, in the title view.
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
		}
	}


	/** This listener handles set ringtone broadcasts from the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/** This listener handles playlist manager broadcasts from the playlist
	 *  manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded list replaces the activity's list and gets the stored modes. The service's
			// list is brought in line, the rows and indicators are redrawn, the list is saved, and
			// the controls are refreshed.
			if ("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The loaded list goes to the service too if the service has no
				// list or has this activity's list.
				boolean giveToService = audioService != null && (
						audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)
				);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// giveToService was decided above against the previous playlist, so it has to be
				// computed before the field is replaced here.
				Playlist loadedPlaylist = Audio535598_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before the rows are redrawn, so the current index taken from the
					// service is already set when the adapter draws.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					Audio535598.this.savePlaylist();
					// startIndex goes back to 0 after each hand-over, as in the other places that
					// replace the service's list.
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// If the service is paused on this list, the elapsed time starts blinking as
					// it does after binding.
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved list could be loaded, one is built by expanding the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion is handled like a load, except that the activity does not save the
				// list here and the refresh spinner stops even when no list came back.
				boolean giveToService = audioService != null && (
						audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)
				);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio535598_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops here whatever the result, so it does not keep spinning.
				stopRefreshAnimation();
				return;
			}
			// For ERROR, only a failed expansion stops the spinner; failures to save or load are
			// ignored.
			if (!"com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// Binds both services and registers the three local receivers. onStop undoes each of
		// these.
		super.onStart();

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		/* Bind to our shared service. */
		if (! serviceBound && ! serviceBinding) {
			// The bind uses the START action with player type 0. serviceBinding is set before
			// bindService, so a second onStart before the connection arrives does not bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheBound) {
			// cacheBound takes the result of bindService, so a refused bind leaves it false and is
			// tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, giving one registration per start.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter();
			audioFilter.addAction("com.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev413647.app938445.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter();
			ringtoneFilter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter();
			playlistFilter.addAction("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// The controls are drawn from whatever service reference is held now; onServiceConnected
		// redraws them once binding completes.
		refreshPlayerUi();
	}


	private boolean canWriteSettings() {
		// Before Android M (API 23) no runtime check exists and writing settings is allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}


	private boolean hasPhoneService() {
		// A missing telephony manager counts as having a phone. PHONE_TYPE_NONE means no phone,
		// which hides the ringtone entry and refuses ringtones.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The action and track are stored before the dialog opens, so onActivityResult can resume
		// them.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package with request code 50,
								// which onActivityResult handles.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev413647.app938445"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The negative button and a cancelled dialog both drop the pending
								// action.
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	private void applyWithStoragePermission(final int requestCode, final int trackIndex) {
		// Records the pending action so that onRequestPermissionsResult, which reads
		// pendingTrackIndex, can finish it.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage permission, either a rationale dialog is shown first or the
		// permission is requested at once, with the action code as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK button requests the permission using the stored
			// permissionRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio535598.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The answer arrives in onRequestPermissionsResult with this action code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, action codes 1, 2 and 3 set the track as
			// ringtone, notification sound or alarm sound.
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The action is finished here, so the pending state is cleared.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults
	) {
		// Request codes 1 to 3 are the ringtone actions. An empty grantResults array, as from an
		// interrupted request, or a denial, does nothing.
		switch (requestCode) {

			case 1: { // Set ringtone
				// The track comes from pendingTrackIndex rather than from the callback, since the
				// callback carries only the request code.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: { // Set notification sound
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: { // Set alarm sound
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared for every request code, including ones passed to super.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	
	private void showPermissionDialog(
			String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// the dialog goes to the cancel listener.
		new android.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on restart. An EXPANDED status means the list is
		// expanded again; a SAVED status means the saved file is loaded with a one-day max age.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			// The manager's stored status decides whether the list is rebuilt or read back from
			// the file.
			PlaylistStatus status = Audio535598_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// Any status other than EXPANDED and SAVED leaves the current list alone.
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position and playback index each time the activity leaves the
		// foreground.
		savePlaybackPosition();

		configChanging = false;
	}
	
	private void savePlaybackPosition() {
		final SharedPreferences settings;
		// Saves the first fully visible row, or 0 when none is fully visible, together with the
		// player state and current track when there is a playlist. Nothing is written without a
		// layout manager.
		int scrollIndex = 0;
		if (layoutManager != null) {
			scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}
			// getPreferences uses the activity's own file, which refreshPlaylistView reads back
			// under "listIndex".
			settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollIndex);
					// Player state and current track are saved only when a playlist exists; the
					// list position is saved either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && ! Audio535598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the sync task stops its loop at the next isCancelled check and makes
		// onPostExecute skip the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Disconnect from the player service.
		if (serviceBound || serviceBinding) {
			// The player binding is released even if it is still pending; the service reference is
			// kept and only cleared in onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service reference is dropped together with its binding.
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

		// Clearing these views makes setTrackTitle and refreshPlayerUi look them up again after a
		// restart; it also stops progressUpdater from rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		// The refresh spinner is stopped here; startProgressWhenReady is cleared with it.
		stopRefreshAnimation();
	}


	@Override
	protected void onDestroy() {
		// A running metadata lookup is cancelled so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		// The blink timer is stopped so it no longer runs its tick.
		timeBlinker.stop();
		super.onDestroy();
	}


	@Override
	protected void onUserLeaveHint() {}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets the
		// flag back to false.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending lookup item is saved only when present, and onCreate uses its presence to
		// pick the load age.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view, so the description comes back at
		// the same position.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	/**
	 * Receives the audio service instance once the service is bound.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service object. The controls are refreshed as
			// soon as the reference is stored.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			// If the service is paused on this list, the elapsed time starts blinking.
			refreshPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// A service list with items that is the same playlist replaces the activity's own, so
			// both share one instance; otherwise the service receives the activity's list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The adapter is pointed at the shared instance so the rows show the
						// service's current index.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// An empty or missing service list is replaced by the activity's list without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A track requested by the start intent plays once the service is available.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};


	private void playTrack(int trackIndex) {
		// Sets the current index, then plays the track if the adapter holds an item at that index
		// and the service is known.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The track is taken from the adapter, so nothing plays before refreshPlaylistView has set
		// one up.
		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play intent carries only the index; the service already holds the playlist set
			// just above.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null; // Forces track title sync.

			// If the service is not bound, the same intent is used to bind it; onServiceConnected
			// then refreshes the controls. Otherwise they are refreshed here.
			if (!serviceBound) {
				serviceBinding = true;

				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}


	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Once connected, the cache service is pointed at the shared cache file, entries from
			// this activity's own cache file are merged into it, and a sync task runs against the
			// file system.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;

			// The cache file is set before the merge, so the merge writes into the shared file.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio535598_cache.dat");

			// A new sync task runs on every connection, and onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio535598.this;
			cacheSyncTask.execute();
		}


		/** Called when connection to the shared audio cache service is lost. */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The audioCacheService reference is kept here; onStop sets it to null.
			cacheBound = false;
			cacheHelper = null;
		}
	};


	/** Brings the given service playlist in line with the newly loaded one. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no list just receives the new one.
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list differs from the activity's current one but shares the new
				// list's id, the service's track is located again in the new list. It tries the
				// old current index if the new list's item there is the playing one, then item equality,
				// then the URI.
				if (!servicePlaylist.contentEquals(playlist)) {
					// Relocation runs only when the service list differs from the activity's
					// current one. If it is also a different playlist, the method returns without
					// handing the new list over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service's current index is 3. If the new list's item 3 is the
					// playing item, index 3 is kept. Otherwise the item is searched for, say found
					// at 5, or searched by its URI. If neither search finds it, the index is -1
					// and the new list's index is left as it was.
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
					// Only a valid index changes the new list's current track.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list copies the service's player state so the rows show the right state.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service has no list or its list matches by id or equality.
			// startIndex is reset to 0 after every playlist replacement in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly. It brings cache entries
	 * in line with the files and the player state, and returns whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio535598 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updateView = false;
			// Without a playlist or a bound cache service, nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean usesCache = CachePolicy.isAvailable();
				boolean usesDownload = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean syncPlaying = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist()
					);
					AudioItem currentItem;
					// When the service plays another list, itemSelected has no effect, because
					// each check that uses it tests !syncPlaying first.
					if (syncPlaying) currentItem = activity.audioService.getCurrentItem();
					else currentItem = AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUrl = item.uri;
						// The download flag is cleared when its file is gone or caching is
						// unavailable. An entry in the DOWNLOADED state without the flag gets the
						// flag when its file exists, and goes back to NONE otherwise.
						boolean itemSelected = item.matches(currentItem);
						if (activity.audioCacheService.hasItem(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.downloaded) {
								if (!(usesCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setDownloaded(itemUrl, false);
									updateView = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Both outcomes change the entry, so the rows are redrawn either
								// way.
								if (usesCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(itemUrl, true);
								} else {
									activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
								}
								updateView = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when downloads are allowed, and
							// only if they are downloadable and not live streams.
							if (usesDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if (
									(state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!syncPlaying || !itemSelected)
							) {
								// An entry still marked as playing or streaming that is not the
								// service's current item is reset to STOPPED.
								activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
								updateView = true;
							}
						}
						// For the current item of the playing list, the entry is marked STREAMING,
						// PLAYING or PAUSED from the service. In any other player state the entry
						// is left unchanged and no redraw is caused.
						if (!syncPlaying || !itemSelected) continue;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						updateView = true;
					}
				} else {
					// With no service there is no player state to apply, so only the file checks
					// run.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String itemUrl = item.uri;
						if (activity.audioCacheService.hasItem(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.downloaded) {
								// A downloaded entry whose file is still usable needs no change
								// and causes no redraw.
								if (usesCache && activity.isCachedFileAvailable(cacheItem.fileName)) continue;
								activity.audioCacheService.setDownloaded(itemUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (usesCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(itemUrl, true);
								} else {
									activity.audioCacheService.setState(itemUrl, CacheItem.CacheState.NONE);
								}
							}
							updateView = true;
						}
					}
				}
			}
			// The result tells onPostExecute whether the rows need redrawing.
			return new Boolean(updateView);
		}

		@Override
		protected final void onPostExecute(Boolean updateView) {
			// A cancelled task does not touch the views; otherwise the adapter is refreshed on the
			// main thread.
			if (isCancelled()) return;
			if (updateView) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}


	private void expandPlaylist() {
		// An empty list with the shared id and the stored modes is registered with the manager as
		// its current list, and the manager is then asked to expand the resource arrays into it.
		Intent expandIntent = new Intent(
				"com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio535598_PlaylistManager.class
		);

		Playlist.PlaylistExpander playlistBuilder =
				new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio535598/playlist_938445_413647_535598";
		playlistBuilder.source = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		// The list reaches the manager through its static setter, not through the intent.
		Audio535598_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// The four array ids are passed separately and are read as parallel arrays, as
		// withResources does in onCreate.
		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio535598_track_files
		);
		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio535598_track_titles
		);
		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio535598_track_descriptions
		);
		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio535598_track_types
		);

		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535598_playlist.json"
		);
		// The manager saves the expanded list to the same JSON file that requestPlaylistLoad
		// reads.
		expandIntent.putExtra(
				"com.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
		);

		startService(expandIntent);
		// The spinner stops when EXPANDED or ERROR_EXPANDING arrives, or in onStop.
		startRefreshAnimation();
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
		// receiver expand the list instead.
		Intent loadIntent = new Intent("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.LOAD", null, this, Audio535598_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535598_playlist.json");
		// The manager receives the maximum age of the saved file in milliseconds.
		loadIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void refreshPlaylistView() {
		// Without a recycler view the list cannot be shown.
		if (recyclerView == null) return;

		// The adapter is created once, with the activity as context and as both listeners; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, com.mivorio.dev413647.app938445.R.layout.audio_list_row_audio535598));
		} else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by savePlaybackPosition, or to the top.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		// Auto-play is handled only when both the playlist and the service are known; otherwise
		// the request waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Despite the name, isNewPlaylist is true when the service already holds this
				// playlist.
				boolean isNewPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()
				);
				// The requested track plays when the service is stopped, or paused on another
				// list. Example: a service paused on this same list is left paused, and
				// autoPlayTrack is still cleared.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isNewPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				boolean isNewPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist()
				);
				if (audioService.isStopped() ||
						audioService.isPaused() && !isNewPlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}


	private void updatePlayPauseButtons(boolean showPauseButton) {
		// The pause button shows only when asked for and when this activity's playlist is the one
		// playing; exactly one of the two buttons is visible.
		showPauseButton = showPauseButton && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Off uses darkColor and on uses lightColor, so the indicator shows the state through its
		// color alone. The icon is reset for the off state.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// The SHUFFLE case leaves the current icon in place and only changes its color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon; both use
			// lightColor, while OFF uses darkColor.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(lightColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.
						ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(darkColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void savePlaylist() {
		// The list goes to the manager through its static setter, then SAVE is sent with the file
		// name.
		Intent saveIntent = new Intent("com.mivorio.dev413647.app938445.Audio535598.PlaylistManager.action.SAVE", null,
									   this, Audio535598_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio535598_playlist.json");
		// The current playlist is set before the intent starts, so the manager saves this list.
		Audio535598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}	
	
	private void showToast(String toastText) {
		// Empty or null text shows nothing.
		if (toastText == null || toastText.length() <= 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}


	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		Toast toast;
		// External storage must be mounted; otherwise a toast names the sound type and nothing is
		// set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist != null) {
			// An out-of-range index gives a null item and the "could not get selected item" toast.
			AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
								playlist.getItem(trackIndex) : null;
			if (trackItem != null) {
				// Live streams cannot be used as sounds and are refused with a toast.
				if (trackItem.type.isLiveStream()) {
					toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
					toast.show();
				}  else if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Without a phone only the ringtone type is refused; notification and alarm
					// sounds still go through.
					Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService receives the item, the playlist's asset folder and the
					// RingtoneManager type.
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", trackItem);
					setIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setIntent);
				}
			} else {
				toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			// Example: a title "Song" with artist "A", no album and year "1999" gives "Song (A,
			// 1999)". With only album "B" it gives "Song (B)". A remote item then has " " and its
			// URI appended.
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvailable =
						artist != null && artist.length() > 0;
				boolean albumAvailable =
						album != null && album.length() > 0;
				boolean yearAvailable =
						year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// present.
				if (artistAvailable || albumAvailable || yearAvailable) {
					title += " (";
					if (artistAvailable) {
						title += artist;
						if (albumAvailable) title += ", " + album;
						if (yearAvailable) title += ", " + year;
					} else if (albumAvailable) {
						title += album;
						if (yearAvailable) title += ", " + year;
					} else if (yearAvailable) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					String urlString = item.uri;
					if (title.length() > 0) title = title + " ";
					title += urlString;
				}
				nowPlayingText = title;
			} else {
				// With no title, the URI is used; if that is empty too, the listening-to line gets
				// an empty value.
				String urlString = item.uri;
				if (urlString != null && urlString.length() > 0)
					nowPlayingText = item.uri;
			}
		}
		// The result always goes through the "listening to" format string.
		return getString(R.string.listening_to, nowPlayingText);
	}


	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used in this activity have names; any other value
		// throws.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}


	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater stops when no service is held.
			if (audioService == null) return;

			if (seekBar != null) {
				// Reads the position from the service and shows it. When the seek bar has been
				// cleared by onStop, nothing is rescheduled.
				int currentPos = audioService.getPosition();

				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTimeText(TimeFormatter.format(currentPos));
				} else {
					seekBar.setProgress(currentPos);
					setCurrentTimeText("0:00");
				}
				// Rescheduling stops as soon as the service reports that it is not playing.
				if (audioService.isPlaying()) {
					// As long as the track is playing, keep updating the
					// display every second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	private static String getAnalyticsEventName() {
		// Lower-casing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	private void startBlinking() {
		// The blink timer is a field initialized at construction, so it is always present here.
		if (timeBlinker != null) timeBlinker.start();
	}

	private void stopBlinking() {
		// Blinking is stopped only once the time view is known. The view is then forced visible,
		// so a blink cannot leave it hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	@Override
	public void onTrackClick(int trackIndex) {
		// Negative positions, such as a missing adapter position, are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position. The position becomes each entry's item id
		// and the action becomes its group id, as onContextItemSelected expects.
		if (playlist == null || ! playlist.isValidIndex(position)) return;

		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			// The track info entry needs an actual item; without one the header falls back to a
			// generic title.
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone, as setRingtoneFromTrack does.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	private void startRefreshAnimation() {
		// With the menu item present, a progress layout replaces its icon. Otherwise the request
		// is stored for onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshAnimation() {
		// Clearing the action view brings the normal icon back, and any stored request is dropped.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}


	@Override
	public void onDelayedAdLoad() {
		// The content ad is loaded again into the same layout used in onCreate.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
	}
}
