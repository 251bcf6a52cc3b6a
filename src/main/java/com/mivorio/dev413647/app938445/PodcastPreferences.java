/*
 * Holds no state and ignores the context; its one query always answers PlayerType.STREAM.
 */
package com.mivorio.dev413647.app938445;

import android.content.Context;

/**
 * The user's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the pages use; the app has only the streaming one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
