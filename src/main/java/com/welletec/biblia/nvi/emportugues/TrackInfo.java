package com.welletec.biblia.nvi.emportugues;

/**
 * Tags read from a recorded track. A tag the file lacks is null.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
