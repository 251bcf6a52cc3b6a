/*
 * Plays tracks through a single MediaPlayer, with its state driven from two sides. Started intents
 * carry the commands, and the PlayerListener callbacks move the state on as preparation,
 * completion and errors happen. Every state change goes out as a local broadcast, and while
 * Playing the service runs in the foreground with a notification. Through the static running
 * reference, playlist managers push lists in from their worker threads. onPlaylistLoaded either
 * completes a waiting PLAY by posting to the main handler or falls through to onPlaylistExpanded,
 * which only fills a service that has no tracks. The Playlist object is shared mutable state: the
 * service writes its current index and player state, and the pages read them.
 */
package com.mivorio.dev413647.app938445;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a page's playlist. The pages bind it (action audio.action.START) and drive it with started
 * intents (the actions of getPlayAction() ... getNextAction()); it reports through local
 * broadcasts. The PlaylistManagers report their lists through the two static hooks, from their
 * worker threads.
 */
public class AudioService extends Service {

    /**
     * Preparing means a track is chosen and prepareAsync is still pending. Paused can also be
     * entered straight from Preparing, before any sound has played.
     */
    enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev413647.app938445.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service while it runs, else null. */
    private static volatile AudioService running;

    /**
     * Volatile because the static hooks write it from manager threads while the main thread reads
     * it.
     */
    private volatile Playlist playlist;
    /** Where the next track starts, in ms; the pages set 0 whenever they hand a list over. */
    int startIndex;
    /** A PLAY waits for the list with this id, which its PLAYLIST_LOAD_INTENT loads. */
    private volatile boolean autoPlay;
    /**
     * Compared with the id of each loaded list, and only looked at while autoPlay is true.
     */
    private volatile String pendingPlaylistId;
    /**
     * The index handed to play() once the awaited list arrives.
     */
    private int pendingIndex;

    /**
     * Handoffs from manager threads are posted here, so they run on the main thread alongside the
     * commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * False from every reset until onPrepared. Position, duration and seeks are only asked of the
     * player while this is true.
     */
    private boolean prepared;
    /**
     * Set for each track in startTrack. True when the data source is the remote uri rather than an
     * asset or a cached file.
     */
    private boolean streaming;
    private String nowPlayingText;
    /**
     * Sent in every STATE_CHANGED, and set by the most recent PLAY.
     */
    private int playerType;

    /**
     * A manager loaded a fresh list. A PLAY waiting for it plays it. Otherwise the running service
     * takes it if it holds no tracks; a list it already holds stays, and the page hands the new one
     * over and keeps the track it is on.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        // The id check keeps some other list that loads in the meantime from starting playback.
        if (service != null && service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread. setAutoPlay(false) may have run between
                    // the post and now, and a second post for the same id finds the flag already
                    // false.
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        } else {
            onPlaylistExpanded(loaded);
        }
    }

    /**
     * A manager expanded a list and passes the expanded list, which also goes out in
     * PLAYLIST_EXPANDED. The running service takes it if it holds no tracks, as it takes a loaded
     * list.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = running;
        // Runs on the caller's thread, without a post to the handler. The volatile field is what
        // makes the new list visible to the main thread.
        if (service != null && (service.playlist == null || service.playlist.size() == 0)) {
            service.setPlaylist(expanded);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY that still waits for its list, so nothing starts by itself later. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getPlayerState() {
        return state;
    }

    /** The track the service plays or last played, or null. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** Playing from the network, not from an asset or a cached file. */
    boolean isStreaming() {
        return isPlaying() && streaming;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded, so its position and duration are known. */
    boolean isPrepared() {
        return prepared;
    }

    /** In ms, -1 when unknown. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown (also for a live stream). */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** POSITION_CHANGED tells the new position once the player is there. */
    void seekTo(int position) {
        // Before preparation the seek is dropped, not queued. Only startIndex defers a start
        // position.
        if (prepared) {
            player.seekTo(position);
        }
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a list the mode is not kept anywhere, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
        PlayerListener listener = new PlayerListener();
        // One player for the service's whole life. Tracks change by reset and a new data source,
        // and the player is released only in onDestroy.
        player = new MediaPlayer();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnSeekCompleteListener(listener);
        // Published last, so the static hooks never see a service whose player is not set up yet.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Taken from every PLAY, even one that ends up waiting for its list.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Loads only when a load intent came and the list held is a different one.
            // TextUtils.equals treats two null ids as equal, so a null id with a held list of null
            // id plays at once.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, id))) {
                // The list is not here: its manager loads it and hands it to onPlaylistLoaded.
                pendingPlaylistId = id;
                pendingIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The list will never arrive, so nothing is left waiting for it and the PLAY
                    // is dropped.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A PAUSE while Preparing only changes the state, so onPrepared will not start the
            // track. A PAUSE when Stopped or already Paused does nothing.
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                if (prepared) {
                    player.pause();
                }
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        // The system does not restart the service with this intent after the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the list's track at index, or its current track for an invalid index, or the first in
     * play order when it has none. The track the service is on carries on (resumes if paused).
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, index -1 from a PLAY with no TRACK_INDEX falls back to the list's current
        // index.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Asking for the track already loaded only resumes it. A track that is Playing or
        // Preparing is left alone, so repeated PLAYs never restart it.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    // The track was paused before preparation ended. Going back to Preparing lets
                    // onPrepared start it.
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        // The current index can be invalid too. The index that advance leaves is then used without
        // a further check.
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        startTrack(index);
    }

    /**
     * Moves one track on or back in play order and plays it. At an end of the list it wraps round
     * when the repeat mode is ALL_TRACKS, and stops otherwise.
     */
    private void skip(boolean forward) {
        // last is the play position where this direction runs out: size - 1 going forward, 0 going
        // back. For example, with 5 tracks at play position 4 and repeat OFF, NEXT stops instead
        // of advancing.
        int last = forward ? playlist.size() - 1 : 0;
        // Compares the position in play order, not the list index.
        if (playlist.getPlayPosition() == last && playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
            return;
        }
        if (forward) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        startTrack(playlist.getCurrentIndex());
    }

    /**
     * An asset opens through the asset manager (folder + "/" + uri), any other track from its file
     * in the shared cache when AudioCacheService has one, else by its URL.
     */
    private void startTrack(int index) {
        // The list records the chosen track before TRACK_CHANGED goes out, so pages that read the
        // list on that broadcast see the new index.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        // reset puts the player back in its idle state, where setDataSource is allowed again.
        // prepared stays false until onPrepared.
        player.reset();
        prepared = false;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        // The cache map registered as audio_cache.dat decides between a local file and the
        // network. An asset never consults it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // For a non-asset, a false result means cache is non-null, and the getCachedFilePath call
        // below relies on that.
        streaming = !item.isAsset() && (cache == null || !cache.hasCachedFile(item.uri));
        try {
            if (item.isAsset()) {
                // For example, folder music with uri a.mp3 opens music/a.mp3. A null or empty
                // folder opens the uri at the asset root.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer leaves closing the descriptor to the caller and allows it once
                // setDataSource has returned.
                asset.close();
            } else {
                player.setDataSource(streaming ? item.uri : cache.getCachedFilePath(item.uri));
            }
            // Asynchronous: onPrepared or onError follows later through the listener.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A missing asset or an unusable path ends up here rather than in onError.
            fail();
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        nowPlayingText = getString(R.string.no_track);
        setState(PlayerState.Stopped);
        // Ends the started state. A page that is still bound keeps the instance alive, so its
        // state stays readable.
        stopSelf();
    }

    /** The track could not be played: the service stops and tells why. */
    private void fail() {
        // Built before stop(), because stop() resets nowPlayingText to the no-track text.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** The list shows the state too. In the foreground with a notification while playing. */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the list, so pages that read the list see the same state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // Preparing leaves the foreground status as it was, so going from one track to the next
        // does not drop and restore the notification. Paused keeps the notification, and Stopped
        // removes it.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** The notification shows what plays; a tap opens the list's page. */
    private Notification buildNotification() {
        // Channels exist from Android O on. Creating an existing channel again only updates it, so
        // this can run on every move to Playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without an owner class name, tapping the notification opens nothing.
        if (playlist.ownerClassName != null) {
            Intent page = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

        /** Starts the track, unless a PAUSE came while it was preparing. */
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // startIndex is a one-off start position in ms. It is cleared here so the next track
            // starts at 0.
            if (startIndex > 0) {
                player.seekTo(startIndex);
                startIndex = 0;
            }
            // A track paused during preparation stays loaded but silent until the next PLAY.
            if (state == PlayerState.Preparing) {
                player.start();
                setState(PlayerState.Playing);
            }
        }

        /** ONE_TRACK plays the track again; otherwise the next one plays, as for NEXT. */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                // start() from the completed state plays the track again from the beginning.
                player.start();
            } else {
                // At the end of the list without ALL_TRACKS, this stops the service.
                skip(true);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // The position is read back from the player once the seek has finished.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
        }
    }
}
