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
public final void onError(String msg, int errorType) {
		// Only error types -3 and -1 update lastFailedStreamUri; other types leave it unchanged.
		if (errorType == -3 ||
				errorType == -1) {
			radio.lastFailedStreamUri = msg;
		}
	}
};
