package com.mivorio.dev603083.app975210;

final class Audio534515ShowTrackInfoRunnable implements Runnable {
	final Audio534515 this$0;
	final AudioItem item;

	Audio534515ShowTrackInfoRunnable(Audio534515 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the path without track info: the title and description come from the item, and
		// the other fields are blanked before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.stopBlinking();
		this.this$0.startRefreshProgress();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateList();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
