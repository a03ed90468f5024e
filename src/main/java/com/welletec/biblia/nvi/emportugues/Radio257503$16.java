package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$16 implements TrackInfoCallback
{
    final Radio257503 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed first, and the old track fields are cleared before new values are set.
      // Otherwise a previous track's artist, album or year could appear.
      radio.removeDialog(3);
      radio.trackInfoLoader = null;
      radio.pendingTrackItem = null;
      radio.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
        radio.trackInfoArtist = trackInfo.artist;
        radio.trackInfoAlbum = trackInfo.album;
        radio.trackInfoYear = trackInfo.year;
      }
      else
      {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.uri;
      radio.trackInfoScrollY = 0;
      // showingTrackInfo is set only after the scroll is reset, and before syncPlaybackUi and
      // showDialog(2) run.
      radio.showingTrackInfo = true;
      radio.syncPlaybackUi();
      radio.showDialog(2);
    }

    Radio257503$16(Radio257503 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }
}
