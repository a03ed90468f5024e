package com.welletec.biblia.nvi.emportugues;

/**
 * Fallback that shows only the item's title and description with the other fields blank.
 */
final class Radio257474$17
  implements Runnable
{
  final Radio257474 radio;
  final AudioItem item;

  Radio257474$17(Radio257474 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    radio.stopTrackInfoRequest();
    // Views are refreshed here before the fields below are set.
    radio.updateTrackInfoViews();
    radio.infoTitle = item.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoGenre = "";
    radio.infoComment = "";
    radio.infoDescription = item.description;
    radio.saveTrackInfo();
    radio.trackInfoShown = true;
    radio.showDialog(2);
  }
}
