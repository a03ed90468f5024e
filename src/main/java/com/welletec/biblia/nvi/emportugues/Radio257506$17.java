package com.welletec.biblia.nvi.emportugues;

final class Radio257506$17
  implements Runnable
{
  final Radio257506 radio;
  final AudioItem item;

  Radio257506$17(Radio257506 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio257506.DIALOG_GETTING_TRACK_INFO);
    this.radio.pendingInfoTask = null;
    this.radio.pendingTrackItem = null;
    this.radio.updatePlaybackUi();
    // These are the same values as the null-trackInfo path of Radio257506$16, but here
    // updatePlaybackUi runs before the fields are set.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio257506.DIALOG_TRACK_INFO);
  }
}
