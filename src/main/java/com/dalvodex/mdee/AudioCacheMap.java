package com.dalvodex.mdee;

import android.content.Context;

import com.dalvodex.mdee.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache index of one cache file: a CacheItem per track uri. Every method may be called from
 * any thread. Downloaded files live in one folder, "audio_cache" in the app's files; an item keeps
 * only its file's name there.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile MapListener mapListener;
    public volatile AudioCacheListener cacheListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** Creates an absent entry; the listener hears of every new entry or changed state. */
    public void setState(String key, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null || item.state != state;
            obtain(key).state = state;
        }
        AudioCacheListener listener = cacheListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Clearing the flag of an item whose file is still there deletes that file; mapListener hears
     * the outcome.
     */
    public void setFlag(final String key, boolean downloaded) {
        String path;
        synchronized (this) {
            CacheItem item = obtain(key);
            path = item.downloaded && !downloaded && item.fileName.length() > 0 ? getItemPath(key) : null;
            item.downloaded = downloaded;
        }
        if (path != null && new File(path).exists()) {
            final String deletedPath = path;
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onFileDeleteResult(key, deletedPath, success);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    /** Saved play position; only kept for tracks already in the map. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Entries of other replace those of the same key here. */
    public void copyFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<String> keys = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                copies.add(entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                items.put(keys.get(i), copies.get(i));
            }
        }
    }

    /**
     * The item's file, or a bare file name, in getDirectory(); "" for a key with no file.
     */
    public synchronized String getItemPath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The maps are made without a Context (the service makes its first one in a field
     * initializer), so the folder is found through the running application.
     */
    public String getDirectory() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return new File(app.getFilesDir(), "audio_cache").getPath();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Example: "http://host/a/b%20c.mp3?x=1" gives ".../audio_cache/" + hex(uri.hashCode()) + "_b_20c.mp3". */
    public String createPath(String uri) {
        String name = uri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The index file's text: one JSON object per key. */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("fileName", item.fileName)
                .put("state", item.state.name())
                .put("downloaded", item.downloaded)
                .put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject object = json.getJSONObject(key);
            CacheItem item = map.obtain(key);
            item.fileName = object.optString("fileName");
            item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
            item.downloaded = object.optBoolean("downloaded");
            item.progress = object.optInt("progress");
        }
        return map;
    }
}
