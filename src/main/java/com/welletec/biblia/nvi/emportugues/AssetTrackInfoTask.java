/*
 * Reads a packaged track's tags by pointing readTags' MediaMetadataRetriever at the asset's byte
 * range, then hands the resulting String[] to deliverTags. It is built with either a listener or a
 * callback, and the other one is passed as null.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track packaged in the app's assets. execute takes the track's
 * AssetFileDescriptor, which the task closes when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask
{
    public AssetTrackInfoTask(TrackInfoTask.Listener listener)
    {
        super(listener, null);
    }

    public AssetTrackInfoTask(TrackInfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        final AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        try
        {
            return readTags(new TagSource()
            {
                @Override
                public void setSource(MediaMetadataRetriever retriever)
                {
                    // An asset is a slice of a larger file, so the retriever needs its offset and
                    // length as well as the descriptor.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            });
        }
        finally
        {
            // The descriptor is closed whether readTags returns or throws; a failure to close is
            // only printed.
            try
            {
                afd.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverTags((String[]) result);
    }
}
