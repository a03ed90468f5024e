package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$16 implements TrackInfoCallback
{
    final Radio257503 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
      // Dialog 3 is removed first, and the old track fields are cleared before new values are set.
      // Otherwise a previous track's artist, album or genre could appear.
      this$0.removeDialog(3);
      Radio257503.clearTrackInfoState(this$0);
      this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null)
      {
        this$0.trackInfoArtist = trackInfo.artist;
        this$0.trackInfoAlbum = trackInfo.album;
        this$0.trackInfoGenre = trackInfo.genre;
      }
      else
      {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
      }
      this$0.trackInfoComment = "";
      this$0.trackInfoUrl = this.val$item.url;
      Radio257503.refreshTrackInfoViews(this$0);
      // trackInfoReady is set only after the views are refreshed, and before updatePlaybackUi and
      // showDialog(2) use it.
      this$0.trackInfoReady = true;
      Radio257503.updatePlaybackUi(this$0);
      this$0.showDialog(2);
    }

    Radio257503$16(Radio257503 radio, AudioItem item)
    {
      this.this$0 = radio;
      this.val$item = item;
    }
}
