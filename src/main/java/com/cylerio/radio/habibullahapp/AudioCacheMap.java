/*
 * Holds the audio cache index as an access-ordered LinkedHashMap, so each get or put moves an
 * entry to the end and removeEldestEntry trims the front. The package-level accessors are
 * synchronized on the map, and AudioCacheUpdater also locks it around a whole multi-step update.
 * Item files are looked up in getDirectory(), which needs the static context to be set before any
 * path call.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheItems by URI, least recently used first. Beyond maxItems the eldest item is dropped and its
 * file deleted. Saved and loaded with Java serialization (AudioCacheSaver, AudioCacheLoader); the
 * listeners are not saved.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * With maxItems 0, any put is evicted at once, so EMPTY stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Application context for getDirectory(), set by AudioCacheService.onCreate.
    static Context context;

    /**
     * Not transient, so the limit is saved with the map, and a loaded map keeps the size it was
     * created with.
     */
    private final int maxItems;

    /**
     * Because these are transient, both listeners are null after read() until a caller sets them
     * again.
     */
    public transient AudioCacheApi.ItemStatusListener itemStatusListener;
    public transient DeleteListener deleteListener;

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        // true selects access order; with insertion order, reads would not refresh an item and
        // eviction would ignore use.
        super(16, 0.75f, true);
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Called after a new key is inserted; with maxItems 10, for example, the 11th distinct URI
        // evicts the least recently touched item.
        if (size() <= maxItems) {
            return false;
        }
        String name = eldest.getValue().fileName;
        // An item with no file name is dropped without touching disk, and one whose file is
        // already gone is dropped without a listener call.
        if (name != null && name.length() > 0) {
            File file = new File(getDirectory(), name);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
        }
        // The entry is removed even if delete() failed; success passes that result to the
        // listener.
        return true;
    }

    /**
     * Not synchronized itself; it is only called from the synchronized setters, which already hold
     * the lock.
     */
    private CacheItem getOrCreate(String uri) {
        CacheItem item = get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    /**
     * Each entry of other replaces the entry with the same key here, and each new key may evict,
     * so a merge beyond maxItems keeps the most recently merged entries.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        putAll(other);
    }

    synchronized boolean hasItem(String uri) {
        return containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = get(uri);
        // A missing URI gives CacheItem.empty() and is not added, unlike in the setters; a get on
        // an existing entry still moves it to the most-recent end.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    synchronized void setItemStatus(String uri, CacheItem.CacheState state) {
        // The listener is called while the map's lock is held, so it must not wait on another
        // thread that needs this map.
        getOrCreate(uri).state = state;
        if (itemStatusListener != null) {
            itemStatusListener.onStatusChanged(uri, state);
        }
    }

    synchronized void setItemFlag(String uri, boolean pinned) {
        getOrCreate(uri).pinned = pinned;
    }

    synchronized void setItemCount(String uri, int count) {
        getOrCreate(uri).count = count;
    }

    synchronized void setItemCountAndStatus(String uri, int count, CacheItem.CacheState state) {
        getOrCreate(uri).count = count;
        // setItemStatus re-enters the lock this thread already holds, since Java monitors are
        // reentrant, and fires the listener after count is set.
        setItemStatus(uri, state);
    }

    /** The item's file path for an item URI, or the path of a bare cache file name; "" if neither. */
    synchronized String getItemPath(String key) {
        // An item with fileName "1a2b.mp3" gives <dir>/1a2b.mp3. A key not in the map is taken as
        // a file name itself, so "1a2b.mp3" gives the same path, while any value containing '/',
        // such as a URL, gives "".
        CacheItem item = get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    synchronized void setItemPath(String uri, String path) {
        // Only the last path component is stored, and getItemPath and eviction join it to
        // getDirectory(), so a file saved in another folder is not found there.
        getOrCreate(uri).fileName = new File(path).getName();
    }

    /** A path in the cache directory named after the URI's hash, keeping a short file extension. */
    String createItemPath(String uri) {
        String name = Integer.toHexString(uri.hashCode());
        int dot = uri.lastIndexOf('.');
        if (dot > uri.lastIndexOf('/') && uri.length() - dot <= 5) {
            name += uri.substring(dot);
        }
        return new File(getDirectory(), name).getPath();
    }

    synchronized String getItemFileName(String uri) {
        return getItem(uri).fileName;
    }

    synchronized boolean isCached(String uri) {
        // "Cached" means pinned, not merely present: AudioCacheUpdater sets the flag once a
        // download is recorded, and a URI not in the map gives false.
        return getItem(uri).pinned;
    }

    String getDirectory() {
        // Uses the external files folder when available, else the internal one; the folder is not
        // created here, and the result changes if external storage becomes unavailable.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getPath();
    }

    // The map saved in the app file (Java serialization)
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // Throws FileNotFoundException when the file is absent, which AudioCacheLoader reports
        // separately; a file holding another type fails the cast with ClassCastException.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    // Opened, written and closed under the map's lock: the saver and the updater may write the same file
    synchronized void write(Context context, String fileName) throws IOException {
        // Serialising the map writes maxItems and every CacheItem, so CacheItem must be
        // Serializable.
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }
}
