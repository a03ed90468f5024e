/*
 * A listener for one AudioItem. It passes loaded stream metadata to the radio's track-info
 * display, and for two specific error codes it records the failing url on the radio.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257462$15 implements StreamInfoTask.LoadListener
{
	final Radio257462 radio;
	final AudioItem item;
	
	Radio257462$15(Radio257462 radio, AudioItem item)
	{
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
		// Only codes -3 and -1 keep the url in lastFailedStreamUri. Other errors are dropped.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
		{
			radio.lastFailedStreamUri = url;
		}
	}
}
