/*
 * Shows a radio playlist, lets the user play, pause, stop and step through it through a bound
 * audio service, and keeps download state in step through a bound cache service. In onCreate the
 * playlist is either built from resource arrays or requested from the playlist manager service,
 * whose result arrives later as a local broadcast. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the service and
 * receiver fields are only live between those two calls. The playlist field, the service
 * references and the auto-play flags are shared by the service callbacks, the broadcast receivers
 * and the click handlers. Track info goes through a progress dialog whose preparation starts a
 * background fetch, and the fetch callback then opens the info dialog.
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
 * Screen for one playlist; it is its own click listener for the transport buttons and its own
 * item-click and context-menu listener for the track list adapter.
 */
public class Radio162185 extends AndromoActivity implements TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean debugEnabled = true;

    private static final String ACTIVITY_NAME = "Radio162185";
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat settings; getPrefs
     * opens it. The list scroll position goes to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.cylerio.radio.habibullahapp.AudioActivity";
    /**
     * Key whose value is a ShuffleMode constant name; getPlaylistMode turns it back into the enum
     * with valueOf.
     */
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    // Keys of the saved instance state
    private static final String P_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String P_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String P_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String P_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String P_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String P_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String P_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String P_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String P_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /**
     * Key for lastBadHtml, so a stream whose status query failed is not queried again after the
     * activity is recreated.
     */
    private static final String P_LAST_BAD_HTML = "LastBad7Html";
    private static final String P_STATUS_TEXT = "StatusText";
    private static final String P_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String P_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Key for startProgressWhenReady, so a refresh spinner that was asked for before the options
     * menu existed still starts after a rotation.
     */
    private static final String P_ROTATION_PROGRESS = "StartProgressWhenActionReady";
    /**
     * Ids for the deprecated showDialog API; the activity keeps each dialog it creates until
     * removeDialog, and onPrepareDialog runs on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Shared by every instance and created once in the static block; isParentReachable passes it
     * this activity and the string "material".
     */
    private static AndromoActivity.ParentReachability parentChecker;

    static {
        parentChecker = new AndromoActivity.ParentReachability();
    }
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means not yet set; onCreate fills it from AppDefaults.getDefaultStationId, and the share
     * actions pass it to AppDefaults.getStationName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Content of the track info dialog, filled by showTrackInfo or the track-info callback, read
     * in onPrepareDialog and saved in onSaveInstanceState so the dialog shows the same text after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until the
     * fetch finishes or is cancelled, and it is saved in the instance state so a fetch interrupted
     * by rotation is started again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream whose status query failed; isNewHtml compares against it so that stream is
     * shown without statistics next time. Stats listener callbacks write it, which is why it is
     * volatile.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * True when the playlist comes from the playlist manager service (load or expand) rather than
     * being built directly from resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * Set only on a fresh launch that did not come from a notification; the first place to see
     * both a service and a playlist starts track 0 and clears it.
     */
    private boolean autoPlayOnStart = false;
    private boolean retainedInstance = false;
    private MenuItem refreshItem;
    /**
     * True when startRefreshSpinner ran before refreshItem existed; onCreateOptionsMenu starts the
     * spinner when it sees the flag.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist can be expanded.
     */
    private boolean needRefreshAction = false;
    /**
     * The activity's playlist. It may be swapped for the service's own copy in onServiceConnected,
     * or for the manager's copy when a load or expand broadcast arrives.
     */
    private Playlist playlist = null;
    private AudioCacheApi pendingHandle;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only in the connection callback and cleared in onStop or on disconnection; many paths
     * check audioService instead, which is cleared only in onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while the first connection is
     * still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    // Request code and track index of a pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Both fields return to -1 once a request finishes or is refused; onActivityResult resumes a
     * request only while both are set.
     */
    private int pendingRequestType = -1;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is used once and then
     * reset so a later reconnection does not start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the audio service. When it connects, the activity and the service are brought
     * to the same playlist, the UI is refreshed, and any pending auto-play request runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this playlist, the time display starts blinking right
            // away instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // If the service has no playlist it takes ours without auto-play. If it already
                // holds the same playlist, the activity adopts the service's instance so the
                // current index and player state match what is really playing, and the adapter is
                // pointed at that instance too.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service was playing this playlist, so adopt its copy
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The adapter keeps its own playlist reference, so it must be switched as well
                    // or the rows would show the old instance.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the intent wins over starting at the first track. Both
                // flags are cleared once used, so a later reconnection does not start playback
                // again. Playback starts only when the service is stopped, or paused on another playlist.
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is paused on another playlist, so isService is false and
                // idle is true, and the requested track starts; paused on this playlist, idle is
                // false and playback stays paused.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isService);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. The sync task is started only here because it reads
     * audioCacheService and would do nothing without it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Selects "audio_cache.dat" as the cache service's current file and preloads
            // "Radio162185_cache.dat" before the sync task reads cache entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload(ACTIVITY_NAME + "_cache.dat");
            // The task gets the activity as owner before execute, because doInBackground reads the
            // playlist and both services through that reference.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio162185.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingHandle = null;
        }
    };
    /**
     * Each tick flips blinkState, so successive ticks alternate the time view between visible and
     * invisible. The Preparing, Playing and Stopped branches stop the blinker and force VISIBLE,
     * since it may stop on an invisible tick.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Shows the playback position and posts itself again every 1000 ms only while the service
     * reports playing, so the loop ends once playback stops. A position of -1 means none is known
     * and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    // The next run is posted on the seek bar, which exists in this branch; the
                    // other branch posts on the time view instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts. For example
     * title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". A remote item also
     * gets its uri added after a space, and an item with no title uses its uri alone. The result
     * always goes through the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts as present only when it is non-null and non-empty, so an empty
                // string is treated like a missing value.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String info = title + " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", " + artist;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }
                // Remote items expose their address here; a local title gets no uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String runtimeTitle = item.uri;
                if (runtimeTitle != null && runtimeTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even when text is empty, the formatted listening_to string is returned, so the result
        // depends on that resource rather than being empty.
        int resourceId = R.string.listening_to;
        String formatted = this.getString(resourceId, text);
        return formatted;
    }

    /**
     * operationCode 1, 2 and 3 stand for ringtone, notification sound and alarm; ringtoneType
     * carries the track index that setAsRingtone receives. Both are stored first, so the
     * permission callbacks can finish the job after the request returns.
     */
    private void handleSoundSetRequest(final int operationCode, final int ringtoneType) {
        pendingRequestCode = operationCode;
        pendingRequestType = ringtoneType;
        // Writing the sound file needs external storage write access; without it, either an
        // explanation dialog is shown or the system request starts at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before; the dialog's OK button then makes the same
            // request using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio162185.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Unable to do the operation
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Unable to do the operation
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, onClick, onCancel);
            } else {
                // operationCode becomes the permission request code, so onRequestPermissionsResult
                // maps 1, 2 or 3 back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operationCode);
            }
        } else {
            // Permission already held: each code maps to its RingtoneManager type and the pending
            // values are cleared; any other code does nothing.
            switch (operationCode) {
                case 1:
                    this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio162185_playlist.json" if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        String filename = ACTIVITY_NAME + "_playlist.json";
        // Explicit intent to the manager class; the action string selects the load operation.
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.action.LOAD", null, this, Radio162185_PlaylistManager.class);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Finishes a stream track-info request. It may be called from a stats callback, so the dialog
     * work is posted to the handler, which was created on the UI thread when the activity was
     * built.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Clearing these first marks the fetch as finished, so a progress-dialog cancel no longer
        // cancels a task and a save no longer restarts the fetch.
        trackInfoTask = null;
        pendingItem = null;
        // The handler field is final and set at construction, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the progress dialog
                    removeDialog(DIALOG_PROGRESS);
                    // Fill the track info fields
                    String nl = System.getProperty("line.separator");
                    // Holds the multi-line statistics text; it stays empty when there are no
                    // statistics so that section of the dialog is hidden.
                    String shoutcast;
                    // The empty statistics object is recognised by identity, so only the instance
                    // returned by ListenerStats.empty() counts as having no statistics.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // With a song title, the item title and the song title are separated by a
                        // blank line; for example "Radio" and "Tune" give "Radio", an empty line,
                        // then "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Streams have no tag data, so artist, album and year are empty and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show track info panel
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for DIALOG_TRACK_INFO, which copies the
                    // fields just set into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle is set on both playlists because the service's playlist may be a different object,
     * then saved by constant name so getPlaylistMode restores it on the next launch. A null or
     * empty message shows no toast.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        if (audioService != null) {
            // The service playlist is changed directly, not replaced, so the service keeps its
            // current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = order;
            }
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                // commit writes synchronously, so the value is stored before the toast appears.
                settingsEditor.putString(PLAYLIST_MODE_SETTING, order.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, but the service is updated through its own setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                // Saved by constant name under REPEAT_MODE_SETTING.
                settingsEditor.putString(REPEAT_MODE_SETTING, newMode.name());
                settingsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing by back or outside touch calls onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button appears only when the service is playing this playlist; playing another
        // playlist still shows play here.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or the stream whose query last failed; for example with lastBadHtml
     * null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * From Android 6.0 changing system sounds needs the write-settings permission, which is
     * granted on a system screen rather than by a dialog. The pending values survive that round
     * trip so onActivityResult can continue.
     */
    private void requestWriteSettings(final int operationCode, final int ringtoneType) {
        pendingRequestCode = operationCode;
        pendingRequestType = ringtoneType;
        final String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's write-settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cylerio.radio.habibullahapp"));
                        // Request code 50 is the one onActivityResult checks before resuming.
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Unable to do the operation
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Unable to do the operation
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        this.showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * One Toast is reused, so quick successive messages replace each other instead of queuing;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created with empty text and then set, so the same object can show any later message.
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
     * -1 means take the contrast color of the toolbar theme; if the theme attribute is missing,
     * primaryColor keeps its previous value. secondaryColor is derived from primaryColor when the
     * theme exists, and the transport icons and texts are tinted with primaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleID = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (styleID != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, styleID));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // Defaults to the primary color so it has a value when the theme lookup fails.
        secondaryColor = primaryColor;
        int style = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) this.findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }
        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager type. Each failed check
     * shows a long toast and stops; otherwise the item, the playlist folder and the type go to
     * SetRingtoneService, which answers through SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Ringtones are copied to external storage
        if (Radio162185.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // A live stream has no file to copy, so it can never become a sound.
                    if (item.type.isLiveStream()) {
                        String formattedMessage = getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, formattedMessage, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The service works from the folder and item, so the folder is needed to
                        // find asset files.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // cannot set ringtones without external storage
            String formattedMessage = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, formattedMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The view is found once and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);

        // Set statistics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", ACTIVITY_NAME);
    }

    /**
     * Moves our playlist to index, then sends the service a play intent with that index. It does
     * nothing more when the adapter has no item there or the service is not connected. If the
     * service is not bound yet, binding now makes onServiceConnected refresh the UI; otherwise the
     * UI is refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The row is read from the adapter, so the index must match the adapter's playlist.
        AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send message to service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service picks the track from this extra, after getting our playlist through
            // setPlaylist.
            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forget the text view so the title is looked up again
            trackTitleView = null;
            // startService with this intent then bindService keeps the service alive after
            // unbinding, as well as giving this activity a connection.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it, and the Stopped
     * handler compares against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the setting and a phone radio, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            // Reached only for values other than the three constants above.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        String name = this.getString(resource);
        return name;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(R.string.Radio162185_activity_title);
        return activityTitle;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For the sound groups this position becomes the pendingRequestType that later reaches
        // setAsRingtone.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // With write-settings access the storage check runs next; without it the
                        // system settings screen is shown first and the request resumes in
                        // onActivityResult.
                        if (canWriteSettings()) {
                            handleSoundSetRequest(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSoundSetRequest(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSoundSetRequest(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: // Share Audio Item
                    if (shareEnabled) {
                        Intent intent = null;
                        int duration = Toast.LENGTH_LONG;
                        String text;
                        if (this.playlist != null) {
                            // The position is passed to getItem without a range check; a null
                            // result gives the error toast.
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppDefaults.getStationName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                int messageID = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this, messageID, duration);
                                toast.show();
                            }
                        } else {
                            int messageID = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, messageID, duration);
                            toast.show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track Info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // onPrepareDialog reads pendingItem to decide how to fetch info, so it
                            // must be set before showDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;
                case 11: // Download and play
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each pending intent gets its own request code from
                            // RequestCodes.next(), so the play intent and the load intent below
                            // are kept apart.
                            int requestCode = RequestCodes.next();
                            Playlist savedList = playlist;
                            String extra = audioItem.title;
                            // The cache service sends this intent when the download finishes, so
                            // AudioService plays the track at this index with player type 3. The
                            // playlist id, manager prefix, title and a pending load intent let the
                            // service find the playlist without this activity.
                            Intent extraIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this, AudioService.class);
                            extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
                            extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                            if (savedList != null) {
                                extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", savedList.id);
                            }
                            extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX", Radio162185_PlaylistManager.getActionPrefix());
                            if (extra != null && !extra.isEmpty()) {
                                extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", extra);
                            }
                            // Wrapped as a PendingIntent so the service can reload the saved
                            // playlist file itself.
                            Intent loadIntent = Radio162185_PlaylistManager.createLoadIntent(this, ACTIVITY_NAME + "_playlist.json");
                            extraIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, extraIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes through a DOWNLOAD intent carrying the uri
                                // and the auto-play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // The application context is used so the service intent does
                                    // not depend on this activity.
                                    Intent cacheIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                // Set statistics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", ACTIVITY_NAME);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;
                case 12: // Queue Download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Queued downloads are kept only for downloadable, non-live items,
                        // matching the checks in CacheSyncTask.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            // The intent path sets AUTOPLAY to false, so the item only downloads.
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
                }
                break;
                case 13: // Remove From Queue
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 14: // Play
                case 15:
                {
                    this.playTrack(index);

                    // Set statistics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", ACTIVITY_NAME);
                }
                break;
                case 16: // Pause
                {
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track; pausing another row would stop the wrong track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case 17: // Stop
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case 18: // Remove Download
                {
                    // If the row is the current track, playback stops before its cache count is
                    // reset to 0. Other rows reset only when the cache service is bound. The list
                    // is redrawn here because this path sends no broadcast.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Checked first, so the track stops playing before its cache entry is
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Stopped directly on the service rather than through a stop intent.
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemCount(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Update manually
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: // Delete File
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default: // Let the host activity handle the context item selection
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both values are -1 when the request was cancelled in the dialog, so nothing
                    // is replayed.
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        handleSoundSetRequest(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    // Unable to do the operation
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            }
            break;
            default:
                break;
        }
        // The base activity still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // Begin playing the correct track from the audio service
                    if (audioService != null) {
                        // Resumes at the playlist's current track, or track 0 when there is no
                        // playlist.
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // Send message to service
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        // Set statistics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", ACTIVITY_NAME);
                    }
                }
                break;
                case R.id.pause: {
                    // Pause playback
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
                case R.id.stop: {
                    // Stop playback
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case R.id.prev: {
                    // While the service holds this playlist, the service moves the track.
                    // Otherwise only our playlist cursor moves and the list is redrawn, so the
                    // next play starts from the new position.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int messageID = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, messageID, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            // MANUAL is passed as the reason, so the playlist can tell a user step
                            // from an automatic advance.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            int messageID = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this, messageID, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    // Toggles between the two modes, starting from the saved setting, and shows a
                    // toast for the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist it
                    // is treated as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        }
                        break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        }
                        break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                default:
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The control stub is inflated before the button lookups because play, pause and stop
        // exist only in the radio_controls layout.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        super.setToolbarTitle(R.string.Radio162185_activity_title);

        // If the layout has no stub, the lookups below find nothing and the buttons stay without
        // listeners.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields that updatePlayPauseButtons reuses.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a value set earlier in this instance; a fresh instance always takes the default.
        if (accentColor == -1) {
            accentColor = AppDefaults.getDefaultStationId(this);
        }

        // When called for the first time, savedInstanceState will be null.
        boolean readFromState = false;
        // Restores the track-info dialog content, the last failed stream and the menu flags.
        // readFromState is true only when a fetch was running, and it forces a fresh playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(P_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(P_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(P_GETTING_TRACK_INFO);
            // A non-null item means the progress dialog was open; the restored pendingItem lets
            // onPrepareDialog start the fetch again.
            if (pendingItem != null) {
                readFromState = true;
            }
            trackInfoTitle = savedInstanceState.getString(P_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(P_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(P_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(P_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(P_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(P_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(P_TRACK_INFO_SCROLLY, 0);

            // Restore other UI-related bits
            statusText = savedInstanceState.getString(P_STATUS_TEXT);
            // The status line is restored only when one was saved.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            // The refresh flags are read back so onCreateOptionsMenu rebuilds the same menu.
            startProgressWhenReady = savedInstanceState.getBoolean(P_ROTATION_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(P_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(P_IS_EXPANDABLE);
        }

        // Check whether this activity was started with a track index to play.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Any intent without the extra gives -1, meaning no requested track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: a first launch from the launcher gives true; a rotation (saved state present)
        // or a notification tap gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Restore the playlist, if any.
        if (!Radio162185_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs when the manager is not already busy. An expandable playlist is loaded through
            // the manager, and any other is built from the resource arrays on the spot.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio162185_track_types, R.array.Radio162185_track_files);
            if (playlistExpandable) {
                // Load the playlist through the playlist manager
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // reused.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                // A maximum age of 0 makes the manager treat the saved file as too old, so the
                // playlist is rebuilt while track-info state is being restored.
                if (showingTrackInfo || readFromState) {
                    maxAgeMilliseconds = 0;
                }
                this.requestPlaylistLoad(maxAgeMilliseconds);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = ACTIVITY_NAME + "/radio_playlist_2";
                // The four arrays are parallel, indexed by track: file, title, description and
                // type.
                builder = builder.fromResources(this, R.array.Radio162185_track_files, R.array.Radio162185_track_titles, R.array.Radio162185_track_descriptions, R.array.Radio162185_track_types);
                // The same name and settings are used in expandPlaylist, so both paths describe
                // the same playlist.
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                // Shows the list now; auto-play here needs the service, otherwise
                // onServiceConnected does it later.
                this.updatePlaylistView();
            }
        } else {
            // The manager is busy: on a fresh start the flags are worked out here, while a
            // recreation keeps the flags restored from state. The spinner may wait for the menu,
            // as startRefreshSpinner records.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio162185_track_types, R.array.Radio162185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Radio162185_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Let the volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        // The current rotation is stored in displayRotation.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors for the theme color; onToolbarSwatchReady may call it again
        // with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * The dialog is created once per id and reused until removeDialog. The info layout is kept in
     * trackInfoView so onPrepareDialog can fill it each time it is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated with no parent because the AlertDialog hosts it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS: {
                // Create the progress indicator panel
                ProgressDialog dialog = new ProgressDialog(this);
                // An indeterminate spinner that stays until the fetch callback or its error path
                // removes it.
                retval = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Backing out of the spinner cancels the running fetch and clears the pending
                // item, so a later save does not restart it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task nothing is removed here; the dialog closes but the
                        // activity keeps it for the next showDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio162185.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;
            default:
                retval = super.onCreateDialog(id);
                break;
        }
        return retval;
    }

    /**
     * The share item is shown only when sharing is enabled and the refresh item only when the
     * playlist can be expanded. refreshItem is kept so the spinner can expand and collapse it, and
     * a deferred spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The item is forced into the toolbar with a share icon.
        if (shareActionEnabled) {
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
        // Stored before startRefreshSpinner runs so that it finds a usable item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Consumes the request made while the menu did not exist.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity receives the inflater and may add its own items.
        boolean retval = super.onCreateOptionsMenu(menuInflater, menu, true);

        return retval;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handle cleanup of dynamic resources.
     */
    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not post dialog work for a finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item of the Options Menu has been selected and
     * determines what action to take based on that selection
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // retval records whether an item was handled; the shuffle items leave it false, so the
        // base activity also sees them.
        boolean retval = false;
        int itemID = item.getItemId();
        Playlist.RepeatMode newMode;
        switch (itemID) {
            case R.id.repeat_mode_off: {
                newMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    this.setRepeatMode(newMode, null);
                    retval = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    this.setRepeatMode(newMode, null);
                    retval = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                newMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    this.setRepeatMode(newMode, null);
                    retval = true;
                }
            }
            break;
            // Shuffle changes from the menu show no toast, unlike the toolbar indicator.
            case R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Scrolls so the service's current track is at the top; when this playlist is not
                // playing or has no current track, a toast explains instead.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                    retval = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Send message to service
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retval = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updatePlaylistView can restore
                // it when the new list arrives.
                this.saveListPosition();
                this.expandPlaylist();
                retval = true;

                // Set statistics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", ACTIVITY_NAME);
            }
            break;
            case R.id.share: {
                // Generate a share intent and start it.
                String text = "";
                // Prefers the service's live text, leaving out the no_track placeholder, and adds
                // the stream uri for remote items.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        String now = getString(R.string.listening_to, title);
                        text = now;
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is added even when there is no title, so the share text can be the
                    // address alone.
                    if (audioItem != null && audioItem.isRemote()) {
                        String streamUri = audioItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += streamUri;
                    }
                } else {
                    // Without a current service track, the text comes from our playlist's current
                    // item, if it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = this.getNowPlayingText(currentItem);
                    }
                }
                // Falls back to the station name so the share intent never carries empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getStationName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                retval = true;
            }
            break;
            default:
                break;
        }
        // Unhandled items, and shuffle items, go to the base activity.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a process restart can return to the same rows.
        this.saveListPosition();
        retainedInstance = false;
    }

    /**
     * DIALOG_PROGRESS picks one of three fetches for pendingItem: stream statistics for live
     * streams, tag data from an asset file descriptor for assets, or tag data from the uri for
     * everything else. Each task is stored in trackInfoTask so cancelling the spinner can stop it.
     * DIALOG_TRACK_INFO copies the stored fields into the view.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS: {
                // Start fetching the info of the selected track
                final AudioItem item = pendingItem;
                // A null item, as after a fetch was cancelled, only removes the spinner through
                // the handler.
                if (item != null) {
                    // Live streams have no tags, so only listener statistics can be shown.
                    if (item.type.isLiveStream()) {
                        // A stream whose last query failed skips the network and shows the dialog
                        // with empty statistics.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            PlaylistLoadTask.TrackLoaderListener statsListener = new PlaylistLoadTask.TrackLoaderListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    // A null result records the uri as failed, and showTrackInfo
                                    // still opens the dialog without statistics.
                                    if (stats == null) {
                                        // Don't query this stream's status page again
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, stats);
                                }
                                // For error codes -3 and -1 the url is recorded in lastBadHtml.
                                public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
                            };
                            // The single uri is the stream address.
                            PlaylistLoadTask statsTask = new PlaylistLoadTask(statsListener);
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[]{item.uri});
                            return;
                        }
                        // The empty object shows no statistics section.
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and remote paths; it moves the results to the UI thread
                    // through the handler.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A null info leaves every field null, so the title falls back to the
                            // item title and the other sections are hidden.
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            // Cleared before posting, for the same reason as in showTrackInfo.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are read through a file descriptor from the AssetManager rather than
                    // by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The folder is prefixed when set; for example folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", while an empty or null folder leaves
                            // "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the path is missing or the asset
                            // cannot be opened as a descriptor, for example because it is stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Every item that is not a live stream or an asset is read from its uri.
                    MusicLoadTask remoteTask = new MusicLoadTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // Posted rather than removed at once, because this runs while the dialog is being
                // prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Fills the view only when the flag is set and the view exists. Each section
                // (heading, divider and text) is shown only when its value is non-null and
                // non-empty, and the title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        // An empty title shows the fallback string rather than a blank line.
                        trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // ARTIST
                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Streams set artist, album and year to "", so those sections are hidden for
                    // them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // ALBUM
                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // YEAR
                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // SHOUTCAST
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // DESCRIPTION
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description section also restores the saved scroll position, since it is
                    // the longest part of the panel.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position of the panel
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted because the dialog has not been laid out yet, so
                            // an immediate scrollTo would have no content height to scroll within.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retVal = super.onPrepareOptionsMenu(menu);
        return retVal;
    }

    /**
     * Codes 1, 2 and 3 are the operationCode values from handleSoundSetRequest, and
     * pendingRequestType holds the track index. A refusal does nothing, and the pending values are
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked because only one permission was requested.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared even for unrelated request codes handled by the base activity.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Back from the background, an expandable playlist is refreshed from the manager: EXPANDED
     * status expands again, and SAVED status reloads if the file is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable path refreshes the ad here.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager keeps its status between launches, so it can be read while no request is
            // running.
            PlaylistStatus status = Radio162185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
                this.requestPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info panel and UI state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live view, so it is stored only while the info dialog
        // is showing and its view exists.
        super.onSaveInstanceState(outState);
        // Track Info Panel
        if (pendingItem != null) {
            outState.putParcelable(P_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(P_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(P_SHOWING_TRACK_INFO, showingTrackInfo);
        // Otherwise the offset from the last restore is not written, and it reads back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(P_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(P_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(P_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(P_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(P_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(P_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(P_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(P_ROTATION_PROGRESS, startProgressWhenReady);
        outState.putBoolean(P_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(P_IS_EXPANDABLE, playlistExpandable);
        outState.putString(P_STATUS_TEXT, statusText);
    }

    /**
     * Called when main window becomes visible. Runs on the UI thread.
     */
    @Override
    public void onStart() {
        // Binding is split: the player service is bound once until onStop clears bindRequested,
        // while the cache service is bound on every start and unbound in onStop. Each receiver is
        // registered only when its field is null, so one start registers it once.
        super.onStart();

        // What sort of player should we use?
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !bindRequested) {
            // The START action with player type 3 is sent through bindService; the playback UI is
            // updated later in onServiceConnected.
            bindRequested = true;
            Intent playIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Binding the cache service starts the sync task in its connection callback.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Create a listener for messages from the audio service
        if (audioServiceReceiver == null) {
            // Service state, position, now-playing text, track changes and errors all arrive
            // through LocalBroadcastManager, so only this process can deliver them.
            IntentFilter receiverFilter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        // Answers to requestPlaylistLoad, expandPlaylist and savePlaylist arrive through this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // On a first start the service is not connected yet, so this usually does nothing until
        // onServiceConnected.
        this.updatePlaybackUi();
    }

    /**
     * Called when main window loses visibility, but before it actually stops
     * and onDestroy
     * may be called.
     */
    @Override
    public void onStop() {

        // The order matters: the playlist is saved before unbinding, and the cache task is
        // cancelled before its service goes away.
        super.onStop();

        // Make sure that the playlist is persisted to disk.
        if (playlistExpandable && !Radio162185_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Stop the file cache task
        if (cacheTask != null) {
            // Cancelling makes the task's loops stop at their next check and skips onPostExecute's
            // redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the player service
        if (serviceBound) {
            // Clearing bindRequested lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Remove the broadcast receivers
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

        // Handle dynamic objects
        trackTitleView = null;
        // Dropping the title view makes updatePlaybackUi set the title again after restart;
        // dropping the seek bar makes the Stopped handler look it up again.
        seekBar = null;
        // Collapses the refresh item and clears the deferred-start flag.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * A swatch color of -1 leaves the control bar background alone; accentColor here is the
     * parameter, not the field, and goes straight to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means the swatch has no usable color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Passing -1 through makes applyThemeColors fall back to the theme color.
        this.applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before API level 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        // Settings.System.canWrite exists only from API level 23.
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        boolean retVal = true;
        // getSystemService can return null for this service, and that case counts as having a
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as a phone
        if (telephonyManager != null) {
            retVal = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retVal;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Gives the manager an empty playlist with the same name and settings as the built-in one,
     * then an EXPAND request with the four resource arrays. The result arrives as
     * PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist() {
        // The application context is used so the service request does not hold this activity.
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162185_PlaylistManager.class);
        // Configure the playlist to be expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The name must match the one used in onCreate so both routes create the same playlist.
        builder.name = ACTIVITY_NAME + "/radio_playlist_2";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // The playlist goes to the manager through a static setter, not in the intent, so
        // setCurrentPlaylist must run before startService.
        Radio162185_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162185_track_files);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162185_track_titles);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162185_track_descriptions);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162185_track_types);
        String filename = ACTIVITY_NAME + "_playlist.json";
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", filename);
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        this.startService(intent);
        // Start the rotating icon
        this.startRefreshSpinner();
    }

    /**
     * Connects the playlist to the list, restores the scroll position and, if the service is
     * connected, runs any pending auto-play. Without a service nothing plays here, and
     * onServiceConnected retries.
     */
    private void updatePlaylistView() {
        // Hook up playlist and view
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as context, item-click, context-menu and
        // click listener; later calls only swap its playlist so the view is not rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio162185));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or row 0 when nothing is saved.
        this.restoreScrollPosition();

        // A requested track wins over starting at track 0; both start only when the service is
        // stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                // Start playing the first track if nothing of this playlist is playing
                boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
                    this.playTrack(0);
                }
            }
            // Cleared whenever both exist, even when nothing started, so auto-play is tried once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Private preference file shared by shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The saved setting wins, then our playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        String savedMode = getPrefs().getString(PLAYLIST_MODE_SETTING, null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        // Always false when a value was saved, since valueOf never returns null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the activity's own preference file, separate from PREFS_NAME.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 on first use.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index under
     * "playerState" and "currentTrack".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Find the first visible item
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as row 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // Save the current list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Saved by constant name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as ours; it does not
     * check whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean retVal = false;
        if (audioService != null && playlist != null) {
            // isSamePlaylist is asked of our playlist with the service's playlist as argument,
            // which may be null.
            retVal = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return retVal;
    }

    private boolean canUseRefreshItem() {
        return refreshItem != null;
    }

    /**
     * Shows the spinner now, or records that onCreateOptionsMenu must show it once refreshItem
     * exists.
     */
    private void startRefreshSpinner() {
        boolean startLater;
        // refreshItem is null before the menu is built and when the menu has no refresh item.
        if (canUseRefreshItem()) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            // Start once the menu item exists
            startLater = true;
        }
        // Saved in the instance state, so a pending start survives rotation.
        startProgressWhenReady = startLater;
    }

    /**
     * Collapsing an item that is not expanded is harmless, and the pending start is always
     * cancelled.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title when none is cached, shows
     * the position, restarts the one-second updater while playing, and syncs the play and pause
     * buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached view is null, so playTrack and onStop
                // clear that cache to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // -1 means no position yet and shows "0:00".
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Always runs, even with no current track, so the buttons match the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands our playlist to the manager through the static setter, then sends SAVE with the file
     * name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.action.SAVE", null, this, Radio162185_PlaylistManager.class);
        intent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", ACTIVITY_NAME + "_playlist.json");
        // Must come before startService, because the manager saves whatever playlist is current in
        // it.
        Radio162185_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service to a newly loaded playlist without breaking playback. With no service
     * playlist it just hands it over. When the service playlist matches our old one, only the
     * player state is copied. Otherwise the service keeps its own playlist unless it is the same
     * playlist, in which case its current track is looked up in the new one.
     */
    private void setCurrentPlaylistIfPlaying(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            // A service without a playlist gets the new one directly.
            if (playing != null) {
                // Playlist.prepare is called before the playlists are compared.
                Playlist.prepare();
                // Compared against our previous playlist; this runs before the caller replaces it.
                if (!playing.matches(playlist)) {
                    // The service is playing something else, so its playlist is left alone.
                    if (!playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = playing.getCurrentIndex();
                    // The service index is trusted only if that position still holds the service's
                    // current item; otherwise the item is searched for, first as an object and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // indexOf returns -1 when the item is not found, which triggers the
                            // uri lookup.
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that cannot be found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state keeps the list's play indicators right after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Player type 3 is set each time the service is given a playlist here, as on every
            // other path.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown for a set ringtone
            } else if ("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    /**
     * Runs on a background thread after the cache service connects. For each playlist item it
     * checks the cache entry against the files on disk and the audio service's state, fixing stale
     * flags and states, and returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads every field through it.
         */
        Radio162185 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The loops read owner.playlist again rather than this local, so a playlist swapped
            // mid-run changes what is checked.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {
                // These two checks are made once per run, not per item.
                boolean storageReady = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // With the service on another playlist, an empty item stands in for its
                    // current track.
                    boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() is compared with isSameTrack below, so no real row is
                    // marked current when another playlist plays.
                    AudioItem serviceItem = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Determine whether this item is playing
                            boolean current = item.isSameTrack(serviceItem);
                            // Items with no cache entry skip the repairs but can still get the
                            // playing state below.
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or whose storage is
                                // unavailable, is unpinned.
                                if (cacheItem.pinned) {
                                    boolean blnFileExists = (storageReady && owner.audioCacheService != null &&
                                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                    (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                                    if (blnFileExists == false) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean blnFileExists = (storageReady && owner.audioCacheService != null &&
                                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                    (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                                    if (blnFileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above, so a reset in this pass does not stop the queue check.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed back to the download queue while
                                // downloads are allowed, under the same downloadable, non-live
                                // checks as the context menu.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is marked STOPPED.
                                    if (!(playing && current)) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (playing && current) {
                                if (owner.audioService.isPlaying()) {
                                    // Streaming is told apart so the row can show that the track
                                    // is not playing from a local file.
                                    CacheItem.CacheState syncState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.audioCacheService.setItemStatus(uri, syncState);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    CacheItem.CacheState syncState = CacheItem.CacheState.PAUSED;
                                    owner.audioCacheService.setItemStatus(uri, syncState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // AudioService is not running; only check the downloaded files
                    int count = owner.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Without the service only pinned and downloaded entries are checked,
                            // and no play state is written.
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean blnFileExists = (storageReady && owner.audioCacheService != null &&
                                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                    (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                                    // A pinned file that still exists needs no change and does not
                                    // set the changed flag.
                                    if (blnFileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries that are neither pinned nor downloaded are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean blnFileExists = (storageReady && owner.audioCacheService != null &&
                                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                                    (new File(owner.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                                    if (blnFileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after an update above, so changed means an entry
                                // was written.
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The value is always the Boolean from doInBackground.
            Boolean changed = (Boolean) result;
            // A cancelled task does not redraw, since the activity may have stopped.
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so events about another playlist leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked first so that none of the branches below touch the views for another
            // playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
                intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: the title is refreshed, pause is shown, blinking
                    // stops with the time made visible, and the progress resets to "0:00".
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // updatePlaybackUi restarts the one-second position updater, and blinking
                    // stops.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused: play is shown and the time starts blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;
                    // Stopped: the seek bar is found if needed and reset, play is shown, blinking
                    // stops, and the title clears.
                    case Stopped: {
                        // Reset the progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder is kept; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row lets the per-row indicators follow the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar moves only if it has been looked
                // up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder instead of a blank line.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear text that lingers after stopping
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Example: the service is stopped and the line still shows the last song,
                        // so the new text becomes "" and the line is cleared; if it already shows
                        // the placeholder, the new text is used.
                        message = "";
                    }
                }
                // Also stored in statusText for the next comparison and for the saved state.
                setTrackTitle(message);
            } else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A load or an expansion replaces the activity's
     * playlist, a missing saved playlist starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a load, the manager's playlist is taken with repeat OFF and the saved shuffle
            // mode, matched to the service, shown, saved, and given to the service when allowed.
            if ("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Pass the new playlist on only if the service has none or is playing this one
                boolean updateService = true;
                // Decided before our playlist is replaced, so the service must hold no playlist or
                // the old version of this one. Example: if it is playing another playlist,
                // updateService is false and it keeps that one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio162185.this.playlist)) {
                    updateService = false;
                }
                // Repeat always restarts at OFF on a load, while shuffle comes from the saved
                // setting.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The playlist arrives through the manager's static holder, not in the broadcast.
                Playlist playlist = Radio162185_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio162185.this.playlist = playlist;
                    Radio162185.this.playlist.repeatMode = repeat;
                    Radio162185.this.playlist.shuffleMode = shuffle;
                    // Runs before the service update below and compares the service playlist with
                    // the new one.
                    setCurrentPlaylistIfPlaying(Radio162185.this.playlist);
                    updatePlaylistView();
                    // Saving right away keeps the file in step with the modes just set.
                    savePlaylist();
                    // updateService is false whenever audioService is null, so the service is only
                    // used when it is connected.
                    if (updateService) {
                        audioService.setPlaylist(Radio162185.this.playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but without savePlaylist, because the expand request
                // asked the manager to save afterwards; the spinner stops in every case.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(Radio162185.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // A null playlist leaves the current one in place but still stops the spinner
                // below.
                Playlist playlist = Radio162185_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio162185.this.playlist = playlist;
                    Radio162185.this.playlist.repeatMode = repeat;
                    Radio162185.this.playlist.shuffleMode = shuffle;
                    setCurrentPlaylistIfPlaying(Radio162185.this.playlist);
                    // The view is updated before the service, so any auto-play sees the new
                    // playlist.
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(Radio162185.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Hide the progress indicator
                stopRefreshSpinner();
            } else if ("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.cylerio.radio.habibullahapp.Radio162185.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; a missing value is
                // ignored, and an unknown name makes valueOf throw.
                String statusStrValue = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
                if (statusStrValue != null) {
                    // Converted so the switch can check it against the enum constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStrValue);
                    // Only a failed expansion needs a response here, since it is the only request
                    // that shows the spinner.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
