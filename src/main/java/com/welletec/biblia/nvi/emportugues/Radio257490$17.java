/*
 * Ends a pending track-info request without fetched data. It clears the request state and
 * refreshes the playback UI. It then fills the track-info fields from the item alone, with artist,
 * album, year and shoutcast empty, and shows the track-info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257490$17
  implements Runnable
{
  final Radio257490 radio;
  final AudioItem item;

  Radio257490$17(Radio257490 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio257490.AudioDialogIds.WAITING_TRACK_INFO);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrack = null;
    this.radio.updatePlaybackUi();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    // The fields are filled before showDialog so the dialog displays them.
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio257490.AudioDialogIds.SHOW_TRACK_INFO);
  }
}
