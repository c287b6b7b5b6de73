/*
 * Runs a radio screen that lists a playlist of streams and tracks, plays them through a bound
 * AudioService, and keeps the list, the controls and the track-info dialogs in step with it. The
 * playlist comes from one of two places: it is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, requested from the playlist manager service, which answers with
 * local broadcasts handled by PlaylistManagerReceiver. When the service connects, the activity
 * adopts the service's Playlist object if isSamePlaylist matches the two; playing hands the
 * activity's own object to the service. Most UI updates run only while isPlayingPlaylist holds.
 * onStart binds the playback and cache services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control-button clicks as well as the track list adapter's item clicks and
 * context-menu requests, so every user action on the screen lands in a method of this class.
 */
public class Shoutcastradio_1586953426_1dd575820f extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	private static boolean resumeAllowed = true;
	/**
	 * Shared by every instance; isParentReachable asks it, with the "material" argument, whether a
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentReachability parentLookup = new AndromoActivity.ParentReachability();
	/**
	 * Last toolbar swatch colour other than -1, painted onto the music controls background.
	 */
	private int toolbarSwatchColor;
	/**
	 * Text last put in the track title line. It is saved in onSaveInstanceState and re-applied in
	 * onCreate, and it is compared with the no_track string before the line is cleared.
	 */
	private String statusText;
	private AudioService audioService; // audio playback service
	/**
	 * This and the two receiver fields below are created and registered in onStart, then
	 * unregistered and set to null in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound; // audio cache service bound?
	/**
	 * Set from the binder when the cache service connects. While it is null, most cache actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on each cache-service connection and is cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask; // task for syncing remote and local caches
	/**
	 * Content view of track-info dialog 2. It is inflated in onCreateDialog and filled in
	 * onPrepareDialog, and its scroll view's offset is read in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * These values feed track-info dialog 2. They are filled just before showDialog(2), read in
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog can be rebuilt after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable,
	 * and a non-null value on restore makes onCreate reload a managed playlist with a zero age
	 * limit.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch for dialog 3; it is cancelled when that dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status lookup failed or returned no stats; later info requests
	 * for that uri skip the lookup. Volatile, since the loader callbacks write it and other code
	 * reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager. It gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	private boolean autoPlayPending; // autoplay was requested?
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChangeRetained;
	protected RecyclerView recyclerView; // recycler view widget
	protected LinearLayoutManager layoutManager; // recycler view layout
	/**
	 * Refresh action item. It stays null until onCreateOptionsMenu keeps it, and it is null
	 * whenever no refresh action is needed; in either case spinner requests are deferred through
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner request made before the menu existed. onCreateOptionsMenu honours it, and it
	 * survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is showing. Its OK button or cancelling clears it, and it is saved so a
	 * recreated activity reloads with age limit 0 and can restore the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist; // audio playlist we're working with
	private AudioCacheApi trackInfoLoader;
	private SeekBar seekBar; // seek bar
	private TextView currentTimeView; // current time view
	private TextView trackTitleView; // track title view
	private ImageButton playButton; // "play" button
	private ImageButton pauseButton; // "pause" button
	private ImageButton stopButton; // "stop" button
	/**
	 * -1 until onCreate fills in AppDefaults.getDefaultStationId; it names the station in the
	 * fallback share text.
	 */
	int appNameRes = -1;
	/**
	 * Both pending values go back to -1 whenever the flow finishes, is declined or is cancelled,
	 * so -1 means no request is in flight.
	 */
	private int pendingSoundType = -1; // pending permission request (after permissions approved)
	private int pendingTrackIndex = -1; // pending track index (after permissions approved)
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and reused, with its text replaced for each new message.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyControlColors; primaryColor tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set by the connection callback, and cleared by it on disconnect or by onStop after
	 * unbinding.
	 */
	private boolean serviceBound; // audio playback service bound?
	/**
	 * Set whenever a bind call is made and cleared only in onStop after an unbind, so onStart does
	 * not bind again while a connection is still pending.
	 */
	private boolean bindRequested;
	/**
	 * Nothing in this class sets any of these to true. As written, the ringtone, notification,
	 * alarm and share context entries are never added, and the share action is removed from the
	 * options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;
	private boolean titleBlinkVisible = false; // is title blinking visible?
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; it moves
	 * dialog changes from loader callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Read from the "AutoPlayTrack" intent extra; -1 means none, and the value is reset to -1 once
	 * used.
	 */
	private int autoPlayTrack = -1; // autoplay track index
	private ServiceConnection playbackServiceConnection = new ServiceConnection() { // audio playback service connection
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) { // bind listener
			// The binder exposes the service through its reference field; the cast fails unless
			// the service returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			showsElapsedTime();
			// Shows the position and the play/pause state at once. When the service is paused on
			// this playlist, the elapsed time starts blinking.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// check if audio service playlist is new or has changed, update to latest versions in both controller and service
			if (playlist != null && audioService != null) {
				// The service's current playlist decides which side's list wins.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so both work on one object with one current index and
					// state. A differing non-empty service playlist is left untouched.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();

				// tasks to perform after successful service connection. Autoplay starts only when the
				// player is stopped or paused on some other playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Operator precedence makes this isStopped() || (isPaused() && !samePlaylist). A
				// service paused on this very playlist is not restarted, but one paused on another
				// playlist is.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				// An explicit track wins over the generic request. Both flags are cleared whether
				// or not playback started, so autoplay is tried once, and the return keeps track 0
				// from also being played.
				if (autoPlayTrack >= 0) { // autoplay track specified?
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0); // no track specified, autoplay first
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) { // unbind listener
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() { // cache service connection
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) { // bind listener
			// Selects the shared cache file and preloads this screen's own one, then starts a
			// fresh CacheSyncTask, which reads the cache entries on a background thread.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Shoutcastradio_1586953426_1dd575820f_cache.dat");
			isCachingEnabled();
			cacheSyncTask = new CacheSyncTask();
			// The task reaches the playlist and the services through this field, so it must be set
			// before execute.
			cacheSyncTask.activity = Shoutcastradio_1586953426_1dd575820f.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) { // unbind listener
			// Clearing the flag makes onStop skip the unbind; later cache actions check
			// audioCacheService itself.
			cacheBound = false;
			trackInfoLoader = null;
			isCachingEnabled();
		}
	};
	private BlinkController titleBlinker = new BlinkController(new Runnable() { // blinker for pause state
		@Override
		public final void run() {
			if (currentTimeView != null) {
				TextView view;
				int visibility;
				// Each tick flips the time text between VISIBLE (0) and INVISIBLE (4). INVISIBLE
				// keeps the view's space, so the controls do not shift while it blinks.
				if (titleBlinkVisible) {
					view = currentTimeView;
					visibility = 0;
				} else {
					view = currentTimeView;
					visibility = 4;
				}
				view.setVisibility(visibility);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() { // progress updating runnable
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) { // seek bar exists
					// A position of -1 means the service has none, and it is shown as 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reschedules itself every 1000 ms only while playing, so the chain ends by
					// itself after a pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// seek bar does not exist
				showsElapsedTime();
				// Without a seek bar only the elapsed time text is updated, and the chain is
				// driven from the time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" from whichever parts are present. Title "Song" with
	 * artist "A", no album and year "1999" gives "Song (A, 1999)"; album "B" and year without
	 * artist gives "Song (B, 1999)". Remote items get a space and their uri appended, and without
	 * a title the uri alone is used. The result always passes through the listening_to string,
	 * even when the text is empty.
	 */
	private String getShareText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Example: a remote item titled "Song (A)" with uri u yields "Song (A) u".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request before asking, because the grant arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. With storage write access already
	 * granted (0), request codes 1, 2 and 3 map to sound types 1, 2 and 4, the same mapping
	 * onRequestPermissionsResult uses.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the system suggests a rationale, the request is made only after the user taps
			// OK (-1). The other button, or cancelling, drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1: // positive button
								ActivityCompat.requestPermissions(Shoutcastradio_1586953426_1dd575820f.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
								return;
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code doubles as the sound kind, so onRequestPermissionsResult knows
			// which type to set.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Access is already granted, so the sound is set at once and the pending values are
		// cleared.
		switch (requestCode) {
			case 1:
				setSound(trackIndex, 1);
				break;
			case 2:
				setSound(trackIndex, 2);
				break;
			case 3:
				setSound(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's age
	 * limit. onCreate passes 86400000 ms (24 hours), or 0 while a track-info dialog is being
	 * restored. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1586953426_1dd575820f_PlaylistManager.class);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1586953426_1dd575820f_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending-fetch state at once, then posts the dialog swap to the handler so
	 * removeDialog and showDialog run on its thread. Progress dialog 3 is removed before dialog 2
	 * shows the result, with the scroll offset back at the top.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setShoutcastTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotKnownBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, which may be separate
	 * objects. It then stores the mode under PLAYLIST_MODE, where getShuffleMode looks first. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Changes the service through its own setter rather than through its playlist, then stores the
	 * mode under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Only a result that is neither null nor the ListenerStats.empty() instance (compared by
	 * reference) fills the server block. With a song title, the dialog title becomes the item
	 * title, a blank line, then the song. Artist, album and year are cleared, so onPrepareDialog
	 * hides those rows.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ListenerStats info) {
		String shoutcastText;
		if (info != null && info != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// Five lines: online or offline, where any non-zero status counts as online; current
			// with unique listeners; peak; maximum; then bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One click listener serves both buttons and tells them apart by which, where -1 is the
	 * positive button.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing while the service is on this activity's playlist;
	 * otherwise the play button shows. The hidden one is GONE (8), so the two share one slot. Each
	 * button is looked up again whenever its field is null.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isPlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(0);
				return;
			}
			pauseButton.setVisibility(8);
		}
	}

	/**
	 * Constant feature switch: this screen has no seek bar.
	 */
	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * Needs a bound cache service and a non-empty name; it is true only if a file exists at the
	 * path the service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// true unless the stream's status page already failed to load
	private boolean isNotKnownBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Used when Settings.System.canWrite is false. After the rationale it opens the system screen
	 * for managing write settings for this package, with request code 50. onActivityResult then
	 * continues the stored request with the storage permission step, or drops it if access is
	 * still missing.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingSoundType = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1: // positive button
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.cylerio.radio.habibullahapp"));
							startActivityForResult(intent, 50);
							return;
						}
					default:
						pendingSoundType = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the track being played. If the
	 * service's playlist matches the current one, the new one is handed over as it is. If it
	 * neither matches the current one nor isSame the new one, the method returns and the service
	 * keeps its list. Otherwise the current index is carried over: the service's own index is kept
	 * while it still points at the item being played. Failing that, the item is looked up in the
	 * new list first by identity, then by uri. A service with no playlist simply receives the new
	 * one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so its rows reflect what
				// the service is doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Constant feature switch: elapsed time is always shown.
	 */
	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * A colour of -1 means none was given, so the contrast colour of the toolbar theme is used; if
	 * that theme is missing, primaryColor keeps its previous value. The secondary colour is
	 * derived from the primary. Icons are tinted with SRC_IN, so they keep their shape and alpha
	 * but take the flat colour.
	 */
	private void applyControlColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeRes));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, an item at a valid index, not a live
	 * stream, and, for type 1 (ringtone), a device with telephony. The first failing check shows a
	 * long toast. Otherwise SetRingtoneService is started with the item, the playlist folder and
	 * the type.
	 */
	private void setSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								1).show();
						return;
					}
					if (!isPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 1)
				.show();
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Constant feature switch for the now-playing text.
	 */
	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Moves the activity's current index first, then plays only if the adapter has an item at that
	 * index and a service exists. The playlist goes to the service with autoplay off, and the play
	 * action carries the index. Clearing trackTitleView makes updatePlaybackUi re-read the
	 * now-playing text. When the service is not yet bound, the same intent binds it and the
	 * connection callback refreshes the UI. Needs recyclerView, which onCreate sets.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackServiceConnection, 1);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The text is also kept in statusText, so it survives recreation through the saved state.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Constant feature switch: caching is off, so the autoplay flag given to the service from it
	 * is false.
	 */
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Repeat mode given to each playlist delivered through PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the sound types used here: 4 names the alarm sound, 1 the ringtone and 2 the
	 * notification sound. Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameRes;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					nameRes = R.string.ringtone;
					break;
				case 2:
					nameRes = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * "Radio" in lower case plus "_event", that is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a fresh playlist description as the manager's current playlist, then sends EXPAND
	 * with the resource arrays for files, titles, descriptions and types, and with
	 * SAVE_AFTER_EXPANDING set. The manager answers with PLAYLIST_EXPANDED or ERROR, and the
	 * receiver stops the refresh spinner started here. The name matches the one onCreate uses for
	 * the resource-built playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1586953426_1dd575820f_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1586953426_1dd575820f/radio_playlist_11";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1586953426_1dd575820f_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1586953426_1dd575820f_track_files);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1586953426_1dd575820f_track_titles);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1586953426_1dd575820f_track_descriptions);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1586953426_1dd575820f_track_types);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1586953426_1dd575820f_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With both a playlist and a service present it also consumes the
	 * autoplay request, using the same rules as the playback service connection. Whichever of the
	 * two gets there first starts playback.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_shoutcastradio_1586953426_1dd575820f));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached after either branch, so the generic request is cleared even when an explicit
			// track was given.
			autoPlayPending = false;
		}
	}

	/**
	 * Preference file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity", 0);
	}

	/**
	 * A saved PLAYLIST_MODE wins; Playlist.ShuffleMode.valueOf throws IllegalArgumentException if
	 * the stored name is not one of its constants. Without a saved mode, the mode comes from the
	 * playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the row saved by saveListPosition from this activity's own preferences, defaulting to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, turning -1 (no row fully visible) into 0. The playlist's
	 * player state and current index are stored alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts the time back to VISIBLE, so stopping in the middle of a blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Most UI updates are gated on this: the service exists and holds a playlist that
	 * isSamePlaylist matches with this activity's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the permission is granted at install, so no settings screen is needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * PHONE_TYPE_NONE is 0; a missing TelephonyManager is treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Environment.MEDIA_MOUNTED is the string "mounted".
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Runs only while the service plays this activity's playlist. The status text is re-read only
	 * when trackTitleView is null, which holds after onStop or playTrack; later text changes
	 * arrive by broadcast. While playing, it starts the progress chain that updates the time every
	 * second.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setStatusText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes this playlist the manager's current one before sending SAVE, since the intent itself
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1586953426_1dd575820f_PlaylistManager.class);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Shoutcastradio_1586953426_1dd575820f_playlist.json");
		Shoutcastradio_1586953426_1dd575820f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as -1 from an adapter with no position, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953426_1dd575820f");
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected decodes both. Track info is offered only for an existing item. The
	 * sound and share entries also depend on the allow flags, and the ringtone entry on telephony
	 * too.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1586953426_1dd575820f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // returned from write settings screen
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					// Re-enters setSoundWithPermission with the stored values, which now either
					// asks for storage access or sets the sound directly.
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the current index (0 without a playlist)
	 * with player type 3. Pause and stop only need the service.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953426_1dd575820f");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else {
				// When the service is absent or on another playlist, previous and next only move
				// this playlist's index and redraw the list; nothing starts playing.
				if (id == R.id.prev) {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored or derived
				// mode.
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
				// from OFF.
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * An item id of -1 goes to the superclass. Otherwise each group id selects an action, with the
	 * item id as the track index. Every handled group returns true even when its checks fail, so
	 * the menu event is consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: // track info
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						pendingTrackInfoItem = selected;
						showDialog(3);
					}
				}
				return true;
			// Without write-settings access the settings screen comes first; the storage
			// permission step follows on return.
			case 1: // ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				return true;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				return true;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				return true;
			case 4: // share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null) {
							String shareText = getShareText(selected);
							// An empty share text falls back to the listening_to string with the
							// station name from appNameRes.
							String text = shareText.length() == 0
									? getString(R.string.listening_to, AppDefaults.getStationName(this, appNameRes)) : shareText;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Builds a pending play intent and hands it over with the download, together with a
			// pending intent that loads this screen's saved playlist. Each PendingIntent gets its
			// own request code from RequestCodes.next(), so the two are not matched as the same
			// pending intent. Without a bound cache service, the download is requested by an
			// intent with AUTOPLAY set.
			case 11: // download and play
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							// The playlist id and the manager's action prefix always travel with
							// the play intent; the title is added only when non-empty.
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX",
								Shoutcastradio_1586953426_1dd575820f_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", title);
						}
						Intent loadIntent = Shoutcastradio_1586953426_1dd575820f_PlaylistManager.createLoadIntent(this,
								"Shoutcastradio_1586953426_1dd575820f_playlist.json");
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selected.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953426_1dd575820f");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				return true;
			// Queues the track directly when the cache service is bound; otherwise it asks by
			// intent with AUTOPLAY false.
			case 12: // download
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(selected.uri);
						}
					}
				}
				return true;
			// Needs a bound cache service; otherwise nothing happens.
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.uri);
					}
				}
				return true;
			case 14:
			case 15: // play
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953426_1dd575820f");
				return true;
			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case 16: // pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// For the current track, playback stops before the cache count is zeroed. For other
			// tracks only the count is zeroed, which needs a bound cache service. The list redraws
			// only when something changed.
			case 18: // reset position
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemCount(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemCount(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// A bound cache service deletes the file directly; otherwise a DELETE intent carries
			// the uri.
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(selected.uri);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1586953426_1dd575820f_activity_title);
		// Inflates the radio controls into the stub. -1 (View.NO_ID) leaves the inflated root's id
		// as its layout defines it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// The layout must contain the recycler, because later methods use recyclerView without
		// null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppDefaults.getDefaultStationId(this);
		}
		boolean restoringTrackInfo;
		// Restores dialog and menu state; restoringTrackInfo becomes true when dialog 2 was
		// showing or a fetch was still pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// -1 when the launching intent names no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Autoplay is requested only on a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// While the manager is idle, an expandable playlist is loaded through it, with an age
		// limit of 86400000 ms (24 hours), or 0 while restoring a track-info dialog. Any other
		// playlist is built directly from the resource arrays and shown at once.
		if (!Shoutcastradio_1586953426_1dd575820f_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1586953426_1dd575820f_track_types,
					R.array.Shoutcastradio_1586953426_1dd575820f_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1586953426_1dd575820f/radio_playlist_11";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_files,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_titles,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_descriptions,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// The playlist is ready here, so the list is filled, and autoplay can run if the
				// service is already connected.
				updatePlaylistView();
			}
		} else {
			// The manager is already busy, so its result will arrive by broadcast. Only a fresh
			// launch recomputes the expandable flag, and an expansion in progress shows the
			// spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_types,
						R.array.Shoutcastradio_1586953426_1dd575820f_track_files);
			}
			if (Shoutcastradio_1586953426_1dd575820f_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes the controls take their colour from the toolbar theme until a swatch arrives.
		applyControlColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				// The info view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: // getting track info
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling aborts a running fetch and removes the dialog, so the next
					// showDialog(3) builds a new one.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share appears as an always-shown action (2) only when shareInMenu is set.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction holds, and a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference, so code that checks
		// audioService for null skips later work.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled;
		switch (item.getItemId()) {
			// Scrolls so the service's current row sits at the top (offset 0); with no current
			// track a toast explains instead.
			case R.id.goto_current_track:
				if (isPlayingPlaylist() && audioService.hasCurrentTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// Saves the scroll position first; updatePlaylistView restores it once the
					// expanded playlist arrives.
					saveListPosition();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586953426_1dd575820f");
					handled = true;
					break;
				}
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					// Prefers the service's now-playing text, skipping the no_track placeholder,
					// and appends the uri of a remote current item; "Song" with uri u gives
					// listening_to("Song") plus " u". Otherwise it describes the playlist's
					// current item, and with nothing at all it names the station.
					String shareText = "";
					if (audioService != null && audioService.hasCurrentTrack()) {
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + currentItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = getShareText(playlist.getCurrentItem());
					}
					String text = shareText.length() == 0
							? getString(R.string.listening_to, AppDefaults.getStationName(this, appNameRes)) : shareText;
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT", text);
					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here also stores the playlist's player state and current index.
		saveListPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the artist, album, year, stream status and description rows, each with
		// heading, divider and text, only when the value is non-empty; the others are GONE (8). An
		// empty title shows the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistText != null) {
						artistText.setVisibility(8);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(0);
					}
					if (albumLine != null) {
						albumLine.setVisibility(0);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(8);
					}
					if (albumLine != null) {
						albumLine.setVisibility(8);
					}
					if (albumText != null) {
						albumText.setVisibility(8);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(0);
					}
					if (yearLine != null) {
						yearLine.setVisibility(0);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(8);
					}
					if (yearLine != null) {
						yearLine.setVisibility(8);
					}
					if (yearText != null) {
						yearText.setVisibility(8);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(0);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(0);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(0);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(8);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(8);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(8);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(0);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(0);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(0);
						// Posting defers the scroll until the view has been laid out, then applies
						// the saved offset.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(8);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(8);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(8);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts a fetch for pendingTrackInfoItem each time it is prepared.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams get a status lookup unless the uri is already known to fail, in
				// which case the dialog shows at once with empty stats. A null or empty result
				// marks the uri as failing, and error codes -3 and -1 do the same.
				if (item.type.isLiveStream()) {
					if (isNotKnownBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						PlaylistLoadTask.TrackLoaderListener shoutcastListener = new PlaylistLoadTask.TrackLoaderListener() {
							@Override
							public void onStatsLoaded(ListenerStats info) {
								if (info == null || info == ListenerStats.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
						};
						PlaylistLoadTask shoutcastTask = new PlaylistLoadTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						// The progress dialog stays up until the listener delivers a result.
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo metadata) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
						trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
								? metadata.title : item.title;
						trackInfoAlbum = metadata != null ? metadata.album : "";
						trackInfoArtist = metadata != null ? metadata.artist : "";
						trackInfoYear = metadata != null ? metadata.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are read through a file descriptor, prefixed by the playlist folder when
				// there is one: folder "a" and uri "b.mp3" give "a/b.mp3". If the asset cannot be
				// opened, the dialog shows only the title and description.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									setShoutcastTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Any other item is fetched from its uri.
				MusicLoadTask remoteTask = new MusicLoadTask(trackInfoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No item is pending, so the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones sent by setSoundWithPermission, with the same 1, 2, 4 type
	 * mapping. 0 is PERMISSION_GRANTED, and an empty grant array means the request was
	 * interrupted. The pending request is cleared in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int trackIndex;
		int ringtoneType;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = pendingTrackIndex;
					ringtoneType = 1;
					setSound(trackIndex, ringtoneType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = pendingTrackIndex;
					ringtoneType = 2;
					setSound(trackIndex, ringtoneType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = pendingTrackIndex;
					ringtoneType = 4;
					setSound(trackIndex, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to the screen re-syncs a managed playlist: EXPANDED status triggers a new
		// expansion, and SAVED a load with a 24-hour age limit. Other statuses change nothing.
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Shoutcastradio_1586953426_1dd575820f_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys must match those read in onCreate, including "LastBad7Html". The dialog's
		// scroll offset is taken from the live view, and written, only while the dialog is
		// showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the playback service with a START intent unless it is bound or a bind is pending;
		// the cache service is bound with BIND_AUTO_CREATE. Each receiver is registered only while
		// its field is null, matching onStop, which unregisters the receivers and clears the
		// fields.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackServiceConnection, 1);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Repaints from the service reference already held, if any; the connection callback
		// repaints again once bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A managed playlist is saved unless the manager is already saving or expanding.
		if (playlistIsExpandable && !Shoutcastradio_1586953426_1dd575820f_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped so they are looked up again, and the next
		// updatePlaybackUi re-reads the now-playing text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch and leaves the control background alone. The text colour still goes
		// to applyControlColors, where -1 falls back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean shareWithService = true;
			if (loaded) {
				// Decided before the playlist field is replaced: the new list goes to the service
				// only when a service exists and holds either no playlist or the same one as this
				// screen.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					shareWithService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Shoutcastradio_1586953426_1dd575820f_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the default repeat mode and the stored shuffle mode,
					// is synced with the service, shown, and saved back.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					savePlaylist();
					if (shareWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsElapsedTime();
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// Nothing saved could be loaded, so the playlist is built by expansion instead.
			if ("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			// Handled like a load but without saving here, and the refresh spinner stops.
			if ("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					shareWithService = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Shoutcastradio_1586953426_1dd575820f_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					if (shareWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				stopRefreshProgress();
				return;
			}
			// Only ERROR is acted on, and only its ERROR_EXPANDING status stops the spinner; a
			// SAVED broadcast needs no work.
			if (!"com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953426_1dd575820f.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a STATUS
					// the enum does not know.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
				intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; a missing or
				// unknown value throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the progress and clears the status line, unless the line
					// already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					case Playing:
						{
							showsSeekBar();
							showsElapsedTime();
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
					// Paused keeps the time shown and blinks it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list redraws after every state change, so rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				// Without a seek bar only the elapsed time text changes.
				showsElapsedTime();
				int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(position));
				return;
			}
			// Empty text becomes the no_track string. While stopped, incoming text is blanked
			// unless the line already shows no_track, so a late update does not bring a title back
			// after a stop.
			if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlaying = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = getString(R.string.no_track);
				}
				setStatusText(nowPlaying);
				return;
			}
			// TRACK_CHANGED needs nothing here; ERROR shows its message in the status line.
			if (!"com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache service connection before execute; doInBackground reads the activity's
		 * fields through it on a worker thread.
		 */
		Shoutcastradio_1586953426_1dd575820f activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Both flags are read once per run from NetworkState; the first gates the file
				// checks and the second gates re-queueing.
				boolean storageReadable = NetworkState.isAvailable();
				boolean storageWritable = NetworkState.isDownloadAllowed();
				// With a service, cache states are also matched against playback; without one,
				// only pinned and downloaded entries are checked against their files.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// against each track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Stops early once cancelled, as onStop does.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry loses its flag when its file is missing or the
								// first flag is false. An unpinned downloaded entry gains the flag
								// if its file exists, and otherwise drops back to NONE.
								if (cacheItem.pinned) {
									if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are queued again only when the second flag allows
								// it, and only for downloadable, non-live tracks. Entries still
								// marked PLAYING or STREAMING that are not the service's current
								// track become STOPPED.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track takes STREAMING, PLAYING or PAUSED from
							// the service; in any other service state it is left as is.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// True when any entry was changed, which tells onPostExecute to redraw.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled run or an unchanged cache leaves the list alone; otherwise the adapter
			// redraws every row.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
