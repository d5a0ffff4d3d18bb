/*
 * Runnable for Audio534515 that shows track info built only from one item: it closes dialog 3 and
 * opens dialog 2 after filling the activity's fields.
 */
package com.mivorio.dev603083.app975210;

final class Audio534515ShowTrackInfoRunnable implements Runnable {
	final Audio534515 activity;
	final AudioItem item;

	Audio534515ShowTrackInfoRunnable(Audio534515 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the path without track info: the title and description come from the item, and
		// the other fields are blanked before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		// startRefreshProgress runs before the fields are filled; the callback calls it only after
		// setting them.
		this.activity.startRefreshProgress();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
