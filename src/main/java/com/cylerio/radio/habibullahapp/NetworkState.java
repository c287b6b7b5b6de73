/*
 * Reports whether external storage is mounted at all for reading, or mounted writable for new
 * downloads.
 */
package com.cylerio.radio.habibullahapp;

import android.os.Environment;

/**
 * Whether the cache storage can be used: readable for cached files, writable for new downloads.
 */
public final class NetworkState {

    static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as available, since existing files can be read.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
