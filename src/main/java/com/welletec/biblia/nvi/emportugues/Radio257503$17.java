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
      this$0.trackInfoLoader = null;
      this$0.pendingTrackItem = null;
      // Here syncPlaybackUi runs before the fields are filled and before showingTrackInfo is set,
      // unlike the callback path, where it runs after both.
      this$0.syncPlaybackUi();
      this$0.trackInfoTitle = this.val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = this.val$item.uri;
      this$0.trackInfoScrollY = 0;
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }

    Radio257503$17(Radio257503 radio, AudioItem item)
    {
      this.this$0 = radio;
      this.val$item = item;
    }
}
