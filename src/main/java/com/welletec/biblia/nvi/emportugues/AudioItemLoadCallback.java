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
	public final void onError(String error, int errorType) {
		// Only error types -3 and -1 keep the error text in lastBadHtml. Other errors are ignored.
		if (errorType == -3 || errorType == -1) {
			this.radio.lastBadHtml = error;
		} 
	}
}
