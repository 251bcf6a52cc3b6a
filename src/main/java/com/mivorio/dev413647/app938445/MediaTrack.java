/*
 * Turns the text of a stream server's status page into an immutable value. parse strips tags,
 * splits off seven comma fields, reads the first six as integers and keeps the rest as the song.
 * Any shape it cannot read collapses to the one shared EMPTY instance.
 */
package com.mivorio.dev413647.app938445;

/**
 * The status a SHOUTcast server gives on its status page: the line
 * current,status,peak,max,unique,bitrate,song in the page's body.
 */
public final class MediaTrack {

    /**
     * The single instance that empty() and every failed parse return.
     */
    private static final MediaTrack EMPTY = new MediaTrack(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private MediaTrack(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" value; callers compare with it by identity. */
    public static MediaTrack empty() {
        return EMPTY;
    }

    /** Reads a status page; anything else (an ordinary HTML page) gives {@link #empty()}. */
    public static MediaTrack parse(String page) {
        // The song is last and may itself hold commas.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Example: "<body>12,1,40,100,30,128,Artist, Title</body>" gives seven values, the last
        // being "Artist, Title"; "12,1" gives only two and returns EMPTY.
        if (values.length < 7) {
            return EMPTY;
        }
        try {
            // Each numeric field is trimmed before parsing, so "12, 1" reads fine, while the song
            // keeps its spaces; any non-number, including an empty field, gives EMPTY.
            return new MediaTrack(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** The song the stream is playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
