package com.welletec.biblia.nvi.emportugues;

/**
 * Forwards loaded metadata to the activity. Only error codes -3 and -1 keep the raw server
 * response in lastBadHtml; all other errors are ignored.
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
    public void onError(String serverResponse,
                        int errorCode) {
        if (errorCode == -3 ||
            errorCode == -1) {
            activity.lastBadHtml = serverResponse;
        }
    }

    private final Radio257531 activity;
    private final AudioItem item;
}
