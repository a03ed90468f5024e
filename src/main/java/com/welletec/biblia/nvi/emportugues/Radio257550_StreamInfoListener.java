/*
 * Bridges StreamInfoTask's load callbacks to Radio257550. Loaded statistics go to showTrackInfo
 * with the item fixed at construction. An error reports the stream address, and only the task's
 * two error codes store it in lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257550_StreamInfoListener implements StreamInfoTask.LoadListener {

	Radio257550_StreamInfoListener(Radio257550 spinnerAct, AudioItem item) {
		this.radio = spinnerAct;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		// The item comes from the constructor, so the stream that answered is not checked against
		// the radio's current item.
		radio.showTrackInfo(item, streamMetadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only response codes -3 and -1 keep the URL in lastFailedStreamUri; any other code is
		// ignored.
		if (code != StreamInfoTask.ERROR_NOT_STATISTICS)
		{
			if (code != StreamInfoTask.ERROR_NO_PAGE)
				return;
		}
		radio.lastFailedStreamUri = url;
	}
	
	private final Radio257550 radio;
	private final AudioItem item;

}
