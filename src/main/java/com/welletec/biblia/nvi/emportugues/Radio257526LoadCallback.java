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
	public final void onError(String lastBadHtml, int endCause) {
		// Only these two end causes record the HTML; other causes keep the previous value.
		if (endCause == -3 || endCause == -1) {
			radio.lastBadHtml = lastBadHtml;
		}
	}
}
