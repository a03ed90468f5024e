/*
 * Handles a finished lookup for one item on Radio257550. It closes dialog 3, drops the radio's
 * active info task and pending item, and syncs playback. It then writes the item's fields into the
 * radio's track-info state and opens dialog 2 scrolled to the top.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257550_ShowTrackInfoRunnable
	implements Runnable
{

	Radio257550_ShowTrackInfoRunnable(Radio257550 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.activeInfoTask = null;
		radio.pendingInfoItem = null;
		// The playback UI is synced here before the fields are filled. The dialog shows only the
		// item's title and description.
		radio.syncPlaybackUi();

		radio.trackInfoTitle = this.item.title;
		// Artist, album, year and SHOUTcast are blanked on every run so that values left by an
		// earlier item never appear beside this one.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio257550 radio;
	private final AudioItem item;

}
