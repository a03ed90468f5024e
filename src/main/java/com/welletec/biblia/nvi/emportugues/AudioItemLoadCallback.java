/*
 * Receives the outcome of a stream-info lookup for one audio item: success passes the metadata and
 * the item to the radio's showTrackInfo, and two error kinds store the failing URL on the radio.
 */
package com.welletec.biblia.nvi.emportugues;

final class AudioItemLoadCallback implements StreamInfoTask.LoadListener {
	final Radio257535 radio;
	final AudioItem audioItem;

	AudioItemLoadCallback(Radio257535 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		this.radio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL in lastFailedStreamUri. Other
		// errors are ignored.
		if (errorType == StreamInfoTask.ERROR_NOT_STATISTICS
				|| errorType == StreamInfoTask.ERROR_NO_PAGE) {
			this.radio.lastFailedStreamUri = url;
		} 
	}
}
