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
	public final void onError(final String html, final int status) {
		// Keep the returned text when the status is -3 or -1
		if (status == -3 || status == -1) {
			// Any other status leaves lastBadHtml unchanged.
			this.owner.lastBadHtml = html;
		}
	}
}
