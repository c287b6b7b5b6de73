/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers.
 * Results go out as local broadcasts carrying filename, playlist id or status extras. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so those
 * actions need an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, which flags the store and expander objects the worker is using.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio161650_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared here. Once it is set, later LOAD results on
     * this instance report CANCELLED_LOADING and later EXPAND requests stop with
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object currently being read or written, so that CANCEL and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Holds the builder of the last EXPAND request. A later LOAD still checks its cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance and is shared by every request and caller in the
     * process.
     */
    private static Playlist currentPlaylist;


    public Radio161650_PlaylistManager() {
        super("Radio161650_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. A max age of 0 switches off the staleness check, because
     * loadPlaylist only compares ages when maxAgeMillis > 0; without this extra, onHandleIntent
     * falls back to one day.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.LOAD", null, ctx, Radio161650_PlaylistManager.class);

        // set filename
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);

        // caller wants to reload regardless of playlist age
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. After a
     * cancelled read with no exception, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local is assigned only in the catch blocks; both assign it before it is read below.
        PlaylistStatus status;
        Playlist playlist = null;

        // Stored in the field rather than a local so that a CANCEL arriving during load can flip
        // its state.
        store = new Playlist.PlaylistFile();

        if (store != null) {
            try {
                // The time is taken before reading, so the read's own duration does not count
                // towards the file's age.
                final long now = System.currentTimeMillis();

                store.load(this, filename);
                // a cancelled read leaves the status untouched
                if (!store.isCancelled() && !store.isFailed()) {
                    final long age = now - store.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                    // which exceeds the limit, so the result is STALE and null. A timestamp in the
                    // future (negative age) is also treated as stale. A maxAge of 0 skips the
                    // check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = store.readPlaylist(this);
                    // FRESH is written before the audio service is told, so any status poll it
                    // triggers already sees the new state.
                    setStatus(PlaylistStatus.FRESH);

                    // update audio service playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Null here means the read failed (ERROR_LOADING) or was cancelled (status still
                // LOADING).
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // order picks NOT_FOUND over ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so any activity or service can
     * poll it without reaching the service object. A missing key yields UNKNOWN, and valueOf
     * throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String key = "STATUS";

        final SharedPreferences prefs = ctx.getSharedPreferences("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(key))
            status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    /**
     * Returns the prefix string for actions and broadcast messages
     * @return  string
     */
    public static String getActionPrefix() {
        // This matches the action and broadcast strings used here; extra keys use a different
        // prefix without the class part.
        return "com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in one of two ways. SAVING then SAVED plus a PLAYLIST_SAVED broadcast, or ERROR_SAVING
     * plus an ERROR broadcast. Example: a null filename skips the block and sends an ERROR
     * broadcast without a FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The status is already SAVING at this point, and onDestroy skips cancelling the store
            // in that state, so a write in progress is left to finish.
            store = new Playlist.PlaylistFile(playlist);
            if (store == null)
                return;
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // playlist is null, filename is empty or writing failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is updated in memory and on disk together, so readers of either see the same
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }
    private void broadcastPlaylistSaved(final String filename) {
        // notify playlist has been saved
        final Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * commit writes synchronously, so once setStatus returns, readStatus on another thread sees
     * the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    /**
     * Sends the current status field as the reason, so callers set the failure status first; every
     * call here does. Null filename or playlistId simply leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // notify that the playlist operation failed
        final Intent intent = new Intent();
        intent.setAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last state
     * written even if the service is not running.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // Always call super class first
        super.onCreate();

        // Created here because every broadcast uses it, and onHandleIntent always runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop file save and playlist expander
        if (status != PlaylistStatus.SAVING) {
            // This check is skipped while SAVING, so a write in progress is not cut short. The
            // expander below is cancelled whatever the status.
            if (store != null && (store.isPending() || store.isRunning()))
                store.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        // Always call superclass
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted first, so pollers see the work as started even before the
            // filename is checked.
            if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");
                // Without the extra, the default is 86400000 ms, i.e. 24 hours.
                final long maxAge = intent.getLongExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result. A playlist read just before
                    // CANCEL arrived is therefore reported as CANCELLED_LOADING and not stored.
                    // The expander check looks at a builder left from an earlier EXPAND on this
                    // instance.
                    if (cancelled || (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // broadcast that playlist was loaded
                        final Intent loaded = new Intent();
                        loaded.setAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is assigned before sending, so receivers calling
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        loaded.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    } else {
                        // broadcast that no playlist was available
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    // A null or empty filename is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    final String playlistId = oldPlaylist.id;
                    // All four resource IDs default to 0, which names no resource, so the caller
                    // must supply each of them.
                    final int filesResId = intent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");
                    // A null filename is not excluded here because "".equals(null) is false;
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // An earlier CANCEL stops the request before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            // The builder is stored in the field so a CANCEL can call cancel() on
                            // it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                // get resource arrays
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // apply playlist properties
                                expander.description = oldPlaylist.description;
                                expander.language = oldPlaylist.language;
                                expander.artwork = oldPlaylist.artwork;
                                expander.copyright = oldPlaylist.copyright;
                                // The four arrays are passed as parallel lists, one entry per
                                // track.
                                newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist, mirroring the LOAD branch.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // update audio service playlist
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // broadcast that playlist was expanded
                        final Intent expanded = new Intent();
                        expanded.setAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // receivers read the new tracks.
                        currentPlaylist = newPlaylist;
                        expanded.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            // save expanded playlist to storage
                            savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if none was loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation requests are handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread when the intent arrives, before it joins the queue. A CANCEL
     * therefore takes effect at once instead of waiting behind the job it is meant to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to super for queuing; CANCEL then does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
