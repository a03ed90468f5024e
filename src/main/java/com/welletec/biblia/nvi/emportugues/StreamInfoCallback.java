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
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 store the HTML on the radio; other statuses leave lastBadHtml
        // unchanged.
        if (status == -3 || status == -1) radio.lastBadHtml = html;
	}
}
