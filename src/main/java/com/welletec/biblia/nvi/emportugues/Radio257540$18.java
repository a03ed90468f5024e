package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257540$18
    implements Runnable
{

    Radio257540$18(Radio257540 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio257540 radio;
}
