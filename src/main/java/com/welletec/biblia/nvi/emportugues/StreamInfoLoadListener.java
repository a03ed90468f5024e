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
	 * Only codes -3 and -1 keep the error text in lastBadHtml; any other error is ignored.
	 */
	@Override
	public final void onError(String error, int str) {
		if ((str == -3) || (str == -1)) {
			radio.lastBadHtml = error;
		}
	}

}
