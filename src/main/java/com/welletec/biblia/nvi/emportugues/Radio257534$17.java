package com.welletec.biblia.nvi.emportugues;

final class Radio257534$17
	implements Runnable
{
	
	Radio257534$17(Radio257534 r, AudioItem audioitem)
	{
		radio = r;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// This gives the same display as the TrackInfo callback without track data, so artist,
		// album and year are blank. Here updateNowPlaying runs before the fields are set.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.updateNowPlaying();
		
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio257534 radio;
	private final AudioItem audioItem;
}
