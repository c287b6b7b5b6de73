/*
 * Loads a playlist file, builds an expanded playlist from four string-array resources, and writes
 * playlists back to file, all driven by intents sent to one IntentService. LOAD stores its result
 * in the static currentPlaylist, which EXPAND needs as its source and SAVE writes out, so a LOAD
 * or a setCurrentPlaylist call has to come first. Every step goes through setStatus, which updates
 * both the volatile field and the preferences entry that the static status helpers read. CANCEL is
 * caught in onStartCommand on the main thread, where it sets the flag and the loader and builder
 * state that the worker thread checks after each step.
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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is persisted to shared preferences so readStatus works without a running instance.
 * Results go out as local broadcasts, seen only inside this process.
 */
public class Shoutcastradio_1586952455_91c2b452ea_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are this prefix plus a suffix; getActionPrefix returns it so code
     * outside the class can rebuild those names.
     */
    private static final String ACTION_PREFIX = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952455_91c2b452ea.PlaylistManager.";
    private static final String PREFS_NAME = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952455_91c2b452ea.PlaylistManager";
    private static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    private static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    private static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    private static final String ACTION_BROADCAST_ERROR = (ACTION_PREFIX + "broadcast.ERROR");
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so the playlist outlives any one service instance within the process; LOAD and
     * EXPAND replace it and SAVE reads it on the worker thread, while the static accessors read
     * and replace it directly.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so once it is set, every later LOAD and EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * The current builder and file handle are kept in fields so that onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads fileName and returns its playlist only when the load succeeds and the file is young
     * enough; otherwise it returns null and leaves the reason in status. A maxAgeMillis of 0 or
     * less turns the age check off. With the 86400000 ms default, a file saved 2 hours ago has
     * fileAge 7200000, which is within the limit, so it is read and the status becomes FRESH; a
     * file 25 hours old gives STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Age is measured from before the load starts, so time spent reading does not
                // count toward it.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A load that was cancelled but did not fail sets no status here, so LOADING stays
                // until the caller's cancellation check replaces it.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long fileAge = currentTime - this.loader.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // whenever a limit is set.
                    if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes playlist to filename and reports the outcome as a SAVED broadcast or an error
     * broadcast. A null playlist or a null or empty filename fails at once with ERROR_SAVING, and
     * no file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigning the writer to loader exposes it to CANCEL, which sets its state; onDestroy
        // skips it while the status is SAVING.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                IOException e2 = e;
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    public Shoutcastradio_1586952455_91c2b452ea_PlaylistManager() {
        super("Shoutcastradio_1586952455_91c2b452ea_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for filename with a max age of 0, so the file is accepted
     * whatever its age; without this extra, onHandleIntent would fall back to a 24-hour limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586952455_91c2b452ea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast goes out; onCreate runs before the worker handles any
        // intent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or running is marked cancelled so the worker's isCancelled checks
        // see it, while a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // Cancel requests are handled here so they reach a worker that is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the whole service, not just this request, so onDestroy then makes its
            // own cancellation pass.
            stopSelf();
        }
        // The CANCEL intent still goes to super, which queues it; onHandleIntent has no branch for
        // it and ignores it.
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours; it is used only when the intent carries no max-age extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // This check runs before the result is used, so even a playlist that loaded is
            // discarded, and FRESH is overwritten, once CANCEL has arrived.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is set before the broadcast so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by this name.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs an earlier LOAD or setCurrentPlaylist; with no playlist it fails before
            // reading any extras.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured before expansion so error broadcasts can name the playlist even
            // when building fails.
            String playlistId = source.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, including the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename blocks the save here; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        // The builder takes author, info, description and artwork from the source;
                        // id and title were already passed to its constructor.
                        builder.author = source.author;
                        builder.info = source.info;
                        builder.description = source.description;
                        builder.artwork = source.artwork;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // If CANCEL reached the builder during addTracks or build, the cancellation wins over
            // any playlist the builder returned.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(source);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the source in currentPlaylist before the broadcast,
            // so a later SAVE writes the expanded version.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            // The save runs after the EXPANDED broadcast, so receivers hear of the expansion
            // before SAVED or a save error.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds at this moment; if it holds none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Each status change writes both the field and the preferences entry, so readStatus in another
     * component sees it once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name as the error reason, so setStatus must be called first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Uses private preferences (mode 0) and commit, which writes synchronously on the worker
     * thread before the next step runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. The stored string must be a
     * PlaylistStatus constant name, because Enum.valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return defaultStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Reads the persisted status, so it gives an answer even when no service instance exists; it
     * is true only for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
