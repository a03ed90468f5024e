/*
 * Listens for the stream-info lookup on one AudioItem. A successful load passes the metadata to
 * the radio's showTrackInfo, and some failures record the failing URL on the radio.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257498$15
	implements StreamInfoTask.LoadListener
{
	final Radio257498 radio;
	final AudioItem item;

	Radio257498$15(Radio257498 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error ids -3 and -1 keep the URL. Other errors are ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
			radio.lastFailedStreamUri = url;
	}
}
