/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257498$18 implements Runnable
{
	final Radio257498 radio;

	Radio257498$18(Radio257498 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
