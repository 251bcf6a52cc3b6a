/*
 * Runs the three metadata tasks directly, outside any page. ShoutcastMetadataTask talks to
 * ShoutcastServer on localhost:8765. LocalMetadataTask and RemoteMetadataTask read tags that each
 * test first registers with ShadowMediaMetadataRetriever for the exact data source the task will
 * use. Results records every callback in order of arrival. finish blocks on the task's background
 * work, then idles the main looper so results posted there arrive before the list is read.
 */
package com.mivorio.dev413647.app938445;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.ShoutcastServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The track-info tasks against the stand-in server and Robolectric's MediaMetadataRetriever. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Port and path match ShoutcastServer.PORT and its /stream handler.
     */
    static final String STREAM = "http://localhost:8765/stream";

    /** What a ShoutcastMetadataTask handed on, in order. */
    static class Results implements ShoutcastMetadataTask.DialogResultListener, AudioInfoListener {
        /**
         * The list holds mixed types: MediaTrack, TrackInfo or null, and "uri code" strings. Tests
         * therefore index by position and cast.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void onShoutcastInfo(MediaTrack track) {
            got.add(track);
        }

        @Override
        public void onDialogResult(String streamUri, int code) {
            got.add(streamUri + " " + code);
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            got.add(trackInfo);
        }
    }

    /** Waits for a started task and delivers its result on the main thread. */
    static List<Object> finish(AsyncTask<?, ?, ?> task, Results results) throws Exception {
        // get() blocks until the background work ends and rethrows its failure. Anything the task
        // posts to the main looper stays queued until idle() runs it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results.got;
    }

    static List<Object> status(String streamUri) throws Exception {
        Results results = new Results();
        return finish(new ShoutcastMetadataTask(results).execute(streamUri), results);
    }

    @Test
    public void liveStreamGivesServersListenersBitrateAndSong() throws Exception {
        ShoutcastServer server = ShoutcastServer.shared();
        // The test uses values other than the defaults (16 and "Night Drive") to prove they are
        // read from the server now. finally puts the defaults back for later tests.
        server.setBitrate(24);
        server.setSong("The Examples - Dawn, Part 2");
        // Opening the stream and reading one byte makes sure the server has counted this listener
        // before the status is requested.
        InputStream listener = new URL(STREAM).openStream();
        try {
            listener.read();
            List<Object> got = status(STREAM);
            assertEquals(1, got.size());
            MediaTrack track = (MediaTrack) got.get(0);
            assertEquals(1, track.online);
            assertTrue(track.currentListeners >= 1);
            // Other connections may still be open, so the count is checked against the server's
            // own figure rather than fixed at 1.
            assertEquals(server.getCurrentListeners(), track.currentListeners);
            assertTrue(track.peakListeners >= track.currentListeners);
            assertEquals(24, track.bitrate);
            assertEquals("The Examples - Dawn, Part 2", track.getSongTitle());
        } finally {
            listener.close();
            server.setBitrate(16);
            server.setSong("The Examples - Night Drive");
        }
    }

    @Test
    public void serverWithoutStatusPageIsReportedWithStreamUri() throws Exception {
        ShoutcastServer server = ShoutcastServer.shared();
        server.setStatusPagePublic(false);
        try {
            List<Object> got = status(STREAM);
            assertEquals(STREAM + " -1", got.get(0));
            // assertSame checks that the task hands on the instance MediaTrack.empty() returns,
            // not an equal copy. The dialog code arrives before it.
            assertSame(MediaTrack.empty(), got.get(1));
        } finally {
            server.setStatusPagePublic(true);
        }
        // A reply other than 200 (no 7.html under /files/) is the other failure.
        List<Object> got = status("http://localhost:8765/files/stream");
        assertEquals("http://localhost:8765/files/stream -3", got.get(0));
        assertSame(MediaTrack.empty(), got.get(1));
    }

    @Test
    public void unreachableServerGivesEmptyTrack() throws Exception {
        // Nothing listens on localhost port 1, so the connection fails. Only the empty track
        // arrives, with no dialog code before it.
        List<Object> got = status("http://localhost:1/stream");
        assertEquals(1, got.size());
        assertSame(MediaTrack.empty(), got.get(0));
    }

    static void addTags(DataSource source, String title, String artist, String album, String year) {
        // Tags are keyed by data source. They reach a task only if it opens the very same source:
        // the asset's descriptor with its offset and length, or the identical URL string.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    static AssetFileDescriptor openAsset(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name);
    }

    @Test
    public void fileTagsReachOnTrackInfoLoaded() throws Exception {
        AssetFileDescriptor asset = openAsset("morning-theme.mp3");
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
            "Morning Theme", "The Examples", "First Light", "2019");
        Results results = new Results();
        // Exactly one callback is expected, so the first entry is the TrackInfo.
        TrackInfo info = (TrackInfo) finish(new LocalMetadataTask(results).execute(asset), results).get(0);
        assertEquals("Morning Theme", info.title);
        assertEquals("The Examples", info.artist);
        assertEquals("First Light", info.album);
        assertEquals("2019", info.year);

        String remote = "http://localhost:8765/files/episode-1.mp3";
        // Tags are registered under the URL string, so RemoteMetadataTask must open exactly this
        // string to see them.
        addTags(DataSource.toDataSource(remote), "Episode 1: Getting Started", "Example Podcast", "Season One", "2021");
        results = new Results();
        info = (TrackInfo) finish(new RemoteMetadataTask(results).execute(remote), results).get(0);
        assertEquals("Episode 1: Getting Started", info.title);
        assertEquals("Example Podcast", info.artist);
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        Results results = new Results();
        // No tags are registered for station-jingle.mp3. The test expects a single null from
        // onTrackInfoLoaded rather than an empty TrackInfo.
        List<Object> got = finish(new LocalMetadataTask(results).execute(openAsset("station-jingle.mp3")), results);
        assertEquals(1, got.size());
        assertNull(got.get(0));
    }
}
