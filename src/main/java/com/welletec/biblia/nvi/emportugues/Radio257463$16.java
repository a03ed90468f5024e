/*
 * When track info arrives for an item, clears the pending lookup on the given Radio257463, fills
 * its trackInfo fields from the result and the item, and opens the track info dialog. A null
 * result leaves artist, album and year empty.
 */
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
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            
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
            
            radio.trackInfoScrollY = 0;
           
            radio.showingTrackInfo = true;
            // Runs after showingTrackInfo is set and before the dialog opens, so the UI update
            // sees the new flag.
            radio.updatePlayerUi();
            radio.showDialog(2); // track info dialog
        }
}
