/*
 * Immutable tag values for one recorded track. getYear turns the free-form year tag into a number,
 * and getDescription gives non-null text for display.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Tags read from a recorded track. A tag the file lacks is null.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;
    /** The track's own title tag. */
    public final String title;

    /**
     * The order here is title, artist, album, year, which is not the order of the array readTags
     * returns, so callers must map the indexes.
     */
    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getArtist()
    {
        return artist;
    }

    public String getAlbum()
    {
        return album;
    }

    /** The year tag's leading number, or 0 when there is none. */
    public int getYear()
    {
        // Keeps only the leading digits after trimming: " 2001-05-01" gives 2001, while "c. 1999"
        // gives no digits and so 0.
        String digits = year == null ? "" : year.trim().replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Describes the track by its title tag; "" when the file has none, never null. */
    public String getDescription()
    {
        return title == null ? "" : title;
    }
}
