/*
 * Callback for a track info result: removes dialog 3, clears the radio's pending request fields,
 * fills the track info fields from the item and result, then shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257474$16
  implements TrackInfoCallback
{
  final Radio257474 radio;
  final AudioItem item;

  Radio257474$16(Radio257474 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.updateProgress();
    radio.showDialog(2);
  }
}
