package com.welletec.biblia.nvi.emportugues;

final class Radio257534$17
	implements Runnable
{
	
	Radio257534$17(Radio257534 r, AudioItem audioitem)
	{
		this$0 = r;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// This gives the same display as the TrackInfo callback without track data, so artist,
		// album and year are blank. Here updateNowPlaying runs before the fields are set.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.updateNowPlaying();
		
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	private final Radio257534 this$0;
	private final AudioItem audioItem;
}
