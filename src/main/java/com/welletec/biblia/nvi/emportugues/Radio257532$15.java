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
	public void onError(String url, int code) {
		// Only these two error codes keep the URL on the activity; others are dropped.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			this.activity.lastFailedStreamUri = url;
		}
	}
}
