package com.welletec.biblia.nvi.emportugues;

/**
 * Forwards loaded metadata to the activity. Only ERROR_NOT_STATISTICS and ERROR_NO_PAGE keep the
 * stream's URL in lastFailedStreamUri; all other errors are ignored.
 */
final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {
    TrackInfoLoadListener(Radio257531 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String url,
                        int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NOT_STATISTICS ||
            errorCode == StreamInfoTask.ERROR_NO_PAGE) {
            activity.lastFailedStreamUri = url;
        }
    }

    private final Radio257531 activity;
    private final AudioItem item;
}
