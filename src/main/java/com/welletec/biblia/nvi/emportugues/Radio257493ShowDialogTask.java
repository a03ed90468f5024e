package com.welletec.biblia.nvi.emportugues;

final class Radio257493ShowDialogTask
  implements Runnable
{

  final Radio257493 radio;
  final AudioItem item;

  Radio257493ShowDialogTask(Radio257493 radio, AudioItem item)
  {
	this.radio = radio;
	this.item = item;
  }

  /**
   * Shows the track info dialog with only the item's title and description.
   */
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio257493.clearTrackInfo(this.radio);
    // Here the dialog is prepared before the fields are filled.
    Radio257493.prepareTrackInfoDialog(this.radio);
    radio.trackInfoTitle = this.item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = this.item.description;
    Radio257493.updateTrackInfoViews(this.radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
