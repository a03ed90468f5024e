package com.welletec.biblia.nvi.emportugues;

/** Receives the result of loading stream metadata. */
final class Radio257473$15 implements StreamInfoTask.LoadListener {
	final Radio257473 radio;
    final AudioItem item;
	Radio257473$15(Radio257473 ra, AudioItem itm) {
		radio = ra;
		item = itm;
	}
	@Override
public final void onLoaded(StreamMetadata result) {
		radio.showTrackInfo(item, result);
	}
	@Override
public final void onError(String url, int code) {
		// Only codes -3 and -1 update lastFailedStreamUri; other codes leave it unchanged.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS ||
				code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
};
