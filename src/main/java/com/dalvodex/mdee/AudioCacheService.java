/*
 * Keeps an audio download cache for the current cache file in memory and drives the helper
 * services that download, load, save and update it. Each AudioCacheMap is held in a static
 * registry keyed by cache filename, and the service works on one current map at a time. Commands
 * come through onStartCommand or the bound API and start FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater. Their results return as local broadcasts, which the four
 * receivers turn into map changes and AudioCache.broadcast.* events. Counters and filename slots
 * track work in flight: the service runs in the foreground while downloads are active and saves
 * when the last one ends. onCreate must run first, since it sets up the broadcast manager and the
 * receivers.
 */
package com.dalvodex.mdee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dalvodex.mdee.AudioCacheMap.MapListener;
import com.dalvodex.mdee.CacheItem.CacheState;
import com.dalvodex.mdee.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service, driven by intent actions, and as a bound one, exposing the
 * same operations through AudioCacheApi.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
     * first putCache call, and getCache treats null as "nothing registered".
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration calls it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Stamped when a map reports a status change and after a load or merge. hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when AudioCacheSaver reports SAVED for savingFilename. A cancelled or failed
     * save leaves it unchanged, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the one load this service tracks, or "" when none is in flight. loadFile drops a
     * repeat request for the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or "" when none. startSaver refuses the same name while it is
     * set. Each saver result clears it, but only if the result carries this exact name.
     */
    private String savingFilename;
    /**
     * "" means no cache file is selected yet, which makes selectFile keep the present entries on
     * the first switch.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the save in flight ends, whether it ended in
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = "";
    /**
     * Keys whose download is counted as running. It is kept null instead of empty: every removal
     * path sets it back to null once the set is empty, and isPendingDownload accepts null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only in download(), lowered when a counted download ends, and clamped at zero.
     * Reaching zero triggers a save of pending changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so that progress updates reconfigure
     * the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * All four receivers are registered in onCreate and unregistered in onDestroy. The null checks
     * there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, gets each status change after it has been broadcast.
     */
    private AudioCacheListener statusListener;

    /**
     * Each bind gets a new AudioBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBinder<>(this);
    }

    /**
     * Registers map under filename, or removes the entry when map is null. Null or empty names are
     * ignored. The registry is created on first use.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        // ConcurrentHashMap rejects null values, so a null map is turned into a removal instead of
        // a put.
        if (map != null) {
            caches.put(filename, map);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name. setCurrentFile relies on that null to choose between creating a map and
     * adopting one.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(filename);
    }

    /**
     * Attached to every map this service adopts. It turns a map's file-delete result into a
     * DELETED broadcast or an ERROR broadcast keyed by the item.
     */
    private MapListener mapListener = new MapListener() {
        @Override
        public void onFileDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // The error text comes from a string resource, formatted with the path that could
                // not be deleted.
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastError(key, msg);
            }
        }
    };

    /**
     * Serves as the working map before any file is selected. onCreate replaces it if it is null or
     * the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change stamps lastUpdateTime, which makes hasPendingChanges true until the next
     * successful save. The change is then broadcast and passed on to statusListener.
     */
    private AudioCacheListener cacheListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastChange(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles the five FileDownloader events. An event is applied to the current map only when it
     * belongs to the current cache file or its key already exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.dalvodex.mdee.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the cache file that was current when it started. A
            // match here means the download belongs to the file that is still current.
            final boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            // Marks the item DOWNLOADING and adds its key to pendingDownloads, so the later end
            // event treats it as pending. It does not raise activeDownloads.
            if ("com.dalvodex.mdee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.dalvodex.mdee.extra.TO_PATH");
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // A null or empty key ends handling at once. No update is started for another file
            // either.
            if ("com.dalvodex.mdee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    String path = intent.getStringExtra("com.dalvodex.mdee.extra.TO_PATH");
                    // Sets the item's downloaded flag first, then moves its state to DOWNLOADED.
                    cacheMap.setFlag(key, true);
                    cacheMap.setState(key, CacheState.DOWNLOADED);
                    // The PendingIntent was passed through from download(). If it has been
                    // cancelled, the exception is swallowed and handling continues.
                    if (intent.getBooleanExtra("com.dalvodex.mdee.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cannotFirePendingIntents) {
                            }
                        }
                    }
                    // Must be read before the key is removed below. Read afterwards,
                    // isPendingDownload would return false, and activeDownloads would never be
                    // lowered for this download.
                    boolean isPendingDownload = isCurrentFile || isPendingDownload(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // This runs only for counted downloads. Example: with activeDownloads at 2 and
                    // two counted downloads, the first end leaves 1, and the second leaves 0,
                    // which triggers saveIfUpdated and stopForeground(true), removing the
                    // notification.
                    if (isPendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfUpdated();
                            stopForeground(true);
                        }
                    }
                }
                // The download was started for another cache file. That file's map is updated by
                // AudioCacheUpdater, and only when the file name, key and path are all non-empty.
                // This runs even when the key also matched the current map above.
                if (!isCurrentFile) {
                    final String path = intent.getStringExtra("com.dalvodex.mdee.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty()
                            && path != null && !path.isEmpty()) {
                        Intent updateCacheIntent = new Intent("com.dalvodex.mdee.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every original extra first. The three explicit puts below
                            // then set the filename, key and path under the names the updater is
                            // given.
                            updateCacheIntent.putExtras(intent.getExtras());
                        }
                        updateCacheIntent.putExtra("com.dalvodex.mdee.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updateCacheIntent.putExtra("com.dalvodex.mdee.extra.KEY", key);
                        updateCacheIntent.putExtra("com.dalvodex.mdee.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                    }
                }
            }
            // Shows progress only for keys that belong to the current file or map. The
            // notification text is the last path segment, split at '/' or else at '\\'. Example:
            // "/data/x/a.mp3" becomes "a.mp3", and a path without separators is used whole.
            if ("com.dalvodex.mdee.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
                if (key == null || key.length() <= 0 || !(isCurrentFile || cacheMap.hasItem(key))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.dalvodex.mdee.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.dalvodex.mdee.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.dalvodex.mdee.extra.TO_PATH");
                String filename = "";
                if (path != null) {
                    int separatorPos = path.lastIndexOf('/');
                    if (separatorPos < 0) {
                        separatorPos = path.lastIndexOf('\\');
                    }
                    filename = separatorPos >= 0 ? path.substring(separatorPos + 1) : path;
                }
                // The byte counts are narrowed to int for setProgress: max first, then current,
                // and the bar is not indeterminate.
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
                // Uses the same id as startForeground in download(), so the foreground
                // notification is updated in place instead of a second one being posted.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            // Marks the item CANCELLED. If it was counted, it is counted off the same way as a
            // finished download, but no DOWNLOADED broadcast is sent.
            if ("com.dalvodex.mdee.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    cacheMap.setState(key, CacheState.CANCELLED);
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfUpdated();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and broadcasts the downloader's message, or an empty one if
            // none came, without the key. A counted download is then counted off.
            if ("com.dalvodex.mdee.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrentFile || cacheMap.hasItem(key)) {
                    cacheMap.setState(key, CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        broadcastError(errorMsg);
                    } else {
                        broadcastEmptyError();
                    }
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfUpdated();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load, started by requestLoadIfMissing,
     * is merged into the current map. A normal load applies only to the current file or to the
     * tracked loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // A merge load is not tracked in loadingFilename, so this branch never clears that
                // slot.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.mdee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean mergeAndDeleteSuccess = false;
                    // Merging requires a file other than the current one and a map already
                    // registered under that name. Otherwise nothing happens and no LOADED
                    // broadcast is sent.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap otherCache = getCache(filename);
                        if (otherCache != null) {
                            if (otherCache != null) {
                                // Points the adopted map's listeners at this service, so that its
                                // status changes and delete results are relayed from here.
                                otherCache.mapListener = mapListener;
                                otherCache.cacheListener = cacheListener;

                                if (otherCache != cacheMap && cacheMap != null) {
                                    // The loaded map takes in the current entries, then replaces
                                    // the current map under currentFilename. Example: with "a"
                                    // current and "b" loaded, the map registered under "a"
                                    // afterwards holds b's entries plus those copied from a.
                                    otherCache.copyFrom(cacheMap);
                                }
                                cacheMap = otherCache;
                                putCache(currentFilename, cacheMap);
                            }

                            // Resolves the name in the app's private files directory. The delete
                            // task runs only if that file exists, and its result is ignored.
                            File cacheFile = getFileStreamPath(filename);
                            final String path = cacheFile.getAbsolutePath();

                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Sets the persisted not-found flag, so requestLoadIfMissing will not
                            // load this file again.
                            markNotFound(AudioCacheService.this, filename);
                            // Drops the other name from the registry, so the merged map is
                            // reachable only under the current filename.
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            mergeAndDeleteSuccess = true;
                        }
                    }
                    if (mergeAndDeleteSuccess) {
                        // Counts the merge as an unsaved change, so the next saveIfUpdated writes
                        // it out.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFilename)) {
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else if (filename.equals(loadingFilename)) {
                    // A load that ends after a switch to another file frees its slot too.
                    loadingFilename = "";
                }
            }
            // Only a cancellation of the tracked load is reported. Results for any other name are
            // ignored.
            if ("com.dalvodex.mdee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load, the file is flagged not found and nothing is broadcast. For the
            // tracked load, an empty error is broadcast and the slot is freed.
            if ("com.dalvodex.mdee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.mdee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
            // A failed merge load is silent and is not flagged not found, so requestLoadIfMissing
            // may request it again.
            if ("com.dalvodex.mdee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.mdee.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFilename only. Each of the three results frees the
     * save slot and then starts loading pendingFilename if one is set, so the load never overlaps
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // After this stamp, hasPendingChanges stays false until a later status change
                    // or load stamps lastUpdateTime.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.dalvodex.mdee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.dalvodex.mdee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes work handed to AudioCacheUpdater for another cache file. A key still in
     * pendingDownloads is counted off like a download ending here. Otherwise only the DOWNLOADED
     * broadcast is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.mdee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.dalvodex.mdee.extra.PATH");
                // The autoplay extras are read from the updater's result intent, and a cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra("com.dalvodex.mdee.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cannotFirePendingIntents) {
                        }
                    }
                }
                // The check runs before removal, for the same reason as in the downloader
                // receiver: once the key is removed, it no longer counts as pending.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfUpdated();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            // Cancellation and error from the updater send no broadcast of their own. They only
            // count off a pending key.
            if ("com.dalvodex.mdee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfUpdated();
                        stopForeground(true);
                    }
                }
            }
            if ("com.dalvodex.mdee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalvodex.mdee.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfUpdated();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when changes are newer than the last save.
     * startSaver drops the call if no file is selected or that file is already being saved.
     */
    private void saveIfUpdated() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a persistent flag named "notfound_" plus the filename, e.g. "notfound_b", in the
     * private "AudioCacheService" preferences. apply() writes it asynchronously. Null or empty
     * names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the filename. The map is therefore registered under that name
     * before the service starts. A request for the name already being saved is dropped, while a
     * different name replaces savingFilename, so the earlier save's results are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0
                || map == null || filename.equals(savingFilename)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        saveIntent.putExtra("com.dalvodex.mdee.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes filename current. If no map is registered for it, a fresh one is created, registered
     * and loaded from disk. Otherwise the registered map is adopted. Either way, with
     * copyFromExisting, the map first receives the entries of the present map.
     */
    private void setCurrentFile(String filename, boolean copyFromExisting) {
        // With no registered map, the new map is registered before loadFile runs. The later LOADED
        // broadcast for this file then finds and adopts it.
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            AudioCacheMap present = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (copyFromExisting && present != null) {
                cacheMap.copyFrom(present);
            }
            // Only the map listener comes from the constructor. The status listener must be
            // attached here, or status changes from the new map would not be relayed.
            cacheMap.cacheListener = cacheListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            otherCache.mapListener = mapListener;
            otherCache.cacheListener = cacheListener;

            if (copyFromExisting && cacheMap != null && otherCache != cacheMap) {
                otherCache.copyFrom(cacheMap);
            }
            cacheMap = otherCache;
        }
        // Set last. The LOADED receiver compares incoming names against this field, and local
        // broadcasts are delivered asynchronously, so it is set before any result arrives.
        currentFilename = filename;
    }

    /**
     * Both times start at 0, so this is false until the first change. Example: a change at 5000
     * after a save at 4000 gives true, and a save at 6000 makes it false again.
     */
    private boolean hasPendingChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Creates the "audio_cache" channel on API 26 and up: low importance, hidden on the lock
     * screen, with no badge, lights or vibration. Its id must match the one used in
     * getNotificationBuilder.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or the EMPTY sentinel, with a fresh one before listening starts,
        // so the status listener is never attached to the sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.cacheListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dalvodex.mdee.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalvodex.mdee.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalvodex.mdee.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalvodex.mdee.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalvodex.mdee.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dalvodex.mdee.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalvodex.mdee.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalvodex.mdee.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registering the saver receiver starts with an empty save slot. The same happens
                // for the load slot below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dalvodex.mdee.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalvodex.mdee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalvodex.mdee.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalvodex.mdee.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dalvodex.mdee.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalvodex.mdee.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalvodex.mdee.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no late result reaches a stopped service. It then saves
     * pending changes: startSaver registers the map in the static registry, which outlives this
     * instance. Finally it detaches the listeners, so the registered map no longer calls back into
     * the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfUpdated();

        if (cacheMap != null) {
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Expects a non-null intent with a non-null action. Every branch returns START_NOT_STICKY, and
     * SET_ITEM is accepted but does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalvodex.mdee.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // An empty FILENAME falls back to the current file. startSaverFor always saves the current
        // map, even under a filename other than the current one. With ONLY_IF_CHANGED, the save
        // runs only when hasPendingChanges is true.
        if (action.equals("com.dalvodex.mdee.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalvodex.mdee.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                startSaverFor(filename);
            }
        } else if (action.equals("com.dalvodex.mdee.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalvodex.mdee.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.dalvodex.mdee.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dalvodex.mdee.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvodex.mdee.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalvodex.mdee.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("com.dalvodex.mdee.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dalvodex.mdee.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, instead of onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Built once on the "audio_cache" channel as an ongoing, alert-once download notification with
     * no timestamp. Callers change only the content text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current cacheMap, whatever filename is given.
     */
    private void startSaverFor(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet ignores duplicates. A key added in download() and again on the DOWNLOADING event is
     * stored once, matching the single count in activeDownloads.
     */
    private void addPendingDownload(String src) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(src);
    }

    /**
     * Each outgoing event is a local broadcast with CATEGORY_DEFAULT, so only receivers in this
     * app get it.
     */
    void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.dalvodex.mdee.AudioCache.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.dalvodex.mdee.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(saved);
    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.dalvodex.mdee.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.dalvodex.mdee.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.dalvodex.mdee.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.dalvodex.mdee.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(cancelled);
    }

    void broadcastError(String errorMsg) {
        Intent error = new Intent();
        error.setAction("com.dalvodex.mdee.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE", errorMsg);

        broadcastManager.sendBroadcast(error);
    }

    /**
     * Unlike the one-argument form, this also carries the item key in the FILE extra.
     */
    final void broadcastError(String file, String errorMsg) {
        Intent error = new Intent();
        error.setAction("com.dalvodex.mdee.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.dalvodex.mdee.extra.ERROR_MESSAGE", errorMsg);
        error.putExtra("com.dalvodex.mdee.extra.FILE", file);

        broadcastManager.sendBroadcast(error);
    }

    /**
     * Sends ERROR with an empty message, used where no message is available.
     */
    final void broadcastEmptyError() {
        broadcastError("");
    }

    final void broadcastDeleted(String from, String path) {
        Intent delete = new Intent();
        delete.setAction("com.dalvodex.mdee.AudioCache.broadcast.DELETED");
        delete.addCategory(Intent.CATEGORY_DEFAULT);
        delete.putExtra("com.dalvodex.mdee.extra.FROM_URI", from);
        delete.putExtra("com.dalvodex.mdee.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(delete);
    }

    void broadcastDownloading(String from, String path) {
        Intent downloading = new Intent();
        downloading.setAction("com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.dalvodex.mdee.extra.FROM_URI", from);
        downloading.putExtra("com.dalvodex.mdee.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(downloading);
    }

    final void broadcastDownloaded(String from, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.dalvodex.mdee.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.dalvodex.mdee.extra.FROM_URI", from);
        downloaded.putExtra("com.dalvodex.mdee.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * The state goes out as its enum name string, e.g. "DOWNLOADING". The file extra holds the
     * item key.
     */
    void broadcastChange(String file, CacheState state) {
        Intent changed = new Intent();
        changed.setAction("com.dalvodex.mdee.AudioCache.broadcast.STATUS_CHANGE");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        changed.putExtra("com.dalvodex.mdee.extra.STATUS", state.name());
        changed.putExtra("com.dalvodex.mdee.extra.FILE", file);

        broadcastManager.sendBroadcast(changed);
    }

    /**
     * Null-safe on both the set and the key, so it can be called before any download has started.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Tracks one load at a time. Setting loadingFilename before starting makes repeat requests
     * return early. A new name replaces the old one, after which the old load's CANCELLED,
     * FILE_NOT_FOUND and ERROR results are ignored.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.dalvodex.mdee.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadIntent);

        // A load that was waiting for a save is satisfied by this call, so pendingFilename is
        // cleared to keep it from starting again after the save.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Expects a non-null file. Files flagged by markNotFound, and the current file, are skipped.
     * Example: with "a" current and "b" unflagged, b is loaded with MERGE_AND_DELETE. On LOADED,
     * b's entries join the map under "a", b's file is deleted and "b" is flagged.
     */
    public final void requestLoadIfMissing(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound && !file.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dalvodex.mdee.extra.FILENAME", file);
                loadIntent.putExtra("com.dalvodex.mdee.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Returns true if fromUri is already pending, already cached with its file present, or its
     * download was started. Only a download that starts counts in activeDownloads and enters the
     * foreground, since only its end counts it off again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already counted returns true without starting a second one.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // Without overwrite, a cached item whose file still exists is set READY and
                // announced as ALREADY_IN_CACHE, with nothing counted. If the file is gone,
                // execution falls through and the item is downloaded again.
                if (cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getItemPath(fromUri);
                    File pathFile = new File(path);
                    if (pathFile.exists()) {
                        cacheMap.setState(fromUri, CacheState.READY);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.dalvodex.mdee.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.dalvodex.mdee.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.dalvodex.mdee.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloaded);

                        return true;
                    }
                }
            }
            // With caching disabled, nothing is counted, no foreground starts and false is
            // returned.
            if (CachePrefs.isCacheEnabled()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The count is raised together with startForeground. A terminal event for this key
                // later lowers it, and at zero the service leaves the foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setState(fromUri, CacheState.QUEUED);

                File dirFile = new File(cacheMap.getDirectory());
                // Creates the cache directory if missing. Its result is not checked, since mkdirs
                // also returns false when the directory already exists.
                dirFile.mkdirs();

                // The path is generated, stored on the item, and then read back from the map for
                // the request.
                String path = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent downloadFile = new Intent(this, FileDownloader.class);
                downloadFile.putExtra("com.dalvodex.mdee.extra.FROM_URI", fromUri);
                downloadFile.putExtra("com.dalvodex.mdee.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                downloadFile.putExtra("com.dalvodex.mdee.extra.ACCEPT_HEADER", "audio/*");
                downloadFile.putExtra("com.dalvodex.mdee.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file. If the user switches files before
                // it ends, DOWNLOADED is routed to AudioCacheUpdater for this file instead.
                downloadFile.putExtra("com.dalvodex.mdee.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadFile.putExtra("com.dalvodex.mdee.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadFile.putExtra("com.dalvodex.mdee.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only affects the cache check above. The downloader is
                // always sent false.
                downloadFile.putExtra("com.dalvodex.mdee.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadFile.putStringArrayListExtra(
                    "com.dalvodex.mdee.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadFile);
                // The key is added after the service start, so an immediate repeat call for the
                // same URI returns true at the top.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counting-off happens later, when
     * FileDownloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheState state = cacheMap.getState(fromUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.dalvodex.mdee.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.dalvodex.mdee.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.dalvodex.mdee.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.dalvodex.mdee.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(cancelIntent);
        }
    }

    /**
     * Returns false when there is no map, the argument is empty, caching is disabled or the item
     * is not cached. Otherwise it returns true right away, even when the path is empty. The
     * outcome of an asynchronous delete arrives as DELETED or ERROR.
     */
    public final boolean deleteItem(String fileOrUri) {
        if (cacheMap == null || fileOrUri == null || fileOrUri.length() <= 0) {
            return false;
        }
        if (!CachePrefs.isCacheEnabled()) {
            return false;
        }
        final String key = fileOrUri;
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getItemPath(fileOrUri);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Runs after the asynchronous delete finishes. It clears the
                            // downloaded flag and sets READY only if the delete succeeded.
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String msg = getString(R.string.unable_to_delete_file, path);
                                broadcastError(key, msg);
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, when cacheMap is null, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String fileOrUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileOrUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fileOrUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileOrUri);
        }
        return false;
    }

    public final boolean isCached(String fileOrUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileOrUri);
        }
        return false;
    }

    /**
     * Expects a non-null filename. The same name does nothing. With a file already current, its
     * map is registered and saved, and the switch does not copy entries. With no file current, the
     * switch copies the present entries into the new file's map.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename != null && currentFilename.length() > 0) {
                    putCache(currentFilename, cacheMap);
                    // Registering first makes the old map findable under its name by the saver.
                    // The save is started before setCurrentFile, while cacheMap is still the old
                    // map.
                    startSaverFor(currentFilename);
                } else {
                    // No file selected yet: keep the current entries in the new cache
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Returns "" rather than null when there is no map.
     */
    public final String getItemPath(String fileOrUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fileOrUri);
        }
        return "";
    }

    /**
     * The setters below forward to the current map and do nothing after onDestroy.
     */
    public final void setItemProgress(String fileOrUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileOrUri, progress);
        }
    }

    public final void setItemState(String fileOrUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fileOrUri, state);
        }
    }

    public final void setItemFlag(String fileOrUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileOrUri, downloaded);
        }
    }
}
