/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.dalvodex.mdee;

import android.widget.Toast;

final class Audio562244TrackInfoUnavailable implements Runnable {
    private final Audio562244 outer;

    Audio562244TrackInfoUnavailable(Audio562244 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
