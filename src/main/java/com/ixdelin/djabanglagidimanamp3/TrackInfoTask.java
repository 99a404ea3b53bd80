/*
 * Base class for background track-info lookups. Subclasses implement doInBackground for their
 * source, and this class passes the resulting LoadedTrack to the listener given at construction.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands it to a {@link TrackInfoListener} on the
 * main thread. Subclasses read one kind of source, given as the task's parameter.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadedTrack> {

    /**
     * RemoteInfoTask passes null here when it reports to its own listener, and in that case it
     * never calls this onPostExecute.
     */
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    // AsyncTask calls this only when the task was not cancelled, so a cancelled lookup reports nothing.
    @Override
    protected void onPostExecute(LoadedTrack info) {
        listener.onTrackInfo(info);
    }
}
