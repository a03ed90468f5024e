package com.welletec.biblia.nvi.emportugues;

final class Radio257468$15 implements StreamInfoTask.LoadListener {
	final Radio257468 radio;
	final AudioItem item;

	Radio257468$15(Radio257468 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the url in lastFailedStreamUri; other errors are
		// dropped without effect.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
