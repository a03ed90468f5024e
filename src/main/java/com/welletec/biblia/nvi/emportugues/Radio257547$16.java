package com.welletec.biblia.nvi.emportugues;

final class Radio257547$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Radio257547 this$0;
    
    Radio257547$16(Radio257547 radio257547, AudioItem audioItem) {
        this$0 = radio257547;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();

		// Title and description always come from the item, not from trackInfo.
		this$0.trackInfoTitle = val$item.title;
		
        // A null trackInfo gives empty strings rather than nulls for artist, album and year.
        if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
			this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
		this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;

        this$0.trackInfoScrollY = 0;
        // All trackInfo fields are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        this$0.showDialog(2);
    }
}
