/*
 * Ends a live-stream status lookup for one item: a result goes to the owner's showTrackDetails,
 * and an error is reported through the owner's main handler.
 */
package com.mivorio.dev603083.app975210;

final class Audio534405TrackInfoResultListener implements LiveStreamInfoCallback {

	Audio534405TrackInfoResultListener(Audio534405 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only -3 and -1 keep the URL in failedUrl; every code still posts the error runnable.
		if (errorCode == -3 || errorCode == -1) {
			owner.failedUrl = url;
		}
		owner.mainHandler.post(new Audio534405TrackInfoErrorRunnable(owner));
	}

	@Override
	public final void onComplete(ShoutcastInfo result) {
		owner.showTrackDetails(item, result);
	}

	final AudioItem item;
	final Audio534405 owner;

}
