package com.welletec.biblia.nvi.emportugues;

final class Radio257487$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.updateProgress();
        // Same result as a missing TrackInfo: only the item's title and description are kept, and
        // the other fields are blanked.
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio257487 this$0;
    final AudioItem val$item;

    Radio257487$17(Radio257487 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }
}
