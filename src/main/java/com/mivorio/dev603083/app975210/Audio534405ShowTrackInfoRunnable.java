/*
 * Shows track info for an Audio534405 item without read tags: closes dialog 3, fills the owner's
 * fields from the item's title and description with the rest blank, then opens dialog 2.
 */
package com.mivorio.dev603083.app975210;

final class Audio534405ShowTrackInfoRunnable implements Runnable {

	Audio534405ShowTrackInfoRunnable(Audio534405 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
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
