/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string instead of
 * track details.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257542$18 implements Runnable {

	final Radio257542 owner;

	Radio257542$18(final Radio257542 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
