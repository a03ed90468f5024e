/*
 * Receives a StreamInfoTask outcome for one Radio257494 item: loaded metadata goes with the item
 * to showTrackInfo, while two specific error codes store the failing URL in lastFailedStreamUri
 * and every other code is ignored.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257494_StreamInfoLoadListener implements StreamInfoTask.LoadListener {
	final AudioItem item;

	Radio257494_StreamInfoLoadListener(Radio257494 radio257494, AudioItem item) {
		radio = radio257494;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	/**
	 * Any other failure code is dropped without telling the user.
	 */
	@Override
	public final void onError(String url, int code) {
		// the URL is kept only for the codes -3 and -1
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
			return;
		}
	}

	final Radio257494 radio;
}
