/*
 * Failure path of a track-info lookup on Radio257550: run closes dialog 3 and shows a long toast
 * with the unable-to-get-track-info text, using the radio as context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257550_TrackInfoErrorRunnable
	implements Runnable
{

	Radio257550_TrackInfoErrorRunnable(Radio257550 spinnerAct)
	{
		radio = spinnerAct;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Dialog 3 is removed first, as in the other callbacks.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio257550 radio;
}
