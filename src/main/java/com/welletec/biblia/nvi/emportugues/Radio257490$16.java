package com.welletec.biblia.nvi.emportugues;

final class Radio257490$16
  implements TrackInfoCallback
{
  final Radio257490 radio;
  final AudioItem item;

  Radio257490$16(Radio257490 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  /**
   * Fills the track fields before refreshTrackInfo and showDialog(2), so the dialog shows them. A
   * null trackInfo leaves artist, album and year empty. Title and description always come from the
   * item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.updateTrackInfoView();
    this.radio.showDialog(2);
  }
}
