/*
 * The callback that TrackInfoTask and its subclasses call once per finished lookup.
 */
package com.ixdelin.djabanglagidimanamp3;

/**
 * Receives the result of a {@link TrackInfoTask} on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(LoadedTrack info);
}
