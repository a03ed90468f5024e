/*
 * Runs on the Radio257493 object to close dialog 3, clear the pending track-info task, fill the
 * track-info fields from the item alone with artist, album, year and shoutcast left blank, then
 * open dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257493ShowDialogTask
  implements Runnable
{

  final Radio257493 radio;
  final AudioItem item;

  Radio257493ShowDialogTask(Radio257493 radio, AudioItem item)
  {
	this.radio = radio;
	this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.gettingTrackInfo = null;
    // Here the player UI is updated before the fields are filled.
    radio.updatePlaybackUi();
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
