/*
 * Listener for a stream-info lookup on one AudioItem: when it succeeds, the metadata goes to
 * radio.showTrackInfo; when it fails, the failing url is stored in radio.lastFailedStreamUri for
 * just two error codes.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257480$15 implements StreamInfoTask.LoadListener
{
	final Radio257480 radio;
	final AudioItem item;
	
	Radio257480$15(Radio257480 radio, AudioItem item)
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
		// Only codes -3 and -1 keep the url. Any other error code is ignored.
		switch (code)
		{
			case StreamInfoTask.ERROR_NOT_STATISTICS:
			case StreamInfoTask.ERROR_NO_PAGE:
				radio.lastFailedStreamUri = url;
				break;
		}
	}
}
