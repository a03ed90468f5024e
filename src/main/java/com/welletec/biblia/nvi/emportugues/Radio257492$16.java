/*
 * Callback for a finished track-info lookup. It closes dialog 3 and clears the pending task and
 * item. It then fills the outer activity's track-info fields from the lookup, or from blanks when
 * there is no result, together with the item's own title and description, refreshes the player UI
 * and shows dialog 2.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257492$16
  implements TrackInfoCallback
{
  final Radio257492 outer;
  final AudioItem item;

  Radio257492$16(Radio257492 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.infoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;

    // Blanking on a null result keeps values from an earlier lookup from showing for this item.
    if (info != null) {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.syncPlayerUi();
    this.outer.showDialog(2);
  }
}
