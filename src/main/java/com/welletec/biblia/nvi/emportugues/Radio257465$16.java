/*
 * Handles a finished track info lookup by clearing the pending lookup on the activity, copying the
 * item's title and description plus the lookup's artist, album and year into its track info
 * fields, refreshing the now playing view and showing the track info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

// Shows the track info dialog once the track info lookup has finished.
final class Radio257465$16 implements TrackInfoCallback
{
	final Radio257465 radio;
	final AudioItem item;
	
	Radio257465$16(Radio257465 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
}
