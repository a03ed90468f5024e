/*
 * Listener for a stream-info lookup on one audio item: on success it shows that item's metadata on
 * the radio; on two specific error codes it stores the failing URL there.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257505$15 implements StreamInfoTask.LoadListener {

	final Radio257505 radio;

	final AudioItem item;

	Radio257505$15(Radio257505 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Keeps the URL only for codes -3 and -1. Other errors are ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastFailedStreamUri = url;
	}
}
