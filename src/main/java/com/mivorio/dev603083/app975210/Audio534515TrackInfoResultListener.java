/*
 * Links a live-stream status lookup to Audio534515 for one item.
 */
package com.mivorio.dev603083.app975210;

final class Audio534515TrackInfoResultListener implements LiveStreamInfoCallback {

	final Audio534515 activity;
	final AudioItem item;

	Audio534515TrackInfoResultListener(Audio534515 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo info) {
		// A finished lookup goes straight to showStreamInfo with the item this listener was made
		// for.
		this.activity.showStreamInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream URL in failedUrl, so it is not
		// fetched again; every code then ends the lookup through the error runnable.
		if ((code == -3) || (code == -1))
			this.activity.failedUrl = url;
		this.activity.handler.post(new Audio534515TrackInfoErrorRunnable(this.activity));
	}
}
