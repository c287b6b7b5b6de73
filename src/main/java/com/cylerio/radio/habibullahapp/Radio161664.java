/*
 * Shows a station's track list in a RecyclerView, drives playback through a separately running
 * AudioService, and keeps the list, the play, pause and stop buttons, the title and the elapsed
 * time in step with that service. onCreate either builds the playlist straight from resource
 * arrays or asks Radio161664_PlaylistManager to load or expand it, and the result comes back as a
 * local broadcast. onStart binds the audio and cache services and registers the receivers, and
 * onStop undoes all of that, so every service call is guarded by a null check on audioService or
 * audioCacheService. The context menu and options menu start side flows: a track-info lookup shown
 * in managed dialogs, cache download and delete, sharing, and setting a track as a ringtone,
 * notification or alarm sound after the write-settings and storage permission steps.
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

public class Radio161664 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onPrepareDialog also uses the
     * literals 2 and 3 for these same dialogs, so the values must stay in step.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * True only for a fresh launch that did not come from a notification; the first place that
     * sees a bound service and a playlist consumes it and resets it, so playback starts at most
     * once.
     */
    private boolean autoPlayOnStart;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set when a refresh progress indicator is wanted before the options menu exists;
     * onCreateOptionsMenu reads it and expands the refresh item then.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh action stays in the options menu; it is true when the playlist
     * can be expanded, and it is kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen; onPrepareDialog fills the dialog only
     * when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows; it may be replaced by the service's own instance or by a freshly
     * loaded one, and most handlers treat null as "no playlist yet".
     */
    private Playlist playlist;
    /**
     * Whether the track resources describe a playlist the manager must expand; it decides whether
     * onStop saves, whether onRestart reloads, and which path onCreate takes.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;

    /**
     * serviceBound becomes true once audioConnection connects; bindRequested is set as soon as a
     * bind is sent, so onStart and playTrackAt do not bind twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * These four flags gate both the entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private boolean canShare = false;
    int defaultThemeColor = -1;
    /**
     * Type (1, 2 or 3) and playlist index of a set-as-sound request that is waiting on a
     * permission dialog or the system settings screen; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Flips on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Toast toast = null;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Uri of the last live stream whose stats request failed with code -3 or -1; isNewHtml
     * compares against it so the stats fetch is skipped for that uri, and the value survives
     * recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheListener;

    private CacheSyncTask cacheSyncTask;

    /**
     * Defaults until applyToolbarColor derives the values from the toolbar theme or from a color
     * passed in.
     */
    private int iconColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private boolean showShareAction = false;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * On connect, pulls the service out of the binder, refreshes the playback UI, reconciles the
     * playlist the service holds with this screen's playlist, and then handles any pending
     * auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; get() can give null, which is why every
            // later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track on this playlist resumes the blinking time display that a fresh view
            // would not otherwise show.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty list that is the same playlist, its
                // instance is adopted so the current index and state are shared; if it has none,
                // it is handed this one. A non-empty but different playlist in the service is left
                // alone.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over autoPlayOnStart and clears
                // both requests, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Reached only when no explicit track was requested. This starts from the first
                // track only if the service is stopped, or paused on another playlist, and clears
                // the flag so a later reconnect does not restart playback.
                if (autoPlayOnStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection to the cache service points it at its files and starts a new CacheSyncTask,
     * which reconciles cache entries with the current playlist in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio161664_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio161664.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // toggles the elapsed time view on and off while playback is paused
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        // Each tick toggles the elapsed time view and flips blinkOn; BlinkController decides how
        // often this runs and when it stops.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Walks the activity's playlist off the main thread and corrects the cache service's per-track
     * records: pinned or downloaded entries whose file is gone are unpinned or reset, queued
     * entries are re-queued, and play states are set to match the audio service. It returns true
     * when any record was changed, and onPostExecute then redraws the list. The loop checks
     * isCancelled on each item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio161664 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is changed, which is what makes onPostExecute
            // refresh the adapter.
            Boolean match = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When no network is available, useCache is false, so every file-exists test below
                // fails; pinned entries are then unpinned and downloaded entries reset to NONE for
                // this pass.
                boolean useCache = NetworkState.isAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, so no item counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A pinned entry stays pinned only if its file name is non-empty
                                // and the file is on disk; otherwise the pin flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        match = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (localFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    match = true;
                                }
                                // The state is read from the CacheItem fetched above, before any
                                // status set in this iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are sent to the download queue again only when
                                // downloads are allowed and the track is downloadable and not a
                                // live stream.
                                if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one is out of date and is set to STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        match = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    match = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    match = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        match = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (localFileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    match = true;
                                }

                            }
                        }
                    }
                }
            }
            // Returns false when the playlist or cache service is missing, when no record changed,
            // or when the loop was cancelled before any change.
            return match;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result_) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // skips the redraw.
            Boolean result = (Boolean) result_;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses when
     * present, then the uri for remote tracks, all passed into the listening_to string. For title
     * "Song", artist "A", no album, year "1999" and a remote uri u, the inner text is "Song (A,
     * 1999) u". With no title the uri alone is used, and with neither the string gets an empty
     * argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Only non-empty parts are joined, separated by ", ", so no empty parentheses or
                // stray commas appear.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * State of the track info dialog; it is filled before showDialog and saved and restored with
     * the instance state so a recreated activity can redraw it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; onPrepareDialog reads it to start the lookup, and it is
     * kept across recreation under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" argument.
     */
    private static ParentReachability parentChecker = new ParentReachability();

    /**
     * Records the pending request, then either asks for storage write permission or, if already
     * granted, sets the sound right away. The permission request code is the type itself (1, 2 or
     * 3), which is how onRequestPermissionsResult knows which sound to set. Type 3 is mapped to
     * setTrackAs type 4, the alarm.
     */
    private void requestStoragePermissionAndSet(int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; OK requests the permission,
            // while Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio161664.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                }, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, type);
            }
            // Returns without clearing the pending fields, because onRequestPermissionsResult
            // still needs the index.
            return;
        } else {
            switch (type) {
                case 1:
                    setTrackAs(index, 1);
                    break;
                case 2:
                    setTrackAs(index, 2);
                    break;
                case 3:
                    setTrackAs(index, 4);
                    break;
            }
        }
        // Reached only after the sound was set directly, so nothing is left pending.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the max age is passed on
     * to the manager, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent playlistIntent = new Intent("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.action.LOAD",
                null, Radio161664.this, Radio161664_PlaylistManager.class);
        playlistIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
                "Radio161664_playlist.json");
        playlistIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * Fills the track info fields from the item and optional listener stats, then swaps the
     * progress dialog for the info dialog. The work is posted to the handler so it runs on the
     * main thread even when the stats callback comes from elsewhere, and the task references are
     * cleared first because the lookup is over.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String icyStats = "";
                                String line = System.getProperty("line.separator");
                                // A null stats object and the shared empty instance are both
                                // treated as "no stats", leaving only the item title; the check is
                                // by identity with ListenerStats.empty().
                                if (stats != null && stats != ListenerStats.empty()) {
                                    int resId = R.string.metadata_status_offline;
                                    // A status of 0 means offline; any other value selects the
                                    // online text.
                                    if (stats.status != 0) {
                                        resId = R.string.metadata_status_online;
                                    }
                                    String status = getString(resId);
                                    String streamTitle = stats.getSongTitle();
                                    // A non-empty song title is put under the station title after
                                    // a blank line, for example "Station", line separator, line
                                    // separator, "Song".
                                    if (streamTitle.length() > 0) {
                                        streamTitle = item.title + line + line + streamTitle;
                                    } else {
                                        streamTitle = item.title;
                                    }
                                    trackInfoTitle = streamTitle;
                                    StringBuilder sb = new StringBuilder();
                                    // One stats line each for status, current and unique
                                    // listeners, peak listeners, maximum listeners and bitrate,
                                    // joined with the platform line separator.
                                    sb.append(status)
                                            .append(line)
                                            .append(getString(R.string.metadata_current_listeners,
                                                    stats.currentListeners, stats.uniqueListeners))
                                            .append(line)
                                            .append(getString(R.string.metadata_peak_listeners,
                                                    stats.peakListeners)).append(line)
                                            .append(getString(R.string.metadata_max_listeners,
                                                    stats.maxListeners)).append(line)
                                            .append(getString(R.string.metadata_bitrate,
                                                    stats.bitrate));
                                    icyStats = sb.toString();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Artist, album and year are blanked so values from an earlier
                                // lookup do not show in this dialog.
                                trackInfoShoutcast = icyStats;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                isNewHtml(item.uri);
                            }
                        });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which can be
     * a different object, then persists it under "PLAYLIST_MODE", where getPlaybackOrder reads it
     * later.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaybackOrder call made right after sees
                // the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, stores it under
     * "REPEAT_MODE", and shows the confirmation when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel).create()
                .show();
    }

    /**
     * Shows the pause button only when playback is running and the service's playlist is this one;
     * in every other case the play button shows. Button views are looked up lazily so they are
     * found even after the cached references are cleared.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean layoutPlaying = (playing && isCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (layoutPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (layoutPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri other than the one recorded in lastBadHtml; a null uri counts as
     * not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Hands target to the service while keeping the service's position. When the service's list
     * does not match this screen's playlist field but is the same playlist as target, the current
     * index is carried over. It is taken from the service list unless that index is -1 or points
     * at a different item than the service is playing; then the playing item is found in target by
     * item, then by uri. For example, service index 5 playing an item found at target index 2
     * gives 2. A different playlist in the service returns early and leaves the service unchanged.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // An index that is invalid for target is not applied, so target keeps its own
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1) {
                                index = target.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state into target so the list shows the right play
                // state at once.
                target.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service holds no playlist, in which case target is handed over
            // unchanged.
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the pending request and, after the user agrees, opens the system screen that grants
     * this package permission to change system settings. Request code 50 brings control back to
     * onActivityResult, which continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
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

    private void applyToolbarColor(int textColor) {
        // -1 means use the color from the toolbar theme
        if (textColor == -1) {
            // The contrast color for the themed toolbar context becomes the icon color; when no
            // toolbar theme is set, iconColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R
                    .attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }
        // secondaryColor starts equal to iconColor and is replaced only when a toolbar theme
        // exists.
        secondaryColor = iconColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
        }
        // Tints the play, pause and stop icons and colors the title and time texts with iconColor;
        // views missing from the layout are skipped.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks each precondition in turn and toasts the first failure: external storage mounted, a
     * playlist present, a valid index, not a live stream, and for ringtones (type 1) a phone radio
     * present. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the type. type must be 1, 2 or 4, or getSoundTypeName throws while building a message.
     */
    private void setTrackAs(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService is false only when the device reports no phone type, so
                    // tablets without telephony cannot set a ringtone.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent audioIntent = new Intent(this, SetRingtoneService.class);
                    audioIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                    audioIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    audioIntent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(audioIntent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily, so this works after the cached reference was dropped and
     * does nothing if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index by starting it with the
     * play action and a TRACK_INDEX extra. The adapter is assumed to use the same indexes as the
     * playlist. Clearing trackTitleView makes updatePlaybackUi look up the view again and refresh
     * the title. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected then updates the UI.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate, and no null check is made here.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((TrackListAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Radio161664.this, audioService.getClass());
            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    /**
     * Last text given to setTrackTitle; it is saved with the instance state and compared to the
     * no_track string to decide whether a stop should blank the title.
     */
    String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to their display names; any other value, including 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh playlist description through the manager's static current playlist, then
     * sends the EXPAND action with the resource array ids for files, titles, descriptions and
     * types. The manager saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED. The
     * refresh indicator stays on until that broadcast or an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio161664_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio161664/radio_playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The stored shuffle preference is applied, while repeat always starts OFF.
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio161664_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio161664_track_files);
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio161664_track_titles);
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio161664_track_descriptions);
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio161664_track_types);
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
                "Radio161664_playlist.json");
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll position. When a service and playlist are both present, a pending
     * auto-play request is handled here. Both the explicit track and the start-from-zero case only
     * play if the service is stopped or is paused on another playlist, and both requests are
     * cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this,
                    Radio161664.this, playlist, R.layout.audio_list_row_radio161664));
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
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Preferences shared under a fixed file name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode first, then falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. A stored string that is not a ShuffleMode constant name makes
     * valueOf throw IllegalArgumentException; setPlaybackOrder stores mode.name(), so its values
     * round-trip.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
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

    /**
     * Uses this activity's own preferences file, not getPrefs, and scrolls to the saved
     * first-visible row; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track. When
     * no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored
     * instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service is playing from this
     * same playlist; broadcasts and button states depend on it.
     */
    private boolean isCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant is needed to change system settings, so it reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone service; only an explicit
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        boolean wantProgress;
        wantProgress = true;
        if (refreshMenuItem != null) {
            wantProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = wantProgress;
    }

    /**
     * Also clears the deferred request, so a menu built later does not show a stale indicator.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the time, title and play/pause state from the service when it is on this playlist.
     * The title is only set when trackTitleView is null, which playTrackAt and onStop arrange by
     * clearing it. While playing, progressUpdater is scheduled one second out, and it keeps
     * rescheduling itself as long as playback continues.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (!audioService.hasCurrentTrack()) {
                setTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // getPosition returns the elapsed position, and -1 is shown as "0:00".
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);// the Runnable to update elapsed time display
                    }
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager
     * service to write it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.action.SAVE", null,
                Radio161664.this, Radio161664_PlaylistManager.class);
        managerIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
                "Radio161664_playlist.json");
        Radio161664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // A negative index comes from a row that is not a real track and is ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio161664");
    }

    /**
     * Adds menu entries whose group id picks the action in onContextItemSelected and whose item id
     * is the track index, so the handler can find the track again. Track info is offered only when
     * the item exists; the others depend on the can* flags, and the ringtone also needs a phone
     * service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts to the audio service's local broadcasts by updating the buttons, seek bar, time and
     * title, but only while the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // not our events
                return;
            }
            if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
                intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // rejects anything else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing and Preparing stop the blink and force the time view visible,
                    // because the blink may have left it hidden.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing shows the new track's title and resets the seek bar and time to
                    // zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks the title, unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            if (currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused starts the blink, which is stopped again by the next Playing,
                    // Preparing or Stopped broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so row indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int msec = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and the title is not already no_track, so a stale title does not return
                // after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
                if (code != null) {
                    setTrackTitle(code);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio161664_activity_title);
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
        // Class names of the parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the write-settings screen opened with request code 50. If permission
     * is now granted and a request is pending, the storage permission step is run next with the
     * same type and index; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons: play starts the current index, pause and stop go to the
     * service, previous and next move within the service's list when it is this playlist or else
     * move only the local cursor, and the shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service first, so the TRACK_INDEX extra refers
                    // to this list; with no playlist the index defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Radio161664.this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio161664");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio161664.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio161664.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Radio161664.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Radio161664.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
                // getPlaybackOrder so it matches what was stored.
                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }


            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's id is the track index and its group id selects the action; id -1 and unknown
     * groups go to the base class. Every handled group returns true, even if a guard skipped the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent audioIntent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound; if writing system
            // settings is not allowed yet, that grant is asked for first, then storage permission,
            // then the sound is set.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            // The share text is built by buildTrackLabel; an empty result falls
                            // back to listening_to with the station name.
                            String trackUri = buildTrackLabel(track);
                            if (trackUri.length() == 0) {
                                trackUri = getString(R.string.listening_to,
                                        AppDefaults.getStationName(this, defaultThemeColor));
                            }
                            audioIntent = new Intent(Intent.ACTION_SEND);
                            audioIntent.setType("text/plain");
                            audioIntent.putExtra(Intent.EXTRA_TEXT, trackUri);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (audioIntent != null) {
                        startActivity(audioIntent);
                    }
                }
                break;
            // Stores the track and opens the progress dialog; onPrepareDialog starts the lookup
            // from pendingTrack, and showTrackInfo or onTrackInfo replaces the dialog with the
            // result.
            case 6 /* Track Info */:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 13:
                // Asks the bound cache service to cancel the track's download; with no bound
                // service nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). With flags 0, an existing PendingIntent that
                        // has the same request code and an equal intent is returned unchanged,
                        // with its old extras. A shared code could therefore start the wrong
                        // track.
                        int pendingId = RequestCodes.next();
                        // The play intent carries the index, playlist id, manager prefix, optional
                        // title and a PendingIntent that reloads the playlist file, so the service
                        // can play the track once it is cached even when this activity is gone.
                        String trackTitle = audioItem.title;
                        Intent pendingIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY",
                                null, Radio161664.this, AudioService.class);
                        pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", id);
                        pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio161664_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Radio161664_PlaylistManager.createLoadIntent(Radio161664.this,
                                "Radio161664_playlist.json");
                        pendingIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio161664.this,
                                        RequestCodes.next(), playlistIntent, 0));
                        PendingIntent service = PendingIntent.getService(Radio161664.this, pendingId,
                                pendingIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent is sent
                        // to AudioCacheService.
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, service);
                            } else {
                                // send to media cache service to handle
                                Intent cacheIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT",
                                        service);

                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio161664");
                        } else {
                            Toast.makeText(Radio161664.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without auto-play, either through the bound cache
                        // service or through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        } else {
                            // send to media cache service to handle
                            Intent cacheIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio161664");
                break;
            case 16: {
                // Pause is sent only when the service is on this playlist and the chosen row is
                // its current index; any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, Radio161664.this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 17: {
                // Stop, like pause, only acts on the current track of the service's playlist.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(),
                                null, Radio161664.this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            }
            case 18: {
                // On the current track, playback is stopped and the cached count for its uri set
                // to 0; on another track only the count is reset, and only when the cache service
                // is bound. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getItemUri(id), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getItemUri(id), 0);
                            changed = true;
                        }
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
            case 19: {
                // delete an item from cache
                if (playlist != null) {
                    // With no bound cache service a DELETE intent is sent to AudioCacheService
                    // instead of the direct call.
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            // send to media cache service to handle
                            Intent cacheIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, decides on auto-play, and
     * then either builds the playlist from resources or waits for the playlist manager. The steps
     * must run after super.onCreate, which sets the content view through setContentView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio161664_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }

        }
        // Play, pause and stop all use this activity as their click listener; onClick tells them
        // apart by view id.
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
        // The layout must contain R.id.recycler; the next call would throw otherwise. Fixed size
        // is set because item changes do not change the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (defaultThemeColor == -1) {
            defaultThemeColor = AppDefaults.getDefaultStationId(this);
        }
        boolean playlistRefreshed = false;
        // Restores the track info dialog state, the lastBadHtml marker, the last title and the
        // refresh menu flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A lookup that was in progress when the activity was recreated forces the
                // playlist load below to use a maximum age of 0.
                playlistRefreshed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String temp = savedInstanceState.getString("StatusText");
            if (temp != null) {
                setTrackTitle(temp);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent initIntent = getIntent();
        if (initIntent != null) {
            // A launch intent may ask for a specific track to play once the service and playlist
            // are ready.
            autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = initIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the first track applies only to a fresh start not opened from a
        // notification, so rotation or returning from the notification does not restart playback.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayOnStart = true;
        }
        // True while the manager is still loading or expanding; in that case this activity waits
        // for the manager's broadcast instead of starting a new load.
        boolean loadComplete = Radio161664_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadComplete) {
            // An expandable playlist is loaded through the manager. The max age is 0 when track
            // info is showing or pending, and otherwise 24*60*60*1000 = 86,400,000 ms, one day.
            boolean songsChanged = Playlist.isExpandable(this, R.array.Radio161664_track_types, R.array.Radio161664_track_files);
            playlistExpandable = songsChanged;
            if (songsChanged) {
                needRefreshAction = true;
                requestPlaylistLoad((showingTrackInfo || playlistRefreshed) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays, with stored shuffle and repeat OFF, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio161664/radio_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio161664_track_files, R.array.Radio161664_track_titles,
                        R.array.Radio161664_track_descriptions, R.array.Radio161664_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // wait for load to finish
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio161664_track_types, R.array.Radio161664_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh indicator, which is deferred if
            // the menu is not built yet.
            if (Radio161664_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // The hardware volume keys adjust media volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors; onToolbarSwatchReady applies the real colors later.
        applyToolbarColor(-1);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = "com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success) {
                "com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Shows the service's elapsed position on the seek bar and time text, and reschedules itself
     * one second later on whichever of those views exists while playback continues. It stops
     * rescheduling as soon as the service is not playing. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);// the Runnable to update elapsed time display shortly
                    }
                } else {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);// the Runnable to update elapsed time display shortly
                    }
                }
            }
        }
    };

    /**
     * Builds the two managed dialogs. The track info dialog inflates its own view and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. The progress dialog cancels the
     * running lookup when the user backs out.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // prepared again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a lookup task is stored; the dialog
                        // is removed so a later showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Inflates the options menu, keeps the share action only when showShareAction is set, and
     * keeps the refresh item only when needRefreshAction is set. If a refresh was requested before
     * the menu existed, the indicator is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // set icon in case it shows at runtime
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The item is stored so showRefreshMenu and hideRefreshMenu can expand and collapse
            // its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into contentAdLayout again after the delayed ad load callback.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding is done earlier in
     * onStop.
     */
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

    /**
     * Options menu actions. The shuffle items leave handled false, so the base class also receives
     * them, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expanding so restoreListPosition can return to
            // it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio161664");
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index, which is valid for this list because
                // isCurrentPlaylist confirmed they are the same playlist.
                if (isCurrentPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String uri = "";
                // With a current track, the share text is listening_to with the now-playing title
                // (unless it is no_track) plus the uri for remote items. Otherwise the playlist's
                // current item is used, and the station name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        uri = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (uri.length() > 0) {
                            uri = uri + " ";
                        }
                        uri += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    uri = buildTrackLabel(playlist.getCurrentItem());
                }
                if (uri.length() == 0) {
                    uri = getString(R.string.listening_to,
                            AppDefaults.getStationName(this, defaultThemeColor));
                }
                Intent audioIntent = new Intent(Intent.ACTION_SEND);
                audioIntent.setType("text/plain");
                audioIntent.putExtra(Intent.EXTRA_TEXT, uri);
                startActivity(audioIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they survive even if
        // the process ends while in the background.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares the managed dialogs before each display. For the progress dialog it starts the
     * lookup for pendingTrack: listener stats for live streams, and metadata from the asset or
     * from the uri for other tracks. For the info dialog it fills each section from the stored
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams fetch listener stats unless the uri is the one recorded in
                    // lastBadHtml; then the info shows at once with empty stats.
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            PlaylistLoadTask.TrackLoaderListener listener = new PlaylistLoadTask.TrackLoaderListener() {
                                @Override
                                public final void onStatsLoaded(ListenerStats stats) {
                                    showTrackInfo(track, stats);
                                }
                                // Error codes -3 and -1 record the uri in lastBadHtml, so later
                                // requests for it skip the fetch.
                                public void onError(String url, int code) { if (code == -3 || code == -1) lastBadHtml = url; }
                            };
                            PlaylistLoadTask streamTask = new PlaylistLoadTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, ListenerStats.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                // The result arrives in a callback; the UI work is posted to the
                                // handler, and the literals 3 and 2 are DIALOG_GETTING_TRACK_INFO
                                // and DIALOG_TRACK_INFO.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        // With no info, artist, album and year are blank, and
                                        // onPrepareDialog then hides those sections.
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are looked up under the playlist folder when one is set:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MusicLoadTask loadTask = new MusicLoadTask(listener);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending track there is nothing to fetch; the removal is posted
                    // rather than done during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden otherwise; a missing title shows the track_has_no_title
                // text.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View temp = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (temp != null) {
                            temp.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (temp != null) {
                            temp.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    temp = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (temp != null) {
                            temp.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (temp != null) {
                            temp.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    temp = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (temp != null) {
                            temp.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (temp != null) {
                            temp.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    temp = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (temp != null) {
                            temp.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (temp != null) {
                            temp.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    temp = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (temp != null) {
                            temp.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout, by posting the call
                            // to the scroll view, so the content height is known.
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
                        if (temp != null) {
                            temp.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
                return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the types passed in requestStoragePermissionAndSet: 1 ringtone, 2
     * notification, 3 alarm, which maps to setTrackAs type 4. On any result the pending request is
     * cleared, so a denial drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * On returning to an expandable playlist, an EXPANDED status expands again and a SAVED status
     * reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio161664_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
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
        // Set when the activity is being recreated for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, the flags and the title. The info dialog's scroll offset is read
     * from the live view just before saving, so recreation restores the same scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View temp = trackInfoView.findViewById(R.id.scrollview);
            if (temp != null) {
                trackInfoScrollY = temp.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is already pending or done, binds the cache service,
     * and registers the three local receivers. Each receiver is created only when its field is
     * null, and onStop sets the fields back to null. The final UI refresh covers a service that is
     * already connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null,
                    Radio161664.this, AudioService.class);
            // The START action and PLAYER_TYPE extra are carried by the bind intent;
            // audioConnection finishes the setup when the connection arrives.
            startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound, set on connection, guards the matching unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
            filter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, and unregisters every receiver. bindRequested is cleared
     * only together with serviceBound. Cached title and seek bar views are dropped so they are
     * looked up again, and the refresh indicator is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio161664_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    /**
     * Called when the toolbar colors are known: a real color (not -1) becomes the control bar
     * background, and secondaryColor is passed to applyToolbarColor, where -1 again means theme
     * colors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // apply colors here so they can be applied when the toolbar colors are ready
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout; the activity's views, including the
        // music_controls stub, come from audio_main.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces this screen's
     * playlist, is synced into the service and shown. A missing saved playlist triggers an
     * expansion from resources, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // init is worked out before the playlist is replaced: it is true only when the
                // service exists and holds either no playlist or the same playlist as this screen,
                // so the service is updated only in those cases.
                boolean init = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    init = false;
                }
                // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist loadedPlaylist = Radio161664_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The adopted playlist is written back to the file through savePlaylist.
                    savePlaylist();
                    // update service
                    if (init) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track on the new playlist restarts the blinking time display.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }
            if ("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource arrays
                // through the manager.
                expandPlaylist();
                return;
            }
            if ("com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean init = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    init = false;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackOrder();
                Playlist loadedPlaylist = Radio161664_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The expanded list is not saved again here, since the EXPAND request already
                    // asked the manager to save after expanding; the refresh indicator is hidden
                    // once it arrives.
                    if (init) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();
                return;
            }
            // Only the ERROR action reaches the status check; PLAYLIST_SAVED and unknown actions
            // do nothing.
            if (!"com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cylerio.radio.habibullahapp.Radio161664.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // has an effect, hiding the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
