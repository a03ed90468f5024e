package com.welletec.biblia.nvi.emportugues;

final class Radio257492$17
  implements Runnable
{
  final Radio257492 outer;
  final AudioItem item;

  Radio257492$17(Radio257492 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio257492.access$5200(this.outer);
    Radio257492.access$5400(this.outer);
    this.outer.trackInfoTitle = this.item.title;

    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio257492.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
