/*
 * Failure path of a track-info lookup. It holds only the outer Radio257543, which run uses both to
 * remove the dialog and as the toast's context.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

/**
 * Runnable that removes the track info loading dialog and tells the user that the track info could not be loaded.
 */
final class Radio257543_UnableToGetInfoRunnable implements Runnable {

	/** {@inheritDoc} */
	@Override
	public final void run() {
		// Only the loading dialog is dismissed. No info dialog follows, just the toast.
		outer.removeDialog(3); // track info loading dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	private final Radio257543 outer;
	/**
	 * Constructs a new Radio257543_UnableToGetInfoRunnable
	 */
	Radio257543_UnableToGetInfoRunnable(Radio257543 anon) {
		this.outer=anon;
	}
}
