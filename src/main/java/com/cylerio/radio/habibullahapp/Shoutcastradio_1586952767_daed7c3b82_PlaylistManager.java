/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, or saving it to a
 * file. Each step records a PlaylistStatus in the status field and also commits it to private
 * shared preferences, so the static readStatus helpers can report progress without a service
 * instance. Results go out as local broadcasts (loaded, not loaded, expanded, saved, error) that
 * carry the file name, playlist id or status name as extras. EXPAND and SAVE work on the static
 * currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first. A CANCEL
 * intent is acted on in onStartCommand on the main thread, by flagging the fields that the worker
 * checks.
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

public class Shoutcastradio_1586952767_daed7c3b82_PlaylistManager extends IntentService {
    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.action.LOAD";

    
    private static final String ACTION_SAVE =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.action.SAVE";

    
    private static final String ACTION_EXPAND =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.action.EXPAND";

    
    private static final String ACTION_CANCEL =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions sent through the local broadcast manager; each result intent also gets
     * CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED =
            "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.broadcast.PLAYLIST_LOADED";

    
    private static final String PLAYLIST_NOT_LOADED =
            "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    
    private static final String PLAYLIST_SAVED =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    private static final String PLAYLIST_EXPANDED =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    
    private static final String ERROR =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.broadcast.ERROR";

    
    /**
     * Private shared-preferences file holding the last status, stored as an enum name under the
     * STATUS key.
     */
    private static final String PREFERENCES_NAME =
        "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager";

    
    private static final String STATUS = "STATUS";

    
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not build them.
     */
    private static final String EXTRA_FILENAME = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS";

    
    /**
     * LOAD only: a positive value is the maximum file age before the file counts as STALE, and
     * zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
    /**
     * EXPAND only: ids of four string-array resources that are read together. All four must be
     * set, because the default of 0 is not a valid resource id and getStringArray throws for it.
     */
    private static final String EXTRA_FILES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID";

    
    private static final String EXTRA_TITLES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";

    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    
    /**
     * EXPAND only: asks for the expanded playlist to be saved to the file name extra; an empty
     * file name turns it off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy cancel these tasks on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the last status committed to preferences; it starts as UNKNOWN in each new
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1586952767_daed7c3b82_PlaylistManager() {
        super("Shoutcastradio_1586952767_daed7c3b82_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra the default
     * would be one day, 24*60*60*1000 = 86,400,000 ms.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586952767_daed7c3b82_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, because every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone; any other running or pending file task is marked
        // CANCELLED, and a running or pending builder is cancelled.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while an earlier intent is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileLoader != null)
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if(playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent reaches it later and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sends 0, which
                // means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty name ends as ERROR_LOADING, and no file task is created.
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked after the load and wins over a loaded playlist,
                    // which is then not stored as current. Any of the three signals is enough: the
                    // flag, the file task or a builder left over from an earlier EXPAND.
                    if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if(playlist == null)
                    {
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy, so a setCurrentPlaylist call during expansion does not change the
                // playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if(playlist != null)
                {
                    final String playlistId = playlist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // A CANCEL that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // Kept in the field so that CANCEL or onDestroy can cancel it
                                // while tracks are being added or built.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                                if(playlistBuilder != null)
                                {
                                    final String[] files = resources.getStringArray(filesResID);
                                    final String[] titles = resources.getStringArray(titlesResID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    final Playlist.PlaylistBuilder builder = playlistBuilder;
                                    // The expanded playlist keeps the description, author, artwork
                                    // and genre of the current one, and then gets the
                                    // resource entries added.
                                    builder.description = playlist.description;
                                    builder.author = playlist.author;
                                    builder.artwork = playlist.artwork;
                                    builder.genre = playlist.genre;
                                    newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder wins over a built playlist, which is then dropped.
                    if(playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the original playlist, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if(newPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and later EXPAND intents work on the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(newPlaylist, fileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist, so the error broadcast carries neither an id
                    // nor a file name.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends as ERROR_SAVING in
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file was read. Status ends as STALE, FRESH, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field so that CANCEL and onDestroy can mark this load as cancelled.
        fileLoader = new Playlist.PlaylistFile();

        if(fileLoader != null)
        {
            try
            {
              // The time is taken before the load, so the time spent reading is not added to the
              // age. Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
              // the age is over the limit and the file is STALE.
              final long now = System.currentTimeMillis();

              fileLoader.load(this, fileName);

              if(!fileLoader.isCancelled() && !fileLoader.isFailed())
              {
                final long age = now - fileLoader.timestamp;

                // A negative age, meaning a timestamp in the future, also counts as STALE; in that
                // case the playlist is not read and null is returned.
                if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                  setStatus(PlaylistStatus.STALE);
                }
                else
                {
                  playlist = fileLoader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is notified here, before onHandleIntent checks for cancellation.
                  AudioService.onPlaylistLoaded(playlist);
                }
              }
              else
              {
                setStatus(PlaylistStatus.ERROR_LOADING);
              }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance, or UNKNOWN if none was stored. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(sharedPreferences != null && sharedPreferences.contains(STATUS))
            return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        else
            return PlaylistStatus.UNKNOWN;
    }

    /**
     * Common start of the action and broadcast names: getActionPrefix() + "broadcast.PLAYLIST_LOADED"
     * equals PLAYLIST_LOADED. Extra keys use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.cylerio.radio.habibullahapp.Shoutcastradio_1586952767_daed7c3b82.PlaylistManager.";
    }

    /**
     * Lets other code choose the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }

    /**
     * These helpers read preferences, not the field, so a stored status stays in force until the
     * next setStatus, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);   

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        // A null playlist or a missing name is reported as ERROR_SAVING, and no file task is
        // created.
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing fileLoader puts this save under onDestroy's SAVING check, so that hook
            // leaves it running.
            fileLoader = new Playlist.PlaylistFile(playlist);

            if(fileLoader == null)
                return;

            try
            {
                fileLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is set first, then committed; each call writes to disk synchronously on the
     * calling thread.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included; the file name and playlist id are added only
     * when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns the shared static playlist last set by LOAD, EXPAND or setCurrentPlaylist; it may be
     * null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
