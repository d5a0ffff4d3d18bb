package com.mivorio.dev603083.app975210;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; track info fields stay unchanged.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio534516 owner;
	
	TrackInfoErrorRunnable(Audio534516 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG);
		toast.show();
	}
}
