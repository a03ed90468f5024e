package com.welletec.biblia.nvi.emportugues;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike
 * TrackInfoReceiver, it calls updatePlaybackUi before assigning the fields.
 */
final class DefaultTrackInfoRunnable implements Runnable
{
	final Radio257500 radio;
	final AudioItem item;

	DefaultTrackInfoRunnable(final Radio257500 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.gettingTrackInfoItem = null;
		this.radio.updatePlaybackUi();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
