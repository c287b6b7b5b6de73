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

//
// This class manages the background tasks related to maintaining
// a playlist: loading it, saving it and expanding it from resource
// arrays of files, titles, descriptions and track types.  This class
// also has the ability to cancel any of the long-running background
// tasks.
//
public class PlaylistManager extends IntentService
{
  // Broadcast messages
  private static final String PACKAGE_PREFIX = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953286_44c6aab36c." + "PlaylistManager.";
  /**
   * The status preferences file is named after PACKAGE_PREFIX as well, so changing the prefix also
   * renames that file and loses the stored status.
   */
  public static final String ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  // This is broadcasted if loading finished without a playlist,
  // e.g. the file was not found, was too old or could not be read.
  public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  // This is broadcasted if a task fails or is cancelled.
  public static final String ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

  // Prefix of the extra fields
  private static final String EXTRA_PREFIX = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.";

  // Extra fields for broadcasts
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  // Actions for an Intent sent to this IntentService
  public static final String ACTION_CANCEL = PACKAGE_PREFIX +  "action.CANCEL";
  public static final String ACTION_LOAD = PACKAGE_PREFIX +  "action.LOAD";
  public static final String ACTION_SAVE = PACKAGE_PREFIX +  "action.SAVE";
  public static final String ACTION_EXPAND = PACKAGE_PREFIX +  "action.EXPAND";

  // Extra field to support ACTION_LOAD
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +  "MAX_AGE_MILLISECS";

  // Extra fields to support ACTION_EXPAND
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +  "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +  "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +  "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +  "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +  "SAVE_AFTER_EXPANDING";

  // Default value for EXTRA_MAX_AGE_MILLISECS
  public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

  // Local broadcast manager used to notify listeners
  private LocalBroadcastManager broadcastManager;   

  // Current playlist in memory
  private static Playlist loadedPlaylist = null;

  // Asynchronous processors for loading and expanding the playlist
  private volatile Playlist.PlaylistFile storage;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * cancelled, storage and expander are written by onStartCommand on the main thread and read by
   * the worker thread running onHandleIntent, hence volatile. Nothing here clears cancelled, so
   * once set it holds for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status. setStatus also persists it, and the static is* checks read
   * only the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to super names the IntentService worker thread that runs onHandleIntent.
   */
  public PlaylistManager()
  {
    super("Shoutcastradio_1586953286_44c6aab36c_PlaylistManager");
  }

  // Creates an Intent that loads the playlist from persistent storage into memory
  // @param  context      the context that submitted this request
  // @param  filename     the short filename
  static Intent createLoadIntent(Context context, String filename)
  {
    // Create an Intent that loads the playlist into memory
    Intent intent = new Intent(ACTION_LOAD, null, context,
      PlaylistManager.class);

    // Attach the filename
    intent.putExtra(EXTRA_FILENAME, filename);

    // No maximum age, so the file is loaded however old it is
    long minLastModified = 0;
    // This extra is always present, so the one-day default in onHandleIntent never applies to
    // intents built here.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, minLastModified);

    // Return the load Intent
    return intent;
  }

  // Loads the playlist from internal storage.
  // @param  filename     the filename
  // @param  minLastModified maximum age of the file in milliseconds, 0 for no limit
  // @return the Playlist object or null if it isn't found, too old or invalid
  private Playlist loadPlaylist(String filename, long minLastModified)
  {
    // null if failed to load
    Playlist playlist = null;

    // Allocate the storage manager
    storage = new Playlist.PlaylistFile();
    if (storage == null)
    {
      return playlist;
    }

    try
    {
      // Time at which loading started
      long currentTime = System.currentTimeMillis(); 

      // Load the filename into the storage manager
      storage.load(this, filename);

      // Return immediately if cancelled or failed
      if (storage.isCancelled() || storage.isFailed())
      {
        // No status is set on cancel, so it stays LOADING; a failure sets ERROR_LOADING. The caller
        // then checks for cancellation and otherwise broadcasts NOT_LOADED with that status.
        if (storage.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }

      // Compute how long the file has been in existence
      long age = currentTime - storage.timestamp;

      // Return null if it is too old
      if (minLastModified > 0L &&
          (age < 0L || age > minLastModified))
      {
        // A negative age, meaning a file dated after loading began, also counts as stale. Example:
        // a limit of 86,400,000 ms and an age of 90,000,000 ms gives STALE.
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      // Read the Playlist object from internal storage
      playlist = storage.readPlaylist(this);

      // Finished reading the file
      setStatus(PlaylistStatus.FRESH);

// Tell AudioService that the playlist has been loaded
AudioService.onPlaylistLoaded(playlist);
    }
    // Playlist file wasn't found, so return null
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so this catch must stay before the
      // general one.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // Read errors are logged and reported as ERROR_LOADING, and the method returns null.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    // Return the Playlist object, or null
    return playlist;
  }

  /**
   * Reads the status last persisted by saveStatus, which may come from an earlier service
   * instance. Returns UNKNOWN if no status was stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Set up the data store object itself
    String TABLE_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
    // The file name is PACKAGE_PREFIX without its trailing dot and must match the name used in
    // saveStatus.
    SharedPreferences preferences = context.getSharedPreferences(TABLE_NAME, MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {      
        String strStatus = preferences.getString("STATUS", status.name());
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(strStatus);
      }
    }

    return status;
  }

  public static String getActionPrefix()
  {
    return PACKAGE_PREFIX;
  }

  /**
   * The loaded playlist is static, so every instance shares it and it outlives this service within
   * the process.
   */
  static void setCurrentPlaylist(Playlist playlist)
    { loadedPlaylist = playlist; }
  static Playlist getCurrentPlaylist()
    { return loadedPlaylist; }
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  // Checks to see if any loading task is in progress
  // @return true if there is a current loading task
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as both loading and saving, because an expand can end with a save.
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  // Checks to see if any saving task is in progress
  // @return true if there is a current saving task
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() 
  {
    // Lifecycle-related behaviour inherited from this parent
    super.onCreate();

    // Obtain the local broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() 
  {
    // A save in progress is left to finish, and only a load is marked cancelled. The expander
    // below is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if (storage != null)
      {
        if (storage.isPending() || storage.isRunning())
        {
          storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
      }
    }

    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }

    // Lifecycle-related behaviour inherited from this parent
    super.onDestroy();
  }

  // Loads, expands or saves a playlist.
  // @param intent contains the action and its parameters
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist;

    // Filename specified to load or save from/to
    String filename = "";

    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
// LOADING is persisted before the filename is checked, so a request without a filename still
// passes through LOADING to ERROR_LOADING.
setStatus(PlaylistStatus.LOADING);
        // Load the filename into the storage manager
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra, a file older than one day is stale. A value of 0 removes the limit.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        if (filename != null && !"".equals(filename))
        {
          // This can be slow so assign it to a local variable
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the slow load, so a cancel arriving mid-load discards
          // any playlist that was read. A cancelled expander left over from an earlier request
          // also makes this load report as cancelled.
          if (cancelled ||
              (storage != null && storage.isCancelled()) ||
              (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              // Notify the listeners that the playlist is ready
              Intent data = new Intent();
              data.setAction(ACTION_PLAYLIST_LOADED);
              data.addCategory(Intent.CATEGORY_DEFAULT);
              // The new playlist becomes the loaded one before listeners are told.
              setCurrentPlaylist(playlist);
              data.putExtra(EXTRA_FILENAME, filename);
              data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(data);
            }
          }
          else
          {
            // Notify the listeners that the playlist is not ready
            Intent data = new Intent();
            data.setAction(ACTION_PLAYLIST_NOT_LOADED);
            data.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells listeners why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
            data.putExtra(EXTRA_STATUS, status.name());
            data.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(data);
          }
          return;
        }
        // No filename given so notify any error handler (this may not know the filename)
        else
        {
          // Reached with a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Expand the playlist currently in memory
        setStatus(PlaylistStatus.EXPANDING);
        // The static playlist is read once, so the whole expansion works on one snapshot.
        final Playlist loadedPlaylist = getCurrentPlaylist();
        playlist = loadedPlaylist;
        if (playlist != null)
        {
          // Save this in case of failure by expander
          String playlistId = playlist.id;

          // Load in various resource IDs providing playlist entry defaults
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          // All four resource IDs must be supplied. getStringArray throws
          // Resources.NotFoundException for the default 0, and nothing here catches it.
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // Remains null unless the expansion succeeds
          playlist = null;

          // Allow a hook for cancelling a background task that we started
          if (cancelled)
          {
            // Set by a cancel request that arrived before expansion started.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          }
          else if (loadedPlaylist == null)
          { 
            playlist = null;
          }
          else
          {
            // Get a reference to the application's resources
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder starts from the loaded playlist's id and title, and its metadata is
              // copied below.
              expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
              if (expander != null)
              {
                // Load the various default values for a new playlist entry
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);

                // Expand the seed into a playlist of AudioItems
                expander.title = loadedPlaylist.title;
                expander.genre = loadedPlaylist.genre;
                expander.description = loadedPlaylist.description;
                expander.artwork = loadedPlaylist.artwork;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Allow a hook for cancelling a background task that we started
          if (expander != null && expander.isCancelled())
          {
            // Cancellation is checked before success, so a cancelled build is reported as
            // cancelled even if it returned a playlist.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
// AudioService gets the playlist as it was before expansion. The expanded one replaces it as the
// loaded playlist just below.
AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null)
            {
              // Notify the listeners that the playlist is ready
              Intent data = new Intent();
              data.setAction(ACTION_PLAYLIST_EXPANDED);
              data.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(data);
            }
            if (saveAfterExpanding)
            {
              // The save runs within this same request, moving the status on from EXPANDED to
              // SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Expanding needs a playlist already in memory from an earlier load.
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Get the playlist to save
        playlist = getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME); 
        // A null loaded playlist or a missing filename ends in ERROR_SAVING.
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    } 
  }

  // Saves the current playlist to persistent storage
  // @param  playlist  the set of tracks to save
  // @param  filename  the short filename
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips straight to the error broadcast below.
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Initialize the storage manager with this playlist
      storage = new Playlist.PlaylistFile(playlist);
      if (storage == null)
      {
        return;
      }
      try
      {
        // Save the playlist to persistent storage
        storage.save(this, filename);

        // Notify the listeners that the playlist is saved
        setStatus(PlaylistStatus.SAVED);
        // Return here so the error broadcast below is not sent.
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        // Write errors are logged and fall through to ERROR_SAVING.
        e.printStackTrace();
      }
    }

    // Notify the listeners that saving failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // Handles a cancel request at once, before it is queued for onHandleIntent
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
     // This runs on the main thread while a task may be running on the worker thread. A cancel
     // therefore takes effect at once instead of waiting in the queue.
     if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // Set the cancellation flag for any storage object
        cancelled = true;
        if (storage != null)
        {
          storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null)
        {
          // Set the cancellation flag for the PlaylistBuilder object
          expander.cancel();
        }

        // The cancel intent is still passed to super and queued, but onHandleIntent does nothing
        // with it.
        stopSelf();
      }
    }

    // Take whatever action the parent would do
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Keeps the status in memory for broadcasts. It also persists it so the static checks can read
   * it from other components.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
// Persist the status in the shared preferences
saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    // Notify the listeners that the playlist is saved
    Intent data = new Intent();
    data.setAction(ACTION_PLAYLIST_SAVED);
    data.addCategory(Intent.CATEGORY_DEFAULT);
    data.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(data);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    // Same file name as in readStatus: PACKAGE_PREFIX without its trailing dot.
    SharedPreferences preferences = getSharedPreferences(PlaylistManager.getActionPrefix().substring(0, PlaylistManager.getActionPrefix().length()-1), MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously. All callers of setStatus run on the worker thread.
        editor.commit();
      }
    }
  }

  // Notify the listeners that a task failed or was cancelled
  private void broadcastError(String filename, String playlistId)
  {
    Intent data = new Intent();
    data.setAction(ACTION_ERROR);
    data.addCategory(Intent.CATEGORY_DEFAULT);
    // Include the status (this is always present)
    data.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      data.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(data);
  }
}
