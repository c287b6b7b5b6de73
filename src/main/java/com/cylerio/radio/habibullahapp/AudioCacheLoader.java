/*
 * Runs on the IntentService worker thread. It deserialises the named app file, passes the map to
 * AudioCacheService.registerCacheMap, and reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast whose action ends in that word. The file name and the MERGE_AND_DELETE flag are echoed
 * back so the receiver can decide what to do with the loaded map.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the AudioCacheMap saved in the app file FILENAME and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.cylerio.radio.habibullahapp.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action PREFIX +
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent resultIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PREFIX + "extra.FILENAME", fileName);
        resultIntent.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
