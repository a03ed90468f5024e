/*
 * Receives the result of a stream-info lookup for one item. Metadata is passed to the Radio257500
 * instance's showTrackInfo, and a not-statistics or no-page error stores the stream URL in
 * lastFailedStreamUri.
 */
package com.welletec.biblia.nvi.emportugues;

final class StreamInfoListener implements StreamInfoTask.LoadListener
{
	final Radio257500 radio;
	final AudioItem item;

	StreamInfoListener(final Radio257500 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata)
	{
		this.radio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(final String url, final int code)
	{
		// Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the URL. Other errors are ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
		{
			this.radio.lastFailedStreamUri = url;
		}
	}
}
