package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257500_TrackInfoErrorRunnable implements Runnable
{
	final Radio257500 radio;

	Radio257500_TrackInfoErrorRunnable(final Radio257500 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
