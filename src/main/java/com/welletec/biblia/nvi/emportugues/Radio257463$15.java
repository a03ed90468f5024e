/*
 * For one AudioItem, hands loaded stream metadata to the given Radio257463 for display, and on
 * some errors records the failing url there.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257463$15 implements StreamInfoTask.LoadListener {
        final Radio257463 radio;
        final AudioItem item;

        Radio257463$15(Radio257463 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }
        
        @Override
        public final void onLoaded(StreamMetadata metadata) {
            radio.showTrackInfo(item, metadata);
        }
        
        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the url. Any other error is ignored.
            if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE)
                radio.lastFailedStreamUri = url;
        }
}
