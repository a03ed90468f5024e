package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

// Reports that the track info could not be retrieved.
final class Radio257465$18 implements Runnable
{
	final Radio257465 radio;
	
	Radio257465$18(Radio257465 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		// Only dialog 3 is closed; the track info fields keep their values.
		radio.removeDialog(3);
		// Raise a toast and let it go.
		Toast.makeText(
				radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
