/*
 * Receives the tags read for one Audio534515 item and turns them into the activity's track-info
 * fields, with title and description always taken from the item.
 */
package com.mivorio.dev603083.app975210;

final class Audio534515TrackInfoCallback implements AudioInfoCallback {
	final Audio534515 activity;
	final AudioItem item;

	Audio534515TrackInfoCallback(Audio534515 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioInfoMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves empty strings
		// rather than nulls, and the Shoutcast field is always cleared.
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// updateList runs before the flag is set and dialog 2 is shown.
		this.activity.updateList();
		this.activity.showingTrackInfo = true;
		this.activity.startRefreshProgress();
		this.activity.showDialog(2);
	}
}
