/*
 * Receives the tags read for one Audio534405 item, moves them into the owner's track-info fields
 * and opens dialog 2 after dialog 3 is closed.
 */
package com.mivorio.dev603083.app975210;

final class Audio534405TrackInfoCallback implements AudioInfoCallback {

	Audio534405TrackInfoCallback(Audio534405 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioInfoMetadata trackInfo) {
		owner.removeDialog(3);

		owner.stopBlinking();

		owner.trackInfoTitle = item.title;
		// A null result leaves empty strings, so no earlier track's artist, album or year remains.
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

		owner.refreshList();

		owner.showingTrackInfo = true;
		owner.showRefreshItem();
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio534405 owner;

}
