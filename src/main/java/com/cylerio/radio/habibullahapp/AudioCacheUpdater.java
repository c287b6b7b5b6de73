/*
 * Handles one finished download per intent on the worker thread. It finds or creates the map for
 * the given cache file, records the key's file path, pinned flag and DOWNLOADED state, saves the
 * file, and then broadcasts SAVED or ERROR. The broadcast echoes KEY, PATH and the AUTOPLAY extras
 * so a receiver can start the downloaded track.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (not the current one) and saves it.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.cylerio.radio.habibullahapp.";
    private static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground before the queued work runs.
        startForeground(NOTIFICATION_ID, AudioCacheService.saveNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                // Not in memory: read the saved file, or start a new map when there is none.
                if (getFileStreamPath(fileName).exists()) {
                    cacheMap = AudioCacheMap.read(this, fileName);
                } else {
                    // A new map has no delete listener, so its evictions are not reported.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Registered so that later lookups, including AudioCacheSaver's, use this same
                // instance instead of reading the file again.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            }
            // The whole update and the write run under one lock, so no other thread sees or saves
            // a half-updated item; setItemStatus also fires the status listener inside it.
            synchronized (cacheMap) {
                // When the key is new, setItemPath inserts it, which may evict the least recently
                // used item and delete that item's file.
                cacheMap.setItemPath(key, path);
                cacheMap.setItemFlag(key, true);
                cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                cacheMap.write(this, fileName);
            }
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PREFIX + "extra.KEY", key);
        resultIntent.putExtra(PREFIX + "extra.PATH", path);
        resultIntent.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        // Passed through unchanged, and null when the request had none.
        resultIntent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
