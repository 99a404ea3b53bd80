/*
 * Runnable that shows owner's description dialog for one item, filled with the item's title and
 * description and with empty artist, album, year and Shoutcast texts. It first removes the managed
 * track-info dialog so that dialog is built afresh next time.
 */
package com.ixdelin.djabanglagidimanamp3;

final class AssetInfoErrorTask implements Runnable {
	final Audio599395 owner;
	final AudioItem item;

	AssetInfoErrorTask(Audio599395 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Opens dialog 2 with only the item's title and description. Dialog 3 is removed first and
		// all other fields are blank.
		owner.removeDialog(Audio599395.DIALOG_TRACK_INFO);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio599395.DIALOG_TRACK_DESCRIPTION);
	}
}
