/*
 * Stream statistics listener for Radio257496: loaded metadata is passed with its item to
 * showTrackInfo, and two specific error codes store the failing URL in lastFailedStreamUri.
 */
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
	public final void onError(String url, int code) {
		// Only statuses -3 and -1 record the URL. Any other error code is dropped.
		if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) |
				(code == StreamInfoTask.ERROR_NO_PAGE)) {
			owner.lastFailedStreamUri = url;
		}
	}
}
