/*
 * Holds a page's tracks in insertion order, a separate play order of item indexes, and a current
 * index that navigation moves through either order. Two nested helpers fill it: PlaylistExpander
 * is itself a Playlist that appends tracks from four parallel string arrays, and PlaylistLoader
 * writes id, name, owner, folder and tracks to a JSON file and reads them back. Each helper tracks
 * a PENDING, RUNNING, DONE, FAILED or CANCELLED state that one thread writes and another reads,
 * and a cancel recorded during work is never overwritten. Lists match by id; content equality also
 * compares the tracks place by place.
 */
package com.mivorio.dev413647.app938445;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page's track list with its current track, its play order and the modes the page sets.
 * PlaylistExpander builds it from the page's arrays, PlaylistLoader keeps it in a JSON file.
 */
public class Playlist {

    /**
     * SHUFFLE makes navigation follow order; SEQUENTIAL uses item indexes directly as play
     * positions.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only stored here: move wraps at both ends whatever the repeat mode is.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum LoadMode { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    /** The "AudioNNNNNN/playlist_..." key; the managers send it as PLAYLIST_ID. */
    String id;
    String name;
    String ownerClassName;
    /**
     * Asset sub-folder: an asset track opens folder + "/" + uri, or uri alone if it is null or "".
     * The pages' data give asset tracks their whole asset path ("audio/..."), so no page sets it.
     */
    String folder;
    LoadMode source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; no code in this class changes it.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Header fields that the managers carry from a list to its expanded copy. */
    String artist, artworkUrl, album, genre, description, version, category, link, copyright, year,
            metadata, options, properties, settings, location, format;

    /**
     * Tracks in insertion order; currentIndex and the entries of order are indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order, used in SHUFFLE mode. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track: getCurrentItem then returns null, and the first move lands on the
     * first or last play position.
     */
    private int currentIndex = -1;

    void add(AudioItem item) {
        // The new item's index is appended to order before the item is added, so order stays a
        // permutation of 0..size()-1; after a shuffle, later tracks go at the end of the play
        // order.
        order.add(items.size());
        items.add(item);
    }

    int size() {
        return items.size();
    }

    /** Null when the index is out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // No range check is made; the caller keeps the index within range or at -1.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first track whose uri matches, so duplicate uris always resolve to the lowest
     * index; a null uri matches nothing and gives -1.
     */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical list: the same id. */
    boolean isSamePlaylist(Playlist other) {
        // A list with a null id matches only itself; two distinct lists with the same non-null id
        // match whatever their tracks are.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same list with the same tracks in the same places. */
    boolean contentEquals(Object other) {
        // Fails on a different id too, so two lists with the same tracks but different ids are not
        // equal.
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared pairwise at the same index, so the same tracks in another order
            // count as different.
            if (!AudioItem.areSame(items.get(i), list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order, so a shared list is not shuffled twice. */
    boolean hasSameOrder(Playlist other) {
        // order is compared element by element as Integers, so both lists must hold the same
        // shuffled permutation.
        return contentEquals(other) && order.equals(other.order);
    }

    /** A Playlist needs no set-up before contentEquals. */
    static void ensureInitialized() {
    }

    void shuffle() {
        // Only the play order is permuted; items and currentIndex stay, so the current track stays
        // the same but its play position changes.
        Collections.shuffle(order);
    }

    /** Moves the current track one back in play order, from the first to the last. */
    void previous() {
        move(-1);
    }

    /** Moves the current track one on in play order, from the last to the first. */
    void advance(AdvanceReason reason) {
        move(1);
    }

    /** The current track's place in play order: 0 for the first, size() - 1 for the last, -1 for none. */
    int getPlayPosition() {
        // Example in SHUFFLE: with order [2, 0, 1] and currentIndex 0, the position is 1; with no
        // current track, indexOf gives -1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private void move(int step) {
        int count = items.size();
        if (count == 0) {
            return;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        int position = getPlayPosition();
        // With no current track, a step forward starts at the first play position and a step back
        // at the last.
        if (position < 0) {
            position = step > 0 ? 0 : count - 1;
        } else {
            // Adding count keeps the sum non-negative when stepping back. Example with 3 tracks:
            // position 0 and step -1 give (0 - 1 + 3) % 3 = 2; position 2 and step 1 give 0.
            position = (position + step + count) % count;
        }
        // In SHUFFLE the play position is mapped back through order to an item index.
        currentIndex = shuffled ? order.get(position) : position;
    }

    /**
     * Whether the page's list is built by its manager (LOAD, or EXPAND when there is no fresh
     * file) rather than at once from the arrays: a list that names network tracks (remote files
     * or live streams) is, and its file serves for the max age; a list of assets alone is not.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Returns true at the first type that is not ASSET; empty arrays, or assets alone, give
        // false, and pairs beyond the shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a playlist to, and reads one from, a JSON file in the app's files directory, stamped
     * with its save time. A manager reads state on its worker thread while CANCEL sets it on the
     * main thread.
     */
    static class PlaylistLoader {

        enum CancelState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set on the main thread is seen by the worker thread, and the
         * worker's updates are seen by the main thread.
         */
        volatile CancelState state = CancelState.PENDING;
        /** Save time in ms of the file opened or saved. */
        long timestamp;
        /**
         * Set by the constructor before a save, or replaced by a successful open; a failed open
         * leaves it unchanged.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == CancelState.PENDING;
        }

        boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        boolean hasFailed() {
            return state == CancelState.FAILED;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one IOException. */
        void open(Context context, String file) throws IOException {
            // start keeps an earlier cancel, so a cancelled loader still reads the file but stays
            // CANCELLED.
            start();
            // Stays FAILED unless every step succeeds, so any exception leaves the state FAILED.
            CancelState result = CancelState.FAILED;
            try {
                // A missing file throws from openFileInput before anything is read; readText
                // closes the stream itself.
                JSONObject json = new JSONObject(readText(context.openFileInput(file)));
                Playlist read = new Playlist();
                read.id = text(json, "id");
                read.name = text(json, "name");
                read.ownerClassName = text(json, "ownerClassName");
                read.folder = text(json, "folder");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = text(track, "uri");
                    item.title = text(track, "title");
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    item.description = text(track, "description");
                    // valueOf throws IllegalArgumentException for an unknown name, which the catch
                    // turns into an IOException, just like a JSON error.
                    item.type = AudioItem.Type.valueOf(track.getString("type"));
                    read.add(item);
                }
                // timestamp and playlist change only after every track has parsed; a missing
                // timestamp leaves both as they were.
                timestamp = json.getLong("timestamp");
                playlist = read;
                result = CancelState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                end(result);
            }
        }

        /** The playlist of the file that open read. */
        Playlist readPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String file) throws IOException {
            start();
            CancelState result = CancelState.FAILED;
            try {
                // The time is stamped before writing, so timestamp changes even when the write
                // later fails.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                // Only the four header fields and six strings plus the type of each track are
                // saved; the modes and the other header fields are not.
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("folder", playlist.folder);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("description", item.description);
                    // Written as the constant's name, the form open reads back with valueOf.
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    // Encoded in UTF-8, the charset readText decodes with.
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    // Closed in its own finally, so the file handle is released even when write
                    // throws; the outer finally then records FAILED.
                    stream.close();
                }
                result = CancelState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end(result);
            }
        }

        private void start() {
            // A cancel set before the work starts is not replaced by RUNNING.
            if (state != CancelState.CANCELLED) {
                state = CancelState.RUNNING;
            }
        }

        /** A cancel that came while running stays. */
        private void end(CancelState result) {
            if (state != CancelState.CANCELLED) {
                state = result;
            }
        }

        private static String readText(InputStream stream) throws IOException {
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // n is the number of bytes read on this pass; the loop ends when read returns -1
                // at the end of the stream.
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                stream.close();
            }
        }

        /** The value, or null when the key is absent (put leaves a null value out). */
        private static String text(JSONObject object, String key) {
            // optString returns a non-string value as text.
            return object.has(key) ? object.optString(key) : null;
        }
    }

    /**
     * Builds a playlist. A page makes the seed (key, modes, owner; no tracks); a manager makes a
     * copy of it and fills the tracks from the page's four parallel arrays. The builder is itself
     * the playlist it builds. cancel() comes from the main thread while expand runs on the
     * manager's worker thread.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * Separate from any PlaylistLoader's state; volatile because cancel comes from another
         * thread.
         */
        private volatile PlaylistLoader.CancelState state = PlaylistLoader.CancelState.PENDING;

        /** A page's seed. */
        PlaylistExpander(Context context) {
        }

        /** A manager's copy of the list with this id and name. */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the arrays with these ids. */
        PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            // All four arrays are read first, then expand does the work; titles, descriptions and
            // types must be at least as long as files.
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file; a type string names an AudioItem.Type. Stops on cancel. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // As in PlaylistLoader.start, an earlier cancel is kept.
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.RUNNING;
            }
            // Cancel is checked before each track, so a cancel partway leaves the tracks added so
            // far in place.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.Type.of(types[i]);
                add(item);
            }
            // DONE only if no cancel came; a caller can tell a partial list by isCancelled.
            if (!isCancelled()) {
                state = PlaylistLoader.CancelState.DONE;
            }
            // Returns itself so calls can chain; a second expand appends another full set of
            // tracks.
            return this;
        }

        Playlist build() {
            // No copy is made: the returned Playlist is this object, and later expands change it.
            return this;
        }

        boolean isPending() {
            return state == PlaylistLoader.CancelState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.CancelState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.CancelState.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.CancelState.CANCELLED;
        }
    }
}
