package com.welletec.biblia.nvi.emportugues;

/** Receives the stream metadata fetched for an audio item. */
final class TrackStreamListener implements StreamInfoTask.LoadListener {
	final Radio257536 radio;
	final AudioItem item;

	TrackStreamListener(Radio257536 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		Radio257536.callShowTrackInfo(radio, item, metadata);
	}

	@Override
	public final void onError(String url, int kind) {
		// Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL in lastFailedStreamUri. Every
		// other error is dropped without effect.
		if (kind == StreamInfoTask.ERROR_NOT_STATISTICS || kind == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
