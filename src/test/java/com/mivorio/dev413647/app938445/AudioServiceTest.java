/*
 * Drives AudioService under Robolectric by sending it start intents through a ServiceController
 * and then advancing the main looper's clock, so the shadow MediaPlayer prepares, plays and ends
 * tracks. Results are checked two ways: through the service's getters, and through the local
 * broadcasts it sends, which the receiver flattens into short strings in events. setUp gives every
 * track file of the page's list a fixed length and preparation time, registers the receiver,
 * creates the service and builds the list from the page's four resource arrays. Most tests hand
 * the list over with setPlaylist before a PLAY, then drain events() so later checks see only the
 * broadcasts of the step under test.
 */
package com.mivorio.dev413647.app938445;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService's jobs, run with the intents the pages send and read from the broadcasts they
 * receive. Robolectric's MediaPlayer knows the page's tracks: each lasts DURATION ms and takes
 * 100 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * P is the prefix that the service's action and broadcast names are built on, and EXTRA is the
     * prefix of every extra key the service reads or sends.
     */
    private static final String P = "com.mivorio.dev413647.app938445.";
    private static final String EXTRA = P + "extra.";
    /**
     * Every registered track lasts this long, so idling the looper for DURATION after a track
     * starts runs that track to its end.
     */
    private static final int DURATION = 3000;
    /**
     * Given to the expander as the list id, and compared with the id of the list a manager loads
     * from file.
     */
    private static final String ID = "Audio535586/playlist_938445_413647_535586";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Flattens each broadcast into its action suffix, followed by any extras it carries in a fixed
     * order. For example, STATE_CHANGED with STATE "Playing" becomes "STATE_CHANGED Playing", and
     * POSITION_CHANGED with SEEK_POSITION 2000 becomes "POSITION_CHANGED 2000".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction().substring((P + "broadcast.").length());
            for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(EXTRA + key)) {
                    event += " " + intent.getStringExtra(EXTRA + key);
                }
            }
            // The -1 default is never read, because the extra's presence is checked first.
            if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                event += " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1);
            }
            events.add(event);
        }
    };
    /**
     * Rebuilt in every setUp, so each test starts with a newly created service that has not yet
     * received a start command.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /** Audio535586's list: Morning Theme, Evening Theme (assets), Episode 1 (remote), Live Radio. */
    private Playlist list;

    @Before
    public void setUp() throws Exception {
        // An asset is known by its place in the package, whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each track is registered under the same DataSource key that source() derives, so the
        // service's player finds a media entry for the file it opens.
        for (String file : context.getResources().getStringArray(R.array.Audio535586_track_files)) {
            ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // The default category is added so that broadcasts carrying that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Builds the list the same way the page does, from its files, titles, descriptions and
        // types arrays, in that order.
        list = new Playlist.PlaylistExpander(ID, "Audio535586").withResources(context, R.array.Audio535586_track_files,
                R.array.Audio535586_track_titles, R.array.Audio535586_track_descriptions, R.array.Audio535586_track_types).build();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The receiver is unregistered first, so any broadcasts sent while the service is
        // destroyed do not reach a list the next test reads.
        controller.destroy();
        // Clears the descriptor transform set in setUp so that it does not carry over to other
        // tests.
        DataSource.reset();
    }

    /**
     * Remote paths become a DataSource built from the plain string. Paths under "audio/" are
     * assets, opened through an AssetFileDescriptor; because of the transform set in setUp, their
     * key is "asset@" plus the start offset. The descriptor is closed at once, since the key
     * depends only on that offset.
     */
    private DataSource source(String file) throws Exception {
        if (!file.startsWith("audio/")) {
            return DataSource.toDataSource(file);
        }
        try (AssetFileDescriptor asset = context.getAssets().openFd(file)) {
            return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
    }

    /** A page's intent for the action (PLAY with the track index), then the player runs for ms. */
    private void send(Intent intent, long ms) {
        // startCommand delivers the intent with flags 0 and start id 1. idleFor then advances the
        // looper clock by ms, running every posted task that falls due in that span, including the
        // 100 ms preparation.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void send(String action, long ms) {
        send(new Intent(action, null, context, AudioService.class), ms);
    }

    /**
     * Carries the track index and player type 0 under the service's extra keys.
     */
    private Intent play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        return intent;
    }

    /** The page hands its list over and plays the track. */
    private void playTrack(int index) {
        service.setPlaylist(list);
        // 200 ms covers the 100 ms preparation, so the track is already Playing when this returns.
        send(play(index), 200);
    }

    /** The broadcasts received since the last call. */
    private List<String> events() {
        // The events are copied before the clear, so each call returns only what arrived since the
        // previous call.
        List<String> received = new ArrayList<>(events);
        events.clear();
        return received;
    }

    @Test
    public void playingATrackOfAnAssetPlaylist() {
        playTrack(1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Evening Theme",
                "STATE_CHANGED Playing"), events());
        // Evening Theme is an asset, so it is not streamed.
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals("Evening Theme", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        // The list's playerState is expected to follow the service's state.
        assertEquals(AudioService.PlayerState.Playing, list.playerState);
        ShadowService shadow = shadowOf(service);
        // While the service plays, it stays in the foreground, and its notification title is the
        // track's title.
        assertFalse(shadow.isForegroundStopped());
        assertEquals("Evening Theme", shadow.getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void pauseAndPlayAgainResumes() {
        playTrack(0);
        events();
        // By now playTrack has run for 200 ms: 100 ms of preparation, then about 100 ms of
        // playback. The 1000 ms spent paused must not move the position, which is why it must stay
        // below 200.
        send(service.getPauseAction(), 1000);
        int position = service.getPosition();
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        assertTrue(service.isPaused() && position < 200);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The page's play button sends the list's current index.
        send(play(list.getCurrentIndex()), 500);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        // Play resumes from the paused position rather than restarting, so 500 ms later the
        // position has grown by at least 500.
        assertTrue(service.getPosition() >= position + 500);
        assertSame(list.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
        service.setPlaylist(list);
        // With no idle time, the 100 ms preparation has not finished, so the pause arrives while
        // the track is still Preparing. The following 500 ms let preparation complete, yet the
        // service stays paused at position 0.
        send(play(0), 0);
        send(service.getPauseAction(), 500);
        assertTrue(service.isPaused() && service.isPrepared());
        assertEquals(0, service.getPosition());
        // The track is already prepared, so play starts at once, even with no idle time.
        send(play(0), 0);
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndWrapOrStopPerRepeatMode() {
        service.setPlaylist(list);
        // With ALL_TRACKS, a next from the last track (3, Live Radio) wraps round to track 0, and
        // a previous from track 0 wraps back to track 3.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(play(3), 200);
        events();
        send(service.getNextAction(), 200);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Theme",
                "STATE_CHANGED Playing"), events());
        send(service.getPreviousAction(), 200);
        assertSame(list.getItem(3), service.getCurrentItem());
        assertTrue(service.isStreaming());

        // With repeat OFF, a next from the last track stops, and a previous from the first track
        // stops while leaving the current index at 0.
        list.repeatMode = Playlist.RepeatMode.OFF;
        events();
        send(service.getNextAction(), 200);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        send(play(0), 200);
        send(service.getPreviousAction(), 200);
        assertTrue(service.isStopped());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffledNextFollowsThePlayOrderAndStopsAtItsEnd() {
        // The order is reshuffled until track 0 is followed by a track other than 1, and advancing
        // did not land on play position 0. Only then can a shuffled next be told apart from a
        // plain next.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        int second;
        do {
            // An order in which track 0 is followed by another track than 1.
            list.shuffle();
            list.setCurrentIndex(0);
            list.advance(Playlist.AdvanceReason.MANUAL);
            second = list.getCurrentIndex();
        } while (second == 1 || list.getPlayPosition() == 0);
        // playTrack hands over the list with its shuffled order, so the service's next follows
        // that order.
        playTrack(0);
        send(service.getNextAction(), 200);
        assertSame(list.getItem(second), service.getCurrentItem());

        // With no current track, previous() is expected to select the end of the play order. A
        // next from that track must then stop instead of wrapping.
        list.setCurrentIndex(-1);
        list.previous();
        send(play(list.getCurrentIndex()), 200);
        send(service.getNextAction(), 200);
        assertTrue(service.isStopped());
    }

    @Test
    public void oneTrackRepeatsTheTrackAtItsEnd() {
        // ONE_TRACK restarts track 0 at its end. After a full DURATION the track is still playing
        // at a position below DURATION, and no broadcast is sent for the restart.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playTrack(0);
        events();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertTrue(service.isPlaying() && service.getPosition() < DURATION);
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(0, events().size());
    }

    @Test
    public void withoutRepeatATracksEndPlaysTheNextAndTheLastOneStops() {
        // Track 2 runs to its end and playback moves on to track 3. When the last track ends,
        // playback stops, because the list keeps the repeat mode it was built with.
        playTrack(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertSame(list.getItem(3), service.getCurrentItem());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertTrue(service.isStopped());
    }

    @Test
    public void stopGivesStopped() {
        playTrack(0);
        events();
        // Stop resets the position to -1 and the now-playing text to the no_track string, and it
        // asks for the notification to be removed.
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void seekToMovesThePosition() {
        playTrack(0);
        events();
        // seekTo is called directly rather than through an intent. idle() runs the pending tasks
        // without advancing the clock, so the position is exactly 2000.
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 2000"), events());
        assertEquals(2000, service.getPosition());
    }

    @Test
    public void aRemoteTrackPlaysFromItsCachedFile() {
        // The remote track is marked as downloaded under a cache file name, and the map is
        // published under "audio_cache.dat". Only the cached file path gets media info, while the
        // remote URI is set to throw an IOException. Playback can therefore succeed only from the
        // cache, which is why isStreaming is false.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setDownloaded(list.getUri(2), true);
        cache.setCacheFileName(list.getUri(2), "episode-1.mp3");
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedFilePath(list.getUri(2))),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 100));
            ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(2)), new IOException("offline"));
            playTrack(2);
            assertTrue(service.isPlaying() && !service.isStreaming());
        } finally {
            // Clears the published map so that other tests stream remote tracks again.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aTrackThatFailsToPlayBroadcastsAnError() throws Exception {
        // An asset that cannot be opened: the list's folder is put before its path.
        list.folder = "nowhere";
        // Preparation fails, so the track's start broadcasts are followed by Stopped and then the
        // error message built from the track's title.
        playTrack(0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Theme",
                "STATE_CHANGED Stopped", "ERROR Could not play Morning Theme"), events());

        // A remote file that breaks off while playing.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 100);
        // Schedules a player error 500 ms into playback, which falls inside the 1000 ms idle that
        // follows.
        broken.scheduleErrorAtOffset(500, 1, 0);
        // Registered under the key that source() gives a remote path, which replaces the plain
        // entry the track received in setUp.
        ShadowMediaPlayer.addMediaInfo(source(list.getUri(2)), broken);
        send(play(2), 1000);
        // Only the last two broadcasts are checked; the ones before them come from preparing and
        // starting the track.
        List<String> received = events();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Could not play Episode 1: Getting Started"),
                received.subList(received.size() - 2, received.size()));
        assertTrue(service.isStopped());
    }

    /** A PLAY for a list the service does not hold, as the cache's download-and-play sends it. */
    private Intent playFromFile() throws Exception {
        // Saves the list so that the manager's LOAD can read it from file. The service holds no
        // list here, because setPlaylist is never called on this path.
        new Playlist.PlaylistLoader(list).save(context, "Audio535586_playlist.json");
        Intent intent = play(1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", ID);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio535586_PlaylistManager.getActionPrefix());
        intent.putExtra(EXTRA + "TITLE", "Evening Theme");
        Intent load = Audio535586_PlaylistManager.createLoadIntent(context, "Audio535586_playlist.json");
        // The manager's load intent is wrapped in a PendingIntent; the service is expected to send
        // it when it meets a playlist id it does not hold.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        return intent;
    }

    /** Runs the manager with the intent the service started. */
    private void runManager() {
        // Takes the load intent the service started and runs the manager on the test thread. The
        // 200 ms idle then lets the loaded list prepare and play.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(load);
        Robolectric.buildIntentService(Audio535586_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void playWithAnUnknownPlaylistPlaysOnceItsManagerLoadedIt() throws Exception {
        send(playFromFile(), 200);
        // The PLAY waits for its list, so nothing plays until the manager runs.
        assertTrue(service.isStopped());
        runManager();
        assertEquals(ID, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Evening Theme", service.getCurrentItem().title);
    }

    @Test
    public void aPagesHandOverDropsThePlayThatWaitsForItsList() throws Exception {
        send(playFromFile(), 200);
        // Turning auto-play off stands for a page handing over, which drops the PLAY that was
        // still waiting.
        service.setAutoPlay(false);
        runManager();
        assertTrue(service.isStopped());
        // The loaded list is taken all the same, since the service holds none.
        assertEquals(ID, service.getPlaylist().id);
    }
}
