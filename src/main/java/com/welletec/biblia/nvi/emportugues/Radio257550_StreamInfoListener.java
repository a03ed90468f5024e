package com.welletec.biblia.nvi.emportugues;

final class Radio257550_StreamInfoListener implements StreamInfoTask.LoadListener {

	Radio257550_StreamInfoListener(Radio257550 spinnerAct, AudioItem item) {
		this.radio = spinnerAct;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		radio.showTrackInfo(item, streamMetadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the returned html in lastBadHtml; any other code is
		// ignored.
		if (responseCode != -3)
		{
			if (responseCode != -1)
				return;
		}
		radio.lastBadHtml = html;
	}
	
	private final Radio257550 radio;
	private final AudioItem item;

}
