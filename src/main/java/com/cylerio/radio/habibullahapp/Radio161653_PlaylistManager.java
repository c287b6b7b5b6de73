/*
 * An IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in a private shared-preferences file, so the static helpers
 * (readStatus, isExpanding and the like) can check progress from any ContextWrapper without
 * holding the service. A load reads a file and, if it is young enough, stores the result in the
 * static currentPlaylist. An expand builds a new playlist from the current one's metadata plus
 * four string-array resources, replaces currentPlaylist and may then save it. A save writes
 * currentPlaylist to a file, and cancel requests are caught in onStartCommand, which flags the
 * loader and expander that the handlers check after their work.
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
 * A service that loads, expands and saves playlists on a background thread.
 */
public class Radio161653_PlaylistManager extends IntentService
{
    //Actions and extras for use as Intent request codes
    private static final String ACTION_PREFIX = "com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.";
    /**
     * Request actions that onHandleIntent dispatches on; callers can read the shared prefix
     * through getActionPrefix.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result actions, sent only through the LocalBroadcastManager, so only receivers registered
     * with it in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.cylerio.radio.habibullahapp.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Largest accepted age of the playlist file in milliseconds; zero or less turns the age check
     * off, and when the extra is absent onHandleIntent uses 86400000 (one day).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    //Shared preferences file and key holding the last status
    private static final String PREFS_NAME = "com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * replaces these on the worker thread, and the cancel code must see the current instance.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value written to preferences by setStatus; it starts as UNKNOWN for each
     * new service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand; nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio161653_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService runs onHandleIntent on.
        super("Radio161653_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @param context
     * @param filepath  Path to the playlist file
     */
    static Intent createLoadIntent(Context context, String filepath)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio161653_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filepath);
        // A max age of 0 disables the age check, so the file is accepted however old it is;
        // without this extra a one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); //no maximum age
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or hits an exception. Status is
     * set to STALE, NOT_FOUND or ERROR_LOADING, and is left unchanged when the loader reports
     * cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed())
                {
                    // For example, now 10000, timestamp 4000 and maxAge 5000 give an age of 6000,
                    // which exceeds the limit, so the status becomes STALE and null is returned.
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale unless
                    // the check is disabled.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only after the status has become FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
		/*We are reading (not writing) so using MODE_PRIVATE.
		* If the file isn't found or is empty, then return UNKNOWN status.
		*/
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS_KEY))
        {
            // writeStatus always stores name(), so the value round-trips through valueOf.
            val = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return val;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING with an error broadcast.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            boolean success = true;
            // SAVING is set before the write so that onDestroy leaves the loader alone during a
            // save.
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel request arriving now flags this save's file
            // object too.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast goes out only after the status is SAVED, so a receiver
                    // that calls readStatus sees the final state.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    success = false;
                }
            }
            else
            {
                return;
            }

            if(!success)
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Every status change goes through here, which keeps the in-memory field and the
        // preferences value in step.
        status = newStatus;
        writeStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus statusUpdate)
    {
		/* We are writing so using MODE_PRIVATE. */
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null)
            {
                spe.putString(key, statusUpdate.name());
                // commit writes synchronously on the worker thread, so readStatus callers see the
                // new value as soon as this returns.
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so each caller sets the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        // These checks read the stored preference rather than the field, so they work without a
        // service instance and reflect the last request handled.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left running so the file write is not flagged as cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null && (loader.isRunning() || loader.isPending()))
            {
                // The cancel is done by setting the state directly; the loader is expected to
                // notice it while running.
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is recorded first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, and no load is tried.
                if(filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load. The expander may still hold a builder
                // from an earlier expand on this instance, so a cancelled expansion also reports
                // this load as cancelled.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only when a playlist was actually loaded.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a setCurrentPlaylist call during the
                // expansion does not affect this request.
                Playlist existingPlaylist = currentPlaylist;
                if(existingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = existingPlaylist.id;
                String filename = null;

                // All four resource ids must be supplied as valid string-array ids, because the
                // default of 0 is passed straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the filename extra is absent, filename is null, so the flag depends only on
                // the extra; if it is true, savePlaylist then gets a null name and ends in
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypesStrings;
                Playlist playlist = null;

                // Checked before the resource arrays are read and the tracks built, so a cancelled
                // request does no building.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if(existingPlaylist != null)
                {
                    Resources res = getResources();
                    if(res != null)
                    {
                        // The new builder takes the existing id and title, and the author,
                        // language and genre are copied over below.
                        this.expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
                        if(expander != null)
                        {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypesStrings = res.getStringArray(trackTypesResId);
                            expander.title = existingPlaylist.title;
                            expander.author = existingPlaylist.author;
                            expander.language = existingPlaylist.language;
                            expander.genre = existingPlaylist.genre;
                            // Tracks come from four parallel arrays: files, titles, descriptions
                            // and type strings.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypesStrings).build();
                        }
                    }
                }
                boolean expanded = playlist != null;

                // A cancelled builder wins even when build returned a playlist, and the result is
                // then dropped.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if(expanded)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion, not the new
                    // one.
                    AudioService.onPlaylistExpanded(existingPlaylist);

                    if(playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes it.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding)
                    {
                        // The save overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename); //save playlist
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or moves straight to ERROR_SAVING when the
                // playlist or filename is null or empty.
                setStatus(PlaylistStatus.SAVING);

                // Whatever playlist is current at the moment this request runs gets saved, not the
                // one current when the request was sent.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename); //save playlist
            }
            else if(ACTION_CANCEL.equals(action))
            {
                //Does nothing, cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as the intent arrives, so a cancel takes effect even while
        // another request is still being handled on the worker thread.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
