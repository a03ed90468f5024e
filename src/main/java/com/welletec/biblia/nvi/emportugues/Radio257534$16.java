/*
 * Callback for when track info arrives. It dismisses dialog 3, clears the pending lookup, fills
 * the activity's track-info fields from the item and the result, refreshes now-playing and shows
 * dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257534$16
	implements TrackInfoCallback
{
	
	Radio257534$16(Radio257534 r, AudioItem audioitem)
	{
		radio = r;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = audioItem.title;
		// With a null result, artist, album and year are left blank, so the dialog still shows the
		// title and description.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}

	private final Radio257534 radio;
	private final AudioItem audioItem;
}
