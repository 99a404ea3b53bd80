/*
 * A Runnable that closes the owner's track-info progress dialog and shows a long error toast;
 * TrackLoadCallback posts it through runOnUiThread.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio599395 owner;

	TrackInfoErrorTask(Audio599395 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in place of the track info.
		owner.removeDialog(Audio599395.DIALOG_TRACK_INFO);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
