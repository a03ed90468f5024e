/*
 * Receives the tags read for one item and shows them on Radio257550. It closes dialog 3, clears
 * the active task and pending item, and copies the tags and the item's own title and description
 * into the radio's fields. It then syncs playback and opens dialog 2 at the top of its scroll.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257550_TrackInfoCallbackImpl
	implements TrackInfoCallback
{

	Radio257550_TrackInfoCallbackImpl(Radio257550 spinnerAct, AudioItem item)
	{
		radio = spinnerAct;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.activeInfoTask = null;
		radio.pendingInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year blank and only the
		// item's own title and description.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The SHOUTcast field is blank on both branches, so text from an earlier stream lookup is
		// cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The playback UI is synced after the fields are filled.
		radio.syncPlaybackUi();
		radio.showDialog(2);
	}

	private final Radio257550 radio;
	private final AudioItem item;

}
