package com.welletec.biblia.nvi.emportugues;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blank.
 */
final class Radio257530$17 implements Runnable
{
    final Radio257530 outer;
    final AudioItem item;

    Radio257530$17(Radio257530 radio, AudioItem audioitem)
    {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        Radio257530.access$5200(outer);
        Radio257530.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio257530.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
