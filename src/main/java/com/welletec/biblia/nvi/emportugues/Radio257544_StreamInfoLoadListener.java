/*
 * Bridges a StreamInfoTask to Radio257544 for one audio item. onLoaded passes the item and the
 * fetched metadata to owner.showTrackInfo, and onError touches no dialog at all.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257544_StreamInfoLoadListener implements StreamInfoTask.LoadListener
{   final Radio257544 owner;
    final AudioItem item;

    Radio257544_StreamInfoLoadListener(
        Radio257544 owner,
        AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(
        StreamMetadata streamInfo)
    {
        owner.showTrackInfo(
            item,
            streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL on the owner. Any other code is ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
			owner.lastFailedStreamUri = url;
		}
    }
}
