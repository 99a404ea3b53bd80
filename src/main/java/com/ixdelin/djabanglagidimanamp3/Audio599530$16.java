package com.ixdelin.djabanglagidimanamp3;

final class Audio599530$16 implements RemoteInfoTask.TrackLoadListener {
	final Audio599530 owner;
	final AudioItem item;

	Audio599530$16(Audio599530 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamInfo trackInfo) {
		owner.onStreamInfoLoaded(item, trackInfo);
	}
	@Override
	public final void onLoadError(String message, int statusCode) {
		// Only status codes -3 and -1 store the message for display. Other errors are dropped.
		if ((statusCode == -3) ||
			(statusCode == -1))
			owner.trackInfoHtml = message;
	}
}
