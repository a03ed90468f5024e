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
   * Fills the track fields before showDialog(2), so the dialog shows them. A
   * null trackInfo leaves artist, album and year empty. Title and description always come from the
   * item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(Radio257490.AudioDialogIds.WAITING_TRACK_INFO);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrack = null;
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
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.updatePlaybackUi();
    this.radio.showDialog(Radio257490.AudioDialogIds.SHOW_TRACK_INFO);
  }
}
