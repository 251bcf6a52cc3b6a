/*
 * Serializable record of one cached track, kept in the audio cache maps that are written to disk
 * with Java serialization.
 */
package com.mivorio.dev413647.app938445;

import java.io.Serializable;

/** One entry of an audio cache map, kept under the track's URI. */
public class CacheItem implements Serializable {

    /**
     * Fixed, so that maps already on disk still deserialize after compatible changes to this
     * class.
     */
    private static final long serialVersionUID = 1L;

    /** The cache service's own states (READY to ERROR) and the pages' play-state badges. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file is in the cache. */
    public boolean downloaded;
    /** Name of the file inside the cache directory. */
    public String fileName = "";
    /**
     * A new item starts as NONE and not downloaded, with an empty rather than null file name.
     */
    public CacheState state = CacheState.NONE;
    /** The per-item number set through setItemValue. */
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
