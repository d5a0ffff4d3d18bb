package com.mivorio.dev603083.app975210;

final class Audio534405$16 implements LiveStreamInfoCallback {

	Audio534405$16(Audio534405 paramAudio534405, AudioItem paramAudioItem) {
		owner = paramAudio534405;
		item = paramAudioItem;
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.failedUrl = url;
		}
		owner.mainHandler.post(new Audio534405$19(owner));
	}

	@Override
	public final void onComplete(ShoutcastInfo result) {
		owner.showTrackDetails(item, result);
	}

	final AudioItem item;
	final Audio534405 owner;

}
