/*
 * Routes a RemoteInfoTask result for item to the owner: loaded statistics go to onTrackInfoLoaded,
 * and errors go to the owner's lastBadStreamUrl and an error toast.
 */
package com.ixdelin.djabanglagidimanamp3;

final class TrackLoadCallback implements RemoteInfoTask.TrackLoadListener {
	final Audio599395 owner;
	final AudioItem item;

	TrackLoadCallback(Audio599395 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack trackInfo) {
		owner.onTrackInfoLoaded(item, trackInfo);
	}
	@Override
	public final void onLoadError(String message, int statusCode) {
		// Codes -3 (page not parsable) and -1 (no answer) keep the message, the stream URL, so
		// isNewTrackInfo skips that stream next time. Any error then closes dialog 3 with a toast.
		if ((statusCode == -3) ||
			(statusCode == -1))
			owner.lastBadStreamUrl = message;
		owner.runOnUiThread(new TrackInfoErrorTask(owner));
	}
}
