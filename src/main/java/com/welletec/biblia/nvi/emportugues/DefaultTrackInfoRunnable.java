package com.welletec.biblia.nvi.emportugues;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Unlike
 * TrackInfoReceiver, it calls access$5400 before assigning the fields.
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
		Radio257500.access$5200(radio);
		Radio257500.access$5400(radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio257500.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
