package com.welletec.biblia.nvi.emportugues;

final class Radio257470$17
implements Runnable
{

    final Radio257470 this$0;

    final AudioItem item;

    Radio257470$17(Radio257470 r, AudioItem audioitem)
    {
        this$0 = r;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description. The other fields are cleared
        // so values from an earlier track do not appear.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.updatePlaybackUi();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
