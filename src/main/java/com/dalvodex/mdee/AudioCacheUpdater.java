package com.dalvodex.mdee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvodex.mdee.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the service's current one, and saves that file. The map registered under that name is
 * updated if there is one; else the file is read (or begun). Broadcasts SAVED or ERROR with KEY.
 * Started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String X = "com.dalvodex.mdee.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dalvodex.mdee.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(X + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(X + "KEY");
        String path = intent.getStringExtra(X + "PATH");
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.dalvodex.mdee.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(X + "KEY", key);
        if ("SAVED".equals(outcome)) {
            result.putExtra(X + "PATH", path);
            result.putExtra(X + "AUTOPLAY", intent.getBooleanExtra(X + "AUTOPLAY", false));
            result.putExtra(X + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(X + "AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
