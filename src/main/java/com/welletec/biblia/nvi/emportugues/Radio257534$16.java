package com.welletec.biblia.nvi.emportugues;

final class Radio257534$16
	implements TrackInfoCallback
{
	
	Radio257534$16(Radio257534 r, AudioItem audioitem)
	{
		this$0 = r;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year so that values from an earlier item are not
		// shown. Title and description always come from the audio item.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.updateNowPlaying();
		this$0.showDialog(2);
	}

	private final Radio257534 this$0;
	private final AudioItem audioItem;
}
