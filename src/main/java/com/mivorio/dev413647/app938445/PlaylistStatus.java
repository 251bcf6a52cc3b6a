/*
 * Names the states of a playlist request: a load ends FRESH, STALE, NOT_FOUND, failed or
 * cancelled, and expanding and saving each have their own running, done and failed values.
 */
package com.mivorio.dev413647.app938445;

/**
 * Where a PlaylistManager's last request stands. The managers keep its name() in their STATUS
 * preference and send it with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
