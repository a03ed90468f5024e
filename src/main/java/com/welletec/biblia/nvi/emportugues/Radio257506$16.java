/*
 * Callback that closes the progress dialog, clears the pending task and item, and fills the
 * radio's track-info fields from the item and the result before opening the track-info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257506$16
  implements TrackInfoCallback
{
  final Radio257506 radio;
  final AudioItem item;

  Radio257506$16(Radio257506 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(Radio257506.DIALOG_GETTING_TRACK_INFO);
    this.radio.pendingInfoTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of kept
    // from an earlier track.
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
    this.radio.showDialog(Radio257506.DIALOG_TRACK_INFO);
  }
}
