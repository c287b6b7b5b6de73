/*
 * Shows one radio station's track list with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. Both services are
 * bound in onStart and unbound in onStop, and the local broadcast receivers follow the same
 * pairing. The playlist is built straight from resource arrays, or, when those arrays can be
 * expanded, it comes from Radio161650_PlaylistManager. That service loads, expands and saves a
 * JSON file and reports back through broadcasts handled by PlaylistManagerReceiver.
 * AudioServiceReceiver keeps the title, elapsed time and buttons in step with the player. An
 * auto-play request from the launch intent is held in autoPlayTrack or autoPlayPending and is
 * consumed by whichever of onServiceConnected or refreshRecycler first has both a playlist and a
 * service.
 */
package com.cylerio.radio.habibullahapp;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that also acts as the track list adapter's item-click and context-menu listener and as
 * the click listener for the play, pause, stop, prev, next, shuffle and repeat views; the playlist
 * field, the audioService reference and the track-info fields are shared by the activity, its
 * service connections, its receivers and its background tasks.
 */
public class Radio161650 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
														  TrackListAdapter.ContextMenuListener {
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	//
	private static final String FILENAME = "Radio161650_playlist.json";

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Members
	//
	private static boolean keepScreenOn = true;
	/**
	 * Static, so every instance of this activity shares one reachability helper; isParentReachable
	 * asks it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Taken from the binder's serviceReference in onServiceConnected, so it can be null even after
	 * binding; most callers check for null first, and onDestroy clears it.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected; context actions that find it null fall back to
	 * starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved and restored across recreation and reset to 0
	 * whenever new track info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Track-info values that onPrepareDialog copies into dialog 2; a null or empty value hides
	 * that row's heading, divider line and text, and all six values are written to and read from
	 * the instance-state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;

	/**
	 * Uri of the last live stream whose statistics could not be fetched; isNewHtml returns false
	 * for it, so asking for that stream's info again skips the network and shows the dialog
	 * without statistics.
	 */
	volatile String lastBadHtml;

	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
	 * parcelable so that a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private Runnable progressUpdater;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private BlinkController blinkController;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when the station's track arrays need expanding through the playlist manager; this
	 * decides whether onRestart and onStop talk to the manager at all.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from the notification; it asks for
	 * track 0 to start once the playlist and service are both available.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi pendingAction;
	private Playlist playlist;
	private PlayerType playerSource;
	private Toast toast;

	/**
	 * -1 until onCreate replaces it with the default station id; used to look up the station name
	 * for share text.
	 */
	int startIndex;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing so that it
	 * survives recreation and can be compared with the no_track placeholder.
	 */
	private String statusText;
	private int playColor, accentColor, toolbarColor;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists.
	 */
	private boolean refreshNeeded;
	private boolean serviceBound;
	/**
	 * Set when a bind to AudioService has been issued but has not connected yet, so that onStart
	 * does not issue a second bind; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested;
	private boolean ringtoneAllowed, notificationAllowed, alarmAllowed;
	private boolean shareAllowed, showShareAction, titleShown;
	private boolean cacheBound;
	boolean showingTrackInfo;
	/**
	 * Remembers a showRefreshAction call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it once the menu is built.
	 */
	private boolean progressWhenReady;
	private int displayRotation;
	/**
	 * pendingRingtoneRequest holds the kind chosen in the context menu (1 ringtone, 2
	 * notification, 3 alarm), which also serves as the permission request code;
	 * pendingRingtoneType holds the playlist position; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneRequest;
	private int pendingRingtoneType;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes priority over
	 * autoPlayPending.
	 */
	private int autoPlayTrack;

	/**
	 * Handler bound to the looper of the thread that constructs the activity; info-task callbacks
	 * post through it to swap dialogs and set fields.
	 */
	private final Handler handler = new Handler();
	//
	// Constructors
	//
	public Radio161650() {
		super();
		// -1 here is the "not chosen yet" marker that onCreate checks before it asks AppDefaults
		// for the default station.
		startIndex = -1;
		pendingRingtoneRequest = -1;
		pendingRingtoneType = -1;
		playerSource = PlayerType.STREAM;
		toast = null;
		playColor = accentColor = 0xdfffffff;
		serviceBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = false;
		showShareAction = false;
		titleShown = false;
		displayRotation = -1;
		autoPlayTrack = -1;

		// On connect, the service reference is stored and the controls are refreshed, and the
		// elapsed-time blink resumes if this playlist is paused. The service is then given this
		// activity's playlist if it has none; if it already holds the same playlist, its instance
		// is adopted so both sides share one current index. Last, any pending auto-play request is
		// consumed.
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				serviceBound = true;

				updatePlaybackUi();

				if (audioService != null) {
					if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// An empty or missing service playlist means nothing else is loaded, so this
					// station's list is handed over with auto-play off.
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else {
						// Adopting the service's own Playlist object, rather than keeping the
						// activity's copy, makes later index moves and state checks see what the
						// player sees; the adapter is switched to the same object.
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();

							if (recyclerAdapter != null) {
								recyclerAdapter.setPlaylist(audioServicePlaylist);
							}
						}
					}
					// playerIdle is true when the player is stopped, or paused on a different
					// playlist; a paused track from this same playlist is therefore left alone
					// rather than restarted, e.g. stopped gives true, paused on this list gives
					// false.
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean playerIdle = audioService.isStopped() || (audioService.isPaused() && isSame == false);

					// autoPlayTrack wins over autoPlayPending; both are cleared whether or not a
					// track was started, so a launch request runs at most once.
					if (autoPlayTrack >= 0) {
						if (playerIdle) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						if (playerIdle) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

		// On connect, the cache service is pointed at its working files and a new CacheSyncTask is
		// started with a back-reference to this activity; onStop cancels that task, and each new
		// connection starts another.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Radio161650_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.radio = Radio161650.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// A lost cache connection drops any queued cache action along with the bound flag.
				pendingAction = null;
			}
		};

		// Toggles the elapsed time view while playback is paused
		blinkController = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (timeCurrentView != null) {
					// Each run shows the view if titleShown was true and hides it otherwise, then
					// flips the flag, so successive runs alternate visible and invisible.
					timeCurrentView.setVisibility(titleShown ? View.VISIBLE : View.INVISIBLE);
					titleShown = !titleShown;
				}
			}
		});

		// Updates the progress once a second for the duration of playback.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						// A position of -1 means the player has no position yet; the bar is still
						// set to that value and the text falls back to "0:00".
						int position = audioService.getPosition();

						if (position != -1) {
							seekBar.setProgress(position);
							setElapsedText(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setElapsedText("0:00");
						}
						// The runnable only reposts itself while the player is playing, so the
						// one-second loop ends on its own after pause or stop; updatePlaybackUi
						// starts it again.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else {
						int position = audioService.getPosition();

						if (position != -1) {
							setElapsedText(TimeFormatter.format(position));
						}
						else {
							setElapsedText("0:00");
						}
						if (audioService.isPlaying()) {
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	//
	// TrackListAdapter listeners
	//
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio161650");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action and its item id carries the playlist position;
		// onContextItemSelected decodes both. Track info (group 6) is only offered when the item
		// exists, and the ringtone entry also needs a telephony-capable device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// AndromoActivity overrides
	//
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio161650_activity_title);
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
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses to open the system
		// write-settings screen; if the permission is now granted, the stored kind and position
		// are replayed, and otherwise they are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(pendingRingtoneRequest, pendingRingtoneType);
				}
			}
			else {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always re-hands this playlist to the service and starts at its current
					// index; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// The intent is built from the service's own action string and class, so it
					// reaches the running service through startService instead of through the
					// binding.
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio161650");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// getPlaylistMode reads the saved preference first, so the toggle is based on the
				// persisted mode rather than only on the in-memory playlist.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// A missing playlist counts as OFF, so the first tap moves to ONE_TRACK; the cycle
				// is OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks an entry
		// that is not tied to a track, and those go to the base class.
		int playlistIndex = item.getItemId();

		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int category = item.getGroupId();

		// Track info
		if (category == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(playlistIndex);
				if (audioItem != null) {
					// The track is parked in pendingTrack before showDialog(3), because
					// onPrepareDialog for that id reads it to start the fetch.
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (category) {
			// For the three sound kinds, the WRITE_SETTINGS check comes first: if it is granted
			// the flow moves on to the storage permission; if not, a dialog leads to the system
			// settings screen, and onActivityResult resumes the flow.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, playlistIndex);
					}
					else {
						requestWriteSettingsPermission(1, playlistIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, playlistIndex);
					}
					else {
						requestWriteSettingsPermission(2, playlistIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, playlistIndex);
					}
					else {
						requestWriteSettingsPermission(3, playlistIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);
							// When the built label is empty, the share text falls back to
							// "listening to" plus the station name for startIndex.
							String shareText = trackLabel.length() == 0
									? getString(R.string.listening_to, AppDefaults.getStationName(this, startIndex))
									: trackLabel;

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				// Download and play when done
				if (playlist != null) {
					AudioItem cacheItemAudioItem = playlist.getItem(playlistIndex);

					if (cacheItemAudioItem != null && cacheItemAudioItem.isDownloadable() && cacheItemAudioItem.type.isLiveStream() == false) {
						// Download-then-play builds a PendingIntent that will later send PLAY for
						// this position, carrying the playlist id, the manager's action prefix,
						// the title and a nested PendingIntent that reloads FILENAME. The two
						// RequestCodes.next() values keep these PendingIntents from matching and
						// replacing each other.
						int requestCode = RequestCodes.next();
						Playlist playlistForIntent = playlist;
						String cacheItemTitle = cacheItemAudioItem.title;
						Intent playIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this,
													   AudioService.class);

						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);

						if (playlistForIntent != null) {
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID",
												playlistForIntent.id);
						}
						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX",
											Radio161650_PlaylistManager.getActionPrefix());
						if (cacheItemTitle != null && cacheItemTitle.isEmpty() == false) {
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", cacheItemTitle);
						}
						Intent playlistLoadIntent = Radio161650_PlaylistManager.createLoadIntent(this, FILENAME);

						playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoPlayIntent != null) {
							// A bound cache service receives the download directly with the
							// auto-play intent; otherwise the same request goes out as a DOWNLOAD
							// intent with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT extras.
							if (audioCacheService != null) {
								audioCacheService.download(cacheItemAudioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
																  getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", cacheItemAudioItem.uri);
								serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio161650");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						// Plain download, without auto-play; live streams and items that are not
						// downloadable are skipped.
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
															  getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio161650");
				break;
			}
			// Pause (16) and stop (17) only act when the chosen row is the current track of the
			// playlist the service holds, so selecting some other row cannot halt the track that
			// is playing.
			case 16: {
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(playlistIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(playlistIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// If the row is the track being played, playback stops first; either way the cache
			// service sets the item's count to 0, and the list redraws only when one of these
			// branches ran.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemCount(playlist.getItemUri(playlistIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemCount(playlist.getItemUri(playlistIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistIndex);

					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null,
															  getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
						else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so that the content view from setContentView() exists
		// before the stub and views are looked up.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio161650_activity_title);
		ViewStub vsControls = ((ViewStub)findViewById(R.id.music_controls));

		if (vsControls != null) {
			// setInflatedId(-1) uses View.NO_ID, so the inflated controls keep the id from their
			// own layout, which onToolbarSwatchReady later finds as R.id.music_controls.
			vsControls.setLayoutResource(R.layout.radio_controls);
			vsControls.setInflatedId(-1);

			View viewControls = vsControls.inflate();

			if (viewControls == null) {
				vsControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton)findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// startIndex keeps any value set before onCreate; only the -1 marker is replaced with the
		// default station.
		if (startIndex == -1) {
			startIndex = AppDefaults.getDefaultStationId(this);
		}

		boolean showDialogs = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pendingTrack means an info fetch was interrupted by recreation;
			// showDialogs then makes the playlist load below pass a max age of 0.
			if (pendingTrack != null) {
				showDialogs = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startIntent = getIntent();

		if (startIntent != null) {
			// The launching intent can request a specific track and mark itself as coming from the
			// notification.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch from somewhere other than the notification asks for auto-play;
		// recreation and notification taps leave the player as it is.
		autoPlayPending = savedInstanceState == null && fromNotification == false;

		// Load playlist
		if (Radio161650_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio161650_track_types, R.array.Radio161650_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile((showingTrackInfo == false && showDialogs == false) ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.name = "Radio161650/radio_playlist_16";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio161650_track_files,
						R.array.Radio161650_track_titles, R.array.Radio161650_track_descriptions,
						R.array.Radio161650_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshRecycler();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio161650_track_types, R.array.Radio161650_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio161650_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		// "window" is the WINDOW_SERVICE name; the current rotation is recorded in
		// displayRotation.
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to derive the control colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Two managed dialogs: 2 shows track details and 3 shows progress while they are fetched.
		// Closing dialog 2 with OK or Cancel clears showingTrackInfo, so a later save does not
		// mark it as open.
		Dialog dialog;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the
				// activity does not restore or reuse it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share becomes a toolbar action only when showShareAction is set; otherwise the item is
		// removed from the menu.
		if (showShareAction) {
			MenuItem shareSettings = menu.findItem(R.id.share);
			if (shareSettings != null) {
				shareSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareSettings != null) {
					shareSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareSettings.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner request made before
		// the menu existed is replayed here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		String messageText;
		String infoText;

		switch (itemId) {
		case R.id.share:
			infoText = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				messageText = audioService.getNowPlayingText();
				if (messageText != null && messageText.length() > 0 && messageText.equals(getString(R.string.no_track)) == false) {
					infoText = getString(R.string.listening_to, messageText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (infoText.length() > 0) {
						infoText += " ";
					}
					infoText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				infoText = buildTrackLabel(playlist.getCurrentItem());
			}
			if (infoText.length() != 0) {
				messageText = infoText;
			}
			else {
				messageText = getString(R.string.listening_to, AppDefaults.getStationName(this, startIndex));
			}
			Intent msgIntent = new Intent(Intent.ACTION_SEND);
			msgIntent.setType("text/plain");
			msgIntent.putExtra(Intent.EXTRA_TEXT, messageText);
			startActivity(msgIntent);
			handled = true;

			break;

		// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// Scrolls the service's current index to the top of the list (offset 0); with no current
		// track from this playlist, a toast is shown instead.
		case R.id.goto_current_track:
			if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
				layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
				handled = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position and player state are saved before expanding, since the playlist is
		// replaced when the EXPANDED broadcast arrives.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio161650");
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			break;
		}

		if (handled == true) {
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String noTitleText;
						// A missing or empty title shows the track_has_no_title string instead of
						// a blank line.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							noTitleText = getString(R.string.track_has_no_title);
						}
						else {
							noTitleText = trackInfoTitle;
						}

						titleView.setText(noTitleText);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					// Each optional section hides its heading, divider line and text together; the
					// description is the last section, so every branch returns here.
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
						return;
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so that it runs after the dialog's content
								// has been laid out; scrolling earlier would clamp to the
								// not-yet-measured height.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							return;
						}
						else {
							return;
						}
					}
				}
				return;
			}
			case 3: {
				final AudioItem track = pendingTrack;
				if (track != null) {
					if (track.type.isLiveStream()) {
						// Only a stream that is not the last one to fail starts a statistics load;
						// a known failure goes straight to the dialog with empty statistics.
						if (isNewHtml(track.uri)) {
							pendingTrack = track;

							PlaylistLoadTask.TrackLoaderListener playlistLoadCallback = new PlaylistLoadTask.TrackLoaderListener() {
								@Override
								public final void onStatsLoaded(ListenerStats listenerStats) {
									// A null result records the uri in lastBadHtml, and a
									// successful one clears it, so only the most recent failing
									// stream is skipped.
									if (listenerStats == null) {
										lastBadHtml = track.uri;
									}
									else {
										lastBadHtml = null;
									}
									showTrackInfo(track, listenerStats);
								}

								@Override
								public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
							};
							PlaylistLoadTask loadPlaylistTask = new PlaylistLoadTask(playlistLoadCallback);

							trackInfoTask = loadPlaylistTask;
							loadPlaylistTask.execute(new String[]{track.uri});
							return;
						}
						showTrackInfo(track, ListenerStats.empty());
						return;
					}
					pendingTrack = track;
					// The callback clears the task state at once, then posts the dialog swap; a
					// null tags result gives empty artist, album and year rows.
					TrackInfoCallback albumLoadCallback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo tags) {
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoArtist = tags != null ? tags.artist : "";
										trackInfoAlbum = tags != null ? tags.album : "";
										trackInfoYear = tags != null ? tags.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (track.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(albumLoadCallback);

						trackInfoTask = assetInfoTask;
						try {
							String assetPath = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is prefixed: folder "music" with uri
							// "a.mp3" opens "music/a.mp3", while a null or empty folder opens
							// "a.mp3".
							String filePath = folder != null && "".equals(folder) == false ? folder + "/" + assetPath : assetPath;

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
							return;
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(track, ListenerStats.empty());
									}
								});
							}
							return;
						}
					}
					MusicLoadTask musicLoadTask = new MusicLoadTask(albumLoadCallback);

					trackInfoTask = musicLoadTask;
					musicLoadTask.execute(new String[]{track.uri});
					return;
				}
				// With no pending track, for example after a restore that had finished fetching,
				// the progress dialog is removed again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			default:
				return;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRingtoneRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio161650_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerSource = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;

			Intent startIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this, AudioService.class);

			startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && Radio161650_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound == true) {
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != 0xffffffff) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Builds the "listening to" text from the title, artist, album, year and url of a track
	private String buildTrackLabel(AudioItem audioItem) {
		String trackText = "";

		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String audioArtist = audioItem.artist;
				String audioAlbum = audioItem.album;
				String audioInfo = audioItem.year;

				boolean isArtistDefined = (audioArtist != null && audioArtist.length() > 0);
				boolean isAlbumDefined = (audioAlbum != null && audioAlbum.length() > 0);
				boolean isYearDefined = (audioInfo != null && audioInfo.length() > 0);

				if (isArtistDefined || isAlbumDefined || isYearDefined) {
					String labelText = audioTitle + " (";
					if (isArtistDefined) {
						labelText += audioArtist;
						if (isAlbumDefined) {
							labelText += ", " + audioAlbum;
						}
						if (isYearDefined) {
							labelText += ", " + audioInfo;
						}
					}
					else if (isAlbumDefined) {
						labelText += audioAlbum;
						if (isYearDefined) {
							labelText += ", " + audioInfo;
						}
					}
					else if (isYearDefined) {
						labelText += audioInfo;
					}
					audioTitle = labelText + ")";
				}
				trackText = audioTitle;
				if (audioItem.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += audioItem.uri;
				}
			}
			else {
				String audioUrl = audioItem.uri;
				if (audioUrl != null && audioUrl.length() > 0) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * The kind and position are stored first, because the permission callbacks only get the
	 * request code. Without storage permission, a rationale dialog or a direct request follows,
	 * with the kind as the request code. With permission, the sound is set at once and the pending
	 * values are cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int position) {
		pendingRingtoneRequest = ringtoneType;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio161650.this,
																   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRingtoneRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingRingtoneType = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this,
												   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												   ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case 1: {
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRingtoneRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load FILENAME with the given age limit; the answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.LOAD", null, this,
								   Radio161650_PlaylistManager.class);

		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant;
	 * dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The task state is cleared at once; the posted runnable then swaps dialog 3 for dialog 2.
	 * Statistics are used only when they are not null and are not, by reference,
	 * ListenerStats.empty(). Example: track "Radio" with song "X" gives the title "Radio", two
	 * line separators, then "X".
	 */
	private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String resultText;

					if (stats != null && stats != ListenerStats.empty()) {
						String sysLine = System.getProperty("line.separator");

						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + sysLine + sysLine + stats.getSongTitle();
						}
						else {
							trackInfoTitle = track.title;
						}

						// Any non-zero status counts as online; the lines that follow list current
						// and unique listeners, peak, maximum and bitrate, each on its own line.
						int statusStringId = stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String metadataList = getString(statusStringId);

						metadataList += sysLine + getString(R.string.metadata_current_listeners, stats.currentListeners,
															stats.uniqueListeners);
						metadataList += sysLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						metadataList += sysLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
						resultText = metadataList + sysLine + getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = track.title;
						resultText = "";
					}

					trackInfoShoutcast = resultText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the service's playlist, which may be the
	 * same object, and is persisted under PLAYLIST_MODE so that getPlaylistMode returns it on
	 * later launches.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode is set through the service's method, copied into the local playlist and
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Pause is shown only when asked for and the service holds this playlist; play and pause
	 * always get opposite visibility.
	 */
	private void updateControls(boolean showPause) {
		showPause = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri never counts as new; any other uri does unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && url.equals(lastBadHtml) == false);
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult checks on return; any other outcome clears the pending kind
	 * and position.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingRingtoneRequest = ringtoneType;
		pendingRingtoneType = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionsIntent.setData(Uri.parse("package:com.cylerio.radio.habibullahapp"));
						startActivityForResult(permissionsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRingtoneRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the visible one instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Colors the playback controls; -1 takes the color from the toolbar theme
	private void applyThemeColor(int textColor) {
		// 0xffffffff equals the -1 passed from onCreate; the contrast color of the toolbar theme
		// is used, and if no theme is found, playColor keeps its previous value.
		if (textColor == 0xffffffff) {
			int resTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			if (resTheme != 0) {
				textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, resTheme));
				playColor = textColor;
			}
		}
		else {
			playColor = textColor;
		}

		// accentColor starts as playColor and is replaced by the theme's secondary color when a
		// toolbar theme exists.
		accentColor = playColor;

		int resTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

		if (resTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resTheme), playColor);
		}
		ImageView progress = ((ImageView)findViewById(R.id.play));

		if (progress != null) {
			progress.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		progress = ((ImageView)findViewById(R.id.pause));
		if (progress != null) {
			progress.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(playColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(playColor);
		}
		progress = (ImageView)findViewById(R.id.stop);
		if (progress != null) {
			progress.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and, for ringtones only, a phone radio. The item passes all of them before
	 * SetRingtoneService receives it together with the folder and type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem enclosure = null;
				if (playlist.isValidIndex(position)) {
					enclosure = playlist.getItem(position);
				}
				if (enclosure != null) {
					if (enclosure.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
													   getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
					}
					else if (hasCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);

						serviceIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", enclosure);
						serviceIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; a null result leaves the text unset without error.
	 */
	private void setElapsedText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist cursor moves first, then the item is fetched through the adapter; with no
	 * adapter item or no service, only the cursor changes. The cached title view is cleared so
	 * that updatePlaybackUi fetches the new title. When unbound, the same intent is used to bind,
	 * and onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter recyclerAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem enclosure = (recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(index) : null);
		if (enclosure != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);

			startService(startIntent);
			trackTitleView = null;
			if (serviceBound == false) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
	}

	/**
	 * The first fully visible row, or 0 when none is (NO_POSITION), is stored as "listIndex" in
	 * the activity's private preferences, together with the playlist's player state name and
	 * current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int savePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savePos == RecyclerView.NO_POSITION) {
				savePos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savePos);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	//
	// Helpers
	//
	private SharedPreferences getAudioPreferences() {
		// Preference file holding the PLAYLIST_MODE and REPEAT_MODE written by setShuffleMode and
		// setRepeatMode.
		return getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String getAnalyticsEventName() {
		// "Radio".toLowerCase() + "_event" evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A saved name wins; Enum.valueOf throws IllegalArgumentException for a name that is not a
	 * ShuffleMode constant. With nothing saved, the mode comes from the playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A builder-made playlist with this station's name and modes is set as the manager's current
	 * playlist, and the manager is asked to expand the resource arrays and save the result to
	 * FILENAME. The refresh action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.EXPAND", null,
										  getApplicationContext(), Radio161650_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.name = "Radio161650/radio_playlist_16";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio161650_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161650_track_files);
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161650_track_titles);
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161650_track_descriptions);
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161650_track_types);
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", FILENAME);
		serviceIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshAction();
	}

	/**
	 * The adapter is created on the first call and only has its playlist swapped afterwards. The
	 * saved scroll position is restored, then any auto-play request is consumed with the same idle
	 * rule as onServiceConnected: stopped, or paused on another playlist.
	 */
	private void refreshRecycler() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio161650));
		}
		else {
			TrackListAdapter numberedAdapter = (TrackListAdapter)recyclerView.getAdapter();

			if (numberedAdapter != null) {
				numberedAdapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && isSame == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending request there is nothing to clear, so the method returns
				// early.
				if (autoPlayPending == false) {
					return;
				}
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && isSame == false)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the "listIndex" written by savePlaylistState; a missing value scrolls to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	// Carries the current track and player state over to a newly loaded playlist
	private void syncPlaylistState(Playlist newPlaylist) {
		// When the service's playlist differs from the activity's, it must be the same playlist as
		// the new one, or nothing is handed over. The index is taken from the service's playlist
		// if it still points at the service's current item; otherwise the current item is looked
		// up in the new list by item and then by uri. The playback state is copied, and the new
		// list goes to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				Playlist.prepare();

				if (audioPlaylist.matches(playlist) == false) {
					if (audioPlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();

					if (index == -1 || AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem audioServiceItem = audioService.getCurrentItem();

						if (audioServiceItem != null) {
							index = newPlaylist.indexOf(audioServiceItem);

							if (index == -1) {
								index = newPlaylist.indexOf(audioServiceItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Expands the refresh item's action view; if the menu item does not exist yet,
	 * progressWhenReady records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * True when the service holds this station's playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * progressWhenReady is cleared even without a menu item, so a deferred request is dropped as
	 * well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only while the service holds this playlist. The title is fetched only when no title
	 * view is cached, which is the case after onStop or playTrack. While playing, the progress
	 * loop is started one second out.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setElapsedText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Below API 23 (M), writing settings needs no runtime grant, so the check returns true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;

		// If API 23 or higher, check if we already have permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}

		return hasPermission;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as having
	 * none.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.action.SAVE", null, this,
									   Radio161650_PlaylistManager.class);
		saveIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", FILENAME);
		Radio161650_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the saved shuffle
	 * mode, sync it to the service and redraw. LOADED also saves it and restarts the blink when
	 * paused, while EXPANDED hides the refresh action. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the old one, so the new list is handed over only in those
				// cases.
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null ||
																	 audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist newPlaylist = Radio161650_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist == null) {
					return;
				}
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = mode;
				syncPlaylistState(playlist);
				refreshRecycler();
				savePlaylist();

				if (playlistMatches == true) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updatePlaybackUi();

				if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = (audioService != null && (audioService.getPlaylist() == null ||
																	 audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist newPlaylist = Radio161650_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncPlaylistState(playlist);
					refreshRecycler();

					if (playlistMatches == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.cylerio.radio.habibullahapp.Radio161650.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
				// handling, to stop the refresh action.
				String error = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");

				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates the
	 * buttons, blink, seek bar and title, and then redraws the rows; the other actions set the
	 * elapsed time, the title or an error message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean matchedPlaylist = isPlayingThisPlaylist();

			if (matchedPlaylist == false) {
				return;
			}
			if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
				intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
				// name, so the sender must always include it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						updateControls(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop, the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updateControls(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blink of the elapsed-time view.
					case Paused: {
						updateControls(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setElapsedText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");

				// Empty now-playing text becomes the no_track placeholder; text that arrives while
				// stopped, when the title is not already the placeholder, blanks it instead.
				if (playingText == null || playingText.length() == 0) {
					playingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						 statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
					playingText = "";
				}
				setTrackTitle(playingText);
			}
			else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Back-reference to the activity; it must be set before execute, as cacheConnection does.
		 */
		Radio161650 radio;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (radio.playlist == null || radio.audioCacheService == null) {
				if (radio.playlist != null) {
					AudioCacheService audioCacheService = radio.audioCacheService;
				}
			}
			else {
				// canCacheItem is part of every validity test below, so with no network, pinned
				// entries are unflagged and DOWNLOADED entries are reset.
				boolean canCacheItem = NetworkState.isAvailable();
				boolean isWifi = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					boolean isPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem currentAudioItem =
							(isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

					for (int n = 0, size = radio.playlist.size(); n < size && isCancelled() == false; n++) {
						AudioItem audioItem = radio.playlist.getItem(n);

						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);

							if (radio.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(key);
								boolean valid;

								if (cacheItem.pinned) {
									valid =
											(canCacheItem && radio.audioCacheService != null &&
											 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											 new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists());

									if (valid == false) {
										radio.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										valid =
												(canCacheItem && radio.audioCacheService != null &&
												 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
												 (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
										if (valid == true) {
											radio.audioCacheService.setItemFlag(key, true);
										}
										else {
											radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;

								if (isWifi && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
										radio.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										 (isPlaylist == false || isCurrentItem == false)) {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Playback-state marking only applies when the service holds this
							// playlist; otherwise the loop moves on after the cache checks.
							if (isPlaylist == false) {
								continue;
							}
							if (isCurrentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									}
									else {
										radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
					return Boolean.valueOf(changed);
				}
				// Without the player service, only the file checks run; a valid pinned entry or an
				// entry in any state other than DOWNLOADED is skipped without counting as a
				// change.
				for (int n = 0, size = radio.playlist.size();
					 n < size && isCancelled() == false; n++) {
					AudioItem audioItem = radio.playlist.getItem(n);

					if (audioItem != null) {
						String key = audioItem.uri;

						if (radio.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(key);
							boolean valid;

							if (cacheItem.pinned) {
								valid =
										(canCacheItem && radio.audioCacheService != null &&
										 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										 new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists());

								if (valid == false) {
									radio.audioCacheService.setItemFlag(key, false);
								}
								else {
									continue;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									valid =
											(canCacheItem && radio.audioCacheService != null &&
											 cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
											 (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
									if (valid == true) {
										radio.audioCacheService.setItemFlag(key, true);
									}
									else {
										radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
							}
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (isCancelled() == false) {
				if (changed.booleanValue() == true && radio.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = radio.recyclerView.getAdapter();

					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
