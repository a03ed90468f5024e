package com.welletec.biblia.nvi.emportugues;

final class Radio257532$15 implements StreamInfoTask.LoadListener {
	final Radio257532 activity;
	final AudioItem item;

	Radio257532$15(Radio257532 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onLoaded(StreamMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public void onError(String html, int error) {
		// Only these two error codes keep the HTML on the activity; others are dropped.
		if (error == -3 || error == -1) {
			this.activity.lastBadHtml = html;
		}
	}
}
