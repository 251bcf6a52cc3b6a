/*
 * Reads the tags of one audio track for the track-info lookups that subclasses run in the
 * background. readTags points a MediaMetadataRetriever at either a slice of a packaged asset or a
 * uri, copies five tags into a new TrackInfo, and answers null when the source cannot be read or
 * gives none of the four identifying tags. The retriever is released on every path, so each call
 * opens and frees its own.
 */
package com.mivorio.dev413647.app938445;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup the pages keep so that they can cancel it; its result reaches the page's
 * listener on the main thread, and not at all once cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * The tags of an asset, or of the file at uri when asset is null; null when the file cannot be
     * read or has none of title, artist, album and year.
     */
    static TrackInfo readTags(AssetFileDescriptor asset, String uri) {
        // A fresh retriever per call; the finally block frees it even after the early null returns
        // below.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // An asset's descriptor can cover a larger packaged file, so only its offset and
                // length are given to the retriever.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Genre is not part of this test, so a file tagged with genre alone still gives null.
            if (info.title == null && info.artist == null && info.album == null && info.year == null) {
                return null;
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
