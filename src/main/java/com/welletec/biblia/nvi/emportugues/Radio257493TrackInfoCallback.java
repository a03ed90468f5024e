package com.welletec.biblia.nvi.emportugues;

final class Radio257493TrackInfoCallback
  implements TrackInfoCallback
{

	final Radio257493 radio;
	final AudioItem item;

	Radio257493TrackInfoCallback(Radio257493 radio, AudioItem item)
	{
	this.radio = radio;
	this.item = item;
  }

  /**
   * Removes dialog 3, then fills the track info fields and shows dialog 2.
   */
  @Override
  public final void onResult(TrackInfo trackInfo)
  {
	radio.removeDialog(3);
	Radio257493.clearTrackInfo(this.radio);
	this.radio.trackInfoTitle = this.item.title;

    // With no track info, artist, album and year are shown blank rather than keeping earlier
    // values.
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
    // Views are updated before the dialog is prepared and shown.
    Radio257493.updateTrackInfoViews(this.radio);
    this.radio.showingTrackInfo = true;
    Radio257493.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
