/*
 * Drives a single-station radio screen. It builds or loads a playlist and shows it in a
 * RecyclerView through TrackListAdapter. Play, pause, stop, previous and next go to a bound
 * AudioService as service intents. onStart binds the player and cache services and registers three
 * local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync task,
 * unbinds the services and unregisters the receivers. Loading and expansion run in the
 * PlaylistManager service, whose broadcasts replace the playlist field, pass it to the player
 * through syncServicePlaylist and refresh the adapter. AudioService state broadcasts keep the
 * title, progress text and play/pause buttons in step, and a per-item context menu offers track
 * info, sound assignment, sharing and cache actions.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The <code>Shoutcastradio_1586953163_eededb8fa7</code> activity shows the radio playlist and its player controls.
 */
public class Shoutcastradio_1586953163_eededb8fa7
		extends AndromoActivity
		implements View.OnClickListener,
		TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

	/**
	 * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is fetched. It is then removed, and
	 * DIALOG_TRACK_INFO is shown with the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code passed to startActivityForResult when the user is sent to the write-settings
	 * screen. onActivityResult matches on it to resume the pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS_PERMISSION = 50;

	/**
	 * The seek bar update delay in milliseconds
	 */
	private static final int SEEK_DELAY_MSECS = 1000;

	private static boolean setupComplete = true;

	/**
	 * Android activity tree parent reachability tracker
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	/**
	 * The color used to apply a color swatch to the backgrounds of the transport control elements
	 */
	private int toolbarSwatchColor;

	/**
	 * Last text given to setTrackTitle. It is saved in onSaveInstanceState and restored in
	 * onCreate. A stop compares it against the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	/**
	 * The audio player service
	 */
	private AudioService audioService;

	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop. A null value
	 * is what tells onStart to register again.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Whether the cache service is bound
	 */
	private boolean cacheBound;

	/**
	 * The cache service for the player
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Follows the same lifecycle as audioServiceReceiver: it is registered when null in onStart
	 * and set back to null in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * A <code>BroadcastReceiver</code> that receives intent notifications from the playlist manager service
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Local broadcast manager obtained in onCreate. All three receivers register with it, so they
	 * only see broadcasts sent through LocalBroadcastManager inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background task that updates the cache state of the playlist items
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A view used to display information about a track
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, written by fillTrackInfo or the TrackInfoCallback before
	 * DIALOG_TRACK_INFO is shown and read back in onPrepareDialog. They are saved and restored so
	 * the dialog can be refilled after recreation. A null or empty field hides that section's
	 * heading, divider and text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
	 * read in onPrepareDialog. It is cleared when the fetch finishes, fails or is cancelled. It is
	 * saved as a parcelable, so a recreated activity treats the fetch as still under way.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata task: a PlaylistLoadTask, AssetInfoTask or MusicLoadTask. It is kept so
	 * that onDestroy and the progress dialog's cancel handler can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose statistics lookup returned null stats or reported error -1
	 * or -3. hasNewBadHtml compares against it, so that stream opens its info dialog without a new
	 * lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expansion by the PlaylistManager service. It controls
	 * whether onRestart reloads, onStop saves and the refresh menu item stays in the menu.
	 */
	private boolean playlistExpandable;

	/**
	 * Set on a fresh launch that did not come from the notification. The first track is then
	 * played once both the playlist and the service are present, by whichever of
	 * onServiceConnected or refreshPlaylistAdapter sees both first.
	 */
	private boolean autoPlayPending;

	/**
	 * Set while the activity is being retained across a configuration change
	 */
	private boolean retaining;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action, held only while needRefreshAction is true. startProgress and
	 * stopProgress expand and collapse its action view to show that loading is in progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady records a progress request made before the options menu existed, so
	 * onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh item stays
	 * in the menu. Both survive recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is open; its OK and cancel handlers clear it. When it is
	 * restored as true, onCreate passes 0 instead of 24 hours as the playlist's maximum age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioCacheApi cacheClient;

	/**
	 * The optional seek bar
	 */
	private SeekBar seekBar;

	/**
	 * The optional "current time" text view
	 */
	private TextView currentTimeView;

	/**
	 * The text view for displaying the current track title or status message
	 */
	private TextView trackTitleView;

	/**
	 * Transport buttons, looked up lazily by id. They stay null when the inflated controls layout
	 * lacks them, so every use checks for null first.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Index into the app's station list. It is -1 until onCreate replaces it with the default
	 * station id, and it is used for the station-name fallback in share text.
	 */
	int stationIndex = -1;

	/**
	 * The type of sound to set when permission to access the external storage is granted
	 */
	private int permissionRequestCode = -1;

	/**
	 * The number of the item to use when permission to access the external storage is granted
	 */
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single reused Toast, so repeated shuffle or repeat changes replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * The color used to highlight toolbar elements
	 */
	private int accentColor = -536870913;

	/**
	 * The color used to highlight dark themed toolbar elements
	 */
	private int accentDarkColor = -536870913;

	/**
	 * Whether the audio player service is bound
	 */
	private boolean serviceBound = false;

	/**
	 * Whether a bind request has been made for the audio player service
	 */
	private boolean bindRequested = false;

	/**
	 * Each context menu entry and sound action is offered only while its flag is true.
	 * shareAsAction pins share to the toolbar; when it is false, the share item is removed from
	 * the options menu.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareAsAction = false;

	/**
	 * Flipped on each blink tick. The time view is made visible when the flag was true and
	 * invisible when it was false, so it alternates.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created during field initialisation on the main thread. Task callbacks post dialog swaps
	 * through it so they run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The stored rotation value of the device
	 */
	private int lastRotation = -1;

	/**
	 * The number of the item to auto-play when the player finishes loading (-1 = no pending auto-play)
	 */
	private int autoPlayIndex = -1;

	/**
	 * On connect, takes the service from the binder's weak reference, syncs the controls and
	 * resumes blinking if this playlist is paused. It then reconciles playlists: an empty service
	 * queue receives this playlist. If the service already holds the same playlist, its instance
	 * is adopted here and in the adapter, so both share one object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isQueueActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				boolean isCurrentQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter than ||, this is true when the service is stopped, or
				// when it is paused on a different queue. For example, a pause on this same
				// playlist gives false, so the listener's paused track is left alone.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentQueue;
				// autoPlayIndex from the launching intent takes precedence over autoPlayPending,
				// which plays index 0.
				if (autoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayIndex);
					}
					// Both flags are cleared even when playback was refused, so auto-play is
					// attempted only once per launch.
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * A service connection used to bind to the audio cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Once bound, the cache is pointed at its current data file and this screen's cache
			// file is preloaded. A CacheSyncTask then reconciles item states; onStop cancels it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Shoutcastradio_1586953163_eededb8fa7_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Shoutcastradio_1586953163_eededb8fa7.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Blinks the current time text while playback is paused
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// The time view is only looked up inside setCurrentTimeText, so nothing toggles until
			// that method has run at least once.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every SEEK_DELAY_MSECS only while the
	 * service reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
	 * 0:00; any other position is formatted by TimeFormatter.format.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, SEEK_DELAY_MSECS);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, SEEK_DELAY_MSECS);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the activity type and appends a suffix, giving radio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1586953163_eededb8fa7_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentReachability tracker, passing the material key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is starting
	 *
	 * @param savedInstanceState Bundle containing the activity's previous state (this value may be <code>null</code>
	 *                           if the activity has not been run before)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1586953163_eededb8fa7_activity_title);

		// The stub placeholder is replaced by the radio controls layout. With NO_ID, the inflated
		// view keeps the id from its own layout instead of taking one from the stub. A null
		// inflation result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View button = stub.inflate();
			if (button == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already set, and each gets this activity as
		// its click listener, so taps are routed through onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The list uses a vertical LinearLayoutManager, which saveListState and
		// restoreListPosition also use to read and set the scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppDefaults.getDefaultStationId(this);
		}

		boolean fromNotification = false;
		boolean gettingTrackInfo = false;
		// Restores dialog, status and menu state. A non-null saved pendingItem means an info fetch
		// was under way, and, like an open dialog, it makes the playlist load below use 0 instead
		// of the 24 hour maximum age.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// AutoPlayTrack selects a track to start once the service binds; -1 means none was
			// requested.
			autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}

		// auto-play the first track only on a fresh start that did not come from the notification
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When no load or expansion is running, expandable resources are loaded from the saved
		// JSON file and the refresh action is enabled. Otherwise the playlist is built directly
		// from the resource arrays and shown at once. When a manager job is already running, its
		// broadcast will deliver the playlist, so only the flags and, during expansion, the
		// progress indicator are set.
		if (!Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586953163_eededb8fa7_track_types, R.array.Shoutcastradio_1586953163_eededb8fa7_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * DateUtils.HOUR_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Shoutcastradio_1586953163_eededb8fa7/radio_playlist_9";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Shoutcastradio_1586953163_eededb8fa7_track_files,
						R.array.Shoutcastradio_1586953163_eededb8fa7_track_titles,
						R.array.Shoutcastradio_1586953163_eededb8fa7_track_descriptions,
						R.array.Shoutcastradio_1586953163_eededb8fa7_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Expandability is recomputed only on a fresh start; a recreated activity keeps
				// the values restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586953163_eededb8fa7_track_types, R.array.Shoutcastradio_1586953163_eededb8fa7_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColor derive the accent from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any info fetch so its callback does not update dialogs of a finished activity,
		// then drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list scroll position and the playlist state to preferences. retaining is reset
		// here and set again by onRetainCustomNonConfigurationInstance during a configuration
		// change.
		saveListState();
		retaining = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return from the background, an expandable playlist is refreshed from the manager's
		// last recorded status. EXPANDED runs expansion again, SAVED reloads the saved file with a
		// 24 hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Back from the system write-settings screen: if the permission was granted and a
			// sound request is pending, it continues through setAsSound; otherwise the pending
			// kind and index are dropped.
			case REQUEST_WRITE_SYSTEM_SETTINGS_PERMISSION:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingItemIndex != -1) {
						setAsSound(permissionRequestCode, pendingItemIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
	 * {@link #onCreate}.
	 *
	 * @param outState Bundle in which to place the saved state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is open. onPrepareDialog
		// scrolls back to it after the description text has been set.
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Called when the activity is becoming visible to the user
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind call while the first is still pending. onStop
		// clears both flags after unbinding. The START action and the player type extra travel in
		// the bind intent.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start. onStop unbinds it only if the connection has
		// reported that it is bound.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are registered only while their field is null, which onStop restores, so
		// repeated onStart calls do not register twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Syncs the controls immediately, in case the service reference from an earlier binding is
		// still set.
		updatePlaybackUi();
	}

	/**
	 * Called when the activity is no longer visible to the user
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Expandable playlists are handed to the manager for saving, unless it is already saving
		// or expanding.
		if (playlistExpandable && !Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again on return. stopProgress collapses
		// the refresh indicator and clears any deferred progress request.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// A primary color of -1 leaves the controls background unchanged. The accent is applied
		// either way, and -1 makes applyThemeColor derive it from the toolbar theme.
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The info view is inflated fresh and kept in trackInfoView, so onPrepareDialog
				// and onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running fetch, clears pendingItem and removes
				// the dialog, so it is rebuilt the next time it is shown.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, divider and text only when its value is non-empty. An empty title falls
				// back to the track_has_no_title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView itemView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (itemView != null) {
						itemView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (itemView != null) {
							itemView.setText(trackInfoArtist);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (itemView != null) {
							itemView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (itemView != null) {
							itemView.setText(trackInfoAlbum);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (itemView != null) {
							itemView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (itemView != null) {
							itemView.setText(trackInfoYear);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (itemView != null) {
							itemView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (itemView != null) {
							itemView.setText(trackInfoShoutcast);
							itemView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (itemView != null) {
							itemView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (itemView != null) {
							itemView.setText(trackInfoDescription);
							itemView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description has
								// been laid out. trackInfoScrollY holds the restored offset, or 0
								// for a freshly opened dialog.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (itemView != null) {
							itemView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Preparing the spinner is what starts the fetch. Live streams query listener
				// statistics through PlaylistLoadTask unless the URI equals lastBadHtml, in which
				// case the dialog opens with empty stats. Other items read tag metadata from an
				// asset or from a URI.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							pendingItem = item;
							PlaylistLoadTask.TrackLoaderListener listener = new PlaylistLoadTask.TrackLoaderListener() {
								@Override
								public void onStatsLoaded(ListenerStats stats) {
									// Null stats record this stream as bad, so the next request
									// skips the lookup. The dialog is still shown with the item's
									// own data.
									if (stats == null) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, stats);
								}

								// Only error codes -1 and -3 record the URL as bad; any other
								// error leaves it eligible for another lookup.
								@Override
								public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
							};

							PlaylistLoadTask task = new PlaylistLoadTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// Null info gives empty artist, album and year. The playlist title
								// is used whenever the fetched title is null or empty, for example
								// for a file with no title tag.
								String title = info != null ? info.title : "";
								String artist = info != null ? info.artist : "";
								String album = info != null ? info.album : "";
								String year = info != null ? info.year : "";
								trackInfoTask = null;
								pendingItem = null;
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						// Asset paths are prefixed with the playlist folder when one is set; for
						// example, folder audio and uri a.mp3 open audio/a.mp3.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						} else {
							MusicLoadTask task = new MusicLoadTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the spinner is removed
					// through a posted runnable, for the same reason as above.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with the share icon only when shareAsAction is
		// true; otherwise it is removed.
		if (shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is true. A progress request made
		// before the menu existed is replayed now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls to the service's current index only when the service plays this playlist
				// and has a track; otherwise a toast reports that there is no current track.
				if (isQueueActive() && audioService.hasCurrentTrack()) {
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Saves the scroll position, then asks the manager to expand the resources again.
				// Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1586953163_eededb8fa7");
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text and appends a remote item's
				// URI. Otherwise it uses the playlist's current item, and finally the station
				// name. For example, a remote stream with empty now-playing text shares just its
				// URI.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String itemText = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title, so it never appears
					// inside the listening_to text.
					if (itemText != null && itemText.length() > 0 && !itemText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, itemText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppDefaults.getStationName(this, stationIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				// The mode is applied, but handled stays false, so the superclass also receives
				// the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		// Items not handled above fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored; any other tap plays that track and logs a Play event.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953163_eededb8fa7");
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// The group id carries the action and the item id carries the playlist index, which
		// onContextItemSelected reads back. Track info is offered only when the item exists, and
		// the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches on group id, using the item id as the playlist index. Groups 1 to 3 set
		// sounds, first requesting write-settings permission when it is missing. Group 4 shares
		// and 6 opens track info. Groups 11 to 13 download-and-play, queue or cancel a cache
		// download. Groups 14 and 15 play, 16 and 17 pause or stop only the track the service is
		// playing, 18 resets the item's cache count and 19 deletes it from the cache.
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(1, itemIndex);
						} else {
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(2, itemIndex);
						} else {
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSound(3, itemIndex);
						} else {
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						int messageId;
						// Share text comes from buildNowPlayingText, which wraps its result in
						// listening_to. A missing playlist or item shows an error toast instead of
						// sending anything.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppDefaults.getStationName(this, stationIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Downloads the item and then plays it. A PLAY intent for AudioService carries
					// the track index, playlist id, manager prefix, title and a pending load
					// intent for the saved playlist. It is wrapped in a PendingIntent and handed
					// to the cache, directly when bound or through a DOWNLOAD service intent
					// otherwise. Live streams and items that are not downloadable are skipped.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist queue = playlist;
							String title = audioItem.title;

							Intent intent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
							if (queue != null) {
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", queue.id);
							}
							intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", title);
							}

							Intent loadIntent = Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586953163_eededb8fa7_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953163_eededb8fa7");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						// Queues a background download without autoplay, through the bound cache
						// or a DOWNLOAD intent with AUTOPLAY false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(itemIndex);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953163_eededb8fa7");
					break;
				case 16:
					// The pause is sent only when this playlist is the service's queue and the
					// item is its current track; for any other item nothing happens.
					if (audioService != null && playlist != null) {
						boolean skipPlayerControls = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemIndex)) {
								skipPlayerControls = true;
							}
						}
						if (skipPlayerControls) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean skipPlayerControls = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemIndex)) {
								skipPlayerControls = true;
							}
						}
						if (skipPlayerControls) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					boolean needRefresh = false;
					// For the service's current track, playback is stopped first. In both cases
					// the cache count for the item's URI is set to 0 when the cache is bound, and
					// the list is redrawn.
					if (audioService != null && playlist != null) {
						boolean skipPlayerControls = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(itemIndex)) {
								skipPlayerControls = true;
							}
						}
						if (skipPlayerControls) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemCount(playlist.getItemUri(itemIndex), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemCount(playlist.getItemUri(itemIndex), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Deletes through the bound cache, or through a DELETE service intent
							// when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Updates the cache state of the playlist items in the background
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The parent activity
		 */
		Shoutcastradio_1586953163_eededb8fa7 activity;

		/**
		 * Performs the task of updating the per-item cache state
		 *
		 * @param params unused
		 *
		 * @return {@literal true} if any items have an updated cached state
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks every playlist item and reconciles its cache record with the files on disk and
			// the player state. A pinned or downloaded record counts as playable only when
			// NetworkState.isAvailable() is true and its cache file exists. Pinned records that
			// fail lose the flag; downloaded ones are flagged, or reset to NONE.
			boolean changes = false;
			boolean currentPlaylist = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isCacheActive = NetworkState.isAvailable();
				boolean isQueueActive = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, items are compared with
					// AudioItem.empty() instead of the player's current item.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						// Checked before each item, so cancel(true) from onStop ends the loop
						// early; changes already written to the cache stay.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isInPlayerQueue = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(url);
								if (cacheInfo.pinned) {
									boolean playable = isCacheActive;
									if (playable) {
										String cacheName = cacheInfo.fileName;
										if (cacheName != null && cacheName.length() > 0) {
											if (activity.audioCacheService != null) {
												String cachePath = activity.audioCacheService.getItemPath(cacheName);
												File cacheFile = new File(cachePath);
												playable = cacheFile.exists();
											} else {
												playable = false;
											}
										} else {
											playable = false;
										}
									}
									if (!playable) {
										activity.audioCacheService.setItemFlag(url, false);
										changes = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean playable = isCacheActive;
									if (playable) {
										String cacheName = cacheInfo.fileName;
										if (cacheName != null && cacheName.length() > 0) {
											if (activity.audioCacheService != null) {
												String cachePath = activity.audioCacheService.getItemPath(cacheName);
												File cacheFile = new File(cachePath);
												playable = cacheFile.exists();
											} else {
												playable = false;
											}
										} else {
											playable = false;
										}
									}
									if (playable) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}
								CacheItem.CacheState cacheState = cacheInfo.state;
								// Queued items are re-queued only when downloads are allowed.
								// PLAYING or STREAMING marks on anything other than the player's
								// current item become STOPPED.
								if (isQueueActive && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylist || !isInPlayerQueue) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changes = true;
									}
								}
							}
							// The player's current item is marked STREAMING or PLAYING while
							// playing, and PAUSED while paused; a stopped player leaves the mark
							// unchanged.
							if (currentPlaylist && isInPlayerQueue) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changes = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changes = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, and playback states are
					// left untouched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(url);
								if (cacheInfo.pinned) {
									boolean playable = isCacheActive;
									if (playable) {
										String cacheName = cacheInfo.fileName;
										if (cacheName != null && cacheName.length() > 0) {
											if (activity.audioCacheService != null) {
												String cachePath = activity.audioCacheService.getItemPath(cacheName);
												File cacheFile = new File(cachePath);
												playable = cacheFile.exists();
											} else {
												playable = false;
											}
										} else {
											playable = false;
										}
									}
									if (!playable) {
										activity.audioCacheService.setItemFlag(url, false);
										changes = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									boolean playable = isCacheActive;
									if (playable) {
										String cacheName = cacheInfo.fileName;
										if (cacheName != null && cacheName.length() > 0) {
											if (activity.audioCacheService != null) {
												String cachePath = activity.audioCacheService.getItemPath(cacheName);
												File cacheFile = new File(cachePath);
												playable = cacheFile.exists();
											} else {
												playable = false;
											}
										} else {
											playable = false;
										}
									}
									if (playable) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changes = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changes;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Refreshes the list when any item's cache state has changed
		 *
		 * @param result the result of the operation
		 */
		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground decides whether the list is redrawn; a cancelled
			// task never touches the adapter.
			boolean changes = (Boolean) result;
			if (!isCancelled() && changes && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Syncs the player controls with the audio service state
	 */
	private void updatePlaybackUi() {
		// Acts only when the service plays this playlist. The title is taken from the service only
		// while no title view is cached, which is the case after onStop or playTrack clear it. The
		// time shows the position or 0:00, and while playing, progressUpdater starts after one
		// delay.
		if (audioService != null && isQueueActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, SEEK_DELAY_MSECS);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets or clears the player title text
	 *
	 * @param title the player title; pass <code>null</code> or the empty string to clear the title
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text still reaches the saved
		// state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets or clears the current time text
	 *
	 * @param text the elapsed time text; pass <code>null</code> or the empty string to clear the label
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops blinking the current time text and shows it
	 */
	private void stopBlinking() {
		// Stops only when the time view exists, and leaves the view visible whichever blink phase
		// it was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Resets the seek bar and the current time text
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Returns whether the external storage is mounted
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Marks the item current in the playlist. Then, if the adapter has an item at that index and
	 * the service reference is set, it hands the whole playlist to the service and sends a PLAY
	 * intent with the index.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// Clearing the cached title view lets updatePlaybackUi fetch the new now-playing text.
			// When the connection has dropped, the same intent is used to bind again.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns the type label corresponding to the specified type code
	 *
	 * @param soundTypeCode the desired sound type code
	 */
	private String getSoundTypeLabel(int soundTypeCode) {
		int messageCode;
		// Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
		// code throws IllegalArgumentException.
		switch (soundTypeCode) {
			case RingtoneManager.TYPE_RINGTONE:
				messageCode = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageCode = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageCode = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundTypeCode);
		}
		return getString(messageCode);
	}

	private void setItemAsSound(int itemIndex, final int soundTypeCode) {
		// Requires mounted external storage, a playlist and a valid index. Live streams are
		// refused, and a ringtone is refused on devices without telephony. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
		// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundTypeCode)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService()) {
							if (soundTypeCode == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", soundTypeCode);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundTypeCode)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the item as a ringtone, notification or alarm sound once the external storage may be written
	 *
	 * @param soundKind 1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param itemIndex the index of the playlist item
	 */
	private void setAsSound(int soundKind, int itemIndex) {
		// The kind and index are stored first so the permission callbacks can finish the job. The
		// kind also serves as the permission request code, so onRequestPermissionsResult maps 1, 2
		// and 3 back to sound types.
		this.permissionRequestCode = soundKind;
		this.pendingItemIndex = itemIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog asks before the system prompt, and
			// declining or dismissing clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Shoutcastradio_1586953163_eededb8fa7.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundKind);
			return;
		}
		// With permission held, the sound is set at once and the pending values are reset
		// afterwards.
		switch (soundKind) {
			case 1:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returns the available permission to write to system settings
	 */
	private boolean canWriteSettings() {
		boolean canWriteSystemSettings;
		// Before API 23, writing system settings needs no runtime grant, so true is returned; from
		// API 23 on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSystemSettings = Settings.System.canWrite(this);
		} else {
			canWriteSystemSettings = true;
		}
		return canWriteSystemSettings;
	}

	/**
	 * Shows the request dialog to write to system settings
	 *
	 * @param requestCode the requested sound kind
	 * @param itemIndex   the index of the playlist item
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// OK opens the system write-settings screen for this package with
		// REQUEST_WRITE_SYSTEM_SETTINGS_PERMISSION, and onActivityResult then resumes with the
		// stored kind and index. Cancel, back or dismiss clears them.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.cylerio.radio.habibullahapp"));
						startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, cancelListener);
	}

	/**
	 * Shows a confirmation dialog
	 *
	 * @param message         the dialog message
	 * @param onClickListener the button onClick listener implementation
	 * @param cancelListener  the dismiss onCancel listener implementation
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound kinds set by setAsSound, and a grant sets the stored item as
		// that sound. The pending values are cleared after every result, including codes passed to
		// the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Shows the track info dialog for a stream with its listener statistics
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		// Clears the fetch state at once, then posts the dialog swap to the handler so it runs on
		// the main thread.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, listenerStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info fields from the item and the optional listener statistics
	 */
	private void fillTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastInfo;
		// Statistics are used only when they are non-null and not the instance returned by
		// ListenerStats.empty(). A non-empty song title is placed under the station title after
		// two line separators.
		if (stats != null && stats != ListenerStats.empty()) {
			String newLine = System.getProperty("line.separator");

			if (stats.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The stats block has one line each for online or offline status (non-zero status
			// means online), current and unique listeners, peak, max and bitrate.
			shoutcastInfo =
					getString(stats.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners,
									stats.currentListeners,
									stats.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners,
									stats.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners,
									stats.maxListeners) + newLine +
							getString(R.string.metadata_bitrate,
									stats.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared for streams, which hides those sections in the
		// dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void expandPlaylist() {
		// Seeds the manager's static current playlist with this screen's name and modes. It then
		// asks the manager to expand the four resource arrays and save the result to the JSON
		// file. The manager's PLAYLIST_EXPANDED or ERROR broadcast later ends the progress started
		// here.
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Shoutcastradio_1586953163_eededb8fa7/radio_playlist_9";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1586953163_eededb8fa7_track_files);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1586953163_eededb8fa7_track_titles);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1586953163_eededb8fa7_track_descriptions);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1586953163_eededb8fa7_track_types);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586953163_eededb8fa7_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startProgress();
	}

	private void startProgress() {
		boolean showProgress;
		// If the refresh item exists, its action view is expanded now. Otherwise the request is
		// remembered in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		} else {
			// the menu is not ready yet; start the progress once it is created
			showProgress = true;
		}
		startProgressWhenReady = showProgress;
	}

	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// Creates the adapter on first use, with this activity as context, click listener and
		// context menu listener, or swaps the playlist into the existing adapter. The saved scroll
		// position is then restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new TrackListAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_shoutcastradio_1586953163_eededb8fa7));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// With a service present it also consumes pending auto-play, using the same
		// stopped-or-paused-elsewhere rule as onServiceConnected. autoPlayPending is cleared only
		// when an auto-play was attempted.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isCurrentQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentQueue) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				boolean isCurrentQueue = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentQueue) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAppPreferences() {
		// Private preferences file with a fixed name that holds PLAYLIST_MODE and REPEAT_MODE for
		// setShuffleMode, setRepeatMode and getShuffleMode.
		return getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Assigns the shuffle mode (either sequential or shuffle)
	 *
	 * @param shuffleMode the new shuffle mode
	 * @param message     the message to show, or <code>null</code>
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to both this playlist and the service's queue, which may be separate
		// objects. It then persists the enum name so getShuffleMode restores it on the next
		// launch.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist queue;
		if (audioService != null) {
			queue = audioService.getPlaylist();
		} else {
			queue = null;
		}
		if (queue != null) {
			queue.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAppPreferences();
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
	 * Assigns the repeat mode (either none, single, or all)
	 *
	 * @param repeatMode the new repeat mode
	 * @param message    the message to show, or <code>null</code>
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Sets the mode on the service and this playlist, then persists the enum name under
		// REPEAT_MODE; the toast is shown only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAppPreferences();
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

	private void savePlaylist() {
		// The manager reads the playlist from its static current-playlist slot, so that slot is
		// set before the SAVE intent starts.
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.class);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586953163_eededb8fa7_playlist.json");
		Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long expirationInMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts
		// an expansion on NOT_LOADED.
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.class);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586953163_eededb8fa7_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
		startService(intent);
	}

	private void restoreListPosition() {
		// Reads the first visible index written by saveListState from this activity's private
		// preferences, with 0 as the default.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int topVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topVisibleIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible, and that case is stored as 0. The playlist's player state name and current
			// index are recorded as well.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			int topVisibleIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topVisibleIndex);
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
	 * Applies the accent color to the player controls
	 *
	 * @param color the accent color, or -1 to derive it from the toolbar theme
	 */
	private void applyThemeColor(int color) {
		// With -1, the accent becomes the contrast color of the toolbar theme, and it keeps its
		// previous value if no theme resolves. accentDarkColor starts equal to the accent and is
		// replaced by the theme's secondary color when a toolbar theme exists.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context primaryColor = ThemeUtils.getThemedContext(this, themeId);
				int toolbarTextColor = ThemeUtils.getContrastColor(primaryColor);
				accentColor = toolbarTextColor;
			}
		} else {
			accentColor = color;
		}
		accentDarkColor = accentColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context primaryColor = ThemeUtils.getThemedContext(this, themeId);
			accentDarkColor = ThemeUtils.getSecondaryColor(primaryColor, accentColor);
		}
		// The accent tints the play, pause and stop icons and colors the title and time texts.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows either the play or the pause button depending on the playback state
	 *
	 * @param isPlaying <code>true</code> if the player is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// When the service is playing this playlist, the pause button is shown and play is hidden;
		// in every other case play is shown. The two buttons are never visible together.
		boolean showPlayButton = (isPlaying && isQueueActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isQueueActive() {
		// True only when the service's current playlist is the same playlist as this screen's,
		// according to isSamePlaylist. Most control updates and all AudioServiceReceiver handling
		// depend on it.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds the title followed by album, artist and year in parentheses, using only the
		// non-empty parts, and appends the URI for remote items. An empty title falls back to the
		// bare URI. For example, title Song and artist Band give Song (Band). The result is always
		// wrapped in listening_to, even when it is empty.
		String nowPlayingText = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemAlbum = audioItem.album;
				String itemArtist = audioItem.artist;
				String itemYear = audioItem.year;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = itemTitle + " (";
					if (hasAlbum) {
						nowPlayingText += itemAlbum;
						if (hasArtist) {
							nowPlayingText += ", " + itemArtist;
						}
						if (hasYear) {
							nowPlayingText += ", " + itemYear;
						}
					} else if (hasArtist) {
						nowPlayingText += itemArtist;
						if (hasYear) {
							nowPlayingText += ", " + itemYear;
						}
					} else if (hasYear) {
						nowPlayingText += itemYear;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = itemTitle;
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String itemUrl = audioItem.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// A saved PLAYLIST_MODE takes precedence; otherwise the playlist's mode, then the
		// service's, then SEQUENTIAL is used. valueOf throws if the stored name matches no enum
		// constant.
		Playlist.ShuffleMode result = null;
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private boolean hasNewBadHtml(String html) {
		// True for a non-null URI that differs from lastBadHtml; a null URI always gives false.
		return html != null
				&& !html.equals(lastBadHtml);
	}

	private void showToast(String text) {
		// Null or empty text is ignored; otherwise the shared toast is created once and reused.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands the playlist to the audio service, keeping the current track when the service already plays it
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service's queue does not match this playlist
		// but is the same playlist, the current track is carried over. The queue's index is used
		// if its item is the one playing; otherwise the playing item is searched in newPlaylist by
		// item, then by URI. A queue for a different playlist makes the method return without
		// changes.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.matches((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = currentPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied from the service whenever it already had a queue, so
				// the list shows the same state as before the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's current playlist with repeat off and the
		 * saved shuffle mode, sync it to the service and refresh the list. LOADED also saves it
		 * and updates the controls, while EXPANDED ends progress. NOT_LOADED starts an expansion,
		 * an ERROR carrying ERROR_EXPANDING ends progress, and SAVED is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service queue
				// with the old playlist; a service with no queue also counts.
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is set to OFF on every load, whatever REPEAT_MODE was saved.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isQueueActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Shoutcastradio_1586953163_eededb8fa7_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopProgress();
			} else if (!"com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.cylerio.radio.habibullahapp.Shoutcastradio_1586953163_eededb8fa7.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusTypeString = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
				if (statusTypeString != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusTypeString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * A <code>BroadcastReceiver</code> that receives intent notifications from the {@link AudioCacheService}
	 * service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A <code>BroadcastReceiver</code> that receives intent notifications from the {@link AudioService}
	 * service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED
			// updates title, buttons, blinking and progress for each state and redraws the list.
			// POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the
			// title, and ERROR shows its message as the title.
			if (!isQueueActive()) {
				return;
			}
			if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
				intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless the title already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msg = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. While the service is stopped and the title
				// holds something other than no_track, incoming text is replaced with an empty
				// title.
				if (msg != null && msg.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							msg = "";
						}
					}
				} else {
					msg = getString(R.string.no_track);
				}
				setTrackTitle(msg);
			} else if (!"com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)
					&& "com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// playlist; pause and stop go straight to the service. Previous and next go through the
		// service when it plays this playlist; otherwise they only move the playlist's current
		// index and redraw the list.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int itemIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
					playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1586953163_eededb8fa7");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isQueueActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isQueueActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved or current
				// mode, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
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
