package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257534$18
	implements Runnable
{

	Radio257534$18(Radio257534 r)
	{
		this$0 = r;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, then shows a long toast using the outer object as the Context.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio257534 this$0;
}
