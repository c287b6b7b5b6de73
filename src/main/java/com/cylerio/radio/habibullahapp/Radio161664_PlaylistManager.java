/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding
 * can check progress from any context without binding to the service. The last loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is intercepted in onStartCommand on the main thread, where it flags
 * the service, cancels the active loader or builder and stops the service.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cylerio.radio.habibullahapp.Playlist.PlaylistBuilder;
import com.cylerio.radio.habibullahapp.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio161664_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.cylerio.radio.habibullahapp.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 60 * 60 * 24 * 1000 is 86,400,000 ms, one day; the product is computed in int and stays well
     * below Integer.MAX_VALUE before it widens to long.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 60 * 60 * 24 * 1000;
    /**
     * The preferences file name is ACTION_PREFIX with its trailing dot removed, so the service's
     * status writes and the static helpers' reads use one file.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which the status enum's name is stored in that preferences file.
     */
    public static final String STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistFile playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Never reset once set, so every later LOAD or EXPAND handled by this service instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the framework calls before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns off the staleness
     * check in loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(Radio161664_PlaylistManager.ACTION_LOAD, null,
                context,
                Radio161664_PlaylistManager.class);
        intent.putExtra(Radio161664_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio161664_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
   
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio161664_PlaylistManager() {
        super("Radio161664_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, and otherwise returns
     * null with the reason left in status. For example, with maxAgeMillis 86,400,000, a file
     * stamped 90,000,000 ms before now has age 90,000,000, which exceeds the limit, so status
     * becomes STALE and null is returned; a timestamp later than now gives a negative age and is
     * also STALE.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistFile();
        if (playlistLoader != null) {
            try {
                // now is taken before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                Context context = this;
                playlistLoader.load(context, filename);
                // The playlist is read only when the loader reports neither cancelled nor failed
                // after load. Otherwise null is returned, and the status stays as it was unless
                // the load failed.
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // checks for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any context even when no service
     * instance exists; a missing key yields UNKNOWN. valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name, and putStatus writes only such names.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and ends in SAVED with a saved broadcast, or in ERROR_SAVING
     * with an error broadcast carrying filename when the playlist is null, the filename is null or
     * empty, or save throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so onDestroy leaves the writer running.
            setStatus(PlaylistStatus.SAVING);
            // The writer is also kept in playlistLoader, so a CANCEL that arrives during the save
            // marks it cancelled through onStartCommand.
            PlaylistFile saver = playlistLoader = new PlaylistFile(playlist);
            if (saver == null) {
                return;
            }
            boolean saved = false;
            try {
                saver.save(this, filename);
                // saved becomes true only if save returned without throwing.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (saved) {
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates the field for this instance's broadcasts and the preferences for readStatus
     * elsewhere; commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio161664_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Stores the enum's name(), the exact form that PlaylistStatus.valueOf in readStatus parses
     * back.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status first; the
     * filename and playlist id extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These checks read the persisted status rather than the field, so they reflect the latest
     * operation recorded by any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the writer held in playlistLoader is left alone; otherwise a running
     * or pending loader is marked cancelled. A running builder is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; CANCEL also reaches here
     * but needs nothing more, because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra uses the one-day default; createLoadIntent sets 0
                // to accept any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The cancel check runs after loadPlaylist, so a playlist that did load is dropped
                // without replacing the current one, and CANCELLED_LOADING is broadcast as an
                // error.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist get this playlist.
                        Radio161664_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the current one plus tracks named in four
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    boolean savePlaylist = false;
                    // Each of the four ids must name a string-array resource; the default 0 is not
                    // a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expanded = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag; a filename of "" turns it off, while
                    // a missing filename leaves it on and savePlaylist then reports ERROR_SAVING.
                    savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {    
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the source playlist's id and title and is
                            // kept in playlistExpander so CANCEL and onDestroy can stop it.
                            playlistExpander = new PlaylistBuilder(playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                PlaylistBuilder expander = playlistExpander;
                                // The expander starts from the current playlist's description, author,
                                // artwork and genre before adding the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expanded = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked on the builder after build returns, and it takes
                    // precedence over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expanded != null) {        
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // expanded replaces the current playlist before the broadcast, and the
                            // save that follows writes expanded, not the source.
                            Radio161664_PlaylistManager.setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever getCurrentPlaylist holds; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the worker sees it, so CANCEL can
     * take effect while a load or expansion is in progress; super still queues every intent,
     * CANCEL included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
