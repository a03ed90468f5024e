/*
 * Handles a track-info result for one item: it closes dialog 3, clears the pending task fields,
 * fills the track-info fields and opens dialog 2.
 */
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

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	radio.removeDialog(3);
	this.radio.trackInfoTask = null;
	this.radio.gettingTrackInfo = null;
	this.radio.trackInfoTitle = this.item.title;

    // A null result still opens the dialog, with blank artist, album and year; title and
    // description always come from the item.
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
    // Shoutcast info is always blank on this path.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // The scroll offset is reset before the player UI is updated and the dialog shown.
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.updatePlaybackUi();
    this.radio.showDialog(2);
  }
}
