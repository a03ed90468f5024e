/*
 * Forwards a StreamInfoTask's outcome for one AudioItem to a Radio257533 activity: loaded metadata
 * goes with the item to showTrackInfo, and the two listed error codes record the failing URL on
 * the activity.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257533_TrackInfoLoadListener implements StreamInfoTask.LoadListener {
	final Radio257533 radio;
	final AudioItem item;

    Radio257533_TrackInfoLoadListener(Radio257533 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
    public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in radio.lastFailedStreamUri. Any other error is
		// dropped.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS 
			|| code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
