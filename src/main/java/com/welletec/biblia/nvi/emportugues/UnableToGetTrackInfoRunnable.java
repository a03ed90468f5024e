/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, with the
 * radio screen as context.
 */
package com.welletec.biblia.nvi.emportugues;

final class UnableToGetTrackInfoRunnable implements java.lang.Runnable
{
    final Radio257527 radio;
    
    UnableToGetTrackInfoRunnable(Radio257527 radio)
    {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }
}
