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
	public final void onError(String message, int kind) {
		// Only kinds -3 and -1 keep the message in lastBadHtml. Every other error is dropped
		// without effect.
		if (kind == -3 || kind == -1) {
			radio.lastBadHtml = message;
		}
	}
}
