/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257480$18 implements Runnable
{
	final Radio257480 radio;
	
	Radio257480$18(Radio257480 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		
		// Inform user of failure
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
