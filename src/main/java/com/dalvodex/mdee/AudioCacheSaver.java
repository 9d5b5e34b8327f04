/*
 * Runs each save on the IntentService worker thread after onStartCommand has put the service in
 * the foreground. onHandleIntent fetches the map that the caller registered under the file name,
 * serializes it through write and reports the outcome by local broadcast. write and notification
 * are static so the updater service can share them.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * private files and broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService,
 * so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String X = "com.dalvodex.mdee.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before the super call, which only queues the intent, because a service started
        // with startForegroundService has to call startForeground promptly.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(X + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String outcome = "SAVED";
        try {
            // A missing map is raised as an IOException so it takes the same ERROR path as a
            // failed write.
            if (map == null) {
                throw new IOException("No cache registered for " + filename);
            }
            write(this, filename, map);
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.dalvodex.mdee.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(X + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Written whole to a new file that replaces the old one only once complete. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        // Serialized before startWrite, so a JSONException leaves the old file untouched.
        byte[] bytes = map.toJson().getBytes("UTF-8");
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
        } catch (IOException e) {
            // failWrite discards the partial file and keeps the previous one readable.
            file.failWrite(out);
            throw e;
        }
        file.finishWrite(out);
    }

    /** On AudioCacheService's channel "audio_cache". */
    static Notification notification(Context context) {
        // On Android O and later the channel must already exist for this notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build();
    }
}
