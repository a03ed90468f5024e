package com.welletec.biblia.nvi.emportugues;

// Passes loaded stream metadata on to the activity and remembers the url
// of a failed load for error codes -3 and -1.
final class Radio257465$15 implements StreamInfoTask.LoadListener
{
	final Radio257465 radio;
	final AudioItem item;
	
	Radio257465$15(Radio257465 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}
	
	@Override
	public final void onLoaded(StreamMetadata streamMetadata)
	{
		radio.showTrackInfo(item, streamMetadata);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the url in lastFailedStreamUri; any other failure code is ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS ||
				code == StreamInfoTask.ERROR_NO_PAGE) {
			radio.lastFailedStreamUri = url;
		}
	}
}
