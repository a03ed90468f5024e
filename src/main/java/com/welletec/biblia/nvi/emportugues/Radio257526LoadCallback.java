package com.welletec.biblia.nvi.emportugues;

final class Radio257526LoadCallback implements StreamInfoTask.LoadListener {
	final Radio257526 radio;
	final AudioItem item;

	Radio257526LoadCallback(Radio257526 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		radio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two error codes record the URL; other codes keep the previous value.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
