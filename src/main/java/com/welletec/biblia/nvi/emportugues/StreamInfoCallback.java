package com.welletec.biblia.nvi.emportugues;

final class StreamInfoCallback implements StreamInfoTask.LoadListener {
    final Radio257529 radio;
	final AudioItem item;

    StreamInfoCallback(Radio257529 radio, AudioItem item) {
        this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onLoaded(StreamMetadata info) {
		radio.showTrackInfo(item, info);
    }

	@Override
    public final void onError(String url, int status) {
        // Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE store the URL on the radio; other statuses
        // leave lastFailedStreamUri unchanged.
        if (status == StreamInfoTask.ERROR_NOT_STATISTICS || status == StreamInfoTask.ERROR_NO_PAGE)
            radio.lastFailedStreamUri = url;
	}
}
