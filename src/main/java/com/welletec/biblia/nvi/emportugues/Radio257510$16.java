/*
 * Callback for one track-info lookup: it closes dialog 3, clears the pending task and item, copies
 * the result into the radio's trackInfo fields, refreshes the now-playing view and opens dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257510$16 implements TrackInfoCallback
{
  final Radio257510 radio;
  final AudioItem item;

  Radio257510$16(Radio257510 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.pendingInfoItem = null;
    radio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens dialog 2, with artist, album and year blank instead of null.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.updateNowPlaying();
    radio.showDialog(2);
  }
}
