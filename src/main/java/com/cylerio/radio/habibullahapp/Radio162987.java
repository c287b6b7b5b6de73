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
 * Acts as the click listener for the play, pause and stop buttons, and as both the row-click and
 * context-menu listener of the TrackListAdapter that refreshAdapter creates with this activity
 * passed in three times.
 */
public class Radio162987 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentReachability sParentChecker = new AndromoActivity.ParentReachability();

    /**
     * Obtained in onCreate. Receivers are registered with it in onStart and unregistered in
     * onStop, so they see only broadcasts sent through the same LocalBroadcastManager inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    // Binds to the audio service so we can interact with it directly
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder, or this cast throws. The service is read through
            // its serviceReference, and the null checks that follow cover a reference that no
            // longer holds it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            // Lets onStop know it must unbind, and makes onStart skip a second bind while this
            // connection is live.
            serviceBound = true;
            hasTimeLayout();
            // Redraws title, time and buttons from the service, but does nothing unless the
            // service already holds a playlist that isSamePlaylist says matches ours.
            updatePlaybackUi();

            // If the current track is paused, set its displayed state appropriately.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // stopBlink starts the blink controller, so the time view keeps toggling
                // visibility while the track is paused.
                stopBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // Using the service's own instance keeps the current index and player state
                    // the service is using, instead of the activity's copy, which may point at
                    // another track.
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        // The audio service is playing the same playlist, so use the service's version.
                        playlist = playerPlaylist;
                        // The same player type 3 is sent as the PLAYER_TYPE extra when binding in
                        // onStart, and is set each time this activity gives the service a playlist
                        // or takes one from it.
                        audioService.playerType = 3;
                        // autoStartEnabled always returns false, so the service's auto-play is
                        // switched off here.
                        audioService.setAutoPlay(autoStartEnabled());
                        autoStartEnabled();

                        // Points the list rows at the service's instance, so row highlighting
                        // follows the service's current track.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // Audio service has no playlist. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(autoStartEnabled());
                }
                autoStartEnabled();

                // A track index from the launch intent wins over plain auto-play; the early return
                // skips the auto-play-from-0 branch. Both flags are reset so a later rebind, such
                // as after onStop and onStart, does not start playback again. Playback starts only when
                // the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist counts as idle and may be taken
                // over, while one paused on this playlist does not, so the user's paused track is
                // left alone.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // autoPlayOnStart is only true on a fresh create that did not come from a
                // notification; see onCreate.
                if (autoPlayOnStart) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // audioService for null can still reach it after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Binds to the cache service in onStart and is unbound in onStop. Each connect prepares the
     * cache files and starts a new CacheSyncTask that reconciles item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Same binder pattern as the audio connection: a non-ServiceBinder binder makes the
            // cast throw.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // Both file names are set before the sync task starts, since the task reads items
            // through hasItem and getItem on this service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Radio162987_cache.dat");

            autoStartEnabled();

            // The activity field must be set before execute, because doInBackground reads every
            // field through it. The reference is kept so onStop can cancel the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio162987.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the cache binding with the flag so that nothing reads a binding that has
            // gone.
            cacheBinding = null;
            autoStartEnabled();
        }
    };

    /**
     * Runs one reconciling pass over the activity's playlist on a worker thread, reading the
     * activity's playlist, audioService and audioCacheService fields directly. doInBackground
     * returns a Boolean that says whether any item's cache flag or status was changed, and
     * onPostExecute uses it to decide whether to redraw the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        /**
         * Set by the creator before execute; a null here would throw as soon as doInBackground
         * dereferences it.
         */
        Radio162987 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist audioPlaylist = activity.playlist;
            boolean changedState = false;       // true if we changed cache status for any item

            if (audioPlaylist != null && activity.audioCacheService != null) {
                // Both flags are read once, so the whole pass works from one snapshot of storage
                // availability and download permission, even if either changes during the loop.
                boolean gotMountedStorage = NetworkState.isAvailable();
                boolean gotNetwork = NetworkState.isDownloadAllowed();

                // With the audio service bound, the pass also fixes stale playing states and
                // writes the live state of the current track. Without it, only the pinned and
                // downloaded checks are done.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared against,
                    // and the later checks also require playingThisPlaylist, so no item in this
                    // list gets a playing status in that case.
                    AudioItem currentAudioItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numberOfItems = activity.playlist.size();

                    // isCancelled is checked on each iteration, so the cancel(true) issued in
                    // onStop ends the loop at the next item.
                    for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isTheCurrentItem = item.isSameTrack(currentAudioItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // See if we should still have this item cached.
                            if (cacheItem.pinned) {
                                if (!(gotMountedStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changedState = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (gotMountedStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);        // get it back
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changedState = true;
                            }

                            // See if what we've got matches with the new state of the network.
                            CacheItem.CacheState iState = cacheItem.state;
                            // A QUEUED item is sent to the download queue again only when
                            // downloads are allowed and the item is downloadable and not a live
                            // stream. Otherwise its state is left as it is.
                            if (gotNetwork && iState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((iState == CacheItem.CacheState.PLAYING || iState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isTheCurrentItem)) {
                                // A playing state is stale if this item isn't the one being played.
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changedState = true;
                            }
                        }

                        // The current track gets its status straight from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. When the service is
                        // neither, the continue skips it and its status is not changed.
                        if (playingThisPlaylist && isTheCurrentItem) {
                            CacheItem.CacheState currentState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    currentState = CacheItem.CacheState.STREAMING;
                                } else {
                                    currentState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                currentState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(url, currentState);
                            changedState = true;
                        }
                    }
                } else {
                    // No audio service is bound, so no item can be marked as playing; only pinned
                    // and downloaded entries are checked against storage.
                    int numberOfItems = activity.playlist.size();

                    for (int i = 0; i < numberOfItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // See if we should still have this item cached.
                            if (cacheItem.pinned) {
                                if (gotMountedStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    // A pinned item whose file is still present needs no change,
                                    // so the continue also skips marking the pass as changed.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                // Unpinned items in any state other than DOWNLOADED are left
                                // untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (gotMountedStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);        // get it back
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            // Reached only after a setItemFlag or setItemStatus call above, so it
                            // marks a real change.
                            changedState = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean; onPostExecute casts the result back.
            return changedState;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists. notifyDataSetChanged redraws every row at once.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Holds the task started by the latest cache connection; onStop cancels it and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTypeForAnalytics() {
        // The activity type reported to analytics.
        return "Radio";
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a list activity, not a detail activity.
        return false;
    }

    /**
     * Handles the broadcasts from Radio162987_PlaylistManager. LOADED and EXPANDED both take the
     * manager's current playlist, apply the repeat and shuffle modes, and pass it to the service;
     * NOT_LOADED starts an expansion from resources; an ERROR with status ERROR_EXPANDING hides
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist. It is also true when the service has no playlist at
                // all.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is always OFF for a loaded playlist. Shuffle comes from the saved
                // PLAYLIST_MODE preference, or falls back to the current playlist or the service.
                Playlist.RepeatMode newRepeatMode = getPlaybackRepeat();
                Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();

                // Reads the playlist the manager keeps in a static slot. A null result leaves the
                // current playlist and UI unchanged.
                Playlist newPlaylist = Radio162987_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // adoptPlaylist already calls setPlaylist on the service whenever one is
                    // bound, keeping its current track when it is the same list.
                    adoptPlaylist(playlist);

                    refreshAdapter();

                    // Writes the loaded playlist back through the manager's SAVE action after it
                    // has been adopted.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        // Sets the playlist on the service again, as adoptPlaylist does when a
                        // service is bound, so the service ends up holding this instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBarLayout();
                    hasTimeLayout();
                    updatePlaybackUi();

                    // A service paused on this playlist makes the time view blink, the same as
                    // after a fresh connect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }

                    autoStartEnabled();
                }
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays through the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, made against the playlist as it was before this
                // broadcast.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Sync our playlist
                Playlist.RepeatMode newRepeatMode = getPlaybackRepeat();
                Playlist.ShuffleMode newShuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Radio162987_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    adoptPlaylist(playlist);

                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    autoStartEnabled();
                }

                // The refresh spinner is hidden after an expansion even when the manager returned
                // no playlist.
                hideRefreshAction();
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must hold a PlaylistStatus constant name. valueOf throws on an unknown
                // name, and a missing extra is skipped by the null check.
                String stateName = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");

                if (stateName != null) {
                    switch (PlaylistStatus.valueOf(stateName)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null only while registered; onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;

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
     * Non-null only while registered; onStart creates and registers it once, and onStop clears it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Turns audio-service broadcasts into UI updates: playback state switches the buttons, blink
     * and title, position updates the time text, now-playing text updates the title, and errors
     * show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is also false while no service is bound, so broadcasts that
            // arrive before the connection are dropped too.
            if (!isPlayingThisPlaylist()) {
                // If there's a mismatch between the playlists, don't respond to this
                return;
            }

            if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
                intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // A new track is being prepared: the title is taken from the service, the
                    // pause button is shown, the time view is made visible again, and progress is
                    // reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);    // show pause button

                        restartBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // A stop puts the seek bar back to zero and shows the play button.
                    case Stopped:
                        resetSeekBar();

                        updatePlayButtons(false);

                        restartBlink();

                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi redraws the time and buttons and schedules progressTicker
                    // while the service is playing.
                    case Playing:
                        hasSeekBarLayout();
                        hasTimeLayout();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        restartBlink();
                        break;

                    // Shows the play button and starts the time blink.
                    case Paused:
                        updatePlayButtons(false);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's playing marker follows the
                // service. recyclerView is taken as non-null, set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one is held; otherwise only the time text
                // is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String trackTime = formatTime(position);

                    setTimeText(trackTime);
                } else {
                    hasTimeLayout();
                    int position = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleLayout();
                String newTitle = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. When the service is stopped
                // and the title is not already the no-track string, the title is cleared instead.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }

                setTrackTitle(newTitle);
            } else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title; an error without a message
                // changes nothing.
                String newTitle = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");
                if (newTitle != null) {
                    setTrackTitle(newTitle);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            autoStartEnabled();
        }
    }

    // Alternates the visibility of the current time display.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkOn, so running it over and over alternates the time view between
            // visible and invisible. Nothing happens until the time view has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True while the track info dialog is meant to be showing. It is saved in the instance state
     * and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The loader now fetching track info. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info is being fetched. It is saved as a parcelable so a recreated activity
     * still counts as restoring track info.
     */
    AudioItem pendingTrack;
    /**
     * The last live-stream URL whose stats load ended with error code -3 or -1. hasNewHtml returns
     * false for it, so the info dialog then shows empty stats without loading again.
     */
    volatile String lastHtml;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    // For maintaining state when recreating.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean retainingInstance;
    /**
     * Whether the track resource arrays describe a playlist the manager must expand. It chooses
     * between loading and building in onCreate, and controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate and cleared after the first auto-play check in refreshAdapter or
     * onServiceConnected, so at most one automatic start happens per fresh launch.
     */
    private boolean autoPlayOnStart;
    /**
     * A refresh spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the menu is built.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist this screen shows. It is replaced by manager broadcasts or by the service's
     * matching instance, and reaches the service only through setPlaylist calls.
     */
    private Playlist playlist;

    private AudioCacheApi cacheBinding;

    private PlayerType playerMode = PlayerType.STREAM;

    // The audio service
    private AudioService audioService;

    // User interface elements for the current track
    private TextView trackTitleView;     // title of the current track
    /**
     * Looked up lazily by setTimeText.
     */
    private TextView currentTimeView;    // time display for the current track
    /**
     * Looked up lazily by resetSeekBar and set back to null in onStop. Progress code checks for
     * null and falls back to the time text alone.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created once and reused, so each new status message replaces the previous toast instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * The toolbar's primary color, used as the controls background when onToolbarSwatchReady
     * supplies one.
     */
    private int themeColor;
    private String statusText;

    /**
     * Starting values, both replaced in applyThemeColor.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested, so onStart does not bind twice before the
     * connection comes in. onStop resets it.
     */
    private boolean bindRequested = false;

    // Whether the cache service is connected and available
    private boolean cacheBound;

    /**
     * These decide which items onCreateItemContextMenu adds and which context groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;

    private AudioCacheService audioCacheService;

    /**
     * Toggled by the blink runnable on each run.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so its looper is the UI thread's. Task callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not set; onCreate fills it with the default station id, which the share text uses
     * to name the station.
     */
    int themeId = -1;

    /**
     * A ringtone request kept across the permission round trip. -1 in either field means nothing
     * is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingItemId = -1;

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshAdapter or onServiceConnected first finds both the playlist and the service uses it.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the progress once and, while the service is playing, posts itself again one second
     * later, so it stops by itself after a pause or a stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackTime = audioService.getPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (trackTime != -1) {
                        seekBar.setProgress(trackTime);
                        setTimeText(formatTime(trackTime));
                    } else {
                        seekBar.setProgress(trackTime);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // 1000 millisecs = 1 sec
                        seekBar.postDelayed(this, 1 * 1000);
                    }
                    return;
                }

                // With no seek bar held, only the time text is updated, and the next run is posted
                // on the time view instead.
                hasTimeLayout();
                int trackTime = audioService.getPosition();
                if (trackTime != -1) {
                    setTimeText(formatTime(trackTime));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // 1000 millisecs = 1 sec
                    currentTimeView.postDelayed(this, 1 * 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here is: super sets the content view, then the controls stub is inflated, the
        // views are found, saved state is restored, the playlist is loaded or built, and finally
        // the ad and theme colors are applied.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio162987_activity_title);

        // Puts the radio controls layout into the stub. Setting the inflated id to NO_ID keeps the
        // layout's own root id, and the stub is hidden if inflation gives nothing.
        ViewStub controlsIncludeView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsIncludeView != null) {
            controlsIncludeView.setLayoutResource(R.layout.radio_controls);
            controlsIncludeView.setInflatedId(View.NO_ID);

            if (controlsIncludeView.inflate() == null) {
                controlsIncludeView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already held, and gets this activity as click
        // listener only if it exists in the layout.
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

        // recyclerView is assumed present in the layout; later code calls getAdapter on it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId keeps any value it already has; only the -1 starting value is replaced.
        if (themeId == -1) {
            themeId = AppDefaults.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the fields that onSaveInstanceState wrote under the same keys.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A track-info fetch that was still running when the activity went away also counts as
            // restoring track info, which changes the maximum age passed to the playlist load
            // below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // Shows the saved title again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh spinner state and the menu and expansion flags, so
            // onCreateOptionsMenu rebuilds the same items.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        boolean launchedFromNotification;
        if (launchIntent != null) {
            // -1 when the extra is missing, which means no track index was asked for.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }

        // Without a saved instance and not coming from a notification, start playing automatically.
        autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;

        // When the manager is not already busy, the activity starts a load or builds the playlist
        // itself; otherwise it waits for the manager's broadcasts.
        if (!Radio162987_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio162987_track_types,
                    R.array.Radio162987_track_files);

            // Start loading the previously expanded playlist, if one was saved.
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 86400000 ms, which is 24 hours, when no track info is shown
                // or being restored, and 0 otherwise.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Construct the simplest playlist we can from the resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio162987/radio_playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio162987_track_files,
                        R.array.Radio162987_track_titles,
                        R.array.Radio162987_track_descriptions,
                        R.array.Radio162987_track_types);
                // AUTOMATIC expansion, repeat OFF, and shuffle from the saved preference, with
                // this class recorded as the owner.
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // Built playlist; refreshAdapter then shows it and may start auto-play if the
                // service is already bound.
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a recreate the flags were already restored from the bundle, so they are only
            // worked out for a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio162987_track_types,
                        R.array.Radio162987_track_files);
            }

            if (Radio162987_PlaylistManager.isExpanding(this)) {
                // Shows the refresh spinner, or keeps it waiting for the menu, while the manager
                // is expanding.
                showRefreshAction();
            }
        }

        // Control the audio stream coming from this activity or its children
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio menu, then removes share and refresh unless they are enabled.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;

        // When enabled, share is shown as an always-visible action with a share icon; otherwise it
        // is removed from the menu.
        if (shareInMenu) {

            shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and its reference is stored so
        // the spinner methods can expand or collapse it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                // Will reattach the member variable refreshMenuItem.
                showRefreshAction();
            }
        } else {
            // Clearing the reference makes showRefreshAction keep a spinner request waiting
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class with its extra flag set to true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onPrepareDialog(int itemId, Dialog dialog) {
        // For dialog 2 it fills the track info view from the trackInfo fields; for dialog 3 it
        // starts the fetch for pendingTrack.
        super.onPrepareDialog(itemId, dialog);

        if (itemId == 2) {
            // Set the text for the title and metadata fields
            if (showingTrackInfo && trackInfoView != null) {
                String fieldValue;

                // A missing or empty title shows the track-has-no-title string instead.
                TextView textField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textField != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        fieldValue = trackInfoTitle;
                    } else {
                        fieldValue = getString(R.string.track_has_no_title);
                    }

                    textField.setText(fieldValue);
                }

                // Each optional field has a heading, a divider line and a text view, all shown or
                // all hidden together. GONE removes an empty field's space entirely.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);

                        // The scroll is posted to the view's queue so it runs after the dialog has
                        // been laid out; scrolling earlier would have no content height to scroll
                        // within.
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
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (itemId == 3) {
            // Dialog 3 is the progress dialog, and this branch runs each time showDialog(3) is
            // called; the track was stored in pendingTrack just before.
            final AudioItem track = pendingTrack;

            if (track != null) {
                // For a live stream only listener stats are loaded, and only when the URL differs
                // from the last failed one.
                if (track.type.isLiveStream()) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrack = track;
                        // On success the stats go to showTrackInfo. On error codes -3 or -1 the
                        // URL is remembered, so the next request for that stream skips the load.
                        PlaylistLoadTask streamTask = new PlaylistLoadTask(new PlaylistLoadTask.TrackLoaderListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(track, stats);
                            }

                            @Override
                            public void onError(String url, int code) { if (code == -3 || code == -1) lastHtml = url; }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    // Same URL as the last failed load: the dialog opens at once with empty stats.
                    showTrackInfo(track, ListenerStats.empty());
                    return;
                }

                pendingTrack = track;
                // Used for files and assets. It posts to the handler so the dialog swap happens on
                // the UI thread, and a null info leaves artist, album and year empty.
                TrackInfoCallback taskCallback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = track.title;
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

                // Asset paths are prefixed with the playlist folder when it is set. Example:
                // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
                // the uri alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                    infoTask = assetTask;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset can't be opened, for example
                        // when it is stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the task and pending track are cleared and the progress
                        // dialog is removed, so the screen does not wait for info that will never
                        // come.
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is looked up from its uri in the background.
                MusicLoadTask remoteTask = new MusicLoadTask(taskCallback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }

            // Nothing is pending, so the progress dialog is removed again.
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
    protected Dialog onCreateDialog(int itemId) {
        // Each id's dialog is created once and then reused until removeDialog drops it.
        final Dialog result;

        switch (itemId) {
            case 2:
                // Replaces trackInfoView with a new inflation each time dialog 2 is created;
                // onPrepareDialog fills it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a saved state no longer
                                // restores an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader, forgets the track, and removes
                // the dialog so the next showDialog(3) creates a new one. Nothing is done when no
                // loader is running.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });

                result = progressDialog;
                break;

            default:
                result = super.onCreateDialog(itemId);
                break;
        }

        return result;
    }

    private void expandPlaylist() {
        // Asks the manager to build the full playlist from the resource arrays. It seeds the
        // manager with an empty playlist carrying this screen's name and modes, passes the four
        // array ids, and sets the manager to save the result to the JSON file. The outcome arrives
        // as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent refreshIntent = new Intent(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio162987_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio162987/radio_playlist_6";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Built from the builder without calling fromResources, so the manager fills in the tracks
        // itself.
        Radio162987_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162987_track_files);
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162987_track_titles);
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162987_track_descriptions);
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162987_track_types);
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio162987_playlist.json");
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(refreshIntent);

        // Shows the refresh spinner, or keeps it waiting until the menu exists.
        showRefreshAction();
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view. The request is cleared because it has now
            // been shown.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // If it's null, then we delay starting it until the menu exists.
            refreshInProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Collapses the action view if the item exists. The waiting flag is cleared either
            // way, so a later onCreateOptionsMenu will not show it again.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the same keys that onCreate reads back on recreation.
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null) {
            // Only written when a fetch is running; otherwise onCreate's getParcelable returns
            // null and no restore is implied.
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is read from the live dialog only while it shows; otherwise
                // no value is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Saves the list position and the playlist's player state each time the activity leaves
        // the foreground.
        super.onPause();

        // Save the current position in the list.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference at each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds the audio service only when not bound and no request is pending; onStop resets
        // both flags so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it when cacheBound shows the
        // connection arrived.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and clears its field, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter(
                    "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }

        // Redraws from any service already connected; before the connection arrives it does
        // nothing, and onServiceConnected redraws instead.
        updatePlaybackUi();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio162987_activity_title);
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
        // The base class asks the shared checker whether a parent activity can be reached.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public void onStop() {
        // Order of teardown: save the playlist, cancel the sync task, unbind both services,
        // unregister the receivers, drop view references, then hide the spinner.
        super.onStop();

        // Skipped while the manager is already saving or expanding, so the manager is not handed a
        // playlist in the middle of its own work.
        if (playlistExpandable && !Radio162987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            // Resetting bindRequested lets the next onStart bind again.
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

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes them be looked up again. A null trackTitleView also makes
        // updatePlaybackUi set the title on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for writing settings, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        // Save the request for later; it's retried in onActivityResult.
        pendingSoundType = ringtoneType;
        pendingItemId = itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent promptIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI opens this app's own write-settings page.
                                promptIntent.setData(Uri.parse("package:com.cylerio.radio.habibullahapp"));

                                // Request code 50 is the one onActivityResult checks.
                                startActivityForResult(promptIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                //Permission was denied by the user.
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        //Permission was denied by the user.
                        pendingSoundType = -1;
                        pendingItemId = -1;
                    }
                });

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        LinearLayout controlFrame;

        if (primaryColor != -1) {
            themeColor = primaryColor;

            controlFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlFrame != null) {
                controlFrame.setBackgroundColor(themeColor);
            }
        }

        applyThemeColor(textColor);
    }

    private void applyThemeColor(int baseColor) {
        // Without a given color (-1), read the tint color from the toolbar theme.
        if (baseColor == -1) {
            int colorAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                baseColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, colorAttr));

                tintColor = baseColor;
            }
        } else {
            tintColor = baseColor;
        }

        // The accent falls back to the tint unless the toolbar theme supplies a secondary color.
        accentColor = tintColor;

        int highlightColorAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (highlightColorAttr != 0) {
            Context highlightTheme = ThemeUtils.getThemedContext(this, highlightColorAttr);

            accentColor = ThemeUtils.getSecondaryColor(highlightTheme, tintColor);
        }

        // Set the color into the control buttons and texts.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout, which must contain the music_controls stub, the recycler and the
        // ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist, passing the maximum age allowed. The
        // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent refreshIntent = new Intent(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.LOAD",
                null, this, Radio162987_PlaylistManager.class);

        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
                "Radio162987_playlist.json");
        refreshIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(refreshIntent);
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        switch (viewId) {
            case R.id.play:
                // Play first gives the service this playlist, then sends the service's play action
                // with the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio162987");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop go to whatever the service is playing, even another playlist.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service plays this playlist it moves the track; otherwise only this
            // playlist's current index moves back and the rows are redrawn, with no playback
            // started.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Will update the current track
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio162987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same pattern as previous, going forward with a MANUAL advance reason.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Will update the current track
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio162987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored order, and shows a
                // toast with the new state.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the mode
                // counts as OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for handled items; false sends the item on to the base class as well.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the row of the service's current track to the top; without a current
                // track in this playlist it shows a toast instead.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
                    break;
                }
                Toast.makeText(Radio162987.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the list position before the manager replaces the playlist with its
                // expansion.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio162987");
                break;

            case R.id.share: {
                String shareText = "";

                // Example: now-playing text "Song" with a remote current item gives the
                // listening_to string for "Song", a space, and the item's uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String newTitle = audioService.getNowPlayingText();

                    if (newTitle != null && newTitle.length() > 0 && !newTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, newTitle);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to the listening_to string with the station name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppDefaults.getStationName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // These items return false after changing the mode, so the base class still sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                result = false;
                break;
        }

        // True when handled here; otherwise the base class decides.
        return result || super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        // A saved PLAYLIST_MODE wins. Without it the order comes from the playlist, then the
        // service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
        // constant.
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

    private static Playlist.RepeatMode getPlaybackRepeat() {
        // Every loaded or built playlist gets OFF.
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {
        // The preference file shared with setRepeatMode and setShuffleMode. saveListState writes
        // to the activity's own getPreferences file, which is a different one.
        return getSharedPreferences("com.cylerio.radio.habibullahapp.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist on return, it refreshes the ad and reads the manager's
        // status. EXPANDED expands again; SAVED loads the file with a 24 hour maximum age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio162987_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. When the grant now exists and a
        // request is waiting, it is retried; otherwise the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemId);
                }
            } else {
                //Permission was denied by the user.
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1, 2 and 3 that setSoundWithPermission passes to
        // requestPermissions; each maps to its RingtoneManager type on a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared whatever the result, including denials and unknown codes.
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean started = false;

        // Context items carry the playlist position as their item id; the group id picks the
        // action.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. Each checks the
            // write-settings grant first and asks for it when missing.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            // Shares a description of the row's track, falling back to the station name when the
            // description is empty.
            case 4:
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(itemIndex);

                        if (current != null) {
                            String shareText = describeTrack(current);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppDefaults.getStationName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio162987.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio162987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the track and shows the progress dialog; onPrepareDialog then starts the info
            // fetch.
            case 6:     // info
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemIndex);

                    if (current != null) {
                        pendingTrack = current;

                        showDialog(3);
                    }
                }
                break;

            case 11:        // add to cache and play
                // A pending intent lets the cache service start the audio service once the download is ready.
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemIndex);

                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, since PendingIntents that differ only in extras would otherwise be
                        // treated as the same one.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = current.title;

                        Intent playIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio162987_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", title);
                        }

                        // Also hands over a PendingIntent that reloads this playlist from its JSON
                        // file, along with the playlist id and manager prefix, so the play intent
                        // can be served later.
                        Intent loadPlaylistIntent = Radio162987_PlaylistManager.createLoadIntent(Radio162987.this,
                                "Radio162987_playlist.json");
                        playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPending != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent carries the uri and the auto-play intent
                            // to the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(current.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", current.uri);
                                downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", playPending);

                                startService(downloadIntent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemIndex);

                    // Queues a download without playing, only for downloadable items that are not
                    // live streams.
                    if (current != null && current.isDownloadable() && !current.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", current.uri);
                            intent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(current.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancels only through a bound cache service; nothing happens otherwise.
                if (playlist != null && audioCacheService != null) {
                    AudioItem current = playlist.getItem(itemIndex);

                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;

            case 14:        // play from context menu
            case 15:
                playTrackAt(itemIndex);

                started = true;

                break;

            case 16:        // pause play
                // Pauses only when the row is the current track of the playlist the service is
                // playing; other rows are ignored.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                break;

            case 17:        // stop play
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:    // clear track position
                if (audioService != null && playlist != null) {
                    boolean notifyAdapter = false;

                    // For the current track of the playing list, playback stops before the item's
                    // count is reset to 0. For any other row only the count is reset, and only
                    // when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.getItemUri(itemIndex), 0);
                        }

                        notifyAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemCount(playlist.getItemUri(itemIndex), 0);
                        notifyAdapter = true;
                    }

                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // delete item from cache
                if (playlist != null) {
                    AudioItem current = playlist.getItem(itemIndex);

                    if (current != null) {
                        // Deletes through the bound service, or through a DELETE intent when it is
                        // not bound.
                        if (audioCacheService == null) {
                            intent = new Intent("com.cylerio.radio.habibullahapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", current.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(current.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the groups that start playback (11, 14 and 15) log a play event.
        if (started) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio162987");
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids match the cases in onContextItemSelected, and the item id carries the row
        // position. The info entry is only added when the row's item exists.
        Playlist iPlaylist = playlist;
        if (iPlaylist != null && iPlaylist.isValidIndex(position)) {
            AudioItem item = iPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware.
            if (ringtoneAllowed && hasTelephony()) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // Updates the service and the playlist, then saves the mode under REPEAT_MODE with commit,
        // which writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        // Sets the mode on both this playlist and the service's playlist, which may be the same
        // object, and then saves it under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatusToast(statusMessage);
        }
    }

    private void showStatusToast(String message) {
        // Reuses one Toast, so quick taps replace the message instead of stacking toasts; empty
        // messages are ignored.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio162987");
    }

    @Override
    public void onDestroy() {
        // Make sure any background task is canceled, so we don't
        // leak the activity they're holding
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updatePlayButtons(boolean showPause) {
        // The pause button shows only when asked and the service is playing this playlist.
        // Example: showPause true while another playlist plays still shows play.
        boolean showCorrectButtons = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showCorrectButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showCorrectButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String describeTrack(AudioItem current) {
        // The title with album, artist and year if we have them, then the URL

        String curTitle = "";

        if (current != null) {
            String curTag = current.title;

            if (curTag != null && curTag.length() > 0) {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    curTag += " (";

                    if (haveAlbum) {
                        curTag += album;

                        if (haveArtist) {
                            curTag += ", " + artist;
                        }

                        if (haveYear) {
                            curTag += ", " + year;
                        }
                    } else if (haveArtist) {
                        curTag += artist;

                        if (haveYear) {
                            curTag += ", " + year;
                        }
                    } else if (haveYear) {
                        curTag += year;
                    }

                    curTag += ")";
                }

                if (current.isRemote()) {
                    curTitle = (curTag.length() > 0 ? curTag + " " : curTag) + current.uri;
                } else {
                    curTitle = curTag;
                }
            } else {
                curTag = current.uri;
                if (curTag != null && curTag.length() > 0) {
                    curTitle = current.uri;
                }
            }
        }

        return getString(R.string.listening_to, curTitle);
    }

    private boolean hasNewHtml(String url) {
        // False for a null URL or the last failed one, so only a new live-stream URL triggers a
        // stats load.
        return url != null && !url.equals(lastHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is empty; otherwise checks the path
        // the service gives for that file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats info) {
        // Clears the loader state, then on the UI thread swaps the progress dialog for a filled
        // track info dialog scrolled to the top.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ListenerStats info) {
        String shoutcast;

        // The empty-stats placeholder is recognised by reference. Example: a title "Station" with
        // song "Tune" gives "Station", two line breaks, then "Tune".
        if (info != null && info != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + eol + eol + info.getSongTitle()
                    : item.title;

            // Builds one line each for status, current and unique listeners, peak, maximum and
            // bitrate, joined by the system line separator.
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                            eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so these are cleared and the dialog hides
        // their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Gives the audio service the new playlist, keeping the service's current track if it's the same list.
    private void adoptPlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();

                // When the service's list differs from this playlist but is the same list as the
                // new one, its current track is moved over. A service playing some other list
                // keeps its own playlist.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int audioIndex = audioPlaylist.getCurrentIndex();

                    // Uses the service's index if it still points at the service's current item;
                    // otherwise it finds that item in the new playlist by item, then by uri, and
                    // -1 means not found.
                    if (audioIndex == -1 ||
                            !AudioItem.areSame(
                                    audioPlaylist.getItem(audioIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem prevItem = audioService.getCurrentItem();
                        if (prevItem != null) {
                            audioIndex = newPlaylist.indexOf(prevItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOf(prevItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }

                    // An index the new playlist cannot hold leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }

                // Copies the service's playback state so the rows show the right status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // Puts this playlist into the manager's static slot first, because the SAVE action reads
        // it from there.
        Intent saveIntent = new Intent(
                "com.cylerio.radio.habibullahapp.Radio162987.PlaylistManager.action.SAVE",
                null,
                this,
                Radio162987_PlaylistManager.class);

        saveIntent.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME",
                "Radio162987_playlist.json");

        Radio162987_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again when the base class signals a delayed load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0. The playlist's player state
            // and current track are saved with the position.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved first row, or to 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void playTrackAt(int itemIndex) {
        // The index is set on the playlist even when playback cannot start, so the rows show the
        // choice.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item is taken through the adapter; without an adapter or an item at that position,
        // nothing is played.
        AudioItem clickedItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (clickedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Gives the service this playlist with auto-play off, then starts the play action at
            // the index.
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Forgets the title view so updatePlaybackUi writes the new title.
            trackTitleView = null;

            // After a disconnect the service is bound again with the play intent, and
            // onServiceConnected redraws the UI.
            if (!serviceBound) {
                bindRequested = true;

                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private void updatePlaybackUi() {
        // Redraws only when the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when no title view is held, that is on the first draw
                // after onStop or playTrackAt.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackTime = audioService.getPosition();

                // A -1 position shows as 0:00.
                setTimeText(trackTime != -1 ? TimeFormatter.format(trackTime) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the one-second ticker only while playing and once the time view
                    // exists.
                    currentTimeView.postDelayed(progressTicker, 1 * 1000);   //1000 millisecs = 1 sec
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        // Finds the time view on first use; a layout without one makes this do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void resetSeekBar() {
        // Finds the seek bar if not held, zeroes it, and resets the time text to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void restartBlink() {
        // Stops blinking only once the time view exists, and shows it at once so the time stays
        // visible while not paused.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink() {
        // Starts the controller that toggles the time view, which is used while paused.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Fixed layout settings for this screen: no seek bar, with a time view and a title view. The
     * calls have no side effects.
     */
    private static boolean hasSeekBarLayout() {
        return false;
    }

    private static boolean hasTimeLayout() {
        return true;
    }

    private static boolean hasTitleLayout() {
        return true;
    }

    private static boolean autoStartEnabled() {
        // Always false, so the service's auto-play is turned off each time this value is passed to
        // setAutoPlay.
        return false;
    }

    private void refreshAdapter() {
        // Creates the adapter once, or gives the new playlist to the existing one, then scrolls
        // back to the saved list position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162987));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Applies the launch auto-play only when the service is already bound; otherwise
        // onServiceConnected applies the same rules.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays the requested index only when the service is stopped or paused on another
                // playlist, and then clears the request either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // Once we've processed it above, the value is invalid.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // autoPlayOnStart is cleared after any check made with both the playlist and the
            // service present.
            autoPlayOnStart = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when no service or playlist exists, or when the service holds a different
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setSoundWithPermission(int ringtoneType, int itemId) {
        // Stores the request first so that the permission result can pick it up.
        pendingSoundType = ringtoneType;
        pendingItemId = itemId;

        // Without storage permission it asks for it, after a rationale dialog when the system says
        // one is due. The sound type doubles as the request code that onRequestPermissionsResult
        // handles.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // See if we've asked before and been told "no"
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pending info will be managed in the callback handler
                                        ActivityCompat.requestPermissions(
                                                Radio162987.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        //Permission was denied by the user.
                                        pendingSoundType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                //Permission was denied by the user.
                                pendingSoundType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }

            // pending info will be managed in the callback handler
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // The grant is already held, so the sound is set at once; the waiting request is then
        // cleared. Types other than 1 to 3 do nothing.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingSoundType = -1;
        pendingItemId = -1;
    }

    private void setRingtoneFromItem(int itemId, int ringtoneType) {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, telephony for a ringtone. Each failure shows a toast; on success the item,
        // folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio162987.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener listener) {
        // Both buttons use the same listener, which tells them apart by the which argument;
        // cancelling goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(listener)
                .create().show();
    }

    private void setTrackTitle(String menuText) {
        // statusText is kept even when the view is missing, so the title survives a save and
        // restore.
        statusText = menuText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(menuText);
        }
    }

}
