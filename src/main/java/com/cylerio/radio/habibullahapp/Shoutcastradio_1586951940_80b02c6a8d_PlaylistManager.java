/*
 * Loads a playlist from a file, expands the current playlist into tracks built from string-array
 * resources, and saves a playlist to a file. Requests pass through onHandleIntent in arrival
 * order, while CANCEL is acted on at once in onStartCommand by setting flags and cancelling the
 * live loader or builder. The static currentPlaylist is what EXPAND and SAVE work on, and each
 * successful LOAD or EXPAND replaces it before broadcasting. Status is kept both in a volatile
 * field, read when building broadcasts, and in SharedPreferences, which the static query helpers
 * read from other components.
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
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. Results go out as
 * local broadcasts. Each status change is also stored in SharedPreferences so readStatus can read
 * it.
 */
public class Shoutcastradio_1586951940_80b02c6a8d_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but extra keys use EXTRA_PREFIX, a different
	 * string, so keys must be taken only from these constants.
	 */
	public static final String ACTION_PREFIX = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586951940_80b02c6a8d.PlaylistManager.";
	public static final String ACTION_BASE = ACTION_PREFIX + "action.";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	/** Broadcasts sent by this service */
	public static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	/** Prefix for intent extras */
	public static final String EXTRA_PREFIX = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.";
	/** Intent extras, for sending and receiving extra data */
	/** The file to load or save. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** When loading, discard any files older than this many milliseconds. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** The res ID for the array of track filenames */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** The res ID for the array of track titles */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** The res ID for the array of track descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** The res ID for the array of track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** When expanding, save to file name. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** The current playlist ID */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** Current status code */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds either the file being loaded or, after savePlaylist, the writer for a save; onDestroy
	 * tells the two apart by status.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and not cleared anywhere in this class, so it holds for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/** Preferences file holding the last playlist manager status. */
	private static final String PREFS_NAME = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586951940_80b02c6a8d.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	
	/**
	 * The name given to the superclass names the worker thread.
	 */
	public Shoutcastradio_1586951940_80b02c6a8d_PlaylistManager() {
		super("Shoutcastradio_1586951940_80b02c6a8d_PlaylistManager");
	}
	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	/** Get the saved playlist status. */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returns UNKNOWN when nothing has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/** True if the saved status shows loading or expanding. */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// Reads the persisted status, so if the process dies mid-load this still reports LOADING
		// until the next setStatus.
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/** True if the saved status shows saving or expanding. */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Shoutcastradio_1586951940_80b02c6a8d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file is
		// accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/** Cancel any running loaders. */
	@Override
	public void onDestroy() {
		// A save in progress is left alone because loader then holds the writer; only a running or
		// pending load is marked cancelled.
		if((status != PlaylistStatus.SAVING)
			&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	/** Handles cancel requests at once, before queued work runs. */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each request arrives, so CANCEL reaches the loader and
		// builder while the worker is still busy. The intent is still passed to super afterwards,
		// which queues it; onHandleIntent has no work for it.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/** Handle each ACTION request. */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Stored first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
				// createLoadIntent sends 0 for no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns and wins over any
					// result; a builder left cancelled by an earlier EXPAND also counts.
					if(!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so a
								// receiver calling getCurrentPlaylist gets the new one.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist left here; with none, it
				// reports ERROR_EXPANDING with neither filename nor playlist id.
				Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null) {
					Playlist expandedPlaylist = null;
					final String id = sourcePlaylist.id;
					// All four ids are needed: a missing extra stays 0, and getStringArray(0)
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savePlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						if(sourcePlaylist != null) {
							final Resources res = getResources();
							if(res != null) {
								// The builder goes into the field before tracks are added, so a
								// CANCEL or onDestroy during the build can reach it.
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = sourcePlaylist.description;
									expander.artwork = sourcePlaylist.artwork;
									expander.author = sourcePlaylist.author;
									expander.genre = sourcePlaylist.genre;
									expandedPlaylist = (expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build());
								}
							}
						}
					}
					
					// A cancelled build wins over any playlist it returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the source playlist, and is called before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						final Intent broadcastIntent = new Intent();
						if(expandedPlaylist != null) {
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs right after, on the same thread, moving status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no current playlist, savePlaylist reports
				// ERROR_SAVING.
				final Playlist expandedPlaylist = currentPlaylist;
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, savePlaylistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it during the load.
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					// A cancelled load leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					if(!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - loader.timestamp;
					// With a one-day limit, a file stamped 25 hours earlier has age 90,000,000 >
					// 86,400,000 and is STALE; a timestamp in the future gives a negative age and
					// is STALE too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs here on the worker thread, before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException has to be caught ahead of IOException, its superclass, or
				// Java rejects the later catch as unreachable; it maps to NOT_FOUND instead of
				// ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Success returns early; a null playlist, a null or empty name, or an IOException all fall
		// through to ERROR_SAVING and an error broadcast.
		if(playlist != null) {
			if(filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces loader with a writer for this playlist, which is why onDestroy checks
				// for SAVING before cancelling it.
				loader = new Playlist.PlaylistFile(playlist);
				if(loader == null) {
					return;
				}
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** Set the running playlist's status to the given status. */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds status.name() into broadcasts; the preference lets readStatus answer
		// from other components.
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}
	
	private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from the status; for example, EXPAND with no
		// current playlist sends ERROR_EXPANDING with no filename or playlist id.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
