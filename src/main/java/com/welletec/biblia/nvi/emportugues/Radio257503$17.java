package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$17 implements Runnable
{
    final Radio257503 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
      radio.removeDialog(3);
      radio.trackInfoLoader = null;
      radio.pendingTrackItem = null;
      // Here syncPlaybackUi runs before the fields are filled and before showingTrackInfo is set,
      // unlike the callback path, where it runs after both.
      radio.syncPlaybackUi();
      radio.trackInfoTitle = this.item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.uri;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }

    Radio257503$17(Radio257503 radio, AudioItem item)
    {
      this.radio = radio;
      this.item = item;
    }
}
