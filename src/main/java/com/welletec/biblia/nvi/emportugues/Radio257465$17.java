/*
 * Shows the track info dialog with only the item's title and description, clearing the pending
 * lookup and blanking every other track info field.
 */
package com.welletec.biblia.nvi.emportugues;

// Shows the track info dialog with only the item's own title and description.
final class Radio257465$17 implements Runnable
{
	final Radio257465 radio;
	final AudioItem item;
	
	Radio257465$17(Radio257465 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		// Here the now playing view is refreshed before the track info fields are set.
		radio.updateNowPlaying();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
