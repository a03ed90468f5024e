package com.welletec.biblia.nvi.emportugues;

import android.widget.Toast;

final class Radio257470$18
implements Runnable
{

    final Radio257470 this$0;

    Radio257470$18(Radio257470 r)
    {
        this$0 = r;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
