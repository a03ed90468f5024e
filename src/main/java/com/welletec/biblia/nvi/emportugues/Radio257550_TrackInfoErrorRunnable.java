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
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other callbacks.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio257550 radio;
}
