/*
 * Closes dialog 3 on the screen, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562228TrackInfoUnavailable
    implements Runnable
{

    final Audio562228 audio;

    Audio562228TrackInfoUnavailable(final Audio562228 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
