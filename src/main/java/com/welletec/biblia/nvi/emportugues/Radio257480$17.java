/*
 * Shows the track-info dialog with only the item's title and description, blanking the other
 * fields; here updatePlaybackUi runs before the fields are set.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257480$17 implements Runnable
{
	final Radio257480 radio;
	final AudioItem item;
	
	Radio257480$17(Radio257480 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		
		// Display info dialog
		radio.showDialog(2);
	}
}
