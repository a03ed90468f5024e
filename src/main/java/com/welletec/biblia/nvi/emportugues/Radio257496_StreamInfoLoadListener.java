package com.welletec.biblia.nvi.emportugues;

final class Radio257496_StreamInfoLoadListener implements StreamInfoTask.LoadListener {
	final Radio257496 owner;
	final AudioItem item;

	Radio257496_StreamInfoLoadListener(Radio257496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 record the returned HTML. Any other error code is dropped.
		if ((status == -3) |
				(status == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
