package com.welletec.biblia.nvi.emportugues;

/**
 * Shows stream metadata for val$track once loaded.
 */
final class Radio257507$15 implements StreamInfoTask.LoadListener
{
    final Radio257507 this$0;
    final AudioItem val$track;

    Radio257507$15( Radio257507 radio, AudioItem track )
    {
        this$0 = radio;
        val$track = track;
    }

    @Override
	public final void onLoaded( StreamMetadata streamMetadata )
    {
        this.this$0.showTrackInfo( this.val$track, streamMetadata );
    }

    @Override
	public final void onError( String httpContent, int httpResponseCode )
    {
        // Only codes -3 and -1 keep the returned content in lastBadHtml; other failures are
        // ignored.
        if (( httpResponseCode == -3 ) ||
             ( httpResponseCode == -1 ))
        {
            this.this$0.lastBadHtml = httpContent;
        }
    }
}
