package com.mivorio.dev603083.app975210;

/**
 * Closes dialog 3, fills the owner's track info fields from the item and the fetched info, saves
 * them, then opens dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {
	final Audio534516 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio534516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoTimer();
		owner.trackInfoTitle = item.title;
    		
		// Without track info, these fields become empty strings rather than null.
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
		owner.saveTrackInfo();
		owner.showingTrackInfo = true;
		owner.restoreOrientation();
		owner.showDialog(2);
	}	
}
