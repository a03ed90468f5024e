package com.welletec.biblia.nvi.emportugues;

final class Radio257534$15
	implements StreamInfoTask.LoadListener
{
	
	Radio257534$15(Radio257534 r, AudioItem audioitem)
	{
		radio = r;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata)
	{
		radio.showTrackInfo(audioItem, streammetadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 keep the URL in lastFailedStreamUri, and other errors are
		// ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
		{
			radio.lastFailedStreamUri = url;
		}
	}

	private final Radio257534 radio;
	private final AudioItem audioItem;
}
