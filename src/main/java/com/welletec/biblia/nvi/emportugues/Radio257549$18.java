/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257549$18 implements Runnable {
	final Radio257549 activity;

Radio257549$18(Radio257549 radio257549InfoActivity) {
	this.activity = radio257549InfoActivity;
}

@Override
public final void run() {
	activity.removeDialog(3);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
