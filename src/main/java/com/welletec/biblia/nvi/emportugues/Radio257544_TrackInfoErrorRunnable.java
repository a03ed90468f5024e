/*
 * Holds only the owner reference. run is the failure end of a track-info lookup and finishes it
 * with a toast instead of an info dialog.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257544_TrackInfoErrorRunnable implements Runnable
{   final Radio257544 owner;

    Radio257544_TrackInfoErrorRunnable(Radio257544 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast in place of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
