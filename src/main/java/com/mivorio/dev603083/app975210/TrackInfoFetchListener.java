package com.mivorio.dev603083.app975210;

/**
 * Passes the results of a track info fetch on to the owner.
 */
final class TrackInfoFetchListener implements LiveStreamInfoCallback {
	final Audio534516 owner;
	final AudioItem item;
    
	TrackInfoFetchListener(Audio534516 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onComplete(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the stream's URL on the owner; other errors drop it.
		if (errorCode == -3 ||
    		errorCode == -1) {
			owner.failedUrl = url;
		}
	}    			
}
