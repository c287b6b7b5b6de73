/*
 * Declares only the listener that AudioCacheMap calls from setItemStatus, with the item's URI and
 * its new state.
 */
package com.cylerio.radio.habibullahapp;

/**
 * What AudioCacheService offers its clients.
 */
public interface AudioCacheApi {

    interface ItemStatusListener {
        void onStatusChanged(String fileUri, CacheItem.CacheState state);
    }
}
