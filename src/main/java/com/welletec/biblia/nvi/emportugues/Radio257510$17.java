/*
 * Runnable that closes dialog 3 and opens dialog 2 with only the item's title and description,
 * leaving every other track-info field blank.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257510$17
  implements Runnable
{
  final Radio257510 radio;
  final AudioItem item;

  Radio257510$17(Radio257510 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingInfoItem = null;
    // Here the now-playing view refreshes before the trackInfo fields are filled, unlike in
    // Radio257510$16.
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
