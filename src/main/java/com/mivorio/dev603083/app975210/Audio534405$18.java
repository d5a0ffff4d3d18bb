package com.mivorio.dev603083.app975210;

final class Audio534405$18 implements Runnable {

	Audio534405$18(Audio534405 paramAudio534405, AudioItem paramAudioItem) {
		owner = paramAudio534405;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopBlinking();

		owner.showRefreshItem();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshList();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio534405 owner;

}
