package com.mivorio.dev603083.app975210;

final class Audio534515TrackInfoResultListener implements LiveStreamInfoCallback {

	final Audio534515 this$0;
	final AudioItem item;

	Audio534515TrackInfoResultListener(Audio534515 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo loadedItem) {
		this.this$0.showStreamInfo(this.item, loadedItem);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream URL in failedUrl, so it is not
		// fetched again; every code then ends the lookup through the error runnable.
		if ((code == -3) || (code == -1))
			this.this$0.failedUrl = url;
		this.this$0.handler.post(new Audio534515TrackInfoErrorRunnable(this.this$0));
	}
}
