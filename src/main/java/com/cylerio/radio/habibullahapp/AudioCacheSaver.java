/*
 * Runs each request on the IntentService worker thread. It looks up the map AudioCacheService has
 * registered under the file name, writes it under the map's lock, and broadcasts SAVED, CANCELLED
 * or ERROR locally with the file name attached. Requests are queued, so several saves of one file
 * run one after another, never at the same time.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under FILENAME to that app file (Java serialization).
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.cylerio.radio.habibullahapp.";
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground before the queued work runs.
        startForeground(NOTIFICATION_ID, AudioCacheService.saveNotification(this));
        // The superclass queues the intent for the worker thread and stops the service once its
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        String result;
        if (cacheMap == null) {
            // Nothing registered under the name (any more): nothing to save.
            result = "CANCELLED";
        } else {
            try {
                // write() holds the map's lock, so it cannot interleave with an AudioCacheUpdater
                // write of the same map.
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (Exception e) {
                // Any failure, including an IO error, is reported only as ERROR, and the exception
                // itself is dropped.
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
