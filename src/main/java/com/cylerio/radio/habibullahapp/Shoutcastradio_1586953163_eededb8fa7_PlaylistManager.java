/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome as a local broadcast, and persists a status to SharedPreferences
 * so the static helpers can answer without binding to the service. A load reads a file through a
 * PlaylistFile, rejects it when older than the allowed age, and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist and can save it, while a save writes currentPlaylist. A
 * cancel is acted on in onStartCommand on the main thread, flagging the loader and expander that
 * the worker is using.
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
 * An {@link IntentService} subclass for handling playlist loading and expanding
 *
 */
public class Shoutcastradio_1586953163_eededb8fa7_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS, and setStatus mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used for both loading and saving: loadPlaylist and savePlaylist each replace it, while
	 * onStartCommand and onDestroy may mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Assigned in expandPlaylist before building, so a cancel arriving mid-build can reach it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true only by ACTION_CANCEL in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is shared with other code through
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Every result goes out through this, so receivers must register with LocalBroadcastManager,
	 * not the global system.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Intent actions
	private static final String ACTION_PREFIX = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.";
	/**
	 * Request actions are matched in onHandleIntent, except the cancel action, which
	 * onStartCommand matches.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Carries EXTRA_STATUS plus whichever of filename or playlist id the caller passed as
	 * non-null.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_PREFIX = "com.cylerio.radio.habibullahapp.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * IDs of string-array resources read by expandPlaylist; a missing extra arrives as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Receivers get the name of a PlaylistStatus constant here.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * A value of 0 or less turns off the staleness check; if the extra is missing, onHandleIntent
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Preferences
	private static final String PREFS_NAME = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String STATUS = "STATUS";

	public Shoutcastradio_1586953163_eededb8fa7_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Shoutcastradio_1586953163_eededb8fa7_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load a playlist file, whatever its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the file being written, so it is left alone; a load in
		// progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// loadPlaylist returns null on cancel without changing status, so this test must
				// come before the null check to tell a cancel apart from a failed load.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// see the new playlist; status is already FRESH from loadPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The reason was set by loadPlaylist just before it returned null.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist; if none is set, the expand fails with
				// ERROR_EXPANDING and no playlist id.
				Playlist extendees = currentPlaylist;
				String extendeesId = null;
				if (extendees != null) {
					extendeesId = extendees.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "" never equals null; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, extendees.id);
						playlist = null;
						return;
					} else {
						playlist = expandPlaylist(extendees, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}
					// The builder may have been cancelled from onStartCommand while it was
					// building.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, extendeesId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the old playlist before currentPlaylist is
						// replaced by the expanded one, whose id is broadcast.
						AudioService.onPlaylistExpanded(extendees);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Moves status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, extendeesId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, extendeesId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				// A null currentPlaylist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	// caller runs in background thread
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when cancelled (status left as LOADING), failed (ERROR_LOADING), stale
		// (STALE), missing (NOT_FOUND) or on an IO error (ERROR_LOADING).
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistFile();
			if (loader == null) return null;
			// Taken before loading, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) { // cancelled or failed
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000,
			// which exceeds the limit, so STALE. A timestamp in the future gives a negative age
			// and is also stale.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * The stored string is a PlaylistStatus name written by writeStatus; without the key the
	 * result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Lets receivers build the broadcast action names, which share this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Installs the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// builds a new playlist from extendees and the given resource arrays
	private Playlist expandPlaylist(Playlist extendees, int filesResId, int titlesResId,
							int descriptionsResId, int trackTypesResId) {
		// The new playlist keeps the extendees' id, title, description, info, author and artwork,
		// and gets its tracks from four parallel arrays; each ID must name a string-array
		// resource.
		Playlist playlist = null;
		Resources res = getResources();
		if (res == null) return null;
		expander = new Playlist.PlaylistBuilder(extendees.id, extendees.title);
		if (expander == null) return null;
		String[] files = res.getStringArray(filesResId);
		String[] titles = res.getStringArray(titlesResId);
		String[] descriptions = res.getStringArray(descriptionsResId);
		String[] trackTypes = res.getStringArray(trackTypesResId);
		expander.description = extendees.description;
		expander.info = extendees.info;
		expander.author = extendees.author;
		expander.artwork = extendees.artwork;
		playlist = expander
				.addTracks(files, titles, descriptions, trackTypes)
				.build();
		return playlist;
	}
	
	/**
	 * Invalid input ends in ERROR_SAVING and an error broadcast; otherwise the loader is replaced
	 * by a file wrapping the playlist, which onStartCommand can then cancel.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Needed on the expand path, where status is still EXPANDED when this is called.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus sees the new value once
	 * setStatus returns.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		editor.commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}		
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status rather than the field, so callers need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = null;
		status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = null;
		status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
