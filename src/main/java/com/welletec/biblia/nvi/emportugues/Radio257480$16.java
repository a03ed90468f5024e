/*
 * Once track info arrives, removes dialog 3, clears the radio's pending task and item, and fills
 * its track-info fields from the item and the result. Artist, album and year are blank when the
 * result is null. It then resets the scroll position, refreshes the playback UI and shows dialog
 * 2.
 */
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
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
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
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		
		// Display info dialog
		radio.showDialog(2);
	}
}
