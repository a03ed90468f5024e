/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no track-info
 * field is changed and no dialog opens.
 */
package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257507$18 implements Runnable
{
    final Radio257507 radio;

    Radio257507$18( Radio257507 radio )
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog( 3 );
        Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
