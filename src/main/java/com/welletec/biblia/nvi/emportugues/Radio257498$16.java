/*
 * Receives the track info for one AudioItem. It removes dialog 3, clears the radio's pending
 * lookup fields and fills its track-info fields, then syncs the player UI and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257498$16 implements TrackInfoCallback
{
	final Radio257498 radio;
	final AudioItem item;

	Radio257498$16(Radio257498 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (ti != null)
		{
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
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
		radio.syncPlayerUi();
		radio.showDialog(2);
	}
}
