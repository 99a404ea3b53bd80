/*
 * Fills the owner's track-info fields from a finished lookup for item and opens the description
 * dialog, after removing the lookup's progress dialog.
 */
package com.ixdelin.djabanglagidimanamp3;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio599395 owner;
	final AudioItem item;

	TrackInfoCallback(Audio599395 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(LoadedTrack trackInfo) {
		owner.removeDialog(Audio599395.DIALOG_TRACK_INFO);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens dialog 2, with empty artist, album and year. Title and
		// description always come from item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is assigned before these calls, so none of them sees values left from an
		// earlier track.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio599395.DIALOG_TRACK_DESCRIPTION);
	}
}
