package com.welletec.biblia.nvi.emportugues;

final class StreamInfoLoadListener implements StreamInfoLoader.LoadListener {
	final Radio257532 activity;
	final AudioItem item;

	StreamInfoLoadListener(Radio257532 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamMetadata metadata) {
		Radio257532.showTrackInfo(this.activity, this.item, metadata);
	}

	@Override
	public void onError(String html, int error) {
		// Only these two error codes keep the HTML on the activity; others are dropped.
		if (error == -3 || error == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
