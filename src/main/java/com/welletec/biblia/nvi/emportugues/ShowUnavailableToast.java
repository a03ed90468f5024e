/*
 * Runnable that removes owner's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class ShowUnavailableToast implements Runnable {
	final Radio257496 owner;

	ShowUnavailableToast(Radio257496 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
