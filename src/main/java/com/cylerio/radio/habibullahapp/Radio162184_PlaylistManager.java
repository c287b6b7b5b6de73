/*
 * An IntentService that loads, expands, saves and cancels playlists, handling queued intents one
 * at a time on its worker thread. Each step records a PlaylistStatus in a field and in
 * SharedPreferences under "STATUS", so the static query helpers can report progress without a live
 * service instance. Results go out as LocalBroadcastManager broadcasts carrying the filename, the
 * playlist id or the status. A loaded or expanded playlist becomes the static cur_playlist, which
 * expand and save then use as input, so a load or setCurrentPlaylist must come first. Cancel
 * intents are caught in onStartCommand on the main thread, which sets flags the worker checks.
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

// A service to manage Playlist data. Loads, expands, and saves playlists.
public class Radio162184_PlaylistManager extends IntentService {
	/**
	 * Serves as the SharedPreferences file name for the stored status and as the prefix of the
	 * action and broadcast names; getActionPrefix returns it with a trailing dot.
	 */
	private static final String BASE_NAME = "com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager";

	/**
	 * onHandleIntent acts on load, expand and save; A_CANCEL does its work in onStartCommand
	 * instead.
	 */
	public static final String A_EXPAND = BASE_NAME + ".action.EXPAND";
	public static final String A_LOAD = BASE_NAME + ".action.LOAD";
	public static final String A_SAVE = BASE_NAME + ".action.SAVE";
	public static final String A_CANCEL = BASE_NAME + ".action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with this process's manager
	 * get them.
	 */
	public static final String BCAST_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = BASE_NAME + ".broadcast.ERROR";

	/**
	 * Extra keys for request intents and result broadcasts; the four *_RES_ID extras name
	 * string-array resources read during expansion.
	 */
	public static final String X_DESCRIPTIONS_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String X_FILENAME = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME";
	public static final String X_FILES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String X_MAX_AGE_MILLISECS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String X_PLAYLIST_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String X_SAVE_AFTER_EXPANDING = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String X_STATUS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS";
	public static final String X_TITLES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String X_TRACK_TYPES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Assigned in onCreate and used by every broadcast.
	 */
	private LocalBroadcastManager lbm;

	/**
	 * Static, so it outlives each service instance and is still there for later intents in the
	 * same process, while the instance fields below start fresh.
	 */
	private static Playlist cur_playlist = null;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistFile playlist_file = null;
	/**
	 * Holds the last status passed to setStatus; broadcastError reads it for X_STATUS, so
	 * setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio162184_PlaylistManager() {
		super("Radio162184_PlaylistManager");
	}

	/**
	 * 0L turns off the age check in loadPlaylist, whereas an intent with no X_MAX_AGE_MILLISECS
	 * gets 86400000 ms in onHandleIntent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent ret_val = new Intent(A_LOAD, null, c, Radio162184_PlaylistManager.class);
		ret_val.putExtra(X_FILENAME, filename);
		ret_val.putExtra(X_MAX_AGE_MILLISECS, 0L);
		return ret_val;
	}

	// Loads a playlist from file.
	// filename = the file to load the playlist from.
	// max_age_milli = number of milliseconds old the playlist file may be before it
	// is considered too old to load. If this is <= 0 then we do not
	// check the age before loading.
	private Playlist loadPlaylist(final String filename, final long max_age_milli) {
		Playlist ret_val = null;
		playlist_file = new Playlist.PlaylistFile();
		if(playlist_file != null)
			try {
				// Taken before the read, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				playlist_file.load(this, filename);
				// On a cancelled read the status stays LOADING, on a failed one it is ERROR_LOADING,
				// and null is returned.
				if(!playlist_file.isCancelled() && !playlist_file.isFailed()) {
					// Example: a timestamp 1000 ms before now with a max of 86400000 loads as
					// FRESH; a timestamp after now gives a negative age, which is STALE whenever
					// the max is positive.
					final long age_millis = now - playlist_file.timestamp;
					if(max_age_milli <= 0 || (age_millis >= 0 && age_millis <= max_age_milli)) {
						ret_val = playlist_file.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, but cur_playlist is set later,
						// by the caller, only if no cancel is seen.
						AudioService.onPlaylistLoaded(ret_val);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if(playlist_file.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch(final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be told apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return ret_val;
	}

	/**
	 * Returns UNKNOWN if no status was ever written; valueOf would throw if the stored text were
	 * not a constant name, but only name() values are written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
		final SharedPreferences pm_prefs = cw.getSharedPreferences(BASE_NAME,
				Context.MODE_PRIVATE);
		if(pm_prefs != null && pm_prefs.contains("STATUS"))
			ret_val = PlaylistStatus.valueOf(pm_prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret_val;
	}

	public static String getActionPrefix() {
		return BASE_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return cur_playlist;
	}

	/**
	 * These read the stored preference rather than the field, so any component with a
	 * ContextWrapper can ask; the stored value lasts until the next setStatus, even after the
	 * service stops.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(final Playlist value) {
		cur_playlist = value;
	}

	// Saves a playlist to file.
	// name = the name of the file.
	private void savePlaylist(final Playlist the_playlist, final String name) {
		// A null playlist or a null or empty name gives ERROR_SAVING; with a null name the error
		// broadcast has no filename extra.
		if(the_playlist == null || name == null || name.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlist_file so onDestroy can see it; onDestroy leaves it alone while
			// status is SAVING, but a cancel intent still marks it CANCELLED.
			playlist_file = new Playlist.PlaylistFile(the_playlist);
			if(playlist_file != null)
				try {
					playlist_file.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(name);
				} catch(final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(name, null);
				}
		}
	}

	/**
	 * The field is set first so a broadcastError right after reports this status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	/**
	 * Null filename or id are left out of the intent rather than put as null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BCAST_ERROR);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(X_STATUS, status.name());
		if(filename != null) broadcast_intent.putExtra(X_FILENAME, filename);
		if(playlist_id != null) broadcast_intent.putExtra(X_PLAYLIST_ID, playlist_id);
		lbm.sendBroadcast(broadcast_intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(BCAST_PLAYLIST_SAVED);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(X_FILENAME, filename);
		lbm.sendBroadcast(broadcast_intent);
	}

	private void writeStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs_pm = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
		if(prefs_pm != null) {
			final SharedPreferences.Editor prefs_pm_e = prefs_pm.edit();
			if(prefs_pm_e != null) {
				prefs_pm_e.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				prefs_pm_e.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so lbm is ready for every
		// broadcast.
		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a load still pending or running is marked CANCELLED, and a pending or
		// running expander is cancelled.
		if(status != PlaylistStatus.SAVING && playlist_file != null && (playlist_file.isPending()
				|| playlist_file.isRunning())) playlist_file.state = Playlist.PlaylistFile.FileState.CANCELLED;

		if(expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(A_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(X_FILENAME);
				// Without the extra, files older than 86400000 ms are STALE; createLoadIntent
				// passes 0 to skip the check.
				final long max_age_milli = intent.getLongExtra(X_MAX_AGE_MILLISECS,
						86400000L);
				if(filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loaded_playlist = loadPlaylist(filename, max_age_milli);
					// A cancel outweighs a result: even a loaded playlist is dropped and
					// CANCELLED_LOADING is sent. A cancelled expander left from an earlier expand
					// on this instance also counts.
					if(cancelled || playlist_file != null && playlist_file.isCancelled() || expander != null
							&& expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loaded_playlist == null) {
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// X_STATUS tells why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
						broadcast_intent.putExtra(X_STATUS, status.name());
						broadcast_intent.putExtra(X_FILENAME, filename);
						lbm.sendBroadcast(broadcast_intent);
					}
					else if(loaded_playlist != null) {
						// Notify the user interface activities that the playlist has finished
						// loading.
						final Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BCAST_PLAYLIST_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						cur_playlist = loaded_playlist;
						broadcast_intent.putExtra(X_FILENAME, filename);
						broadcast_intent.putExtra(X_PLAYLIST_ID, loaded_playlist.id);
						lbm.sendBroadcast(broadcast_intent);
					}
				}
			}
			else if(A_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist this fails at once as ERROR_EXPANDING, with neither
				// filename nor id in the broadcast.
				final Playlist the_playlist = cur_playlist; // Use current playlist
				if(the_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlist_id = the_playlist.id;
					// All four ids must be supplied: a missing extra gives 0, which names no
					// resource, and getStringArray then throws NotFoundException.
					final int files_res_id = intent.getIntExtra(X_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(X_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(X_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(X_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(X_FILENAME);
					// Saves only if SAVE_AFTER_EXPANDING is true and the filename is not ""; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save_playlist =
							!"".equals(filename) && intent.getBooleanExtra(X_SAVE_AFTER_EXPANDING,
									false);
					Playlist expanded_playlist = null;
					// A cancel that came before expansion started returns here without building
					// anything.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, the_playlist.id);
						return;
					}
					// Ensure we have all the resources we need to expand the playlist.
					else {
						final Resources res = getResources();
						if(res != null) {
							// The new playlist keeps the current one's id, title and metadata; its
							// tracks come from the four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(the_playlist.id, the_playlist.title);
							if(expander != null) {
								final String[] file_strs = res.getStringArray(files_res_id);
								final String[] title_strs = res.getStringArray(titles_res_id);
								final String[] desc_strs = res.getStringArray(descriptions_res_id);
								final String[] tt_strs = res.getStringArray(track_types_res_id);
								expander.description = the_playlist.description;
								expander.artwork = the_playlist.artwork;
								expander.author = the_playlist.author;
								expander.info = the_playlist.info;
								expanded_playlist = expander.addTracks(file_strs, title_strs, desc_strs, tt_strs)
										.build();
							}
						}
					}
					// Checked before success, so a build cancelled partway reports
					// CANCELLED_EXPANDING with the id captured before expansion.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if(expanded_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(the_playlist);
						// Notify the UI that the playlist has been expanded.
						if(expanded_playlist != null) {
							final Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the expanded playlist.
							cur_playlist = expanded_playlist;
							broadcast_intent.putExtra(X_PLAYLIST_ID, expanded_playlist.id);
							lbm.sendBroadcast(broadcast_intent);
						}
						// Runs on the same worker thread after the expanded broadcast, so the
						// saved or error broadcast always follows it.
						if(save_playlist) savePlaylist(expanded_playlist, filename);
					}
					else {
						// Reached when getResources returned null and no playlist was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			}
			else if(A_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever cur_playlist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(cur_playlist, intent.getStringExtra(X_FILENAME));
			}
			else if(A_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while a load or expand is still running on the worker.
		if(intent != null) {
			final String action = intent.getAction();
			if(A_CANCEL.equals(action)) {
				// Nothing shown resets this flag, so load and expand intents this instance handles
				// afterwards report cancellation.
				cancelled = true;

				if(playlist_file != null) playlist_file.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if(expander != null) expander.cancel();
				// stopSelf leads to onDestroy. The cancel intent still goes to super and is
				// queued, and onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
