package com.mivorio.dev603083.app975210;

import android.widget.Toast;

final class Audio534405$19 implements Runnable {

	Audio534405$19(Audio534405 paramAudio534405) {
		owner = paramAudio534405;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio534405 owner;

}
