/*
 * Runnable that ends a failed track-info lookup by removing dialog 3 and showing a long toast with
 * the unable_to_get_track_info text.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257538$18
    implements Runnable
{

    final Radio257538 outer;

    Radio257538$18(Radio257538 radio)
    {
        super();
        outer = radio;
    }

    @Override
    public final void run()
    {
        // Closes the loading dialog first.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
