/*
 * Holds the mutable fields of one cache entry; copy gives a detached snapshot, so a holder can
 * pass an entry on without sharing later changes to it.
 */
package com.ixdelin.djabanglagidimanamp3;

/**
 * One entry of an audio cache map: the key (the source URL), the local file it is cached in,
 * whether that file has been downloaded, its state and the cached playback position.
 */
public class CacheItem {

    /** State of a cache entry; the names travel as the STATUS extra of STATUS_CHANGE broadcasts. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The entry key, i.e. the source URL. */
    public String fileName;
    /** The local file the source is (or will be) cached in; "" when none. */
    public String path = "";
    public boolean downloadFlag;
    public CacheState state = CacheState.NONE;
    /** Cached playback position. */
    public int progress;

    CacheItem(String fileName) {
        // A null key is stored as "", so fileName is never null.
        this.fileName = (fileName != null) ? fileName : "";
    }

    /** A new entry with no key: state NONE, not downloaded, empty strings. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * The copy is field by field; its strings and enum are immutable, so later changes to either
     * object do not reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(fileName);
        item.path = path;
        item.downloadFlag = downloadFlag;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
