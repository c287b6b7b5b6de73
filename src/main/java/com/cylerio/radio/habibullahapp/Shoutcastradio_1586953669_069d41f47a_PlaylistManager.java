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
 * Loading & Saving Playlists in a separate thread
 */
public class Shoutcastradio_1586953669_069d41f47a_PlaylistManager extends IntentService
{
    //
    // Constants
    //

    /**
     * Preference name
     */
    private static final String PREFERENCES_NAME = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953669_069d41f47a.PlaylistManager";

    /**
     * Key under which the status enum's name is kept in the shared preferences. readStatus parses
     * it back with valueOf, so renaming a PlaylistStatus constant makes an older stored name throw
     * there.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Broadcasted message - failed to load or expand playlist.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * extra in playlist manager notifications - playlist file name
     */
    private static final String EXTRA_FILENAME = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME";

    /**
     * Extra carrying status.name() in error and not-loaded broadcasts, so receivers can tell
     * failure kinds apart.
     */
    private static final String EXTRA_STATUS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS";

    /**
     * Extra carrying the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";

    //
    // Members
    //

    // status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to load playlist from file
    private volatile Playlist.PlaylistFile playlistLoader;

    // Used to expand playlist from resources
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // set to true if "cancel" was requested by the user - it's volatile
    // so all threads see its latest value
    private volatile boolean cancelRequested = false;

    // Used to send intents locally within an application
    private LocalBroadcastManager localBroadcaster;

    // The currently loaded (or expanded) playlist
    private static Playlist currentPlaylist;


    /**
     * Creates the service; its worker thread is named after this class.
     */
    public Shoutcastradio_1586953669_069d41f47a_PlaylistManager()
    {
        // IntentService uses this name for its single worker thread and handles queued intents one
        // at a time on it.
        super("Shoutcastradio_1586953669_069d41f47a_PlaylistManager");
    }


    //
    // Options
    //

    /**
     * Creates an intent that can be used to load the playlist.
     *
     * @param context  calling context (use android.content.Context)
     * @param filename name of file to load
     * @return an intent that can be used to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // onHandleIntent matches this action by the same prefix plus "action.LOAD", so the two
        // strings must stay in step.
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Shoutcastradio_1586953669_069d41f47a_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the age check in loadPlaylist, so intents built here load the
        // file however old it is. Without this extra, onHandleIntent falls back to one day.
        loadIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename     the name of the file (in the local storage)
     * @param maxAgeMillis maximum age of the file - 0 or less means the age is not checked.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stays null when the file is missing, unreadable, too old, cancelled or failed. A
        // cancelled load sets no status here, so the status is left as LOADING.
        Playlist result = null;

        // Kept in the field so onDestroy and a cancel in onStartCommand can mark this load
        // cancelled while it runs.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the time the load takes does not count toward the
                // file's age.
                long loadStartTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed()))
                {
                    // Example: a start of 1,000,000 and a file timestamp of 900,000 give an age of
                    // 100,000 ms, well within one day (86,400,000). A timestamp later than the
                    // start gives a negative age, which counts as stale unless the check is off.
                    long ageMillis = (loadStartTimeMillis - playlistLoader.timestamp);
                    if ((maxAgeMillis <= 0)
                            || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis)))
                    {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // A stale file returns null, so the caller broadcasts PLAYLIST_NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // Must be caught before IOException, its superclass, or NOT_FOUND would never be
                // set.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status (enum) of this object.
     *
     * @param context the calling context
     * @return The (last known) status of the class.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // If the preferences or the key are missing, the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE. This is the same file that saveStatus writes.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null)
        {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            if (settings.contains(KEY_STATUS))
            {
                //noinspection ConstantConditions
                result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same one.
     */
    public static String getActionPrefix()
    {
        return "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953669_069d41f47a.PlaylistManager.";
    }

    /**
     * Sets the "current playlist", i.e. the last one that was loaded/expanded
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static, so the value is shared by all instances and outlives this service within the
        // process.
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist in internal storage.
     *
     * @param playlist the playlist to save
     * @param filename the file name (without path)
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // With no playlist or an empty or null name, saving fails at once with ERROR_SAVING and
        // storage is not touched.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // While the status is SAVING, onDestroy does not cancel the file object.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from an earlier load. onDestroy and onStartCommand act on
        // whatever this field holds.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filename);

                // SAVED is stored before the broadcast, so receivers that call readStatus see the
                // final value.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of this object.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // also keep the status locally, as fetching it using SharedPreferences might be an
        // expensive action
        status = newStatus;

        // The status is persisted so static helpers such as readStatus can query it without a
        // service instance.
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Broadcast a "playlist saved" notification
     *
     * @param fileName the playlist name
     */
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // save the playlist file name
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Broadcast the playlist
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Writes to the same preferences file that readStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously. It is called only from the worker thread, so the
                // main thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null and is then left out of the intent. The current status is always
     * included.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // save status
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            // save the playlist file name
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the playlist
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Gets the "current playlist", i.e. the one that was last loaded or expanded.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // Null until a load, an expand or setCurrentPlaylist sets it.
        return currentPlaylist;
    }

    /**
     * Checks whether the manager is expanding asset resources.
     *
     * @param context the calling context
     * @return true if the manager is expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read the persisted status rather than the field, so they work from callers
        // that hold no service instance.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the manager is expanding or loading.
     *
     * @param context the calling context
     * @return true if the manager is loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether the manager is saving or expanding.
     *
     * @param context the calling context
     * @return true if the manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled, because every outcome path sends through
        // localBroadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // cancel current load attempt
        // don't cancel if saving, because that may lead to an inconsistent state
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // cancel current expand attempt
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isRunning()))
        {
            // cancel
            playlistExpander.cancel();
        }

        // The cancellations above are requested before the superclass tears the service down.
        super.onDestroy();
    }

    /**
     * Handle an intent. The action is expected to be one of
     * load, expand, save or cancel.
     *
     * @param workIntent the intent to be handled
     */
    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        if (workIntent != null)
        {
            String action = workIntent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // Set before the filename is checked, so even a request that fails at once passes
                // through LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillis = workIntent.getLongExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null filename is also left out of the error broadcast.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillis);

                // assume that cancelling overrides saving or expanding.
                // this class can only process one intent at a time, so if
                // we've reached this point then it means that
                // no intent is being processed.
                if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // currentPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the new playlist.
                if (result != null)
                {
                    // now that we loaded a  playlist,
                    // broadcast message saying that the playlist is ready
                    if (result != null)
                    {
                        Intent intent = new Intent();

                        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // save the current playlist
                        currentPlaylist = result;

                        // save the playlist file name
                        intent.putExtra(EXTRA_FILENAME, filename);

                        // save the playlist ID
                        intent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        // Broadcast the playlist
                        localBroadcaster.sendBroadcast(intent);
                    }
                }
                else
                {
                    // Every null result ends here. Receivers read EXTRA_STATUS to tell missing,
                    // stale or failed loads apart.
                    Intent intent = new Intent();

                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // save status
                    intent.putExtra(EXTRA_STATUS, status.name());

                    // save file name
                    intent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast the playlist
                    localBroadcaster.sendBroadcast(intent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // The current playlist supplies the id, title and metadata. Without one, the
                // request fails with ERROR_EXPANDING further down.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;

                    // Each array id must be supplied. A missing one defaults to 0, for which
                    // getStringArray throws Resources.NotFoundException.
                    int arrayFilesId = workIntent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", 0);

                    int arrayTitlesId = workIntent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int arrayDescriptionsId = workIntent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int arrayTrackTypesId = workIntent.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, so saving can be requested with no
                    // name. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && workIntent.getBooleanExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Checked once before any resource work starts.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    // expand the resources into playlist objects
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so a cancel can reach the builder while it works.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] tracks = resources.getStringArray(arrayFilesId);
                                String[] titles = resources.getStringArray(arrayTitlesId);
                                String[] descriptions = resources.getStringArray(arrayDescriptionsId);
                                String[] trackTypes = resources.getStringArray(arrayTrackTypesId);

                                playlistExpander.description = currentPlaylist.description;

                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.language = currentPlaylist.language;
                                playlistExpander.artwork = currentPlaylist.artwork;

                                // set tracks and build the playlist
                                result = playlistExpander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // rule out cancelling
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                    if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the playlist that was current before expanding,
                        // not result.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // now that we expanded the playlist,
                        // broadcast message saying that the playlist is ready.
                        if ((result != null))
                        {
                            Intent intent = new Intent();

                            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // save the current playlist
                            Shoutcastradio_1586953669_069d41f47a_PlaylistManager.currentPlaylist = result;

                            // save the playlist ID
                            intent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            // Broadcast the playlist
                            localBroadcaster.sendBroadcast(intent);
                        }

                        // The save runs after the expanded broadcast on the same thread, so the
                        // SAVING and SAVED statuses follow EXPANDED.
                        if (saveAfterExpand)
                            savePlaylist(result, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                }

                // Reached only when there is no current playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again and reports a null playlist or a null or empty
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

                return;
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // nothing to do here - onStartCommand sets the 'cancel' flag.
            }
        }
    }

    /**
     * Handles cancel requests immediately; all other intents are queued for
     * {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. Handling cancel here lets it
        // reach work already running, instead of waiting behind it.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // cancel current load attempt
                cancelRequested = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                // cancel current expand attempt
                if (playlistExpander != null)
                {
                    // cancel
                    playlistExpander.cancel();
                }

                // stopSelf() with no id stops the service even with intents still queued, and
                // onDestroy then repeats the cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still queued as well. onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
