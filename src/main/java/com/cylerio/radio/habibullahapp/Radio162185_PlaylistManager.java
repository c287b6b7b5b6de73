/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a playlist
 * file and checks its age, EXPAND builds a larger playlist from the static current playlist plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can query progress from any context. CANCEL is acted on in onStartCommand
 * on the main thread, where it flags and stops the loader or expander while the worker thread
 * runs.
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

public class Radio162185_PlaylistManager extends IntentService {
	/**
	 * Actions and the status preferences file name are both built from this prefix; the
	 * preferences file uses it without its trailing dot.
	 */
	private static final String INTENT_ACTION_PREFIX       =
        "com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.";
    private static final String INTENT_ACTION_LOAD         =
        INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND       =
        INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_CANCEL       =
        INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String INTENT_ACTION_SAVE         =
        INTENT_ACTION_PREFIX + "action.SAVE";
	public  static final String INTENT_ACTION_BROADCAST_PREFIX =
        INTENT_ACTION_PREFIX + "broadcast.";
    public  static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED =
        INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public  static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED =
        INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED =
        INTENT_ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String INTENT_ACTION_BROADCAST_ERROR =
        INTENT_ACTION_BROADCAST_PREFIX + "ERROR";
    public  static final String INTENT_EXTRA_PREFIX        =
        "com.cylerio.radio.habibullahapp.PlaylistManager.extra.";
    public  static final String INTENT_EXTRA_FILENAME      =
        INTENT_EXTRA_PREFIX + "FILENAME";
    public  static final String INTENT_EXTRA_PLAYLIST_ID   =
		INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Extra carrying the maximum accepted playlist age in milliseconds; a LOAD intent without it
     * falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
            INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public  static final String INTENT_EXTRA_STATUS        =
        INTENT_EXTRA_PREFIX + "STATUS";
    private static final String     INTENT_EXTRA_FILES_RES_ID =
        INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String     INTENT_EXTRA_TITLES_RES_ID =
        INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String     INTENT_EXTRA_DESCRIPTIONS_RES_ID =
        INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String     INTENT_EXTRA_TRACK_TYPES_RES_ID =
            INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
        INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREF_KEY_STATUS            = "STATUS";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // <editor-fold defaultstate="expanded" desc="private members">
    private volatile PlaylistStatus status;
    /**
     * loader, expander, status and cancelled are volatile because the worker thread running
     * onHandleIntent and the main thread running onStartCommand and onDestroy both read and write
     * them.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is set by a successful load or
     * expansion or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    // </editor-fold>

    static Intent createLoadIntent(final Context context, final String fileName) {
        // Builds a LOAD intent for this service; the zero maximum age makes loadPlaylist accept
        // the file whatever its timestamp.
        final Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Radio162185_PlaylistManager.class);
        intent.putExtra(Radio162185_PlaylistManager.INTENT_EXTRA_FILENAME, fileName);
        intent.putExtra(Radio162185_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    public Radio162185_PlaylistManager() {
        super("Radio162185_PlaylistManager");
        // The status starts as UNKNOWN in memory only; nothing is persisted until the first
        // setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }
    /**
     * Loads fileName through a new PlaylistFile, kept in loader so that a CANCEL can reach it, and
     * returns the playlist only when it is fresh enough; otherwise it returns null with the status
     * set to say why. A cancelled load returns null without touching the status, which leaves
     * onHandleIntent to report it.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMilliseconds) {
        this.loader = new PlaylistFile();
        if (this.loader!=null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                this.loader.load(Radio162185_PlaylistManager.this, fileName);
                if (this.loader.isCancelled()) return null;
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with maxAgeMilliseconds 86,400,000 and a timestamp 3,600,000 ms before
                // now, age is 3,600,000 and the playlist is FRESH. A timestamp later than now
                // gives a negative age, which counts as STALE unless the limit is non-positive.
                final long age = now - this.loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age.
                if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                    final Playlist result = this.loader.readPlaylist(Radio162185_PlaylistManager.this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                    return result;
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioex) {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Reads the persisted status from the same preferences file that putStatus writes, and returns
     * UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus constant
     * for valueOf to accept it.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(INTENT_ACTION_PREFIX.substring(0,INTENT_ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_KEY_STATUS))
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        return result;
    }
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
	// <editor-fold defaultstate="expanded" desc="private methods">
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Writes the playlist to fileName through a new PlaylistFile and broadcasts SAVED. A null
        // playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
        // broadcast carrying the file name.
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistFile(playlist);
            if (loader==null) return;
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (final IOException ioex) {
                ioex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    /**
     * Keeps the field and the persisted copy in step; broadcastError reads the field, so callers
     * must set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus(PREF_KEY_STATUS, status);
    }
    private void broadcastSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * commit writes synchronously, so a readStatus call made right after this sees the new value.
     */
    private void putStatus(final String prefKey, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(INTENT_ACTION_PREFIX.substring(0,INTENT_ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (prefs!=null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * The broadcast carries the current status name, which tells receivers which operation failed
     * and how; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
        if (fileName!=null)
            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        if (playlistId!=null)
            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	// </editor-fold>
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(final ContextWrapper ctx) {
        return (readStatus(ctx)==PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    /**
     * Assigned in onCreate, which runs before any intent is delivered; every broadcast goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 	/**
 	 * Marks a loader that is still running or pending as cancelled unless the status is SAVING, so
 	 * a save is left alone, and cancels any active expander.
 	 */
 	@Override
    public void onDestroy() {
    	if (
                this.status!=PlaylistStatus.SAVING &&
                this.loader!=null && (
                        this.loader.isRunning() ||
                                this.loader.isPending() ) )
    		this.loader.state = PlaylistFile.FileState.CANCELLED;
        if (
                this.expander!=null && (
                        this.expander.isRunning() ||
                        this.expander.isPending() ) )
        	this.expander.cancel();
    	
        super.onDestroy();
    }
	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent sets it to zero
                // instead.
                final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (fileName!=null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // A cancellation wins over any result, even a fully loaded playlist, and is
                    // reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.loader!=null && this.loader.isCancelled()) || (this.expander!=null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist!=null) {
                        if (playlist!=null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the current one before listeners hear of
                            // it, so a receiver that calls getCurrentPlaylist gets it.
                            Radio162185_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The NOT_LOADED broadcast carries the status that loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell a stale file
                        // from a missing one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist from an earlier load or from setCurrentPlaylist;
                // without one it fails at once with ERROR_EXPANDING.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist original = Radio162185_PlaylistManager.currentPlaylist;
                if (original!=null) {
                    final String origId = original.id;
                    // Each resource-id extra defaults to 0, so the intent must supply four
                    // existing string-array ids for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // Saving after expansion is requested by a boolean extra and is skipped when
                    // the file name is empty.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before expansion started ends the intent here, before
                    // any builder is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        playlist = null;
                        return;
                    }
                    else if (original!=null) {
                        final Resources res = getResources();
                        if (res!=null) {
                            // The builder keeps the original id and title and copies the
                            // description, genre, author and artwork, so only the track list
                            // differs. It is stored in expander so that CANCEL and onDestroy can
                            // stop it.
                            this.expander = new PlaylistBuilder(original.id, original.title);
                            if (this.expander!=null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descrs = res.getStringArray(descrsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.expander.description=original.description;
                                this.expander.genre=original.genre;
                                this.expander.author=original.author;
                                this.expander.artwork=original.artwork;
                                playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled build is reported as CANCELLED_EXPANDING even if build()
                    // returned a playlist.
                    if (this.expander!=null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, origId);
                    }
                    else if (playlist!=null) {
                        // The status becomes EXPANDED and AudioService is told before
                        // currentPlaylist is replaced and the broadcast is sent.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist!=null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio162185_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
                        if (saveAfter)
                            this.savePlaylist(playlist, fileName);
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, origId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = Radio162185_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);

                this.savePlaylist(playlist, fileName);
            }
            else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Nothing to do here -- this is handled in onStartCommand()
            }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a CANCEL can interrupt work already in progress instead of waiting behind
	 * it.
	 */
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent!=null) {
            if (      INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is checked in onHandleIntent. The CANCEL intent still passes to super
                // and reaches onHandleIntent, which does nothing with it.
                this.cancelled = true;
                if (this.loader!=null)
                    this.loader.state = PlaylistFile.FileState.CANCELLED;
                if (this.expander!=null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
	}

}
