/*
 * Handles one load request at a time on the IntentService worker thread, and every request ends in
 * exactly one local broadcast, whatever the outcome. read is static so that other services can
 * reuse the same parsing.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's private files, registers its map with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String X = "com.dalvodex.mdee.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(X + "FILENAME");
        String outcome = "LOADED";
        try {
            AudioCacheService.putCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.dalvodex.mdee.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(X + "FILENAME", filename);
        // Only echoed back to the caller; when absent it becomes false.
        result.putExtra(X + "MERGE_AND_DELETE", intent.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        byte[] bytes = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new String(bytes, "UTF-8"));
    }
}
