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
    this.radio.removeDialog(3);
    Radio257506.access$5200(this.radio);
    Radio257506.access$5400(this.radio);
    // These are the same values as the null-trackInfo path of Radio257506$16, but here access$5400
    // runs before the fields are set.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio257506.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
