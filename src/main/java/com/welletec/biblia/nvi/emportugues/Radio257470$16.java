package com.welletec.biblia.nvi.emportugues;

final class Radio257470$16
implements TrackInfoCallback
{

    final Radio257470 this$0;

    final AudioItem item;

    Radio257470$16(Radio257470 r, AudioItem audioitem)
    {
        this$0 = r;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        this$0.currentTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null result blanks these fields instead of leaving the previous track's values.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // This is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        this$0.showDialog(2);
    }
}
