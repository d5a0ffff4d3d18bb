package com.mivorio.dev603083.app975210;

final class Audio534405$17 implements InfoCallback {

	Audio534405$17(Audio534405 paramAudio534405, AudioItem paramAudioItem) {
		owner = paramAudio534405;
		item = paramAudioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio534405.access$5300(owner);

		owner.trackInfoTitle = item.title;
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

		Audio534405.access$5100(owner);

		owner.showingTrackInfo = true;
		Audio534405.access$5500(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio534405 owner;

}
