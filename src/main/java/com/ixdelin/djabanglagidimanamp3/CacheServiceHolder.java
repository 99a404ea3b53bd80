/*
 * Declares only the callback type that cache-status listeners implement.
 */
package com.ixdelin.djabanglagidimanamp3;

/**
 * Something that holds the audio cache service; it only names the status callback type.
 */
public interface CacheServiceHolder {

    /** Told about every state change of a cache entry. */
    interface StatusCallback {
        /**
         * Called with the entry's key and its new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
