package com.welletec.biblia.nvi.emportugues;

final class StreamInfoLoadListener implements StreamInfoTask.LoadListener {

	final Radio257469 radio;
	final AudioItem item;

	StreamInfoLoadListener(Radio257469 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL in lastFailedStreamUri; any other
	 * error is ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
			radio.lastFailedStreamUri = url;
		}
	}

}
