package com.welletec.biblia.nvi.emportugues;

/**
 * Fills the track info fields when a lookup answers, clearing them when trackInfo is null.
 */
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
    radio.stopTrackInfoRequest();
    radio.infoTitle = item.title;
    if (trackInfo != null)
    {
      radio.infoArtist = trackInfo.artist;
      radio.infoAlbum = trackInfo.album;
      radio.infoGenre = trackInfo.genre;
    }
    else
    {
      // Empty strings keep values from an earlier track from showing.
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoGenre = "";
    }
    radio.infoComment = "";
    radio.infoDescription = item.description;
    // Fields are set before saving and refreshing views so both use the new values.
    radio.saveTrackInfo();
    radio.trackInfoShown = true;
    radio.updateTrackInfoViews();
    radio.showDialog(2);
  }
}
