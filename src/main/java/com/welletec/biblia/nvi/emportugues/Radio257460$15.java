/*
 * Listens to a stream info lookup for one item: a result fills Radio257460's track info dialog for
 * that item, and certain errors record the failed url.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257460$15 implements com.welletec.biblia.nvi.emportugues.StreamInfoTask.LoadListener {
    final Radio257460 radio;
    final com.welletec.biblia.nvi.emportugues.AudioItem item;
    
    Radio257460$15(Radio257460 radio257460, com.welletec.biblia.nvi.emportugues.AudioItem audioitem)
    {
        super();
        radio = radio257460;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamMetadata streammetadata)
    {
        // The item passed here is the one captured at construction, paired with the metadata just
        // loaded.
        radio.populateTrackInfoDialog(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Keeps the url only for codes -3 and -1; other codes are ignored.
        if(code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
        {
            radio.lastFailedStreamUri = url;
        }
    }
}
