/*
 * Callback type through which a loaded track's tag information is delivered.
 */
package com.mivorio.dev413647.app938445;

/**
 * Receives the tags of a file track: null when the file has none or cannot be read.
 */
public interface AudioInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
