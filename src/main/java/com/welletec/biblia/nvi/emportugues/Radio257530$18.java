/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257530$18 implements Runnable
{
    final Radio257530 outer;

    Radio257530$18(Radio257530 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
