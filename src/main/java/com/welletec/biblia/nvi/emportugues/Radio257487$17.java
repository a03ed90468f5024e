package com.welletec.biblia.nvi.emportugues;

final class Radio257487$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio257487.access$5200(this$0);
        Radio257487.access$5400(this$0);
        // Same result as a missing TrackInfo: only the item's title and description are kept, and
        // the other fields are blanked.
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio257487.access$5000(this$0);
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
