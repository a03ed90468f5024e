/*
 * Receives the outcome of a stream info load for one item: metadata goes to radio.showTrackInfo,
 * and errors with two specific codes record the failing URL.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257493StreamInfoListener implements StreamInfoTask.LoadListener{

	final AudioItem item;
	final Radio257493 radio;

	Radio257493StreamInfoListener(Radio257493 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata){
		this.radio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code){
		// Only codes -3 and -1 keep the URL. Any other error code is ignored.
		if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_NO_PAGE)) {
			// Each qualifying error overwrites the URL, so only the most recent one is kept.
			this.radio.lastFailedStreamUri = url;
		}
	}
}
