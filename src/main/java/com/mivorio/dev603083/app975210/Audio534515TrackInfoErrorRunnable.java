/*
 * Posted when an Audio534515 lookup fails: dialog 3 is removed and a long toast reports it; the
 * track-info fields stay as they were.
 */
package com.mivorio.dev603083.app975210;

import android.widget.Toast;

final class Audio534515TrackInfoErrorRunnable implements Runnable {
	final Audio534515 activity;

	Audio534515TrackInfoErrorRunnable(Audio534515 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
