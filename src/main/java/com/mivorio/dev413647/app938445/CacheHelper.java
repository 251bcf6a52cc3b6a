/*
 * Holds the callback type through which changes of a cache item's state reach the pages, keyed by
 * item key.
 */
package com.mivorio.dev413647.app938445;

/** What the pages hold of the cache service; its listener hears every change of an item's state. */
public interface CacheHelper {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
