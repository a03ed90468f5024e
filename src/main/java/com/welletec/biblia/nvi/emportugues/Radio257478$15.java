package com.welletec.biblia.nvi.emportugues;

final class Radio257478$15 implements StreamInfoTask.LoadListener {

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// The url is kept only for codes -3 and -1; other failures are dropped.
		if(code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastFailedStreamUri = url;
	}

	final Radio257478 radio;
	final AudioItem audioItem;

	Radio257478$15(Radio257478 radio, AudioItem item) {
		this.radio = radio;
		audioItem = item;
	}
}
