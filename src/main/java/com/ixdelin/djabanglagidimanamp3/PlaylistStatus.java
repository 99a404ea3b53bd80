/*
 * Lists the stages a playlist manager reports while it loads, expands and saves a playlist. Each
 * of those has running, done, error and cancelled steps, and there are also unknown, fresh, stale
 * and not-found states.
 */
package com.ixdelin.djabanglagidimanamp3;

/**
 * The stage a playlist manager is in. The managers persist the name and send it in their STATUS
 * extra, so the constant names are part of the broadcast protocol.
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
