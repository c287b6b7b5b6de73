/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a status both in a field and in shared
 * preferences, so other components can poll it through readStatus. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which is where expand and save get their input; so expand
 * and save need a prior load or a setCurrentPlaylist call. Cancel requests are handled on the main
 * thread in onStartCommand and set volatile flags that the worker checks after loading and after
 * expanding.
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

public class Shoutcastradio_1586953426_1dd575820f_PlaylistManager extends IntentService {

	/**
	 * onStartCommand and onHandleIntent match these against the intent action; of them, only LOAD
	 * has a factory method here.
	 */
	private static final String ACTION_LOAD = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.CANCEL";

	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them; each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These fields are written by the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, in onStartCommand; it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared by load, expand, save and the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;

	public Shoutcastradio_1586953426_1dd575820f_PlaylistManager() {
		super("Shoutcastradio_1586953426_1dd575820f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Other intents go to IntentService to be queued; cancel acts at once here, not after the
		// work already queued ahead of it.
		if (intent == null
				|| !ACTION_CANCEL.equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Setting the flag and the file and builder states lets the worker's checks after loading
		// and after expanding see the cancel.
		this.cancelled = true;
		if (this.playlistFile != null) {
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf();
		// The cancel intent is still passed to super, so it is queued as well and reaches
		// onHandleIntent, which does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the file's state is left alone so destroying the service does not mark a
		// save in progress as cancelled; a running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isRunning() || playlistFile
							.isPending())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Shoutcastradio_1586953426_1dd575820f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is one day.
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				// A null or empty name fails with ERROR_LOADING before any file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename,
						maxAgeMillisecs);
				// Checked after loading because a cancel can arrive meanwhile; a playlist that
				// finished loading is then discarded and currentPlaylist stays as it was.
				if (cancelled
						|| (playlistFile != null && playlistFile
								.isCancelled())
						|| (expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before sending, so a receiver that calls
						// getCurrentPlaylist sees the new one; the status remains FRESH as
						// loadPlaylist set it.
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND,
				// or ERROR_LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion reads the static playlist, not the intent; with none loaded the code
				// falls through to ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filenamesArrayId = intent
							.getIntExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesArrayId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					final int descriptionsArrayId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesArrayId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving happens only with the flag set and a filename that is not empty; a
					// null filename passes this test and savePlaylist then reports ERROR_SAVING.
					boolean save = false;
					if (!"".equals(filename)) {
						save = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder takes the id and title, gets the remaining metadata
								// copied across, then adds tracks from four string-array resources
								// read in order.
								expander = new Playlist.PlaylistBuilder(
										unexpandedPlaylist.id,
										unexpandedPlaylist.title);
								if (expander != null) {
									String[] filenames = resources
											.getStringArray(filenamesArrayId);
									String[] titles = resources
											.getStringArray(titlesArrayId);
									String[] descriptions = resources
											.getStringArray(descriptionsArrayId);
									String[] trackTypeNames = resources
											.getStringArray(trackTypesArrayId);
									expander.author = unexpandedPlaylist.author;
									expander.info = unexpandedPlaylist.info;
									expander.description = unexpandedPlaylist.description;
									expander.artwork = unexpandedPlaylist.artwork;
									expandedPlaylist = expander.addTracks(filenames, titles, descriptions,
											trackTypeNames).build();
								}
							}
						}
					}
					// onStartCommand can cancel the builder while it is building, so the result is
					// checked for cancellation before it is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded playlist, and before
						// currentPlaylist is swapped for the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist,
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	// The status is also persisted so other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it for
		// the status extra.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Reads the stored value, so it works without a running service; it returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs
					.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other path returns
	 * null with the status telling why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent loading adds nothing to the age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// With now 1,000,000 and timestamp 900,000 the age is 100,000: a maxAge of
					// 50,000 gives STALE, 86,400,000 reads it as FRESH, and 0 reads it at any age.
					// A timestamp later than now is STALE whenever maxAge is positive.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call after this returns the new
				// value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile lets onStartCommand mark the save's file as cancelled; onDestroy
		// leaves it alone while the status is SAVING.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell the error kinds apart; the filename and playlist id
		// are added only when not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the prefix of every action and broadcast constant above, so receivers can filter on
	 * it; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.";
	}
  
}
