package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$16 implements TrackInfoCallback
{
    final Radio257503 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed first, and the old track fields are cleared before new values are set.
      // Otherwise a previous track's artist, album or year could appear.
      this$0.removeDialog(3);
      this$0.trackInfoLoader = null;
      this$0.pendingTrackItem = null;
      this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null)
      {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = this.val$item.uri;
      this$0.trackInfoScrollY = 0;
      // showingTrackInfo is set only after the scroll is reset, and before syncPlaybackUi and
      // showDialog(2) run.
      this$0.showingTrackInfo = true;
      this$0.syncPlaybackUi();
      this$0.showDialog(2);
    }

    Radio257503$16(Radio257503 radio, AudioItem item)
    {
      this.this$0 = radio;
      this.val$item = item;
    }
}
