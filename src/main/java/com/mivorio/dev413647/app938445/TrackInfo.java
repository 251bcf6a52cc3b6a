/*
 * Plain mutable holder with public fields and no behaviour; any field left unset stays null.
 */
package com.mivorio.dev413647.app938445;

/**
 * The tags of an audio file; a missing tag is null.
 */
public final class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;
}
