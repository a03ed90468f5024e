/*
 * Fallback for an item without fetched info: clears the pending lookup on the given Radio257463,
 * fills trackInfo from the item's title and description with the other fields empty, and opens the
 * same dialog as the full result path.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257463$17 implements Runnable {
        final Radio257463 radio;
        final AudioItem item;

        Radio257463$17(Radio257463 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }
        
        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackInfoItem = null;
            // Unlike the callback path, this runs before showingTrackInfo is set to true.
            radio.updatePlayerUi();
            
            // fill in what info we have
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            
            radio.trackInfoScrollY = 0;
           
            radio.showingTrackInfo = true;
            radio.showDialog(2); // track info dialog
        }
}
