/*
 * Value type for a playlist track, passed between the pages and AudioService, also through a
 * Parcel. An item's identity is its uri alone: matches and areSame compare nothing else, so two
 * items with different titles and the same uri count as one track. The Type decides where playback
 * reads from: an asset, or the network or the cache.
 */
package com.mivorio.dev413647.app938445;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is the asset path, the remote file's URL or the live stream's URL,
 * and also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track. The pages' _track_types arrays name it in lower case: "asset", "remote"
     * or "live".
     */
    enum Type {
        /** A file packaged in the app's assets. */
        ASSET,
        /** An audio file on a server; it can be downloaded into the cache. */
        REMOTE,
        /** A live SHOUTcast stream: no caching, no ringtone, its info comes from the server. */
        LIVE;

        boolean isLiveStream() {
            return this == LIVE;
        }

        static Type of(String name) {
            // Locale.ROOT keeps the upper-casing the same whatever the device language. An unknown
            // name throws IllegalArgumentException from valueOf, and a null name throws
            // NullPointerException.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    String uri;
    String title;
    String artist;
    String album;
    String year;
    String description;
    Type type;

    AudioItem() {
    }

    /** A non-null item that matches no track. */
    static AudioItem empty() {
        return new AudioItem();
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both being null and both being the same object. Otherwise a non-null a
        // decides by uri, so areSame(null, item) is false.
        return a == b || (a != null && a.matches(b));
    }

    /** The same track (same uri); an item without a uri matches nothing. */
    boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Played from the network; the page appends the uri to the share text. */
    boolean isRemote() {
        // True for REMOTE and LIVE, and also when type is null, because only ASSET counts as local
        // here.
        return type != Type.ASSET;
    }

    boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The enum goes into the parcel by its constant name, and null is kept as null.
        // createFromParcel must read the fields back in exactly this order.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // Uses Type.valueOf rather than Type.of, because writeToParcel wrote the exact
            // constant name.
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
