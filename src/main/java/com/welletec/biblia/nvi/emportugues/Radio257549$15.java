/*
 * Receives the result of a stream metadata lookup for one audio item and reports it to the
 * activity: a successful result is shown as that item's track info.
 */
package com.welletec.biblia.nvi.emportugues;

final class Radio257549$15 implements StreamInfoTask.LoadListener {
	final Radio257549 activity;
	final AudioItem audioItem;

Radio257549$15(Radio257549 radio257549InfoActivity, AudioItem currentAudioItem) {
	this.activity = radio257549InfoActivity;
	this.audioItem = currentAudioItem;
}

@Override
public final void onLoaded(StreamMetadata streamMetadata) {
	activity.showTrackInfo(audioItem, streamMetadata);
}

// guarda o endereço recebido quando o código de resposta é -3 ou -1
@Override
public final void onError(String url, int code) {
     // Only these two error codes record the failed address; any other code leaves
     // lastFailedStreamUri as it was.
     if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_NO_PAGE) {
		     activity.lastFailedStreamUri = url;
	     }
     }
}
