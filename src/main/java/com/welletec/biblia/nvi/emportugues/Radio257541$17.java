package com.welletec.biblia.nvi.emportugues;

final class Radio257541$17
    implements Runnable
{

    final Radio257541 radio;
    final AudioItem item;

    Radio257541$17(Radio257541 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio257541.access$5200(radio);
        Radio257541.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio257541.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
