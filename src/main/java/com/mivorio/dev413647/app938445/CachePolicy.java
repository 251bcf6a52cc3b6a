/*
 * Static checks on the state of external storage. They need no Context, so worker threads can call
 * them.
 */
package com.mivorio.dev413647.app938445;

import android.os.Environment;

/** Whether the audio cache can be used and downloads made; asked off the main thread, no Context. */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache lives on external storage, so it is usable while that is mounted writable. */
    public static boolean isAvailable() {
        // A read-only mount reports a different state, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A download needs the storage it goes to. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
