/*
 * Runnable that shows dialog 2 for an item without a lookup result. It closes dialog 3, clears the
 * pending task and item, and keeps only the item's title and description, blanking the other
 * track-info fields.
 */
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
    this.outer.infoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.syncPlayerUi();
    this.outer.trackInfoTitle = this.item.title;

    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
