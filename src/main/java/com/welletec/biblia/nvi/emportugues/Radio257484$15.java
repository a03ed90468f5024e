/*
 * Stream-info listener bound to one radio and audio item: on success it hands the metadata to
 * showTrackInfo for that item; on error it records the failing url only for the two listed error
 * codes and ignores every other code.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257484$15 implements StreamInfoTask.LoadListener {
	final Radio257484 radio;
	final AudioItem item;
    Radio257484$15(Radio257484 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Keep the url for error codes -3 and -1
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
