/*
 * Runnable that removes dialog 3, drops the pending track info request and opens dialog 2 showing
 * only the item's title and description, with artist, album, year and shoutcast fields blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257474$17
  implements Runnable
{
  final Radio257474 radio;
  final AudioItem item;

  Radio257474$17(Radio257474 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.updateProgress();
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
