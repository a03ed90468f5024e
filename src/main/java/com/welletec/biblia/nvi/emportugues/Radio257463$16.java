package com.welletec.biblia.nvi.emportugues;

final class Radio257463$16 implements TrackInfoCallback {
        final Radio257463 radio;
        final AudioItem item;

        Radio257463$16(Radio257463 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is opened.
            radio.removeDialog(3);
            Radio257463.access$5200(radio);
            
            radio.trackInfoTitle = item.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            
            Radio257463.access$5000(radio);
           
            // All track fields are filled in before showDialog(2), which shows them.
            radio.showingTrackInfo = true;
            Radio257463.access$5400(radio);
            radio.showDialog(2); // track info dialog
        }
}
