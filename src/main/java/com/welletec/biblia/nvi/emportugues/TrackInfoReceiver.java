/*
 * Fills the Radio257500 instance's track-info fields for one item when its track info arrives,
 * closing dialog 3 and showing dialog 2. Title and description always come from the item. Artist,
 * album and year come from the track info, or are set to empty strings when it is null, and the
 * shoutcast field is always set to empty.
 */
package com.welletec.biblia.nvi.emportugues;

final class TrackInfoReceiver implements TrackInfoCallback
{
	final Radio257500 radio;
	final AudioItem item;

	TrackInfoReceiver(final Radio257500 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.updatePlaybackUi();
		this.radio.showDialog(2);
	}
}
