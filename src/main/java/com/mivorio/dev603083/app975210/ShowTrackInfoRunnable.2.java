package com.mivorio.dev603083.app975210;

/**
 * Shows only the item's own title and description, with the fetched fields cleared. Orientation is
 * restored before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio534516 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio534516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);	
		owner.stopTrackInfoTimer();
		owner.restoreOrientation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}    		
}
