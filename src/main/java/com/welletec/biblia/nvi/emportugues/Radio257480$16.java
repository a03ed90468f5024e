package com.welletec.biblia.nvi.emportugues;

final class Radio257480$16 implements TrackInfoCallback
{
	final Radio257480 radio;
	final AudioItem item;
	
	Radio257480$16(Radio257480 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears old views first. When trackInfo is null, the looked-up fields are blanked so
		// nothing from a previous item shows.
		radio.removeDialog(3);
		Radio257480.resetTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		// Title and description always come from the item, whatever the lookup returned.
		radio.trackInfoDescription = item.description;

		Radio257480.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio257480.updateShowingState(radio);
		
		// Display info dialog
		radio.showDialog(2);
	}
}
