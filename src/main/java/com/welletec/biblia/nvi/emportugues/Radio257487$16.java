package com.welletec.biblia.nvi.emportugues;

final class Radio257487$16
    implements TrackInfoCallback
{

    Radio257487$16(Radio257487 radio, AudioItem audioitem)
    {
        this.this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        // Title and description always come from the item, whether or not track info arrived.
        this$0.trackTitle = val$item.title;
        // With no track info, artist, album and year are cleared so nothing from a previous track
        // is shown.
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown, after dialog 3 has been removed.
        this$0.showingTrackInfo = true;
        this$0.updateProgress();
        this$0.showDialog(2);
    }

    final Radio257487 this$0;
    final AudioItem val$item;
}
