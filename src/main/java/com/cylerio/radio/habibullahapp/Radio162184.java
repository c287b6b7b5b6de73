/*
 * Runs a single radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and drives playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * keeps per-track cache records. In onCreate the playlist is either built straight from four
 * string-array resources or, when it is expandable, requested from Radio162184_PlaylistManager,
 * whose LOADED and EXPANDED broadcasts later install the result through syncServicePlaylist and
 * setupRecyclerAdapter. onStart binds both services and registers three local receivers, and
 * onStop undoes each of them, so service references and receivers are live only between the two.
 * Setting a track as ringtone, notification or alarm sound goes through a write-settings and
 * storage permission chain whose pending request code and track index wait in fields until a
 * result callback resumes or clears them.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for TrackListAdapter rows, so every user action ends up in one of onClick,
 * onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Radio162184 extends AndromoActivity implements View.OnClickListener,
	TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one resolver; only isParentReachable
	 * consults it, passing the fixed key "material".
	 */
	private static AndromoActivity.ParentReachability parentResolver =
		new AndromoActivity.ParentReachability();

	/**
	 * -1 means no station id has been resolved yet; onCreate fills it from
	 * AppDefaults.getDefaultStationId, and both share paths pass it to AppDefaults.getStationName
	 * to build the fallback "listening to" text.
	 */
	int appNameId = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Lower-cases the fixed type and appends a suffix, so the result is always "radio_event".
	 */
	private static String getEventName()
	{
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio162184_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Empty override that does not call the superclass, so leaving the screen with the Home key
	 * triggers no extra work here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * True when the track resources hold entries that Playlist.isExpandable reports as expandable;
	 * it selects loading or expanding through the playlist manager instead of a direct build,
	 * makes onStop save the playlist and makes onRestart reload it, and it survives recreation
	 * through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh creation that did not come from a notification; whichever of
	 * onServiceConnected or setupRecyclerAdapter first runs with both a playlist and a service
	 * plays track 0 if the player is idle and clears the flag, so the attempt happens at most
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over its non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh indicator was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it through startRefreshProgress, and it is saved across
	 * recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable and is saved across recreation.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	private AudioCacheApi audioAdapter;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the same toast rather
	 * than creating another one.
	 */
	private Toast toast = null;

	/**
	 * Both colors are recomputed by applyThemeColor, which onCreate calls, before they tint any
	 * control.
	 */
	private int primaryColor = -536870913;
	private int toolbarColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * Hold the ringtone request while a permission or settings screen is open; -1 means nothing
	 * pending, and every completion, cancel and refusal path sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored across recreation and compared
	 * with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
	 * and onStart use it to decide whether a bind is still needed.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called so a second onStart does not bind again while the first
	 * connection is still pending; onStop clears it after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags gate both the context-menu entries and their handlers; nothing here sets
	 * them true, so those entries and actions stay off unless they change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * When true the share action is pinned to the toolbar with its icon; otherwise
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareMenuVisible = false;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private boolean titleBlinkOn = false;
	/**
	 * Each tick of the controller flips the time view between visible and invisible; it is started
	 * whenever playback is paused and stopped on Preparing, Playing and Stopped, where the time
	 * view is forced visible again.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		});

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Captured once in onCreate from the default display; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent; it
	 * takes priority over autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the "listening to" text for an item: a titled item becomes title plus a parenthesised
	 * list of the album, artist and year that are non-empty, followed by the URI for remote items;
	 * an untitled item uses only its URI. Example: title "Song", album "A", no artist, year "1999"
	 * gives "Song (A, 1999)". A null item, or an untitled item without URI, yields the string with
	 * an empty value.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			String strTitle = audioItem.title;

			if ((strTitle != null) && (strTitle.length() > 0))
			{
				String strAlbum = audioItem.album;
				String strArtist = audioItem.artist;
				String strYear = audioItem.year;

				boolean albumValid = ((strAlbum != null) && (strAlbum.length() > 0));
				boolean artistValid = ((strArtist != null) && (strArtist.length() > 0));
				boolean yearValid = ((strYear != null) && (strYear.length() > 0));

				// The brackets are added only when at least one of the three fields has text, so a
				// bare title stays unchanged.
				if (albumValid || artistValid || yearValid)
				{
					strTitle += " (";

					if (albumValid)
					{
						strTitle += strAlbum;

						if (artistValid)
							strTitle += ", " + strArtist;

						if (yearValid)
							strTitle += ", " + strYear;
					}
					else if (artistValid)
					{
						strTitle += strArtist;
						
						if (yearValid)
							strTitle += ", " + strYear;
					}
					else if (yearValid)
					{
						strTitle += strYear;
					}

					strTitle += ")";
				}

				// Remote items get their URI appended after a space, so shared text carries a link
				// to the stream.
				if (audioItem.isRemote())
				{
					if (strTitle.length() > 0)
						strTitle += " ";

					strTitle += audioItem.uri;
				}

				nowPlaying = strTitle;
			}
			else
			{
				// Without a title the URI is used as the whole label, and no metadata is appended.
				String fileName = audioItem.uri;

				if ((fileName != null) && (fileName.length() > 0))
					nowPlaying = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Connection to the playback service; once connected it reconciles this screen's playlist with
	 * the one the service already holds and then performs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder keeps a reference to the service; get may return null, which every
				// later use checks.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;

				// Refreshed immediately so the title, time and buttons reflect whatever the
				// service is already doing.
				updateNowPlaying();

				// if paused, blink the time to indicate that playback is on hold
				if ((audioService != null) && isPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}

				// if a playlist has already been loaded, compare it with the one in the service
				// before handing it over
				if ((playlist != null) && (audioService != null))
				{
					Playlist tempList = audioService.getPlaylist();

					// A service with no playlist or an empty one simply adopts this screen's list
					// with autoplay off.
					if ((tempList == null) || (tempList.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else
					{
						// When the service already holds the same playlist, its instance replaces
						// the local one so both share the current index and player state, and the
						// adapter is pointed at it.
						if (playlist.isSamePlaylist(tempList))
						{
							// copy temp list to playlist
							playlist = tempList;

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// notify adapter of changes in playlist
							TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

							if (adapter != null)
								adapter.setPlaylist(tempList);
						}
					}

					// Autoplay starts only if the service is stopped, or paused on a different playlist.
					boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
					// Autoplay may replace playback only when the service is stopped, or is paused
					// on a different playlist; example: paused on this same playlist gives false,
					// so the paused track is left alone.
					boolean playerIdle = audioService.isStopped() || ((audioService.isPaused()) && !playlistsCompatible);

					// if flagged to autoplay a specific track, do that now
					if (autoPlayTrack >= 0)
					{
						if (playerIdle)
						{
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} // end playing specific track when service is connected
					else if (autoPlayPending)
					{
						if (playerIdle)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			} // end onServiceConnected

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; the service reference itself is kept until onDestroy.
				serviceBound = false;
			} // end onServiceDisconnected
		};

	/**
	 * Connection to the cache service; once bound it selects the cache file, preloads this
	 * screen's cache data, and only then starts a CacheSyncTask so the task sees the loaded
	 * records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;

				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preload("Radio162184_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				// The task reads playlist and services through this reference, so it must be set
				// before execute.
				cacheSyncTask.radio = Radio162184.this;
				cacheSyncTask.execute();
			} // end onServiceConnected

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				// Cleared together with the flag so nothing uses a cache adapter from the lost
				// connection.
				audioAdapter = null;
			} // end onServiceDisconnected
		};

	/**
	 * Updates seek bar and time text from the service position and reposts itself every 1000 ms
	 * while the service reports playing, so the loop ends by itself on pause or stop; a position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						final int currPositionMillis = audioService.getPosition();

						if (currPositionMillis != -1)
						{
							seekBar.setProgress(currPositionMillis);
							setTimeText(TimeFormatter.format(currPositionMillis));
						}
						else
						{
							seekBar.setProgress(currPositionMillis);
							setTimeText("0:00");
						}

						// Reposting from the view that is present keeps the loop running through
						// that view's message queue.
						if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
					} // end seek bar not null
					else
					{
						final int currPositionMillis = audioService.getPosition();

						if (currPositionMillis != -1)
							setTimeText(TimeFormatter.format(currPositionMillis));
						else
							setTimeText("0:00");

						// schedule ourselves to run again in a second if still in playing state
						if (audioService.isPlaying())
							timeCurrentView.postDelayed(progressUpdater, 1000);					
					}
				} // end audio service not null
			} // end run
		}; // end progressUpdater
	
	/**
	 * Remembers the request, then either asks for WRITE_EXTERNAL_STORAGE (after an explanatory
	 * dialog when the system suggests a rationale) or, when already granted, starts the ringtone
	 * job at once; the system answers a request in onRequestPermissionsResult with the same code
	 * 1, 2 or 3.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{		
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) 
					!= PackageManager.PERMISSION_GRANTED) 
		{
			// check for rationale - if can be shown, do so
			// otherwise go ahead and request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// launch dialog to request storage permission
								ActivityCompat.requestPermissions(Radio162184.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						} // end switch on button clicked
					} // end onClick
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                requestCode);
			}
		} // end permission check
		else
		{
			// permission already granted - set ringtone
			switch (requestCode)
			{
				case 1:
					startSetRingtone(trackIndex, 1);
					break;
				case 2:
					startSetRingtone(trackIndex, 2);
					break;
				case 3:
					startSetRingtone(trackIndex, 4);
					break;
				default:
					break;
			} // end switch on permission request code
			
			// reset pending ringtone settings
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} // end permission check
	} // end ensureStoragePermission
	
	/**
	 * Stores the pending request, then asks for confirmation and opens the system write-settings
	 * screen for this package with result code 50; onActivityResult checks the permission again
	 * for that code and continues into ensureStoragePermission.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int trackIndex) 
	{
		// set pending ringtone fields
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// launch dialog to request write settings permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// launch write settings UI
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				} // end switch on button clicked
			} // end onClick
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}});
	} // end ensureWriteSettingsPermission
	
    /**
     * Before Android M apps need no runtime grant to change system settings, so the check only
     * applies from M onward.
     */
    private boolean canWriteSettings()
    {
    	boolean canWriteSettings = true;
    	
		// check to see if the user has allowed us to write settings	
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this)) 
				canWriteSettings = false;
		}
		
		return canWriteSettings;
    } // end canWriteSettings
    
    /**
     * A missing telephony service counts as cellular; otherwise any phone type other than none
     * does.
     */
    private boolean isCellularDevice()
    {
    	TelephonyManager telephonyManager =
    		(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	
    	return (telephonyManager == null)
    			|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // end isCellularDevice
    
    private static boolean isExternalStorageMounted()
    {
 		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
     } // end isExternalStorageMounted

	/**
	 * The playlist travels to the manager through its static setter rather than the intent, so the
	 * setter must run before startService; the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		// create the intent to save the playlist
		final Intent intent = 
			new Intent("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.action.SAVE",
					null, Radio162184.this, 
					Radio162184_PlaylistManager.class);
				
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Radio162184_playlist.json");
		
		// set static pointer to playlist in playlist manager before starting it
		Radio162184_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);		
	} // end savePlaylist
	
	/**
	 * The manager receives the file name and a maximum age; onCreate passes 86400000 ms (one day)
	 * normally and 0 while track info is showing or requested, and onRestart always passes one
	 * day.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// create the intent to load the playlist
		final Intent intent = 
			new Intent("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.action.LOAD",
					null, Radio162184.this, 
					Radio162184_PlaylistManager.class);
				
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Radio162184_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	} // end loadPlaylist

	/**
	 * Hands the manager an empty playlist carrying this screen's name, shuffle mode, repeat off
	 * and owner class, plus the four track resource arrays, and asks it to save after expanding;
	 * the refresh indicator starts here and PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		// create the intent to expand the playlist
		final Intent intent = 
			new Intent("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.action.EXPAND",
					null, getApplicationContext(), 
					Radio162184_PlaylistManager.class);
			
		// create a playlist from the config file and send it to the service 
		// with the parameters for expanding the playlist
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio162184.this);
		builder.name = "Radio162184/radio_playlist_15";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// Stores the concrete activity class name so the playlist records which screen owns it.
		builder.ownerClassName = getClass().getName();

		// set static pointer to playlist in playlist manager before starting it
		Radio162184_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio162184_track_files);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio162184_track_titles);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio162184_track_descriptions);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio162184_track_types);
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
				"Radio162184_playlist.json");
		intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshProgress();
	} // end expandPlaylist
	
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position, then runs the same autoplay decision as onServiceConnected, so whichever of
	 * playlist or service arrives second triggers the pending playback.
	 */
	private void setupRecyclerAdapter()
	{
		final RecyclerView builtInList = recyclerView;
		
		if (builtInList != null)
		{
            if (builtInList.getAdapter() == null)
            {
				RecyclerView.Adapter adapter =
					new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162184);

                builtInList.setAdapter(adapter);
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) builtInList.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

			// Scroll is restored after the adapter has items so the saved index points at a real
			// row.
			restoreListScroll();
			
			if ((playlist != null) && (audioService != null))
			{
				// if flagged to autoplay a specific track, do that now
				if (autoPlayTrack >= 0)
				{
					boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());
					
					if (audioService.isStopped()
					||  ((audioService.isPaused()) && !playlistsCompatible))
					{
						playTrack(autoPlayTrack);
					}
	
					autoPlayTrack = -1;
					autoPlayPending = false;
				} // end playing specific track when playlist is updated
				else if (autoPlayPending)
				{					
					boolean playlistsCompatible = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped()
					||  ((audioService.isPaused()) && !playlistsCompatible))
					{
						playTrack(0);
					}
					
					autoPlayPending = false;
				}
			}
		} // end recycler view checks
	} // end setupRecyclerAdapter
	
	/**
	 * Clears the pending task and item first, so late callbacks see nothing in flight, then on the
	 * main thread swaps the progress dialog for the track info dialog, filling the fields
	 * onPrepareDialog reads.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// look out for zombie events to come back saying the track info is available
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable() {
						 @Override
						 public final void run()
						 {
							// get rid of the previous progress dialog
							removeDialog(3);
							
							// set values for the current item on the track info dialog
							String shoutcastInfo = "";
							
							// The shared empty stats instance is compared by identity and means no
							// listener data, in which case only the item title is shown.
							if ((stats != null) && (stats != ListenerStats.empty()))
							{
								String lineSeparator = System.getProperty("line.separator");
								String title = item.title;
								
								// Example: item title "Station" and song title "Tune" give
								// "Station", two line separators, then "Tune".
								if (stats.getSongTitle().length() > 0)
									title += lineSeparator + lineSeparator + stats.getSongTitle();
								
								trackInfoTitle = title;
								// A non-zero status selects the online text; the remaining lines
								// list current and unique listeners, peak, maximum and bitrate,
								// one per line.
								shoutcastInfo = getString(stats.status 
														  	  != 0 ? R.string.metadata_status_online
															   	   : R.string.metadata_status_offline)
										+ lineSeparator
										+ getString(R.string.metadata_current_listeners,
													stats.currentListeners, stats.uniqueListeners)
										+ lineSeparator
										+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
										+ lineSeparator
										+ getString(R.string.metadata_max_listeners, stats.maxListeners)
										+ lineSeparator
										+ getString(R.string.metadata_bitrate, stats.bitrate);
							}
							else
							{
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast = shoutcastInfo;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							
							showDialog(2);
							
							hasChangedHtml(item.uri);
						 }
				}); // end post runnable for main thread
		} // end main thread handler check
	} // end showTrackInfo

	
	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * cancelling with Back goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			final DialogInterface.OnClickListener clickHandler,
			final DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog
			.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
	} // end showConfirmDialog

	
	/**
	 * Exactly one of play and pause is visible: pause appears only when the caller says playback
	 * is running and the service holds this screen's playlist, otherwise play. Both buttons are
	 * looked up lazily in case onCreate ran before they existed.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// show the pause button only if this playlist is playing
		boolean playlistPlaying = playing && isPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (playlistPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playlistPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	} // end updatePlayPauseButtons

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio162184_activity_title);
		
		// initialize resources for optional music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
        	viewStub.setLayoutResource(R.layout.radio_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	
        	View view = viewStub.inflate();
        	
            // If inflation yields no view the stub is hidden so it takes no space.
            if (view == null)
            	// optional controls were not added to layout
            	viewStub.setVisibility(View.GONE);
        }
        
		// The buttons are looked up only after the stub is inflated, because they live in the
		// inflated controls.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Row changes never resize the list, so the RecyclerView can skip relayout when items
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppDefaults.getDefaultStationId(this);
		
		// restore the track info if showing and/or html value for current track
		boolean trackInfoRequested;
		
		// Restores the track info dialog state and the saved refresh and expandability flags that
		// a recreated activity would otherwise lose.
		if (savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// An unfinished track info fetch counts as requested, which makes the playlist load
			// ask for a maximum age of 0.
			if (gettingTrackInfoItem != null)
				trackInfoRequested = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// Restoring the title here shows the last status text before the service has
			// reconnected.
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		boolean fromNotification;
		Intent invokingIntent = getIntent();

		if (invokingIntent != null)
		{
			autoPlayTrack = invokingIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = invokingIntent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// Autoplay is armed only on the first creation and never when opened from a notification,
		// so recreation or returning from the player notification never restarts playback.
		autoPlayPending = ((savedInstanceState == null) && (! fromNotification));
		
		// When the manager is not already busy, the playlist is either requested from storage
		// (expandable) or built synchronously; otherwise the running job will broadcast its result
		// and only the flags and indicator are restored.
		if (!Radio162184_PlaylistManager.isLoadingOrExpanding(this))
		{
			// set this flag to expand the playlist if necessary
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Radio162184_track_types, R.array.Radio162184_track_files);
			
			// if the playlist can be expanded, load it from persistent storage
			// otherwise build it from the resources
			if (playlistExpandable)
			{
				// flag to display refresh button
				needRefresh = true;

				// A normal start accepts a saved playlist up to one day old; 0 is sent when track
				// info is showing or requested.
				loadPlaylist((! showingTrackInfo && ! trackInfoRequested) ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built directly from the four resource arrays, so the
				// adapter can be set up right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio162184/radio_playlist_15";
				
				Playlist.PlaylistBuilder contentsBuilder =
					builder.fromResources(this, 
							R.array.Radio162184_track_files,
							R.array.Radio162184_track_titles,
							R.array.Radio162184_track_descriptions,
							R.array.Radio162184_track_types);
				contentsBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				contentsBuilder.shuffleMode = getPlaybackMode();
				contentsBuilder.repeatMode = Playlist.RepeatMode.OFF;
				contentsBuilder.ownerClassName = getClass().getName();
				
				playlist = contentsBuilder.build();
				
				setupRecyclerAdapter();
			}
		}
		else
		{
			// Only a fresh creation recomputes the flags; after recreation the saved values are
			// already in place.
			if (savedInstanceState == null)
				needRefresh =  
					playlistExpandable = 
						Playlist.isExpandable(this, R.array.Radio162184_track_types, R.array.Radio162184_track_files);
			
			// Resumes the refresh indicator when an expansion started earlier is still running.
			if (Radio162184_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// set activity to respond to volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load banner ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// initialize screen orientation fields
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The default display can be null, in which case displayRotation stays -1.
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColor to derive the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause()
	{
		// The first visible row and player state are written on every pause, so restoreListScroll
		// has a position on the next setup.
		super.onPause();
		
		saveListState();
		retainingInstance = false;
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion, SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio162184_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		} // end expandable playlist check
	} // end onRestart
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// load banner ad again after a delayed ad load
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Scrolls to the stored "listIndex", defaulting to row 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			int firstPosition = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstPosition);
		}
	} // end restoreListScroll
	
	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
	 * state name and current index when a playlist exists; commit writes synchronously before the
	 * activity goes away.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
	
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
	
				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);
					
					if (playlist != null)
					{
						// save player state and current track
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			} // end preferences fetched
		} // end layout manager check
	} // end saveListState
	
	/**
	 * @see android.app.Activity#onSaveInstanceState(Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// save the track info if showing and/or html value for current track
		if (gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollingView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollingView != null)
			{
				trackInfoScrollY = scrollingView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Binds to the audio service unless bound or already binding, binds the cache service,
		// registers the three local receivers, and refreshes the now-playing area.
		playerMode = PodcastPreferences.getPlayerType(this);

		// bind to the audio service unless already bound or binding
		if ((! serviceBound) && (! bindRequested))
		{
			bindRequested = true;

			Intent intent = 
				new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, 
									   Radio162184.this, AudioService.class);
			// The start intent carries the player type the service should use for this screen.
			intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
			
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		
		// register receivers
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = 
		    	new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
			
			audioFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = 
		    	new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
			
			ringtoneFilter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = 
		    	new IntentFilter("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			playlistFilter.addAction("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		
		updateNowPlaying();		
	} // end onStart

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds, unregisters, drops cached views and stops the refresh
		// indicator.
		super.onStop();

		if (playlistExpandable && (! Radio162184_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			// bindRequested is reset together with serviceBound so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// detach the rest of the components from the context
		trackTitleView = null;
		seekBar = null;
		
		// stop the refresh indicator
		stopRefreshProgress();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// clear the references
		if (trackInfoTask != null) 
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;

		// detach the service from the activity
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 is the write-settings screen opened by ensureWriteSettingsPermission.
		switch (requestCode)
		{
			case 50:
				// retry pending operation if user gave us permission
				if (canWriteSettings())
				{
					// The ringtone request resumes only if both pending values survived; a refused
					// setting clears them instead.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
						ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				
				break;	
			default:
				break;
		} // end switch on request code
		
		super.onActivityResult(requestCode, resultCode, intent);
	} // end onActivityResult

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 start ringtone types 1, 2 and 4 when the first result is granted;
		// pending values are cleared afterwards in every case, granted or not.
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingTrackIndex, 1);
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingTrackIndex, 2);
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtone(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		} // end switch on request code
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	} // end onRequestPermissionsResult

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info alert and dialog 3 the indeterminate progress shown while
		// details are fetched; other ids go to the superclass.
		Dialog dialog;

		switch (id)
		{
			case 2:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = 
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = 
					new android.support.v7.app.AlertDialog.Builder(this)
									.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(DialogInterface dialog, int which)
										 {
											// Clearing the flag on OK or cancel stops the dialog
											// from being reopened after recreation.
											showingTrackInfo = false;
										 }})
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialog)
										{
											showingTrackInfo = false;
										}})
										.create();

				break;
			case 3:
				ProgressDialog progressDialog_gettingTrackInfo = new ProgressDialog(this);
				dialog = progressDialog_gettingTrackInfo;
				progressDialog_gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				progressDialog_gettingTrackInfo.setIndeterminate(true);
				progressDialog_gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and clears its item, so
						// no late result opens the info dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
                break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	} // end onCreateDialog

	/**
	 * @see android.app.Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	    // For dialog 2 each metadata section is shown only when its value has text, hiding
	    // heading, divider and text together; for dialog 3 preparing the dialog starts the fetch
	    // for gettingTrackInfoItem.
	    super.onPrepareDialog(id, dialog);
	    
	    switch (id)
	    {
	    	case 2:
				if (showingTrackInfo && (trackInfoView != null))
				{	
					TextView metadataLine = (TextView) trackInfoView.findViewById(R.id.title_text);
					
					if (metadataLine != null)
						metadataLine.setText(((trackInfoTitle != null) 
								&& (trackInfoTitle.length() > 0)) ? 
										trackInfoTitle : getString(R.string.track_has_no_title));
						
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
						
					metadataLine = (TextView) trackInfoView.findViewById(R.id.artist_text);
						
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						
						if (metadataLine != null)
						{
							metadataLine.setText(trackInfoArtist);
							metadataLine.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
					}
						
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);

					metadataLine = (TextView) trackInfoView.findViewById(R.id.album_text);
						
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (metadataLine != null)
						{
							metadataLine.setText(trackInfoAlbum);
							metadataLine.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
					}
						
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);

					metadataLine = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (metadataLine != null)
						{
							metadataLine.setText(trackInfoYear);
							metadataLine.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
					}
						
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

					metadataLine = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (metadataLine != null)
						{
							metadataLine.setText(trackInfoShoutcast);
							metadataLine.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					
					metadataLine = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (metadataLine != null)
						{
							metadataLine.setText(trackInfoDescription);
							metadataLine.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the description has been laid
							// out and the view has its full height.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							// restore the stored scroll position
							if (scrollView != null)
								scrollView.post(new Runnable() {
										@Override
										public final void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
									});
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						
						if (metadataLine != null)
							metadataLine.setVisibility(View.GONE);
					}
				} // end showing track info
				break;
			case 3:
				// Live streams fetch listener statistics unless their URI last failed; assets read
				// their metadata from an asset file descriptor; everything else is read through
				// MusicLoadTask by URI.
				final AudioItem item = gettingTrackInfoItem;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (hasChangedHtml(item.uri))
						{
							gettingTrackInfoItem = item;
							
							PlaylistLoadTask.TrackLoaderListener callback = 
							  new PlaylistLoadTask.TrackLoaderListener() {
							     @Override
							     public void onStatsLoaded(ListenerStats stats) 
							     {
							    	 showTrackInfo(item, stats);
							     }
							     // Error codes -3 and -1 record the URL as the last failure, so
							     // hasChangedHtml turns false for it and later requests show the
							     // item without statistics.
							     public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
							};
							
							PlaylistLoadTask streamStatsTask = new PlaylistLoadTask(callback);
							trackInfoTask = streamStatsTask;
							streamStatsTask.execute(item.uri);
						}
						else
						{
							// Skipping the fetch still shows the dialog, with only the item title
							// and description.
							showTrackInfo(item, ListenerStats.empty());
						}						
					}
					else
					{
						gettingTrackInfoItem = item;
						
						TrackInfoCallback callback = 
								new TrackInfoCallback() {
								     @Override
								     public void onTrackInfo(final TrackInfo info) 
								     {
										// The result is applied on the main thread; a null info
										// leaves artist, album and year empty, which hides those
										// sections.
										if (handler != null)
										{
											handler.post(new Runnable() {
												@Override
												public final void run() {
													trackInfoTitle = item.title;
													trackInfoArtist = info != null ? info.artist : "";
													trackInfoAlbum = info != null ? info.album : "";
													trackInfoYear = info != null ? info.year : "";
													trackInfoShoutcast = "";
													trackInfoDescription = item.description;
													trackInfoScrollY = 0;
													trackInfoTask = null;
													gettingTrackInfoItem = null;
													showingTrackInfo = true;
														
													// get rid of the previous progress dialog
													removeDialog(3);
													showDialog(2);
												} // end run in main thread
												});
										} // end main thread handler check
										else
											removeDialog(3);
								     }
								};

						if (item.isAsset())
						{
							AssetManager assetManager = getAssets();
							
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							
							try 
							{
								String strFileName = item.uri;
								// A non-empty playlist folder is prefixed; example: folder "audio"
								// and URI "a.mp3" open "audio/a.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								
								// support subfolders by adding the audio folder if specified
								if ((audioFolder != null) && (! "".equals(audioFolder)))
									strFileName = audioFolder +	"/" + strFileName;
								
								AssetFileDescriptor	assetDescriptor = assetManager.openFd(strFileName);
								assetInfoTask.execute(assetDescriptor);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
										});
								}
							} // end try/catch
						} // end asset check
						else
						{
							MusicLoadTask musicLoadTask = new MusicLoadTask(callback);
							trackInfoTask = musicLoadTask;
							
							String strFileName = item.uri;
							musicLoadTask.execute(strFileName);
						}
					}
				} // end current item check
				else
				{	
					// no item to get details for - handle on main thread
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public final void run() {
								showToast(getString(R.string.unable_to_get_track_info));
								
								// get rid of the previous progress dialog
								removeDialog(3);
							}
							});
					}
				}

				break;
	    	default:
	    		break;
	    } // end switch on dialog id
	} // end onPrepareDialog

	/**
	 * Returns false for a null URL or one equal to the last failed URL, true otherwise.
	 */
	private boolean hasChangedHtml(String newHtml)
	{
		boolean hasChanged = ((newHtml != null) && (! newHtml.equals(lastBadHtml)));
		return hasChanged;
	}
	
	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// hide the share menu item if not available
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a refresh is possible; its reference is stored so
		// startRefreshProgress can expand it later, and a request made before the menu existed is
		// replayed now.
		if (needRefresh)
		{
			// save this for later in case we need to start progress immediately
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * @see android.app.Activity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for the items it handles so the superclass is skipped; unhandled items fall
		// through to super.onOptionsItemSelected.
		boolean handled = false;

		Playlist.ShuffleMode shuffleMode;		
		Playlist.RepeatMode repeatMode;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls only when the service holds this playlist and has a current track;
				// otherwise a toast says there is none.
				if (isPlaylistPlaying() && audioService.hasCurrentTrack())
				{
					layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track,	Toast.LENGTH_LONG).show();
				handled = true;
			} // end current menu item handler
			break;
		    case R.id.refresh:
		    {
		    	// The list position is saved before expanding so the rebuilt list can return to
		    	// it.
		    	saveListState();
		    	expandPlaylist();
					
		    	Analytics.logEvent("Radio", "Refresh", "Radio162184");
				
		    	handled = true;
		    } // end refresh menu item handler
		    break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = 
							new Intent(audioService.getStopAction(), 
									   null, Radio162184.this, audioService.getClass());
	
					startService(intent);
				}
				
				handled = true;
			} // end stop menu item handler
			break;
			case R.id.share:
			{
				// The shared text comes from the service's now-playing text when it has a current
				// track, otherwise from the playlist's current item, and finally from the station
				// name when both are empty.
				String nowPlaying = "";

				// share what is being played now, or the selected playlist item
				if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String playerTitle = audioService.getNowPlayingText();

					if ((playerTitle != null) && (playerTitle.length() > 0)
							&& (! playerTitle.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, playerTitle);
					}		
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null)
				{
					int itemIndex = playlist.getCurrentIndex();
					
					if (itemIndex != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(audioItem);
					}
				}
				
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppDefaults.getStationName(this, appNameId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				
				handled = true;
			} // end share menu item handler
			break;
		    // Repeat items are handled only when a playlist exists; the shuffle items change the
		    // mode but leave handled false, so the item is also passed to the superclass.
		    case R.id.repeat_mode_off:
		    	if (playlist != null)
		    	{
			    	repeatMode = Playlist.RepeatMode.OFF;
			    	setRepeatMode(repeatMode, null);
			    	handled = true;
		    	}
		    	break;
		    case R.id.repeat_mode_single:
		    	if (playlist != null)
		    	{
		    		repeatMode = Playlist.RepeatMode.ONE_TRACK;
		    		setRepeatMode(repeatMode, null);
		    		handled = true;
		    	}
		    	break;
		    case R.id.repeat_mode_all:
		    	if (playlist != null)
		    	{
		    		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		    		setRepeatMode(repeatMode, null);
		    		handled = true;
		    	}
		    	break;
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
		    default:
		    	break;
		} // end switch

		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
   	public void onClick(View view)
    {
		if (view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this screen's playlist to the service, then sends the play action
					// with the playlist's current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					final Intent intent = 
						new Intent(audioService.getPlayAction(), null,
								      Radio162184.this, audioService.getClass());

					// get the position based on the selected item
					int currPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;

					// pass the current song and player type to the service
					intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", currPosition);
					intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
					
					startService(intent);
					
					Analytics.logEvent("Radio", "Play", "Radio162184");
				}
			}
			else if (viewId == R.id.pause)
			{	
				if (audioService != null)
				{
					final Intent intent = 
						new Intent(audioService.getPauseAction(), null,
							      Radio162184.this, audioService.getClass());
	
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{	
				if (audioService != null)
				{
					final Intent intent = 
						new Intent(audioService.getStopAction(), null,
							      Radio162184.this, audioService.getClass());
	
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist the previous action goes to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlaylistPlaying())
				{
					final Intent intent = 
						new Intent(audioService.getPreviousAction(), null,
							      Radio162184.this, audioService.getClass());
	
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{				
				if (isPlaylistPlaying())
				{
					final Intent intent = 
						new Intent(audioService.getNextAction(), null,
							      Radio162184.this, audioService.getClass());
	
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between sequential and shuffle, based on the saved or current mode, and
				// toasts the new state.
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					// set random play mode
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// set sequential play mode
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist as OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// cycle through the repeat modes
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
    }

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		// play the selected track
		if (position >= 0)
		{
			playTrack(position);
	
			Analytics.logEvent("Radio", "Play", "Radio162184");
		}
	} // end onItemClick
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, item not a live
	 * stream, and a cellular device when type is 1; only then is SetRingtoneService started with
	 * the item, the playlist folder and the type, and each failed check shows its own toast.
	 */
	private void startSetRingtone(int itemId, int type)
	{		
		if (isExternalStorageMounted())
		{
	    	// retrieve the item selected for the file and save it as the ringtone
	    	if (playlist != null)
	    	{
		    	AudioItem audioItem = 
					  (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
					  
		    	if (audioItem != null)
		    	{
		    		if (audioItem.type.isLiveStream())
		    		{
		    			Toast.makeText(this, 
		    					getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
		    						Toast.LENGTH_LONG).show();
		    		}
		    		else if ((! isCellularDevice()) && (type == 1))
			    	{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    	} // end cellular device check
		    		else
		    		{
						// launch service to set ringtone
						final Intent ringtoneIntent =
							new Intent(this, SetRingtoneService.class);

						ringtoneIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						ringtoneIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE",
								type);
						
						startService(ringtoneIntent);
		    		} // end live stream check
		    	} // end item not null check
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    				Toast.LENGTH_LONG).show();
		    	}
	    	} // end playlist check
	    	else
	    	{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	} // end null playlist check
	    } // end external storage check
	    else
	    {
	    	Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage,
							getSetTypeLabel(type)),
							Toast.LENGTH_LONG).show();   
	    } // end external storage check
	} // end startSetRingtone
	
	/**
	 * Maps sound types 1, 2 and 4 to their labels and throws IllegalArgumentException for any
	 * other value, so callers must pass one of those three.
	 */
	private String getSetTypeLabel(int type)
	{
		int resourceId;
		
		switch (type)
		{
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resourceId);
	} // end getSetTypeLabel

	/**
	 * Menu group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the item id carries the track index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
    	if ((playlist != null) && playlist.isValidIndex(itemIndex))
    	{
			AudioItem audioItem = playlist.getItem(itemIndex);
			
	    	if (audioItem != null)
	    	{
	    		menu.setHeaderTitle(audioItem.title);
	    		menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	} // end audio item not null check

	    	if (ringtoneAllowed && isCellularDevice())
		    	menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);

	    	if (notificationAllowed)
	    		menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);

	    	if (alarmAllowed)
		    	menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

			if (shareAllowed)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
    	} // end item and playlist not null check
	} // end onCreateItemContextMenu
	
	/**
	 * Dispatches on the menu group id, with the item id used as the track index; an item id of -1
	 * is left entirely to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int itemId = menuItem.getItemId();

		if (itemId == -1)
		{
			handled = super.onContextItemSelected(menuItem);
		} // end invalid item check
		else
		{
			switch (menuItem.getGroupId())
			{
				// The item is stored before showDialog(3) because onPrepareDialog reads it to
				// start the fetch.
				case 6:
			    	// retrieve the item selected for the track info
					if (playlist != null)
					{
				    	AudioItem audioItem = playlist.getItem(itemId);
						  
				    	if (audioItem != null)
				    	{
							gettingTrackInfoItem = audioItem;
							
							// show progress dialog while the metadata is retrieved
							showDialog(3);
				    	}
					}
		    	
					handled = true;
					break;
				// Groups 1, 2 and 3 first make sure system settings may be written, then go on to
				// the storage permission with request codes 1, 2 and 3.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							ensureStoragePermission(1, itemId);
				    	else
				    		ensureWriteSettingsPermission(1, itemId);
					}
					
					handled = true;
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSettings())
							ensureStoragePermission(2, itemId);
				    	else
				    		ensureWriteSettingsPermission(2, itemId);
					}
					
					handled = true;
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSettings())
							ensureStoragePermission(3, itemId);
				    	else
				    		ensureWriteSettingsPermission(3, itemId);
					}
					
					handled = true;
					break;
				case 4:
					// share the track name if it is enabled
					if (shareAllowed)
					{
				    	String audioItemStatus = "";
				    	Intent intent = null;

				    	if (playlist != null)
				    	{
					    	AudioItem audioItem = playlist.getItem(itemId);
								  
					    	if (audioItem != null)
					    	{
					    		audioItemStatus = buildNowPlayingText(audioItem);
					    		
			    				if (audioItemStatus.length() == 0)
			    					audioItemStatus = getString(R.string.listening_to,
			    							AppDefaults.getStationName(this, appNameId));
					    		
		    					intent = new Intent(android.content.Intent.ACTION_SEND);
		    					intent.setType("text/plain");
		    					intent.putExtra(android.content.Intent.EXTRA_TEXT, audioItemStatus);
					    	}
					    	else
					    	{
					    		Toast.makeText(this, 
					    				R.string.error_could_not_get_selected_item, 
					    				Toast.LENGTH_LONG).show();
					    	} // end audio item null check
				    	}
				    	else
				    	{
				    		Toast.makeText(this, 
				    				R.string.error_no_playlist,
				    				Toast.LENGTH_LONG).show();
				    	} // end playlist null check

				    	if (intent != null)
				    	{
							startActivity(intent);
				    	}
					} // end share track check
					
					handled = true;
					break;
				// Builds a play intent for this track, wraps it and a playlist-reload intent in
				// PendingIntents, and hands them to the cache service, which downloads the file
				// and can then start playback; live streams and non-downloadable items are
				// skipped.
				case 11:
					// download the item and play it when the download is done
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						
						if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
						{
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so the two intents to the same service stay distinct instead of one
							// replacing the other.
							int autoplayIntentId = RequestCodes.next();
							Playlist tempList = playlist;
							String itemTitle = audioItem.title;
							
							final Intent playIntent =
								new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null,
										   Radio162184.this, AudioService.class);
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
							
							if (tempList != null)
								playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", tempList.id);

							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX", 
									Radio162184_PlaylistManager.getActionPrefix());

							if ((itemTitle != null) && (! itemTitle.isEmpty()))
								playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", itemTitle);
							
							Intent loadPlaylistIntent =
								Radio162184_PlaylistManager.createLoadIntent(this, "Radio162184_playlist.json");
							
							PendingIntent loadPlaylistPendingIntent =
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
							playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT", 
									loadPlaylistPendingIntent);

							PendingIntent autoplayIntent =
								PendingIntent.getService(this, autoplayIntentId, playIntent, 0);

							if (autoplayIntent != null)
							{
								// A bound cache service is called directly; otherwise the service
								// is started with the same URI, autoplay flag and play intent as
								// extras.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									// start up the background service to download the item
									final Intent intent =
										new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
												   getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
									intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(intent);
								}
								
								Analytics.logEvent("Radio", "Play", "Radio162184");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							} // end autoplay intent check
						}
					} // end null playlist check
					
					handled = true;
					break;
				// Download only: the bound service queues it, or an unbound service is started
				// with autoplay false.
				case 12:
					// download the item only
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						
						if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
						{
							if (audioCacheService == null)
							{
								final Intent intent =
									new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
											   getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
							{
								audioCacheService.queueDownload(audioItem.uri);
							}
						}
					} // end null playlist check
					
					handled = true;
					break;
				// Cancelling requires a bound cache service; without one the selection does
				// nothing.
				case 13:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(itemId);
					
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					} // end playlist check
					
					handled = true;
					break;
				case 14:
				case 15:
					playTrack(itemId);
			
					Analytics.logEvent("Radio", "Play", "Radio162184");
					handled = true;
					break;
				// Pause is sent only when the service holds this playlist and the selected row is
				// its current track.
				case 16:
					if ((audioService != null) 
						&& (playlist != null))
					{
						boolean playlistActive = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
		
						if (playlistActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							final Intent intent = 
									new Intent(audioService.getPauseAction(), 
											   null, Radio162184.this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					handled = true;
					break;
				case 17:
					if ((audioService != null) 
						&& (playlist != null))
					{
						boolean playlistActive = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (playlistActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							final Intent intent = 
									new Intent(audioService.getStopAction(), 
											   null, Radio162184.this, audioService.getClass());
							
							startService(intent);
						}
					}
					
					handled = true;
					break;
				// For the current track playback stops first, then the item's cache count is set
				// to 0; for other rows only the count is reset; the list is redrawn when a count
				// changed.
				case 18:
					if ((audioService != null) 
						&& (playlist != null))
					{
						boolean countsReset = false;
						boolean playlistActive = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

						if (playlistActive)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
									
							audioService.stopPlayback();
							
							if (audioCacheService != null)
								audioCacheService.setItemCount(playlist.getItemUri(itemId), 0);

							countsReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemCount(playlist.getItemUri(itemId), 0);
							countsReset = true;
						}
						
						if (countsReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					
					handled = true;
					break;
				// Deletes the item's cache entry through the bound service, or by starting the
				// service with a DELETE action when not bound.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						
						if (audioItem != null)
						{
							if (audioCacheService == null)
							{
								// start up the background service to remove the entry
								final Intent intent =
									new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null,
											   getApplicationContext(), AudioCacheService.class);
		
								intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
		
								startService(intent);
							}
							else
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					} // end null playlist check
					
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			} // end switch on user selection from the context menu
		} // end valid item check
		
		return handled;
	} // end onContextItemSelected

	/**
	 * With a menu item present the action view is expanded now; otherwise progressPending stays
	 * true until onCreateOptionsMenu creates the item.
	 */
	private void startRefreshProgress()
	{
		boolean stillPending = true;
		
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			stillPending = false;
		}
		
		progressPending = stillPending;
	} // end startRefreshProgress
	
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressPending = false;
	} // end stopRefreshProgress
	
	/**
	 * Marks the index current, then starts playback only when the adapter has an item there and
	 * the service is known; a not-yet-bound service is bound with the same play intent, a bound
	 * one refreshes the now-playing area.
	 */
	private void playTrack(final int itemIndex)
	{		
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
		
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = 
					new Intent(audioService.getPlayAction(), 
							   null, Radio162184.this, audioService.getClass());
			intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
				
			startService(intent);
			
			// Clearing the cached title view makes updateNowPlaying write the new track's
			// now-playing text, because it sets the title only while that view is null.
			trackTitleView = null;
			
			if (! serviceBound) 
			{
				bindRequested = true;
				
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} // end bind check
			else
			{
				updateNowPlaying();
			} // end post start of audio service			
		} // end audio item and service check
	}
	
	/**
	 * Acts only when the service holds this playlist: shows the title once, the position or
	 * "0:00", starts the one-second progress loop while playing, and syncs the play and pause
	 * buttons.
	 */
	private void updateNowPlaying()
	{
		if ((audioService != null) && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// show the current play time
				int currPosition = audioService.getPosition();

				if (currPosition != -1)
					setTimeText(TimeFormatter.format(currPosition));
				else
					setTimeText("0:00");
				
				// start updating progress if playing
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} // end current track check
			else
			{
				setTimeText("0:00");
			} // end current track check
	
			updatePlayPauseButtons(audioService.isPlaying());
		}
	} // end updateNowPlaying

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service reports.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	} // end isCachedFilePresent

	/**
	 * Gives newPlaylist to the service while keeping the service's current track. When the
	 * service's list differs from the activity's playlist but is the same playlist, the current
	 * index is carried over, or looked up by item and then URI when the service's index no longer
	 * points at its current item; a service playing a different playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				if (! servicePlaylist.matches((Object) playlist))
				{
					if (! servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// carry the service's current track over to the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();

					// Example: the service index is 3 but item 3 is not the item playing, because
					// the list changed, so the playing item is searched in the new list instead.
					if ((currentIndex == -1)
							|| (! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// The new playlist inherits the service's playback state so the rows show the
				// right player status.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	} // end syncServicePlaylist
	
	/**
	 * Background pass over the playlist that reconciles cache records with files on disk and with
	 * the service's playback state; it returns whether any record changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio162184 radio;
		
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean itemChanged = false;
			
			if ((currentPlaylist != null) && (radio.audioCacheService != null))
			{
				// Network state decides whether cached files stay valid and whether queued
				// downloads are resubmitted.
				boolean cachingEnabled = NetworkState.isAvailable();
				boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
				
				if (radio.audioService != null)
				{
					boolean playlistPlaying = 
							radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					
					// When the service plays another playlist an empty item is used, so no row
					// matches as current.
					AudioItem currentItem = (playlistPlaying) ? radio.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = radio.playlist.size();
					
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameTrack(currentItem);
							
							if (radio.audioCacheService.hasItem(uri))
							{
								CacheItem cacheData = radio.audioCacheService.getItem(uri);
								
								// Pinned entries lose their flag when caching is unavailable or
								// their file is gone.
								if (cacheData.pinned)
								{
									// turn off the flag if the cached file is gone or caching is off
									if (! (cachingEnabled && radio.isCachedFilePresent(cacheData.fileName)))
									{
										radio.audioCacheService.setItemFlag(uri, false);
										itemChanged = true;
									}
								}
								else if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && radio.isCachedFilePresent(cacheData.fileName))
										radio.audioCacheService.setItemFlag(uri, true);
									else
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									
									itemChanged = true;
								}
								
								CacheItem.CacheState status = cacheData.state;

								// Queued entries are resubmitted only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream()))
										radio.audioCacheService.queueDownload(audioItem.uri);
								}
								else if (((status == CacheItem.CacheState.PLAYING)
												|| (status == CacheItem.CacheState.STREAMING))
										&& ((! playlistPlaying) || (! itemIsCurrent)))
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							} // end cache file check
							
							// match the current item's state with the audio service
							if (playlistPlaying && itemIsCurrent)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

									itemChanged = true;
								}
								else if (radio.audioService.isPaused())
								{
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}							
						} // end item not null check
					} // end iterating over list
				} // end audio service check
				else
				{
					// only need to check whether cached items still exist
					int itemCount = radio.playlist.size();
					
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++)
					{
						AudioItem audioItem = radio.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							
							if (radio.audioCacheService.hasItem(uri))
							{								
								CacheItem cacheData = radio.audioCacheService.getItem(uri);
								
								if (cacheData.pinned)
								{
									if (! (cachingEnabled && radio.isCachedFilePresent(cacheData.fileName)))
									{
										radio.audioCacheService.setItemFlag(uri, false);
										itemChanged = true;
									}
								}
								else if (cacheData.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && radio.isCachedFilePresent(cacheData.fileName))
										radio.audioCacheService.setItemFlag(uri, true);
									else
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									
									itemChanged = true;
								}
							} // end cache file check
						} // end item not null check
					} // end iterating over list
				} // end audio service null check
			} // end playlist and cache service not null check
			
			// allow calling activity to update list if something has changed
			return itemChanged;
		} // end doInBackground

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled, something changed and the
			// list view still exists.
			Boolean itemChanged = (Boolean) result;

			// reload adapter to show any cache entries that changed
			if ((! isCancelled()) && (itemChanged) && (radio.recyclerView != null))
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} // end onPostExecute
	} // end CacheSyncTask type
	
	/**
	 * Applies the mode to the service and local playlist, stores its name under "REPEAT_MODE", and
	 * toasts only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		// remember the repeat mode
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastString != null) && (toastString.length() > 0))
			showToast(toastString);
	} // end setRepeatMode
	
	/**
	 * Updates both the local playlist and the service's playlist object, then stores the name
	 * under "PLAYLIST_MODE", which getPlaybackMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String labelString)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = shuffleMode;
		
		// remember the shuffle mode
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if ((labelString != null) && (labelString.length() > 0))
			showToast(labelString);
	} // end setShuffleMode
	
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
	
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	/**
	 * A saved "PLAYLIST_MODE" name wins and must match a ShuffleMode constant, since valueOf
	 * throws otherwise; without one the playlist's mode is used, then the service's, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Shared by this screen's repeat and shuffle settings, under a fixed preferences file name.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return (getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity",
 				MODE_PRIVATE));
	}

	/**
	 * True whenever the service holds the same playlist as this screen, in any playback state,
	 * including paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		boolean isPlaylistPlaying = 
			((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())));

		return isPlaylistPlaying;
	}
	
	/**
	 * URL of the last statistics fetch that failed with a recorded error code; saved and restored
	 * across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * The track info fields are filled by showTrackInfo or the metadata callback, read by
	 * onPrepareDialog, and saved and restored so an open dialog survives recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * -1 derives the primary color from the toolbar theme's contrast color, keeping the previous
	 * value if no theme is found; any other value is used as is. The toolbar color is then derived
	 * from it, and the play, pause and stop icons and the title and time texts are tinted.
	 */
	private void applyThemeColor(int swatchRgb)
	{
		if (swatchRgb == -1)
		{
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			
			if (themeId != 0)
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			primaryColor = swatchRgb;
		} // end swatch check

		toolbarColor = primaryColor;
		
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		
		if (themeId != 0)
		{
			toolbarColor = 
				ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		} // end theme check
		
		// apply color overrides to views
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		
		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		
		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setTextColor(primaryColor);
			
		TextView timeView = (TextView) findViewById(R.id.time_current);
		
		if (timeView != null)
			timeView.setTextColor(primaryColor);
		
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		
		if (stopIcon != null)
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	} // end applyThemeColor
	
	/**
	 * Records the text in statusText, so it is saved with the instance state, before showing it.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}
	
	/**
	 * A swatch other than -1 colors the controls background; the swatch text color then drives
	 * applyThemeColor, where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb)
	{
		if (swatchRgb != -1)
		{
			toolbarSwatchColor = swatchRgb;
			LinearLayout musicControls = 
				(LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		} // end swatch check
		
		applyThemeColor(swatchTextRgb);
	} // end onToolbarSwatchReady

	/**
	 * This receiver gets called when the Audio service communicates a change
	 * of state
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// screen's playback never changes this display.
			boolean playlistPlaying = isPlaylistPlaying();
			
			// verify that the current selection represents the current audio
			if (! playlistPlaying)
				return;
			
			if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");

				// The STATE extra must hold a PlaybackState constant name, because valueOf throws
				// for anything else.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					// Preparing shows the new title, the pause button, a steady time display and a
					// zeroed seek bar and time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						if ((titleBlinker != null) && (timeCurrentView != null))
						{
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// reset the seek bar to zero and the displayed time
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						break;
					// Stopped zeroes the display, shows play, stops blinking and blanks the title
					// unless it already shows no_track.
					case Stopped:
			            if (seekBar == null)
			            	seekBar = (SeekBar) findViewById(R.id.seekbar);

			            if (seekBar != null)
			            	seekBar.setProgress(0);
						
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if ((titleBlinker != null) && (timeCurrentView != null))
						{
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						
						if ((titleBlinker != null) && (timeCurrentView != null))
						{
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						break;
					// Paused shows play and starts blinking the time to mark playback on hold.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (titleBlinker != null)
							titleBlinker.start();
						
						break;
					default:
						break;
				} // end switch on player state
				
				// Rows are redrawn after every state change so each shows its current player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} // end state changed broadcast
			else if (("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)))
			{
				if (seekBar != null)
				{
					int seekPosition = 
						intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = 
							intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}
			} // end position changed broadcast
			else if (("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)))
			{
				String itemTitle = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
				
				if ((itemTitle == null) || (itemTitle.length() == 0))
				{
					itemTitle = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState currentState = 
								audioService.getPlaybackState();
						
						// clear the current track area when stopped unless it already shows the no track text
						if (currentState == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
								itemTitle = "";
						}
					}
				}

				setTrackTitle(itemTitle);
			} // end "now playing" text changed broadcast
			else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action))
			{
			} // end track changed broadcast
			else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			} // end error broadcast message
		} // end onReceive
	} // end AudioServiceReceiver class
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	} // end AudioCacheServiceReceiver class
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} // end ringtone set broadcast
			else if ("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action))
			{
			} // end error broadcast
		} // end onReceive
	} // end SetRingtoneReceiver class

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the local one
	 * with repeat OFF and the saved shuffle mode, a load failure starts an expansion, and an
	 * ERROR_EXPANDING status stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// update the audio service with the loaded playlist only if
				// the service's playlist is compatible with the current one
				boolean playlistMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				
				Playlist tempList = Radio162184_PlaylistManager.getCurrentPlaylist();

				if (tempList != null)
				{
					playlist = tempList;
	
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();

			        // save playlist in background for when activity is reloaded
			        savePlaylist();
	
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					} // end playlist matches check

					updateNowPlaying();
					
					// A paused service holding this playlist starts the blinking time again after
					// the list is replaced.
					if ((audioService != null) && isPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							// indicate that playback is paused by blinking the time
							if (titleBlinker != null)
								titleBlinker.start();
						}
					} // end playlist active check
				} // end temp playlist null check
			}
			else if ("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// even if we can't read from the save location, try to expand the playlist
				expandPlaylist();
			}
			else if ("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null)
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				
				Playlist tempList = Radio162184_PlaylistManager.getCurrentPlaylist();
				
				if (tempList != null)
				{
					playlist = tempList;
	
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					} // end playlist matches check
				}
				
				// The indicator stops whether or not the manager returned a playlist.
				stopRefreshProgress();
			} // end playlist expanded broadcast
			else if ("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cylerio.radio.habibullahapp.Radio162184.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// This local shadows the activity's statusText field, which is not changed here;
				// the extra must name a PlaylistStatus constant, since valueOf throws otherwise.
				String statusText = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
				
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
						
					switch (status)
					{
						case ERROR_EXPANDING:
			        		// cancel the refresh indicator
				        	stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			} // end error broadcast
		} // end onReceive
	} // end PlaylistManagerReceiver class
}
