package com.dalvodex.mdee;

import android.widget.Toast;

// Anonymous inner class
final class Audio562228$19
    implements Runnable
{

    final Audio562228 this$0;

    Audio562228$19(final Audio562228 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
