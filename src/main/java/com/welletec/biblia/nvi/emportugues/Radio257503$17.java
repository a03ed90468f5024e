package com.welletec.biblia.nvi.emportugues;

// Inner class
final class Radio257503$17 implements Runnable
{
    final Radio257503 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Radio257503.clearTrackInfoState(this$0);
      // Here updatePlaybackUi runs before the fields are filled and before trackInfoReady is set,
      // unlike the callback path, where it runs after both.
      Radio257503.updatePlaybackUi(this$0);
      this$0.trackInfoTitle = this.val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
      this$0.trackInfoComment = "";
      this$0.trackInfoUrl = this.val$item.url;
      Radio257503.refreshTrackInfoViews(this$0);
      this$0.trackInfoReady = true;
      this$0.showDialog(2);
    }

    Radio257503$17(Radio257503 radio, AudioItem item)
    {
      this.this$0 = radio;
      this.val$item = item;
    }
}
