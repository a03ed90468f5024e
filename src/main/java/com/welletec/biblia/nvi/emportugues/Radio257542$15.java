package com.welletec.biblia.nvi.emportugues;

/**
 * Listener bound to one item and its owner. It forwards stream-info results to the owner.
 */
final class Radio257542$15 implements StreamInfoTask.LoadListener {

	final Radio257542 owner;

	final AudioItem item;

	Radio257542$15(final Radio257542 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata m) {
		this.owner.showTrackInfo(this.item, m);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Keep the URL when the code is -3 or -1
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			// Any other code leaves lastFailedStreamUri unchanged.
			this.owner.lastFailedStreamUri = url;
		}
	}
}
