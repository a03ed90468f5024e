package com.welletec.biblia.nvi.emportugues;

/**
 * Passes fetched stream metadata back to the radio screen for this item.
 */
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
	public final void onError(final String message, final int code)
	{
		// Only codes -3 and -1 keep the message. Other errors are ignored.
		if (code == -3 || code == -1)
		{
			this.radio.lastBadHtml = message;
		}
	}
}
