/*
 * Immutable holder for one stream's listener counts, bitrate and song title, plus one shared
 * all-zero instance for when there is no data. Readers take the public final fields directly; only
 * the title goes through a getter.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * Statistics of a SHOUTcast server for one live stream, as its status page reports them. The
 * track info dialog shows them through the R.string.metadata_* formats.
 */
public class StreamMetadata
{
    /**
     * All counts are 0. Because empty() always returns this one object, an identity check tells it
     * apart even from a real result whose values happen to be zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the server has a source connected. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameter order differs from the field order: current listeners come before status, and
     * unique listeners come fifth. Callers must follow this order, not the order the fields are
     * declared in.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no statistics"; callers compare with it by reference. */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /** The title the server reports as playing; "" when it reports none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
