/*
 * Checks Playlist and AudioItem directly, without a page. Every list comes from pageList, which
 * builds Audio500589's resource arrays through a PlaylistExpander, so indexes 0 to 2 are assets, 3
 * is the remote file and 4 is the live stream. The tests cover track kinds, list identity and
 * content equality, shuffling, wrap-around of next and previous, a Parcel round trip, and how
 * PlaylistLoader and PlaylistExpander keep a cancel. Lists built here differ only by the id passed
 * to pageList.
 */
package com.mivorio.dev413647.app938445;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of Playlist, its loader and expander, and AudioItem that the pages' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio500589's list: three assets, a remote file and a live stream. */
    private Playlist pageList(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id is set before build. sameListSameContentSameOrder expects lists built with "a"
        // and "b" from the same arrays to be neither the same playlist nor equal in content, so
        // the id takes part in both comparisons.
        expander.id = id;
        return expander.withResources(context, R.array.Audio500589_track_files, R.array.Audio500589_track_titles,
                R.array.Audio500589_track_descriptions, R.array.Audio500589_track_types).build();
    }

    @Test
    public void theDataTypesNameTheKindOfEachTrack() {
        Playlist list = pageList("a");
        AudioItem asset = list.getItem(0);
        AudioItem remote = list.getItem(3);
        AudioItem live = list.getItem(4);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable() && !asset.type.isLiveStream());
        assertTrue(!remote.isAsset() && remote.isRemote() && remote.isDownloadable() && !remote.type.isLiveStream());
        assertTrue(!live.isAsset() && live.isRemote() && !live.isDownloadable() && live.type.isLiveStream());
        // A list with network tracks is built by the page's manager.
        assertTrue(Playlist.isExpandable(context, R.array.Audio500589_track_types, R.array.Audio500589_track_files));
    }

    @Test
    public void sameListSameContentSameOrder() {
        Playlist a = pageList("a");
        Playlist b = pageList("a");
        assertTrue(a.isSamePlaylist(b) && a.contentEquals(b) && a.hasSameOrder(b));
        // The test shuffles up to 20 times rather than once, because a single shuffle may leave
        // five tracks in their old order.
        for (int i = 0; i < 20 && b.hasSameOrder(a); i++) {
            b.shuffle();
        }
        assertFalse(b.hasSameOrder(a));
        assertTrue(b.contentEquals(a));

        Playlist other = pageList("b");
        assertFalse(a.isSamePlaylist(other) || a.contentEquals(other) || a.isSamePlaylist(null));
        assertFalse(AudioItem.empty().matches(a.getItem(0)));
        // Items at index 4 of lists with different ids still count as the same, and so do two
        // nulls. areSame therefore compares the items alone, not the lists they belong to.
        assertTrue(AudioItem.areSame(a.getItem(4), other.getItem(4)) && AudioItem.areSame(null, null));
        assertEquals(3, a.indexOfUri(a.getUri(3)));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrderAndWrap() {
        Playlist list = pageList("a");
        // From index 0, previous wraps to the last index, 4 of 5. A manual advance from 4 then
        // wraps to 0.
        list.previous();
        assertEquals(4, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        // Starting at 0, five advances in SHUFFLE mode must visit five distinct indexes and end on
        // 0 again. The shuffled order is thus one cycle through every track.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(list.getCurrentIndex());
        }
        assertEquals(list.size(), visited.size());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void aTrackSurvivesAParcel() {
        AudioItem item = pageList("a").getItem(4);
        // The resource arrays give no artist, so the artist is set by hand to cover a field that
        // is filled after build.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to 0 after writing. Without this, createFromParcel would start
        // reading at the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The five fields are joined into one string, so a single assertion compares them all. The
        // type is compared through its toString.
        assertEquals(item.uri + item.title + item.artist + item.description + item.type,
                copy.uri + copy.title + copy.artist + copy.description + copy.type);
    }

    @Test
    public void aCancelStaysThroughOpenAndExpand() throws Exception {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(pageList("a"));
        // The list is saved first, so open has a real file to read. The test then shows that a
        // state set to CANCELLED beforehand survives open.
        saver.save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        loader.open(context, "list.json");
        assertTrue(loader.isCancelled());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a", null);
        expander.cancel();
        // The expander is cancelled before expand, so the one made-up asset track is not added and
        // the built list has size 0. The expander also stays cancelled afterwards.
        assertEquals(0, expander.expand(new String[] {"x"}, new String[] {"x"}, new String[] {"x"}, new String[] {"asset"}).build().size());
        assertTrue(expander.isCancelled());
    }
}
