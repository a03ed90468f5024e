/*
 * A callback that handles track info for one item. It removes dialog 3, clears the pending task
 * fields, copies the item's title and description and the info's artist, album and year onto the
 * radio, refreshes the now-playing UI and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257462$16 implements TrackInfoCallback
{
	final Radio257462 radio;
	final AudioItem item;
	
	Radio257462$16(Radio257462 radio, AudioItem item)
	{ 
		this.radio = radio; 
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		
		radio.trackInfoTitle = item.title;
		
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year 
			;
		}
		else
		{
			// A null result still opens the display, with artist, album and year left blank.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		
		radio.updateNowPlayingUi();
		radio.showDialog(2);
	}
}
