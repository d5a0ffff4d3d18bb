package com.mivorio.dev603083.app975210;

final class Audio534515TrackInfoCallback implements AudioInfoCallback {
	final Audio534515 this$0;
	final AudioItem item;

	Audio534515TrackInfoCallback(Audio534515 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioInfoMetadata trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves empty strings
		// rather than nulls, and the Shoutcast field is always cleared.
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateList();
		this.this$0.showingTrackInfo = true;
		this.this$0.startRefreshProgress();
		this.this$0.showDialog(2);
	}
}
