package com.mivorio.dev603083.app975210;

final class Audio534515$16 implements FetchTask.ResultListener {

	final Audio534515 this$0;
	final AudioItem item;

	Audio534515$16(Audio534515 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadedItem loadedItem) {
		Audio534515.access$3300(this.this$0, this.item, loadedItem);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep their message in fetchMessage; other codes are ignored.
		if ((code == -3) || (code == -1))
			this.this$0.fetchMessage = message;
	}
}
