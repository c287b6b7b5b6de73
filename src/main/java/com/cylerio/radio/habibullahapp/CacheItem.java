/*
 * A Serializable record stored per cached URI; a new item has an empty file name, is not pinned
 * and is in state NONE.
 */
package com.cylerio.radio.habibullahapp;

import java.io.Serializable;

/**
 * One cached URI: the file name inside the cache directory, whether the file is complete, and its state.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean pinned;
    public CacheState state = CacheState.NONE;

    // Play count (position) set through AudioCacheMap.setItemCount.
    int count;

    /**
     * Returns a new instance on every call, so callers can change it without affecting any other
     * item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
