package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257470$18
implements Runnable
{

    final Radio257470 radio;

    Radio257470$18(Radio257470 r)
    {
        radio = r;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
