package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257487$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio257487 radio;

    Radio257487$18(Radio257487 radio)
    {
        this.radio = radio;
    }
}
