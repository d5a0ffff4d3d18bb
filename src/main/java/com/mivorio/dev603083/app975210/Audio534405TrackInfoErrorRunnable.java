/*
 * Posted after a failed lookup: it closes dialog 3 and shows a long toast, leaving the track-info
 * fields as they were.
 */
package com.mivorio.dev603083.app975210;

import android.widget.Toast;

final class Audio534405TrackInfoErrorRunnable implements Runnable {

	Audio534405TrackInfoErrorRunnable(Audio534405 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio534405 owner;

}
