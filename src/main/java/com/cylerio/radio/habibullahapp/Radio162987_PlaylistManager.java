/*
 * Runs playlist work on an IntentService worker thread, one request at a time. LOAD reads a
 * playlist file into the static currentPlaylist, EXPAND rebuilds that playlist with tracks from
 * string-array resources and can then save it, and SAVE writes currentPlaylist to a file. Each
 * step records a PlaylistStatus in both a volatile field and SharedPreferences, so the static
 * is/read helpers can query progress from other components. Results go out as local broadcasts.
 * CANCEL is handled in onStartCommand on the main thread rather than in the queue, so it can reach
 * a task that is already running.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs loading tasks for playlists.
 */
public class Radio162987_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
     * name into their STATUS extra, so setStatus must be called before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and marked cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile. savePlaylist also replaces it with the file object being saved.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true only by CANCEL and never cleared in this service instance. After that, every
     * later LOAD reports CANCELLED_LOADING and every later EXPAND aborts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. LOAD sets it, EXPAND reads it and then
     * replaces it, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;


    public Radio162987_PlaylistManager() {
        super("Radio162987_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist, so
     * the file is read whatever its age. Without this extra, onHandleIntent falls back to 86400000
     * ms (24 × 60 × 60 × 1000, one day).
     */
    static Intent createLoadIntent(Context context, String file) {
    	Intent intent = new Intent(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.LOAD",
                null, context, Radio162987_PlaylistManager.class);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns the playlist only when the file loaded and counts as fresh. Otherwise it returns
     * null and leaves the reason in status. Example with maxAgeMillis 86400000 and a timestamp two
     * days old: age is 172800000, which exceeds the limit, so the status is STALE. With
     * maxAgeMillis 0 the playlist is read regardless of age. A cancelled but not failed load sets
     * no status here and leaves LOADING; the caller then sees loader.isCancelled().
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        final boolean isLoaderValid = loader != null;
        if (isLoaderValid) {
            try {
                // Taken before load() runs, so age is measured from the start of the load. A
                // timestamp later than now gives a negative age and counts as not fresh.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean isCancelledOrFailed = loader.isCancelled() || loader.isFailed();
                if (!isCancelledOrFailed) {
                    final long age = now - loader.timestamp;
                    final boolean isFresh = age >= 0L && age <= maxAgeMillis;
                    if ((!isFresh)&&(maxAgeMillis>0L)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before onHandleIntent
                        // publishes it through currentPlaylist and the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a service instance and after the service has
     * stopped. It returns UNKNOWN when no status was ever written; otherwise it turns the stored
     * enum name back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Shared start of every action string here: requests use prefix + "action.", broadcasts use
     * prefix + "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio162987_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast carrying the filename, which may be null. On success it
     * sets SAVED, broadcasts PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist!=null) {
            if ((filename!=null)&&(!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistFile(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes the preference synchronously, so a readStatus call from another component
     * right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Each optional id is attached only when it is non-null, so receivers must check whether
     * FILENAME and PLAYLIST_ID are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS", status.name());
        if ((filename!=null)) {
            intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
    		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These three checks read the persisted status, not the field, so they reflect the last value
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Radio162987_PlaylistManager.readStatus(context);
        return status==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Radio162987_PlaylistManager.readStatus(context);
        return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Radio162987_PlaylistManager.readStatus(context);
        return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
    }
    

    /**
     * The broadcast manager must exist before any broadcast. IntentService runs onCreate before
     * onStartCommand and before any work reaches onHandleIntent.
     */
    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending save is left alone, because status is SAVING while savePlaylist works
     * with loader. Loads and expansions are marked cancelled so they can stop.
     */
    @Override public void onDestroy() {
        // cancel loading tasks if there are any
        if ((status!=PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests never overlap each
     * other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename!=null)&&(!"".equals(filename))) {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Combines the CANCEL flag with both task objects. expander may remain from an
	                // earlier EXPAND in this instance, so a cancelled expansion also makes this
	                // load report cancelled.
	                boolean isCancelled = cancelled
	                        || (loader!=null && loader.isCancelled())
	                        || (expander!=null && expander.isCancelled());
	                if (isCancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else if (playlist!=null) {
	                	if (playlist!=null) {
	                	    Intent expandedIntent = new Intent();
	                	    expandedIntent.setAction(
	                	            "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	    // Set before the broadcast so receivers calling getCurrentPlaylist
	                	    // already get the new playlist.
	                	    currentPlaylist = playlist;
	                	    expandedIntent.putExtra(
	                	            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
	                	    expandedIntent.putExtra(
	                	            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                	    localBroadcastManager.sendBroadcast(expandedIntent);
	                	}
	                } else {
	                    // Not cancelled but no playlist. STATUS tells receivers why: STALE,
	                    // NOT_FOUND or ERROR_LOADING.
	                    Intent loadedIntent = new Intent();
	                    loadedIntent.setAction(
	                            "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    loadedIntent.putExtra(
	                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS", status.name());
	                    loadedIntent.putExtra(
	                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
	                    localBroadcastManager.sendBroadcast(loadedIntent);
	                }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist!=null) {
                    Playlist playlist = null;
                    final String originalPlaylistId = originalPlaylist.id;
                    // Each of the four ids names a string-array resource that is handed to
                    // addTracks; an extra that is absent reads as 0.
                    final int filesResId = intent.getIntExtra(
                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and SAVE_AFTER_EXPANDING set to true. A
                    // null filename passes this test, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    "com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // abort if cancelled while scheduled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    // rebuild the playlist
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The builder is given only the id and title, so the remaining
                                // metadata is copied from the original playlist.
                                expander.artwork = originalPlaylist.artwork;
                                expander.description = originalPlaylist.description;
                                expander.genre = originalPlaylist.genre;
                                expander.author = originalPlaylist.author;
                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }

                    // Checked after build so that a cancel arriving from the main thread while
                    // tracks were being added is still caught.
                    boolean cancel = expander != null && expander.isCancelled();
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    // fire the "playlist expanded" event
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the original playlist, since currentPlaylist is replaced only a
                        // few lines further on.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist!=null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(
                                    "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        // if requested, save the expanded playlist to file
                        if (save) {
                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and ends as SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Reached when EXPAND arrives before any LOAD or SAVE source has set
                    // currentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(
            	        "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");
            	// Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling tasks will be done in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * task that is already running. super still queues the CANCEL intent, and onHandleIntent
     * ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // cancel waiting tasks, if present
                // cancel any previous processing + current task
                if (loader!=null) {
                	loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander!=null) {
                	expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
