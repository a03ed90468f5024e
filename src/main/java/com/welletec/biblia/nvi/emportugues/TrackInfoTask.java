/*
 * Shared plumbing for the AsyncTasks that look up track info. readTags pulls four tags through a
 * MediaMetadataRetriever that a TagSource points at a track. deliverTags then passes that result
 * to an optional Listener and an optional TrackInfoCallback, calling each one that is non-null.
 * Subclasses decide when to call these two methods; cancellation reaches only the listener.
 */
package com.welletec.biblia.nvi.emportugues;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. A screen keeps the running one in
 * a single field so that it can cancel it; a cancelled task reports only onCancelled. Results are handed
 * over on the main thread.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object>
{
    /**
     * Receives a lookup's result. A live stream's statistics arrive as a StreamMetadata, null when
     * they could not be had. A recorded track's tags arrive as strings (null for a missing tag),
     * and as StreamMetadata.empty(), since a file has no stream statistics.
     */
    public interface Listener
    {
        /**
         * The empty default bodies let an implementation override only the notifications it needs.
         */
        default void onTrackInfo(StreamMetadata metadata)
        {
        }

        default void onTrackInfo(String title, String album, String artist, String year)
        {
        }

        /** The lookup was cancelled; nothing else is reported. */
        default void onCancelled()
        {
        }
    }

    final Listener listener;
    final TrackInfoCallback callback;

    TrackInfoTask(Listener listener, TrackInfoCallback callback)
    {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Reads title, album, artist and year from the track that source points a retriever at, and
     * releases the retriever. Returns null when the track cannot be read.
     */
    static String[] readTags(TagSource source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An unreadable or missing track fails here, and the RuntimeException catch below
            // turns that failure into a null result.
            source.setSource(retriever);
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // release has its own try, so a failure there is only printed and cannot replace the
            // array or null already being returned.
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Hands tags from readTags (null = unreadable) to the listener or the callback. */
    void deliverTags(String[] tags)
    {
        if (listener != null)
        {
            if (tags != null)
            {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            }
            else
            {
                // Unreadable tags still reach the listener, as four nulls, so a listener gets the
                // same two calls whether or not the read worked.
                listener.onTrackInfo(null, null, null, null);
            }
            // Sent after the tags on every delivery, so the listener also learns that a file has
            // no stream statistics.
            listener.onTrackInfo(StreamMetadata.empty());
        }
        if (callback != null)
        {
            // The array holds title, album, artist, year, while TrackInfo takes title, artist,
            // album, year; hence the indexes 0, 2, 1, 3.
            callback.onTrackInfo(tags != null ? new TrackInfo(tags[0], tags[2], tags[1], tags[3]) : null);
        }
    }

    @Override
    protected void onCancelled()
    {
        if (listener != null)
        {
            listener.onCancelled();
        }
    }

    /** Points a retriever at the track to read. */
    interface TagSource
    {
        void setSource(MediaMetadataRetriever retriever);
    }
}
