/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and a bound AudioCacheService for downloaded files. On creation the
 * playlist is either built from four resource arrays or requested from
 * Radio161653_PlaylistManager, whose local broadcasts later install it through adoptPlaylist and
 * refreshAdapter. onStart binds both services and registers the receivers for audio state,
 * ringtone and playlist broadcasts, and onStop saves, cancels the cache sync, unbinds and
 * unregisters in turn. currentPlaylist and audioService are the shared state, and isPlaylistActive
 * decides whether service events may touch this screen. Track details go through a progress dialog
 * that starts a background lookup, and showTrackInfo then fills fields and opens the info dialog.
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
 * The activity passes itself to TrackListAdapter three times, as row click listener, context menu
 * builder and general click listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio161653 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
    // Fields
    private static boolean firstRun = true;
    /**
     * Static, so one reachability object serves every instance of this screen; isParentReachable
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Background color for the music controls bar, set only when onToolbarSwatchReady gets a
     * swatch other than -1.
     */
    private int toolbarSwatch;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved under
     * STATUS_TEXT and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate fills in the default station, which the share actions name when no
     * track text can be built.
     */
    int stationId = -1;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; almost every
     * control checks it for null before sending an intent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Lets onStop unbind the cache service only after a connection was made.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache service connection and cancelled in onStop, so at most
     * the latest one is tracked here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated together with the track info dialog; onSaveInstanceState reads its scroll view to
     * keep the reading position across rotation.
     */
    private View trackInfoView;
    /**
     * Vertical offset written back into the description scroll view after layout; reset to 0
     * whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by populateTrackInfo, rendered by onPrepareDialog and
     * carried through the instance state bundle so the dialog survives a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onCreate reads it
     * back to pick the playlist load age.
     */
    boolean showingTrackInfo;

    // Stuff for getting metadata
    AudioItem pendingTrackItem;     // current track for showing metadata
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;    // task to get the metadata
    /**
     * Marked volatile and saved across rotations; isDifferentFromLastBad compares a live stream
     * URL with it, and a match skips the network lookup for that stream.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether the
     * playlist comes from the manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * after the first auto-play attempt.
     */
    private boolean autoPlayFirst;          // flag to start playing the first track in the playlist

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the activity retains state for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Menu item whose action view serves as the refresh indicator; null while the menu lacks a
     * refresh item.
     */
    private MenuItem refreshItem;

    /**
     * True means an indicator start is pending because the menu item did not exist yet;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; set when the playlist can be expanded.
     */
    private boolean needRefresh;

    /**
     * This screen's playlist; it may be swapped for the service's instance when both hold the same
     * playlist, so row state follows playback.
     */
    private Playlist currentPlaylist;

    /**
     * Keys for the instance state bundle, except LIST_INDEX, PLAYER_STATE and CURRENT_TRACK, which
     * saveListState writes to the activity's preferences.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Intent extra holding a track index to start when the screen opens; -1 or absent means none.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Dialog ids for the managed showDialog API; the delay dialog is the spinner shown while track
     * details load.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_DIALOG_DELAY = 3;

    /**
     * Sound type and track kept across the write-settings screen, the storage rationale dialog and
     * the permission callback; -1 in either means nothing is pending. The types 1, 2 and 3 are
     * ringtone, notification and alarm, as in checkSoundPermissionAndSet.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToastText, whose text is changed before each show.
     */
    private Toast toast = null;

    /**
     * Looked up lazily and set to null in onStop; when the layout has no seek bar, position
     * updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Both colors start from a fixed value and are overwritten by applyThemeColor during onCreate
     * and onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindRequested stops onStart from calling bindService again while a bind is pending; both
     * flags are cleared together after unbinding in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which sound and share entries the context menu offers and whether their
     * handlers act.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Keeps the share item in the options menu and shows it always on the toolbar.
     */
    private boolean shareVisible = false;

    /**
     * Toggled on each blink tick to flash the time text while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there; track
     * info results are shown through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Copied from the AUTO_PLAY_TRACK extra in onCreate and reset to -1 after the first auto-play
     * attempt.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static object for the "material" parent.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When the audio service connects, the screen takes the service from the binder, refreshes
     * progress, restarts the blink if this playlist is paused, brings the service and screen
     * playlists into line and then makes one auto-play attempt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service out through serviceReference; the null checks below
            // cover the case where that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateProgress();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // without auto-play.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(playlist)) {
                    currentPlaylist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track index from the launching intent wins over auto-playing the first track.
                // Both flags are cleared, so auto-play happens at most once. It takes only an idle
                // service, or one paused on another playlist.
                boolean isSource = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack is 2 and the service is paused on another playlist, so
                // idle is true and track 2 starts; paused on this same playlist, idle is false and
                // nothing starts.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isSource);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service gets its working files, and a new CacheSyncTask reconciles
     * cache entries with the playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio161653_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads all its state through this reference, so it must be set before
            // execute.
            cacheSyncTask.radio = Radio161653.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheApi = null;
        }
    };

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the bar's background as it is, but the text color is still
        // applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Works out the text and accent colors and tints the play, pause and stop icons and the title
     * and time text. With -1 and a toolbar theme present, the contrast color of the themed context
     * is used; with -1 and theme id 0, toolbarTextColor keeps its previous value.
     */
    private void applyThemeColor(int color) {
        // -1 means: take the text color from the toolbar theme
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        // Without a toolbar theme the accent falls back to the text color; with one it is the
        // theme's secondary color derived from the text color.
        accentColor = toolbarTextColor;
        int themeResId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the text color.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each tick flips the time view between visible and invisible. Paused starts the blink;
     * Playing, Preparing and Stopped stop it and force the view visible, so it never stays hidden
     * after a stop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible)? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. Example: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a remote item then gets a space and its URI appended. An
     * item with no title uses its URI alone, and a null item gives an empty argument to the
     * listening_to format.
     */
    private String buildListeningText(AudioItem item) {
        String itemTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            itemTitle = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Album, artist and year are joined with ", " in that order, and only the present ones
            // are written inside the parentheses.
            if (haveAlbum || haveArtist || haveYear) {
                itemTitle += " (";
                if (haveAlbum) {
                    itemTitle += album;
                    if (haveArtist) {
                        itemTitle += ", " + artist;
                    }
                    if (haveYear) {
                        itemTitle += ", " + year;
                    }
                } else if (haveArtist) {
                    itemTitle += artist;
                    if (haveYear) {
                        itemTitle += ", " + year;
                    }
                } else if (haveYear) {
                    itemTitle += year;
                }
                itemTitle += ")";
            }

            if (item.isRemote()) {
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += item.uri;
            }

        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            itemTitle = item.uri;
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Records the pending sound request and asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there; Cancel, another button or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showDialogWithPermission(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.cylerio.radio.habibullahapp"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Needs external storage write permission before the sound can be set. Without it, the code
     * shows a rationale dialog first when the platform asks for one, otherwise it requests
     * directly; with it, the sound is set at once and the pending request is cleared.
     */
    private void checkSoundPermissionAndSet(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialogWithPermission(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart by code alone.
                                ActivityCompat.requestPermissions(Radio161653.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
            // sets nothing but still clears the pending request.
            switch (type) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Polls the service position once a second while playing. A position of -1 means there is none
     * and shows "0:00". The runnable reposts itself only while isPlaying is true, so the chain
     * ends at a pause or stop and updateProgress starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Handles the audio service's local broadcasts. Every broadcast is ignored unless the service
     * plays this screen's playlist, so playback started from another playlist never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
                intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Preparing shows the new title, switches to the pause button and resets
                    // progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the time to 0:00, stops the blinking and clears the title,
                    // unless the title already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            // onStop drops the seek bar reference, so it is looked up again before
                            // being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change repaints the list so each row's state icon follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
                // Error broadcasts without a message leave the title as it is.
                String text = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it plays this playlist.
     * The title is rewritten only while trackTitleView is null, which playTrack and onStop
     * arrange, so a new track or a restart gets its title once. The one-second poll starts when
     * playback is running.
     */
    private void updateProgress() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    private AudioCacheApi cacheApi;

    /**
     * Background pass that brings each playlist row's cache entry in line with the files on disk
     * and with what the service is doing. It returns whether any entry changed, so onPostExecute
     * repaints the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio161653 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.currentPlaylist != null && radio.audioCacheService != null) {
                // allowed holds NetworkState.isAvailable() and gates the pinned and downloaded
                // checks; connected holds NetworkState.isDownloadAllowed() and gates requeuing
                // queued downloads.
                boolean allowed = NetworkState.isAvailable();
                boolean connected = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlaylistSame = radio.currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise each row is compared with AudioItem.empty().
                    AudioItem current = (isPlaylistSame)? radio.audioService.getCurrentItem(): AudioItem.empty();
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each row so a cancel from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isSameFile = item.isSameTrack(current);
                            if (radio.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                // A pinned entry loses its pin when the network check fails or its
                                // cached file is gone.
                                if (cacheItem.pinned) {
                                    if (!allowed || !radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the download queue again only when
                                // downloads are allowed, and never for live streams or items that
                                // cannot be downloaded.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistSame || !isSameFile) {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's row then takes the service's state. Example: the
                            // service streams row 3 of this playlist, so row 3 becomes STREAMING
                            // and changed is true; when paused it becomes PAUSED.
                            if (isPlaylistSame) {
                                if (isSameFile) {
                                    if (radio.audioService.isPlaying()) {
                                        if (radio.audioService.isStreaming()) {
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                        } else {
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded checks run,
                    // with no playback states.
                    int count = radio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (radio.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (!allowed || !radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boolean is boxed as the task result and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            // A cancelled task does not repaint, so a pass stopped in onStop leaves the list
            // alone.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Puts currentPlaylist into the list, creating the adapter with this activity as all three
     * listeners on first use, and scrolls to the saved position. It then makes the same one-time
     * auto-play attempt as the audio connection callback; whichever of the two runs first with
     * both a playlist and a service clears the flags, so only one of them starts playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio161653));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSource = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSource)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSource = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSource)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts a track by index. The playlist's current index moves first; the service then gets
     * this playlist and a play intent with the index. The title view reference is dropped so the
     * next updateProgress writes the new title. Without a bound service the same intent also
     * binds, and the connection callback then refreshes progress. Nothing is sent without an
     * adapter item and a service.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index): null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio161653.this, audioService.getClass());
            intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * The menu group carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. Example: a long press on row 4 with notificationAllowed
     * set adds an item with group 2 and id 4. Invalid positions or a missing playlist give no
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * ID_RINGTONE, ID_NOTIFICATION and ID_ALARM double as the pending sound types and permission
     * request codes 1, 2 and 3, so their values must stay in step with checkSoundPermissionAndSet
     * and onRequestPermissionsResult.
     */
    private static final int ID_RINGTONE = 1;
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM = 3;
    private static final int ID_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Group ids for the download and playback entries handled in onContextItemSelected.
     */
    private static final int MENU_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_DOWNLOAD_AND_PLAY = 14;
    private static final int MENU_PAUSE_DOWNLOAD = 15;
    private static final int MENU_PAUSE_PLAY = 16;
    private static final int MENU_STOP_PLAY = 17;
    private static final int MENU_RELEASE = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Dispatches a context menu choice by its group, using the item id as the playlist position.
     * An id of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case MENU_TRACK_INFO:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog reads it to start the lookup.
                            pendingTrackItem = audioItem;

                            showDialog(TRACK_INFO_DIALOG_DELAY);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. The play intent carries index,
                // player type, playlist id, manager prefix, optional title and a pending intent
                // that can reload the saved playlist; the cache service fires it once the download
                // completes, either directly when bound or through a DOWNLOAD intent with autoplay
                // extras.
                case MENU_PLAY: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // since PendingIntents that differ only in extras would otherwise be
                            // treated as one.
                            int reqCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", id);
                            startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", playlist.id);
                            }
                            startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX", Radio161653_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio161653_PlaylistManager.createLoadIntent(this, "Radio161653_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent pending = PendingIntent.getService(this,
                                    reqCode, startIntent, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio161653");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a plain download with autoplay off, through the bound cache service or,
                // when not bound, through a started service intent.
                case MENU_DOWNLOAD: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both entries restart the row through playTrack.
                case MENU_DOWNLOAD_AND_PLAY:
                case MENU_PAUSE_DOWNLOAD: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio161653");
                    break;
                }
                case MENU_PAUSE_PLAY: {
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this playlist.
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case MENU_STOP_PLAY: {
                    if (audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Stops playback when the row is the one playing, and resets the row's cached item
                // count to 0. The list is repainted only when something was done.
                case MENU_RELEASE: {
                    if (audioService != null && currentPlaylist != null) {
                        boolean changed = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(id)) {

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemCount(currentPlaylist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemCount(currentPlaylist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_DELETE: {
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            // Without a bound cache service the delete goes through a started
                            // service intent carrying the item's URI.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case ID_RINGTONE: {
                    if (ringtoneAllowed) {
                        // Writing system settings is checked first, then storage permission;
                        // either step may pause the flow for a user dialog and resume it from a
                        // callback.
                        if (canWriteSettings()) {
                            checkSoundPermissionAndSet(ID_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(ID_RINGTONE, id);
                        }
                    }
                    break;
                }
                case ID_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermissionAndSet(ID_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(ID_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case ID_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkSoundPermissionAndSet(ID_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(ID_ALARM, id);
                        }
                    }
                    break;
                }
                case ID_SHARE: {
                    if (shareAllowed) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(id);
                            if (audioItem != null) {
                                String itemTitle = buildListeningText(audioItem);
                                // An empty listening text falls back to naming the current
                                // station.
                                if (itemTitle.length() == 0) {
                                    itemTitle = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
                                }

                                shareText = itemTitle;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Groups not handled here, including ones added by the superclass, are passed on.
                default : {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a click that resolves to no row starts nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio161653");
    }

    /**
     * Handles the control bar buttons. Play sends the playlist's current index, or 0 without a
     * playlist; pause and stop need a bound service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio161653");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local playlist cursor moves and the list is repainted.
                // isPlaylistActive already requires audioService to be set.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a
                // playlist on ONE_TRACK switches to ALL_TRACKS with the repeating_all_songs toast.
                // Without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It refuses
     * when external storage is not mounted, the playlist or item is missing, the item is a live
     * stream, or a ringtone is asked for on a device without telephony, each with its own toast.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = (currentPlaylist.isValidIndex(index)) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder goes along so the service can locate the item's file.
                    intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the options menu from the layout, then keeps or removes share and refresh. A refresh
     * indicator requested before the menu existed is started here, once the refresh item can be
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A start requested before the menu item exists is recorded in refreshInProgress, which
     * onCreateOptionsMenu reads; with the item present the flag ends false. Example: expansion
     * starts in onCreate, no menu yet, so the flag becomes true and the spinner appears when the
     * menu is built.
     */
    private void startRefreshIndicator() {
        // Without a menu item the indicator is started once the menu is created
        boolean restart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            restart = true;
        }

        refreshInProgress = restart;
    }

    /**
     * Always clears the pending start, even without a menu item.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, then stores its
     * name in the audio preferences, where getShuffleMode reads it first. The toast appears only
     * for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist playlist = (audioService != null)? audioService.getPlaylist(): null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastText(message);
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist and stores its name in the audio
     * preferences; the toast follows the same rule as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastText(message);
        }
    }

    /**
     * The playlist goes to the manager through its static setter, not the intent, so the setter
     * must be called before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.action.SAVE", null, Radio161653.this, Radio161653_PlaylistManager.class);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161653_playlist.json");
        Radio161653_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * onCreate passes a day or 0, and onRestart a day.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.action.LOAD", null, this, Radio161653_PlaylistManager.class);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161653_playlist.json");
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reacts to the playlist manager. A load installs the playlist, lines it up with the service,
     * refreshes the list, saves it and updates progress; a failed load asks for an expansion from
     * resources; an expansion installs the playlist and stops the refresh indicator; an expansion
     * error also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the previous one.
                boolean isSourcePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Each loaded playlist starts with repeat off and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio161653_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    adoptPlaylist(currentPlaylist);

                    refreshAdapter();

                    savePlaylistToFile();

                    if (isSourcePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without the save here, since the expand request
                // already asks the manager to save after expanding.
                boolean isSourcePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio161653_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    adoptPlaylist(currentPlaylist);

                    refreshAdapter();
                    if (isSourcePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound and holds the same playlist as this screen; receivers
        // and progress updates use it to ignore other playlists.
        return (audioService != null &&
                currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping playback in place. A service
     * without a playlist just takes it. If the service's playlist matches neither form of the new
     * one, the service is left alone. Otherwise the current index is taken from the service's
     * playlist when it still points at the service's current item, else found in the new playlist
     * by item and then by URI. Example: the service plays the item at old index 5, which is at
     * index 7 in the new list, so the new list's index becomes 7.
     */
    private void adoptPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist source = audioService.getPlaylist();
            if (source != null) {
                Playlist.prepare();
                if (!source.matches(currentPlaylist)) {
                    if (!source.isSamePlaylist(playlist)) {
                        return;
                    }
                    int newIndex = source.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(source.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist also takes over the service's playback state, which
                // saveListState later stores.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Preference keys in the shared audio preferences file; the shuffle key's stored text differs
     * from the constant's name.
     */
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Picks the shuffle mode in order: the stored preference, then this playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            String storedMode = pref.getString(SHUFFLE_MODE, null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file used for shuffle and repeat, separate from the per-activity
        // file getPreferences returns.
        SharedPreferences result = getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity",
                Context.MODE_PRIVATE);

        return result;
    }

    /**
     * Scrolls the list to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) saved as 0, together with
     * the playlist's playback state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);

                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays. A playlist shell with
     * the same name and modes goes to the manager through its static setter first, and the manager
     * is told to save the result. The refresh indicator starts at once, or as soon as the menu
     * exists.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio161653_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio161653/radio_playlist_13";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio161653_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161653_track_files);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161653_track_titles);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161653_track_descriptions);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161653_track_types);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161653_playlist.json");
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio161653_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the options menu. Anything left with result false also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (isPlaylistActive() && audioService.hasCurrentTrack()) {
                    // Scrolls so the service's current row sits at the top of the list.
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                    result = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets restoreListIndex return to the same row
                // after the refreshed playlist arrives.
                saveListState();
                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio161653");

                result = true;
                break;
            }
            // The shuffle entries leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.share: {
                String shareText = "";

                // Share text comes from the service's now-playing text when it has a track,
                // skipping the no_track text and appending a remote item's URI; otherwise from the
                // playlist's current item; and at the last resort from the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    String itemTitle = "";
                    if (playerTitle != null && playerTitle.length() > 0 &&
                            !playerTitle.equals(getString(R.string.no_track))) {
                        itemTitle = getString(R.string.listening_to, playerTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (itemTitle.length() > 0) {
                            itemTitle += " ";
                        }
                        itemTitle += audioItem.uri;
                    }

                    shareText = itemTitle;
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getStationName(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Saves the dialog, refresh and title state that onCreate restores. The scroll offset is
     * written only when the info dialog is showing, and onCreate reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }


    @Override
    public void onDestroy() {
        // The running lookup is cancelled with interruption and both references dropped, so no
        // result reaches a destroyed screen through these fields.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the content ad layout after the superclass's delayed load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Gives the display name for a ringtone manager sound type; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        String result = "Radio".toLowerCase();
        return result + "_event";
    }

    /**
     * Sets up the controls, list and playlist, restores saved state and reads the launch intent.
     * Services and receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio161653_activity_title);

        // The control bar is a ViewStub filled with radio_controls; NO_ID lets the inflated view
        // keep the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler view, which is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppDefaults.getDefaultStationId(this);
        }

        // gettingTrackInfo is true when the info dialog was open or a lookup was pending at save
        // time; it makes the playlist load ask for age 0 rather than a day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher auto-plays track 0; a rotation or a launch
        // from the notification does not.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file with a maximum
        // age of a day, or 0 while track info was involved; a fixed playlist is built from the
        // resource arrays and shown at once.
        if (!Radio161653_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio161653_track_types, R.array.Radio161653_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Uses the same name, modes and owner as the expansion request, so both ways
                // produce a playlist with the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio161653/radio_playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio161653_track_files,
                        R.array.Radio161653_track_titles,
                        R.array.Radio161653_track_descriptions,
                        R.array.Radio161653_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags, and a running
            // expansion shows the indicator; the playlist arrives later through the receiver.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio161653_track_types,
                        R.array.Radio161653_track_files);
            }
            if (Radio161653_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remembers the display rotation at creation.
            displayRotation = display.getRotation();
        }
        // -1 takes the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * On return to the screen an expandable playlist is refreshed: re-expanded when the manager's
     * status is EXPANDED, or reloaded with a one-day maximum age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio161653_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 is 86400000 milliseconds, the same value onCreate passes.
                final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change until the next onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START intent unless bound or already requested, binds the
     * cache service, registers each receiver that is not registered yet, and refreshes progress
     * from any service already held.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it only once the connection
        // has arrived.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.cylerio.radio.habibullahapp.Radio161653.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        updateProgress();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops cached views.
     * The view references are nulled so the next start looks them up again and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio161653_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a phone type of NONE
        // returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the text in statusText even when no title view exists, so it is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission;
        // once writing is allowed the pending request moves on to the storage check, otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    checkSoundPermissionAndSet(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M no per-app grant exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position on each pause lets restoreListIndex return to the same row.
        saveListState();
        configChanging = false;
    }

    /**
     * Fills the track info fields for the dialog. With listener stats, the title becomes the item
     * title, two line separators and the current song title (when present), and the stream text
     * lists online state, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are cleared each time, so earlier values never show.
     */
    private void populateTrackInfo(AudioItem audioItem, ListenerStats stats) {
        String shoutcastText = "";
        if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0)?
                    audioItem.title + newLine + newLine + stats.getSongTitle(): audioItem.title;

            String statusTemplate = (stats.status != 0)? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline);
            shoutcastText = statusTemplate + newLine +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types, and a granted first result sets the pending
     * track as that sound. The pending request is cleared for every code, also after passing other
     * codes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finds the time view lazily, since onCreate does not look it up.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog inflates trackInfoView
     * with itself; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog
     * cancels the lookup, drops the pending item and removes the dialog so the next request builds
     * a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case TRACK_INFO_DIALOG_DELAY:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_DIALOG_DELAY);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title, with a fallback text, and
     * shows or hides each section's heading, rule line and text together depending on whether the
     * field is empty. For the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored in a posted runnable, after the dialog
                            // has laid out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_DIALOG_DELAY:
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Non-live items are read either from the app's assets or from their URI; live
                    // streams get a stream lookup unless their URI matches lastBadHtml.
                    if (!audioItem.type.isLiveStream()) {
                        pendingTrackItem = audioItem;
                        // The callback is built from this activity and the item being looked up.
                        Radio161653$16 taskCallback = new Radio161653$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            trackInfoTask = assetTask;
                            try {
                                String path = audioItem.uri;

                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "audio" and URI "a.mp3" open the asset
                                    // "audio/a.mp3"; an empty or missing folder opens the URI as
                                    // given.
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor desc = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{desc});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio161653$17(this, audioItem));
                                }
                            }
                        } else {
                            MusicLoadTask httpTask = new MusicLoadTask(taskCallback);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[]{audioItem.uri});
                        }
                    } else {
                        // A stream whose URI matches lastBadHtml skips the network and shows the
                        // dialog at once with empty stats.
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            Radio161653$15 taskCallback = new Radio161653$15(this, audioItem);
                            PlaylistLoadTask streamTask = new PlaylistLoadTask(taskCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            ListenerStats stats = ListenerStats.empty();
                            showTrackInfo(audioItem, stats);
                        }
                    }
                } else {
                    // Without a pending item, a runnable built from this activity is posted to the
                    // handler.
                    if (handler != null) {
                        handler.post(new Radio161653$18(this));
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = false;

        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Asks the cache service for the file's path and checks that the file exists; without the
     * service or a file name the answer is false.
     */
    private boolean isFileCached(String filename) {
        boolean cached = false;
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String path = audioCacheService.getItemPath(filename);
            File file = new File(path);
            cached = file.exists();
        }
        return cached;
    }

    /**
     * Can be called from any thread: the lookup state is cleared at once, and the dialog work is
     * posted to the main thread handler, where the progress dialog is removed, the fields filled,
     * the scroll reset and the info dialog shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio161653.this.removeDialog(TRACK_INFO_DIALOG_DELAY);
                    Radio161653.this.populateTrackInfo(audioItem, stats);
                    Radio161653.this.trackInfoScrollY = 0;
                    Radio161653.this.showingTrackInfo = true;
                    Radio161653.this.showDialog(TRACK_INFO_DIALOG);
                    Radio161653.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    void clearTrackInfo() { trackInfoTask = null; }

    void updateTrackInfoViews() { trackInfoScrollY = 0; }

    void refreshTrackInfoDialog() { pendingTrackItem = null; }

    /**
     * Ignores empty text and reuses the single toast by changing its text.
     */
    private void showToastText(String text) {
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
     * The same listener serves OK and Cancel, so callers tell them apart by the button constant;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showDialogWithPermission(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(Radio161653.this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
}
