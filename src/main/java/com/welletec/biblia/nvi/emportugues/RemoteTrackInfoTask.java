/*
 * Reads the tags of a remote recording in the background. doInBackground hands the inherited
 * readTags a source that points the retriever at the address passed to execute. onPostExecute then
 * gives the resulting string array to deliverTags.
 */
package com.welletec.biblia.nvi.emportugues;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a recorded track at a URL. execute takes the track's address.
 */
public class RemoteTrackInfoTask extends TrackInfoTask
{
    public RemoteTrackInfoTask(TrackInfoTask.Listener listener)
    {
        // Each constructor sets one receiver and passes null for the other, so a task reports
        // through either the listener or the callback.
        super(listener, null);
    }

    public RemoteTrackInfoTask(TrackInfoCallback callback)
    {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        final String url = (String) params[0];
        return readTags(new TagSource()
        {
            @Override
            public void setSource(MediaMetadataRetriever retriever)
            {
                // The form with headers is the one that reads network addresses.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(Object result)
    {
        deliverTags((String[]) result);
    }
}
