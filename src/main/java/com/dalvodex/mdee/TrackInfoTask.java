package com.dalvodex.mdee;

import android.os.AsyncTask;

/**
 * Common type of the screens' track-info tasks; a screen keeps the running one so that it can
 * cancel it when the progress dialog is cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
