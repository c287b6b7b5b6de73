/*
 * Runs a radio playlist screen. It gets its playlist in one of two ways: built straight from
 * resource arrays, or loaded and expanded by Radio161637_PlaylistManager, which answers through
 * local broadcasts. The playlist is shown in a RecyclerView, and play, pause, stop, previous and
 * next go to a bound AudioService. Broadcasts from that service are registered in onStart and
 * unregistered in onStop, and they drive the title, elapsed time, seek bar, play/pause buttons and
 * a blinking time while paused. Each bind of AudioCacheService starts a background CacheSyncTask
 * that reconciles cache entries with the playlist. Context-menu entries set sounds after
 * permission steps, share, fetch track info into managed dialogs 2 and 3, or control downloads.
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
import android.content.SharedPreferences.Editor;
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

import com.cylerio.radio.habibullahapp.AudioService.PlaybackState;
import com.cylerio.radio.habibullahapp.Playlist.AdvanceReason;
import com.cylerio.radio.habibullahapp.Playlist.ExpansionMode;
import com.cylerio.radio.habibullahapp.Playlist.RepeatMode;
import com.cylerio.radio.habibullahapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio161637 extends AndromoActivity implements View.OnClickListener,
    TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
  /**
   * Name of the shared-preferences file read by getAudioPrefs, holding PLAYLIST_MODE and
   * REPEAT_MODE; the list position and player state go instead to the activity-private file from
   * getPreferences.
   */
  private final static String PREFS_NAME = "com.cylerio.radio.habibullahapp.AudioActivity";
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Stays -1 until onCreate replaces it with AppDefaults' default station id; share text falls
   * back to that station's name when no track text can be built.
   */
  int stationIndex = -1;
  /**
   * Together with pendingTrackIndex this carries one set-as-sound request (codes 1, 2, 3) across
   * the storage-permission prompt and the write-settings screen; -1 means nothing is pending, and
   * every cancel, denial or completion resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * True when the resource arrays need expanding by the playlist manager; it picks the load path
   * in onCreate, gates saving in onStop and reloading in onRestart, and survives recreation
   * through the saved-state bundle.
   */
  private boolean playlistExpandable;
  private MenuItem refreshItem;
  private static boolean firstLaunch = true;
  /**
   * Static, so every instance of this screen shares one reachability checker.
   */
  private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
  private int controlsColor;
  private LocalBroadcastManager broadcastManager;
  private String statusText;

  /**
   * Records a request to show refresh progress made while refreshItem did not exist yet;
   * onCreateOptionsMenu replays it once the menu item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; the OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private PlayerType playbackMode = PlayerType.STREAM;
  private Playlist playlist;
  private Toast statusToast = null;
  /**
   * Starting tint for the playback controls; onCreate calls applyToolbarTint(-1), which overwrites
   * it when the toolbar theme attribute resolves, and secondaryTint is derived from it.
   */
  private int primaryTint = -536870913;
  private int secondaryTint = -536870913;

  private AudioService audioService;
  /**
   * serviceBound is set only in onServiceConnected, while bindPending is set as soon as
   * bindService is issued, so onStart does not bind a second time before the connection callback
   * arrives; onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Live cache service obtained from the binder; null until the cache connection completes, so
   * callers fall back to sending intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;

  private SetRingtoneReceiver ringtoneReceiver;
  private boolean shareAllowed = false;
  private boolean shareAsAction = false;

  private PlaylistManagerReceiver playlistReceiver;

  private AudioServiceReceiver audioReceiver;
  /**
   * Set when the activity is retained across a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  /**
   * Phase of the paused-time blink: each tick shows the time view when this is true and hides it
   * otherwise, then flips it.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;

  // Toggles the elapsed time view on and off while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run() {

      // The time view is looked up lazily by setTimeText, so before that lookup the tick does
      // nothing and leaves the phase unchanged.
      if (currentTimeView != null) {

        // Starting from false, the ticks go hide, show, hide and so on, which makes the elapsed
        // time flash while paused.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }

        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; it is used once, by
   * refreshPlaylistView or onServiceConnected, whichever has both a playlist and a bound service
   * first.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a fresh launch (no saved state) that did not come from a notification; it starts
   * track 0 once, the same way autoPlayTrack starts its index.
   */
  private boolean autoPlayOnStart;

  /**
   * Inflated once by onCreateDialog(2) and reused; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description area: onSaveInstanceState stores it, onCreate restores it,
   * and onPrepareDialog applies it; showTrackInfo resets it to 0 for new content.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; onContextItemSelected sets it before showDialog(3), and it
   * is saved under GettingTrackInfo so onCreate can tell that a fetch was interrupted.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info fetch; cancelling the progress dialog or destroying the activity cancels it,
   * and showTrackInfo clears it when results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A stream URI equal to this value skips the listener-stats fetch in onPrepareDialog(3); it is
   * saved and restored under the key LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * Created while the activity is constructed, so runnables posted through it run on that thread;
   * showTrackInfo and onPrepareDialog post their dialog work here.
   */
  private final Handler handler = new Handler();

  /**
   * The reconciliation task started by each cache-service connection; onStop cancels it so its
   * result does not redraw a stopped screen.
   */
  private CacheSyncTask cacheTask;
  private AudioCacheApi bindingTask;
  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Updates the elapsed time about once per second: each run reads the service position, shows it
   * on the seek bar (when found) and as text, and schedules itself again only while the service is
   * playing, so pausing or stopping ends the loop. A position of -1 means none and shows 0:00.
   */
  private final Runnable progressUpdater = new Runnable()
  {
    public final void run() {

      if (audioService != null) {

        // The seekBar field is assigned only in the Stopped broadcast branch and cleared in
        // onStop, so most runs take the text-only branch.
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeText(TimeFormatter.format(currentPosition));
          }

          else {
            seekBar.setProgress(currentPosition);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }

        else {
          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          }

          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // The binder carries a reference to the running service instance, which lets the activity
      // call it directly instead of going through intents.
      ServiceBinder serviceBinder = (ServiceBinder)service;
      audioService = (AudioService)serviceBinder.serviceReference.get();

      serviceBound = true;
      // Brings the title, time and buttons in line with the service, since broadcasts sent before
      // this bind were missed.
      updatePlaybackUi();

      // Runs after updatePlaybackUi so a paused track starts the blinker; the UI update does not
      // start it.
      if (audioService != null && isPlayingThisPlaylist()) {

        if (audioService.getPlaybackState() == PlaybackState.Paused) {

          if (blinker != null) {
            blinker.start();
          }
        }
      }

      // Rules for sharing the playlist. If the service has no tracks, it receives this playlist.
      // If it already holds the same playlist, the activity adopts the service's instance, which
      // carries the live current index and state, and points the adapter at it so the rows show
      // that state.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();

        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        else if (playlist.isSamePlaylist(p)) {
          playlist = p;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          TrackListAdapter a = (TrackListAdapter)recycler.getAdapter();

          if (a != null) {
            a.setPlaylist(p);
          }
        }

        // A track requested by the launching intent wins over plain auto-start. Both are cleared
        // so a later reconnect does not start playback again. As in refreshPlaylistView, playback
        // starts only when the service is stopped, or paused on another playlist.
        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
        // Operator precedence reads this as stopped OR (paused AND on another playlist). Example:
        // paused on this same playlist gives false, so a resumable pause is never replaced by
        // auto-play.
        boolean idle = audioService.isStopped() || audioService.isPaused() && !playing;

        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }

        else if (autoPlayOnStart) {
          if (idle) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      // The binder carries a reference to the running cache service, which is used directly for
      // queries and downloads.
      ServiceBinder serviceBinder = (ServiceBinder)service;

      cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheBound = true;

      // The cache file names are set before the sync task starts, so the task queries entries
      // loaded for this screen.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preload("Radio161637_cache.dat");
      // Each connection starts a fresh reconciliation task; the previous one is cancelled only in
      // onStop.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio161637.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      cacheBound = false;
      bindingTask = null;
    }
  };

  /**
   * Builds share text in the form title (album, artist, year), keeping only the non-empty parts,
   * and appends the URI for remote items; with no title the URI stands alone. Example: title A, no
   * album, artist B, year 2001 gives A (B, 2001). The result is always passed through the
   * listening_to format string.
   */
  private String describeTrack(AudioItem item)
  {
    String track = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        track = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // The parenthesis opens only if at least one detail exists, so a lone title such as A
        // stays A with no empty brackets.
        if (haveAlbum || haveArtist || haveYear) {
          track = track + " (";

          if (haveAlbum) {
            track = track + album;

            if (haveArtist) {
              track = track + ", " + artist;
            }

            if (haveYear) {
              track = track + ", " + year;
            }
          }

          else {

            if (haveArtist) {
              track = track + artist;

              if (haveYear) {
                track = track + ", " + year;
              }
            }

            else if (haveYear) {
              track = track + year;
            }
          }

          track = track + ")";
        }

        // Only titled items get the URI appended here; an untitled item already used the URI as
        // its whole text in the else branch.
        if (item.isRemote()) {

          if (track.length() > 0) {
            track = track + " ";
          }

          track = track + item.uri;
        }
      }

      else {
        String uri = item.uri;

        if (uri != null && uri.length() > 0) {
          track = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, track);
  }

  /*
   * Loads the playlist.
   *
   * @param mships the maximum age of a saved playlist in milliseconds
   */

  private void loadPlaylist(long mships)
  {
    // Sends the LOAD action with the JSON file name and a maximum age; the manager replies with
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver handles either reply.
    Intent iatsi = new Intent("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.action.LOAD", null,
        Radio161637.this, Radio161637_PlaylistManager.class);

    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161637_playlist.json");
    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", mships);
    startService(iatsi);
  }

  /**
   * Receives a fetched item and its stats. It clears the fetch bookkeeping at once, then on the
   * handler swaps progress dialog 3 for info dialog 2. Artist, album and year are reset to empty
   * so onPrepareDialog hides those sections; only the title, the listener text and the description
   * can appear.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {

      handler.post(new Runnable()
      {
        @Override public final void run() {

          removeDialog(3);

          // Null, or the exact object returned by ListenerStats.empty(), counts as no stats; the
          // comparison is by reference.
          boolean haveStats = stats != null && stats != ListenerStats.empty();

          if (haveStats) {
            String lineEnd = System.getProperty("line.separator");

            // With stats, the title becomes the item title, a blank line, then the stream's song
            // title; an empty song title leaves the item title alone.
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineEnd + lineEnd + stats.getSongTitle();
            }

            else {
              trackInfoTitle = item.title;
            }

            // Five lines are built: online or offline depending on a nonzero status, current and
            // unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = getString
                (stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineEnd
                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineEnd
                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineEnd
                + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineEnd
                + getString(R.string.metadata_bitrate, stats.bitrate);
          }

          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(2);
          isNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * Only drops the running-fetch reference; no dialog or view changes here.
   */
  void clearTrackInfo() { trackInfoTask = null; }

  /**
   * Only resets the saved description scroll offset to the top; no view is touched.
   */
  void updateTrackInfoViews() { trackInfoScrollY = 0; }

  /**
   * Only clears the pending item; no dialog is redrawn here.
   */
  void refreshTrackInfoDialog() { pendingTrackItem = null; }

  /*
   * Updates the playlist's shuffle mode.
   * @param shuffleMode the shuffle mode
   * @param message a message to display, empty or null display no message
   */

  private void setShuffleMode(ShuffleMode shuffleMode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist p = null;

    if (audioService != null) {
      p = audioService.getPlaylist();
    }

    if (p != null) {
      p.shuffleMode = shuffleMode;
    }

    // commit writes synchronously, so the next getShuffleMode call, for example from
    // expandPlaylist, already sees the new value.
    SharedPreferences preferences = getAudioPrefs();

    if (preferences != null) {
      Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /*
   * Updates the playlist's repeat mode.
   * @param repeatMode the repeat mode
   * @param message a message to display, empty or null display no message
   */

  private void setRepeatMode(RepeatMode repeatMode, String message)
  {
    // Here the service is updated through its own setter, while the activity's playlist field is
    // assigned directly.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPrefs();

    if (preferences != null) {
      Editor editor = preferences.edit();

      if (editor != null) {
        // Stored by enum name under REPEAT_MODE, alongside the shuffle mode in the same
        // preferences file.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  private static String getAnalyticsEventName()
  {
    // Evaluates to radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio161637_activity_title);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Builds the toolbar menu from the activity's state. The share item appears as an action only
   * when shareAsAction is set and is removed otherwise. The refresh item is kept only when
   * needRefreshAction is set; it is remembered in refreshItem so progress can be shown or hidden
   * later. A progress request made before the menu existed is applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareAsAction) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      // Replays the progress request stored by showRefreshAction while refreshItem was still null.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }

    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the menu and inflater to the superclass overload, whose result is returned.
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles toolbar actions. Refresh, go-to-track, stop, share and the repeat items (when a
   * playlist exists) mark the event consumed. Anything else is passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    String message;

    switch (item.getItemId()) {

    case R.id.refresh:
      // Saves the scroll position first so the re-expanded list can be returned to the same row by
      // refreshPlaylistView.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio161637");
      consumed = true;
      break;

    case R.id.goto_current_track:
      // Scrolls to the row the service plays; the toast tells when nothing of this list plays.
      if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
        layoutManager.scrollToPositionWithOffset(audioService.getPlaylist().getCurrentIndex(), 0);
        consumed = true;
        break;
      }

      message = getString(R.string.no_current_track);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      consumed = true;
      break;

    // The shuffle items leave consumed false, so the result comes from super.onOptionsItemSelected
    // even though the mode has changed.
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      break;

    case R.id.repeat_mode_off:

      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        consumed = true;
      }

      break;

    case R.id.repeat_mode_single:

      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        consumed = true;
      }

      break;

    case R.id.repeat_mode_all:

      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        consumed = true;
      }

      break;

    case R.id.stop:

      if (audioService != null) {
        // The stop action string comes from the service instance and is delivered as a start
        // command to the service's own class.
        Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(actionIntent);
      }

      consumed = true;
      break;

    case R.id.share:
      message = "";

      // Share text is picked in this order: the service's now-playing text (unless it equals
      // no_track) plus the URI for a remote track; otherwise describeTrack of the playlist's
      // current item; otherwise the station name.
      if (audioService != null && audioService.hasCurrentTrack()) {
        AudioItem track;
        String title = audioService.getNowPlayingText();

        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, title);
        }

        track = audioService.getCurrentItem();

        if (track != null && track.isRemote()) {

          if (message.length() > 0) {
            message += " ";
          }

          message += track.uri;
        }
      }

      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        message = describeTrack(playlist.getCurrentItem());
      }

      if (message.length() == 0) {
        message = getString(R.string.listening_to, AppDefaults.getStationName(this, stationIndex));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(sendIntent);
      consumed = true;
      break;

    default:
      break;
    }

    return consumed || super.onOptionsItemSelected(item);
  }

  /**
   * Show a confirmation dialog
   *
   * @param message
   * @param onClickListener
   * @param onCancelListener
   */

  private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
  {
    // Both buttons share one click listener, which tells them apart by its button argument; back
    // or an outside tap goes to the cancel listener.
    Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).
        setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();

    dlg.show();
  }

  /*
   * Expands the playlist.
   */

  private void expandPlaylist()
  {
    // Asks the manager to rebuild the playlist from the resource arrays. A descriptor holding the
    // name, the saved shuffle mode, repeat off and the owner class is stored as the manager's
    // current playlist before the service is started. SAVE_AFTER_EXPANDING requests a save after
    // expansion. The reply is PLAYLIST_EXPANDED or ERROR, and either one hides the progress shown
    // below.
    Intent iatsi = new Intent("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio161637_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.name = "Radio161637/radio_playlist_4";
    builder.expansionMode = ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();

    Radio161637_PlaylistManager.setCurrentPlaylist(builder.build());

    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio161637_track_files);
    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio161637_track_titles);
    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio161637_track_descriptions);
    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio161637_track_types);

    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161637_playlist.json");
    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(iatsi);
    showRefreshAction();
  }

  /*
   * Sets refresh.
   */

  private void showRefreshAction()
  {
    // If the menu item exists, its action view is expanded to show progress; if not, the request
    // is stored in startProgressWhenReady for onCreateOptionsMenu to replay.
    boolean isActionReady = true;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      isActionReady = false;
    }

    startProgressWhenReady = isActionReady;
  }

  /*
   * Clears refresh.
   */

  private void hideRefreshAction()
  {
    // Collapses the progress view and drops any stored request, so a menu built later does not
    // show progress again.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /** Show a toast */

  private void showToast(String message)
  {
    // Empty or null text shows nothing. A single Toast is reused, so rapid messages replace its
    // text instead of queueing behind each other.
    if (message != null && message.length() > 0) {

      if (statusToast == null) {
        statusToast = Toast.makeText(Radio161637.this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /*
   * Refreshes the playlistview.
   */

  private void refreshPlaylistView()
  {
    // The first call creates the adapter with the playlist and row layout, and later calls only
    // swap the playlist in. The saved scroll position is then restored. With a bound service, any
    // pending auto-play is consumed; with no service, both requests stay pending for
    // onServiceConnected.
    if (recycler != null) {

      if (recycler.getAdapter() == null) {
        recycler.setAdapter(new TrackListAdapter(this, Radio161637.this,
          this, playlist, R.layout.audio_list_row_radio161637));
      }

      else {
        TrackListAdapter a = (TrackListAdapter)recycler.getAdapter();

        if (a != null) {
          a.setPlaylist(playlist);
        }
      }

      restoreListPosition();

      if (playlist != null) {

        if (audioService != null) {

          if (autoPlayTrack >= 0) {

            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            // Same idle rule as onServiceConnected: start only when stopped, or when paused on a
            // different playlist.
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
              playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
          }

          else if (autoPlayOnStart) {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !playing) {
              playTrack(0);
            }
          }

          else {
            // Neither request is pending, so there is nothing to clear.
            return;
          }

          // Cleared after either branch, so a later refresh never repeats the auto-start.
          autoPlayOnStart = false;
        }
      }
    }
  }

  /** Gets audio activity preferences */

  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /** Gets the current shuffle mode. */

  private ShuffleMode getShuffleMode()
  {
    // The saved preference wins; without one, the activity playlist's mode is used, then the
    // service's, then SEQUENTIAL. valueOf throws on an unknown name, but only enum names are ever
    // written here.
    ShuffleMode mode = null;
    String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);

    if (savedMode != null) {
      mode = ShuffleMode.valueOf(savedMode);
    }

    if (mode == null) {

      if (playlist != null) {
        mode = playlist.shuffleMode;
      }

      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }

      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /** Restores the visible start position of the list. */

  private final void restoreListPosition()
  {
    // Reads the row stored by saveListPosition, defaulting to 0, and scrolls so that row is
    // visible.
    int listIndex = 0;
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences != null) {
      listIndex = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /** Saves the visible start position of the list. */

  private void saveListPosition()
  {
    if (layoutManager != null) {
      int listIndex = 0;
      // The first fully visible row is stored; -1 (no row fully visible, for example an empty
      // list) is stored as 0.
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // playlist state

          if (playlist != null) {
            // The playlist's player state and current index are stored in the same commit under
            // playerState and currentTrack.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /** Does the current playlist match the one being played? */

  private boolean isPlayingThisPlaylist()
  {
    // False when the service is unbound or there is no playlist; otherwise isSamePlaylist decides.
    // Most playback UI updates and all service broadcasts are gated on this.
    boolean playing = false;

    if (audioService != null) {

      if (playlist != null) {
        playing = playlist.isSamePlaylist(audioService.getPlaylist());

      }
    }

    return playing;
  }

  private boolean canWriteSettings()
  {
    // Before Android 6.0 (M), writing system settings needs no runtime grant, so true is returned;
    // from M on, Settings.System.canWrite decides.
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean hasTelephony()
  {
    // Only PHONE_TYPE_NONE counts as no telephony; GSM, CDMA, any other type and a missing
    // TelephonyManager all count as telephony. Ringtone entries and ringtone setting depend on
    // this.
    boolean telephony = true;
    final TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null) {

      switch (telephonyManager.getPhoneType()) {

      case TelephonyManager.PHONE_TYPE_NONE:
        telephony = false;
        break;

      case TelephonyManager.PHONE_TYPE_GSM:
        break;

      case TelephonyManager.PHONE_TYPE_CDMA:
        break;

      default:
        break;

      }
    }

    return telephony;
  }

  /**
   * Is external storage mounted (i.e., read/write accessible)?
   *
   * @return the state, true or false
   */

  private static boolean isExternalStorageMounted()
  {
    // Only MEDIA_MOUNTED counts; a read-only mount or a removed card gives false, and setAsSound
    // then refuses with a toast.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  private void updatePlayPauseButtons(boolean updatePause)
  {
    // Pause is shown and play hidden only when the caller passes true and the service is on this
    // playlist; otherwise play is shown, so at most one of the two buttons is visible.
    boolean playMode = updatePause && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {

      if (playMode) {
        playButton.setVisibility(View.GONE);
      }

      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {

      if (playMode) {
        pauseButton.setVisibility(View.VISIBLE);
      }

      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updatePlaybackUi()
  {
    // Does nothing unless the service is bound and playing this playlist.
    if (audioService != null) {

      if (isPlayingThisPlaylist()) {

        if (audioService.hasCurrentTrack()) {

          // trackTitleView is null only before the first lookup, after onStop and after playTrack,
          // so the title is re-read from the service at those points; broadcasts keep it current
          // the rest of the time.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();

          if (currentPosition != -1) {
            setTimeText(TimeFormatter.format(currentPosition));
          }

          else {
            setTimeText("0:00");
          }

          // Starts the once-per-second progressUpdater loop, which then keeps itself running while
          // playback lasts.
          if (audioService.isPlaying() && currentTimeView != null)
          {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }

        else {
          setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText keeps the last title for saved state and for the no_track comparisons in the
    // broadcast receiver.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String timeStamp)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeStamp);
    }
  }

  /** Does the cached file with the given name exist on storage? */

  private boolean cachedFileExists(String fileName)
  {
    // False without a cache service or with an empty name; otherwise checks that the file exists
    // at the service's path for that name. CacheSyncTask calls this from its background thread.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getItemPath(fileName)).exists();
  }

  /*
   * Hands the playlist to the audio service, keeping the service's current
   * track selected if both playlists hold the same tracks.
   */

  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Both call sites pass the playlist field itself, so the first check compares the service's
    // playlist with the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // The index is searched for only when the lists do not match. A different playlist returns
        // without handing anything over. For the same playlist, the service's index is kept if it
        // still points at the current item; otherwise the current item is looked up in the new
        // list by item, then by URI. Example: index -1, current URI U, and U at position 5 in the
        // new list gives index 5.
        if (!servicePlaylist.matches((Object)playlist)) {

          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);

              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }

            else {
              index = -1;
            }
          }

          // An index not found (-1) leaves the new playlist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The service's playback state is copied whenever it had a playlist, so the rows show
        // playing or paused correctly after the swap.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      // Every broadcast is ignored unless the bound service is playing this playlist, which also
      // covers an unbound service.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.STATE");
        int playerType = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 0);
        // Parses the state by enum name; a missing or unknown name makes valueOf throw.
        PlaybackState playbackState = PlaybackState.valueOf(state);

        switch (playbackState) {

        case Stopped:

          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setTimeText("0:00");
          updatePlayPauseButtons(false);

          // The blink may have left the time hidden, so stopping it also forces the view visible.
          if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          // The title is cleared unless it already shows the no_track text.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }

          break;

        case Preparing:

          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Shows pause while preparing, since playback is about to start.
          updatePlayPauseButtons(true);

          if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setTimeText("0:00");
          break;

        case Playing:
          // Refreshing the UI here also restarts the progressUpdater loop, which stopped at the
          // pause.
          updatePlaybackUi();
          updatePlayPauseButtons(true);

          if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
          }

          break;

        case Paused:
          // Shows play, and the blinker makes the frozen time flash until the next state change.
          updatePlayPauseButtons(false);

          if (blinker != null) {
            blinker.start();
          }

          break;

        default:
          break;
        }

        // Every state change redraws the rows, since the row states depend on the playback state.
        RecyclerView.Adapter a = recycler.getAdapter();

        if (a != null) {
          a.notifyDataSetChanged();
        }

      }

      else if ("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }

        else {
          int seekPosition = intent.getIntExtra("com.cylerio.radio.habibullahapp.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }

      else if ("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        // An empty text becomes no_track. While the service is stopped, any new text blanks the
        // title unless the title already reads no_track.
        String status = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.NOW_PLAYING_TEXT");

        if (status == null || status.length() == 0) {
          status = getString(R.string.no_track);
        }

        else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          status = "";
        }

        setTrackTitle(status);
      }

      else if ("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED".equals(action)) {

      }

      else if ("com.cylerio.radio.habibullahapp.broadcast.ERROR".equals(action)) {
        // The service's error message replaces the track title; a missing message leaves the title
        // as it is.
        String errorMessage = intent.getStringExtra("com.cylerio.radio.habibullahapp.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!"com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET".equals(action)) {

        if ("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR".equals(action)) {
        }

      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Becomes true when the service is bound and either has no playlist or holds the same one as
      // the activity's current list; this is computed before the field is replaced below.
      boolean playlistInSync = false;

      if ("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        playlistInSync = audioService != null;

        if (playlistInSync) {
          Playlist p = audioService.getPlaylist();

          if (p != null && !p.isSamePlaylist(playlist)) {
            playlistInSync = false;
          }
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio161637_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          // The loaded list replaces the activity's playlist with repeat forced off and the
          // shuffle mode from preferences. It is then synced to the service, shown (which can
          // trigger auto-play), and saved back.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          savePlaylist();

          if (playlistInSync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // A paused service on this playlist restarts the blink, since the freshly loaded screen
          // shows a static time.
          if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.getPlaybackState() == PlaybackState.Paused) {

              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }

      else if ("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no saved playlist available, the manager is asked to build one from the resource
        // arrays.
        expandPlaylist();
      }

      else if ("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        playlistInSync = audioService != null;

        if (playlistInSync) {
          Playlist p = audioService.getPlaylist();

          if (p != null && !p.isSamePlaylist(playlist)) {
            playlistInSync = false;
          }
        }

        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio161637_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          // Handled like a load, except nothing is saved here (the expand request already asked
          // the manager to save), and the refresh progress is hidden afterwards.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();

          if (playlistInSync) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      }

      else if ("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }

      else if ("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.STATUS");

        if (status != null) {
          // Only ERROR_EXPANDING needs action, ending the progress indicator; valueOf throws on an
          // unknown status name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {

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

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as the -1 a RecyclerView reports for no position, are ignored.
    if (index < 0) {
      return;
    }

    playTrack(index);

    String analyticsEvent = getAnalyticsEventName();
    String analyticsActivity = getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio161637");
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
    // and the item id carries the track index, which onContextItemSelected reads back. Entries
    // appear only for a valid index, and the sound and share entries depend on their allow flags.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);

      }

      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed) {

        // The ringtone entry also needs telephony; a device reporting PHONE_TYPE_NONE never sees
        // it.
        if (hasTelephony()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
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

  private void setAsSoundWithPermission(int requestCode, int trackIndex)
  {
    // The request is stored first because the dialog and permission callbacks run later and read
    // it from these fields.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    Context context = this;
    int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // With storage access granted, request code 1, 2 or 3 maps to the ringtone, notification or
    // alarm type and is applied at once, and the pending request is cleared. Without it, either a
    // rationale dialog or the system prompt follows, and the answer comes back to
    // onRequestPermissionsResult under the same code.
    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      int type = 0;

      switch (requestCode) {

      case 1:
        type = RingtoneManager.TYPE_RINGTONE;
        setAsSound(trackIndex, type);
        break;

      case 2:
        type = RingtoneManager.TYPE_NOTIFICATION;
        setAsSound(trackIndex, type);
        break;

      case 3:
        type = RingtoneManager.TYPE_ALARM;
        setAsSound(trackIndex, type);
        break;

      default:
        break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;

    } else {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        int promptId = R.string.file_save_permission_request;
        String message = getString(promptId);

        DialogInterface.OnClickListener confirmHandler = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int button)
          {
            // OK asks for the permission using the stored request code; any other button drops the
            // pending request.
            switch (button) {

            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio161637.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

              break;

            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;

              break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, confirmHandler, cancelListener);

      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {

    // Codes 1 to 3 come from setAsSoundWithPermission; on a grant the stored track index is
    // applied with the matching type, and a denial does nothing. Other codes go to the superclass.
    // The pending pair is cleared in every case.
    switch (requestCode) {

    case 1:

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }

      break;

    case 2:

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }

      break;

    case 3:

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }

      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private String getSoundTypeName(int type)
  {
    int id;

    switch (type) {

    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;

    default:
      // Unknown types throw; every caller passes one of the three RingtoneManager types.
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }

  /*
   * Sets the audio track as the phone ringtone, notification sound, or
   * alarm sound.
   *
   * @param index the track index
   * @param type the ringtone type of ringtone vs. notification vs. alarm
   */

  private void setAsSound(int index, int type)
  {
    // Checks run in order, each failure ending with a long toast: storage mounted, playlist
    // present, valid index with an item, not a live stream, and telephony for ringtones. Only then
    // does SetRingtoneService receive the item, the playlist folder and the type.
    boolean externalAvailable = isExternalStorageMounted();

    if (externalAvailable) {

      if (playlist != null) {

        AudioItem track = null;

        if (playlist.isValidIndex(index)) {
          track = playlist.getItem(index);
        }

        if (track != null) {
          if (track.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Context context = this;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();

          }

          else {
            boolean telephony = hasTelephony();

            // Notification and alarm sounds are still allowed without telephony; only the ringtone
            // type is refused.
            if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
              Context context = this;
              int resId = R.string.unable_to_set_ringtone_on_wifi;
              Toast.makeText(context, resId, Toast.LENGTH_LONG).show();

            }

            else {
              Context context = this;
              Intent i = new Intent(context, SetRingtoneService.class);
              String extra = "com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_ITEM";
              i.putExtra(extra, track);
              extra = "com.cylerio.radio.habibullahapp.SetRingtoneService.AUDIO_FOLDER";
              i.putExtra(extra, playlist.folder);
              extra = "com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_TYPE";
              i.putExtra(extra, type);
              startService(i);
            }
          }

        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      Context context = this;
      Object[] formatArgs = new Object[1];
      formatArgs[0] = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, formatArgs);
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item id is the track index set by onCreateItemContextMenu, and -1 is handed to the
    // superclass.
    int index = item.getItemId();

    if (index != -1) {
      int groupId = item.getGroupId();
      Intent sendIntent;
      String message;

      switch (groupId) {

        case 1:

          // Groups 1 to 3 share one flow: if system settings can be written, go on to the
          // storage-permission step; otherwise ask for write-settings access first, which returns
          // through onActivityResult with request code 50.
          if (ringtoneAllowed) {
            boolean puedeEscribir = canWriteSettings();

            if (puedeEscribir) {
              setAsSoundWithPermission(1, index);

            } else {
              requestWriteSettingsThenSet(1, index);
            }
          }

          break;

        case 2:

          if (notificationAllowed) {
            boolean messageReceived = canWriteSettings();

            if (messageReceived) {
              setAsSoundWithPermission(2, index);

            } else {
              requestWriteSettingsThenSet(2, index);
            }
          }

          break;

        case 3:

          if (alarmAllowed) {
            boolean puedeEscribir = canWriteSettings();

            if (puedeEscribir) {
              setAsSoundWithPermission(3, index);
            } else {
              requestWriteSettingsThenSet(3, index);
            }
          }

          break;

        case 4:

          sendIntent = null;

          if (shareAllowed) {

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);

              if (audioItem != null) {

                // Builds the same share text as the toolbar share, but for the long-pressed item
                // instead of the current track.
                message = describeTrack(audioItem);

                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppDefaults.getStationName(this, stationIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              }

              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }

            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }

          break;

        case 6:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
              // The item is stored before showDialog(3), because onPrepareDialog(3) reads it to
              // start the fetch.
              pendingTrackItem = audioItem;
              showDialog(3);
            }
          }

          break;

        case 11:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            // Download-and-play applies only to downloadable items that are not live streams.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int playRequestCode = RequestCodes.next();

              Playlist playlist = this.playlist;

              message = audioItem.title;
              Intent playIntent = new Intent("com.cylerio.radio.habibullahapp.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);

              if (playlist != null) {
                playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_ID", playlist.id);
              }

              playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio161637_PlaylistManager.getActionPrefix());

              if (message != null && !message.isEmpty()) {
                playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TITLE", message);
              }

              // A pending load intent travels with the play request, so the service can reload
              // this saved playlist when the download finishes.
              Intent loadIntent = Radio161637_PlaylistManager.createLoadIntent
                  (this, "Radio161637_playlist.json");
              PendingIntent loadIntentPI = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYLIST_LOAD_INTENT", loadIntentPI);
              // A fresh request code from RequestCodes.next() keeps this PendingIntent separate,
              // since PendingIntent matching ignores extras and a reused code with an equal intent
              // could return an earlier one with its old extras.
              PendingIntent autoplayAPI = PendingIntent.getService(this, playRequestCode, playIntent, 0);

              if (autoplayAPI != null) {

                // A bound cache service takes the download directly; otherwise an intent starts
                // AudioCacheService with the same URI, the autoplay flag and the PendingIntent.
                if (cacheService != null) {
                  String uri = audioItem.uri;
                  boolean keepOnQueue = false;
                  boolean autoplay = true;
                  cacheService.download(uri, keepOnQueue, autoplay, autoplayAPI);

                } else {
                  Intent downloadIntent = new Intent(
                      "com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY_INTENT", autoplayAPI);
                  startService(downloadIntent);
                }

                String analyticsEvent = getAnalyticsEventName();
                String analyticsActivity = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio161637");
              }

              else {
                Context context = this;
                Toast.makeText(context, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }

            }
          }

          break;

        case 12:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

              // Same fallback as above: a direct queue call when bound, otherwise a DOWNLOAD
              // intent with autoplay off.
              if (cacheService == null) {
                Intent downloadIntent = new Intent(
                    "com.cylerio.radio.habibullahapp.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.cylerio.radio.habibullahapp.extra.AUTOPLAY", false);
                startService(downloadIntent);

              } else {
                cacheService.queueDownload(audioItem.uri);
              }
            }
          }

          break;

        case 13:

          if (playlist != null) {

            if (cacheService != null) {
              AudioItem audioItem = playlist.getItem(index);

              if (audioItem != null) {
                String uri = audioItem.uri;
                cacheService.cancelDownload(uri);
              }
            }
          }

          break;

        case 14:
        case 15:
          playTrack(index);

          String analyticsEvent = getAnalyticsEventName();
          String analyticsActivity = getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio161637");
          break;

        case 16:

          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {

            // Pause (16) and stop (17) act only on the row that is the current track of the
            // playlist the service is playing.
            if (playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(actionIntent);
            }
          }

          break;

        case 17:

          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {

            if (playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(actionIntent);
            }
          }

          break;

        case 18:
          boolean refresh = false;

          if (audioService != null && playlist != null) {

            // Stops playback first when the row is the track now playing, then resets that URI's
            // cached count to 0. Rows are redrawn only when a reset happened.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();

              if (cacheService != null) {
                cacheService.setItemCount(playlist.getItemUri(index), 0);
              }

              refresh = true;

            } else if (cacheService != null) {
              cacheService.setItemCount(playlist.getItemUri(index), 0);
              refresh = true;
            }

            if (refresh) {
              RecyclerView.Adapter a = recycler.getAdapter();

              if (a != null) {
                a.notifyDataSetChanged();
              }
            }
          }

          break;

        case 19:

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {

              // Deletion goes to the bound cache service directly, or through a DELETE intent when
              // it is not bound.
              if (cacheService == null) {
                Intent delService = new Intent(
                    "com.cylerio.radio.habibullahapp.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                delService.putExtra("com.cylerio.radio.habibullahapp.extra.FROM_URI", audioItem.uri);
                startService(delService);

              } else {
                cacheService.deleteItem(audioItem.uri);
              }
            }
          }

          break;

        default:
          // Unknown groups are passed to the superclass instead of being reported as consumed.
          return super.onContextItemSelected(item);
      }
    }

    else {
      return super.onContextItemSelected(item);
    }

    return true;
  }

  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    // The pending pair is stored before the dialog, because onActivityResult picks it up after the
    // system settings screen returns.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int promptId = R.string.write_settings_permission_request;
    String message = getString(promptId);

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int button)
      {
        switch (button) {

        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // Opens the write-settings screen for this package under request code 50.
          Uri data = Uri.parse("package:com.cylerio.radio.habibullahapp");
          intent.setData(data);
          int requestCode = 50;
          startActivityForResult(intent, requestCode);
          break;

        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, onClickListener, cancelListener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {

    case 50:
      // The result code is not used; the grant is re-read, and a granted request moves on to the
      // storage-permission step, while a refusal drops it.
      boolean puedeEscribir = canWriteSettings();

      if (puedeEscribir) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }

      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }

      break;

    default:
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override protected void onRestoreInstanceState(Bundle savedState) {

    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onCreate(Bundle savedState)
  {
    // Prepares the controls, list, playlist loading and saved state. The music controls stub is
    // inflated and its buttons wired. Saved state restores the track info fields, the title and
    // the refresh flags. The launching intent supplies the auto-play requests. The playlist is
    // then loaded through the manager, built directly, or left to a manager job already running.
    super.onCreate(savedState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio161637_activity_title);

    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated root keeps the id declared in its own layout instead of taking the
      // stub's id.
      musicControlsStub.setInflatedId(View.NO_ID);
      View controlsInflated = musicControlsStub.inflate();

      if (controlsInflated == null) {
        musicControlsStub.setVisibility(View.GONE);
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
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recycler = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout of itself when its adapter contents change.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (stationIndex == -1) {
      stationIndex = AppDefaults.getDefaultStationId(this);
    }

    boolean skipLoadingPlaylist = false;

    if (savedState != null) {
      boolean showTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showTrackInfo;
      lastBadHtml = savedState.getString("LastBad7Html");
      AudioItem restoredItem = savedState.getParcelable("GettingTrackInfo");
      pendingTrackItem = restoredItem;

      if (restoredItem != null) {
        // A fetch interrupted by recreation only affects the maximum age passed to loadPlaylist
        // below.
        skipLoadingPlaylist = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Recreation and notification launches do not auto-start; only a fresh launch from elsewhere
    // does.
    autoPlayOnStart = savedState == null && !fromNotification;

    // If the manager is already loading or expanding, no new request is sent; its broadcast
    // reaches the receiver registered in onStart.
    boolean managerRunning = Radio161637_PlaylistManager.isLoadingOrExpanding(this);

    if (!managerRunning) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio161637_track_types,
          R.array.Radio161637_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAgeMillis = 0L;

        if (!showingTrackInfo && skipLoadingPlaylist == false) {
          // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; while the info dialog is shown or a
          // fetch is being restored, 0 is passed instead.
          maxAgeMillis = 86400000L;
        }

        loadPlaylist(maxAgeMillis);
      }

      else {

        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once, with no manager round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio161637/radio_playlist_4";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio161637_track_files,
            R.array.Radio161637_track_titles, R.array.Radio161637_track_descriptions,
            R.array.Radio161637_track_types);
        trackBuilder.expansionMode = ExpansionMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();

        playlist = trackBuilder.build();
        refreshPlaylistView();
      }

    } else {

      // The flags are recomputed only on a fresh start; after recreation the restored values
      // stand.
      if (savedState == null) {
        boolean hasExpansions = Playlist.isExpandable(this, R.array.Radio161637_track_types,
            R.array.Radio161637_track_files);
        playlistExpandable = hasExpansions;
        needRefreshAction = hasExpansions;
      }

      if (Radio161637_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Makes the hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));

    if (windowManager != null) {
      final Display display = windowManager.getDefaultDisplay();

      if (display != null) {
        displayRotation = display.getRotation();
      }
    }

    // -1 asks applyToolbarTint to derive the tint from the toolbar theme.
    applyToolbarTint(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog;

    switch (id) {

    // Dialog 2 shows track info in the inflated view; OK or cancel clears showingTrackInfo so a
    // later recreation does not reopen it.
    case 2:
      int resId = R.layout.audio_track_info;
      trackInfoView = LayoutInflater.from(this).inflate(resId, null);

      android.support.v7.app.AlertDialog.Builder cdb = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
      cdb.setView(trackInfoView);
      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
      };
      cdb.setPositiveButton(android.R.string.ok, onClickListener);
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
      };
      cdb.setOnCancelListener(onCancelListener);
      dialog = cdb.create();

      break;

    case 3:
      // Dialog 3 is an indeterminate progress dialog. Cancelling it during a fetch cancels the
      // task, clears the pending item and removes the dialog, so the next showDialog(3) builds it
      // again.
      ProgressDialog pd = new ProgressDialog(this);
      dialog = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      };

      pd.setOnCancelListener(cancelListener);
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;

    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Each section (artist, album, year, listener stats, description) shows its heading, divider
    // and text together when its string is non-empty and hides all three otherwise; the title
    // falls back to track_has_no_title.
    if (id == 2) {

      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View headingView;
        View lineView;
        int resId = R.id.title_text;
        textView = (TextView)trackInfoView.findViewById(resId);
        String message;

        if (textView != null) {

          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            message = trackInfoTitle;

          } else {
            message = getString(R.string.track_has_no_title);
          }

          textView.setText(message);
        }

        headingView = trackInfoView.findViewById
            (R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
        }

        else {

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

        headingView = trackInfoView.findViewById
            (R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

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
        }

        else {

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

        headingView = trackInfoView.findViewById
            (R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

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
        }

        else {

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

        headingView = trackInfoView.findViewById
            (R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
        }

        else {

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
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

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

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

              // Posting lets the restore run after the new text is laid out, so the saved offset
              // is not clamped to the previous content height.
              scrollView.post(new Runnable()
              {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }

          }

        }

        else {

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

    }

    else if (id == 3) {
      // Every preparation of dialog 3 starts a fetch for the pending item. A live stream with a
      // new URI gets a PlaylistLoadTask for listener stats, while a repeated URI shows empty stats
      // at once. An asset gets an AssetInfoTask, and any other item a MusicLoadTask on its URI.
      // With no pending item an error task is posted.
      AudioItem trackItem = pendingTrackItem;

      if (trackItem != null) {

        if (trackItem.type.isLiveStream()) {
          boolean isNew = isNewStatus(trackItem.uri);

          if (isNew) {
            pendingTrackItem = trackItem;
            Shoutcastradio_1586953669_069d41f47a_TrackLoaderListener callback = new Shoutcastradio_1586953669_069d41f47a_TrackLoaderListener(this, trackItem);
            PlaylistLoadTask statsTask = new PlaylistLoadTask(callback);
            trackInfoTask = statsTask;
            statsTask.execute(new String[] { trackItem.uri });

          } else {
            ListenerStats stats = ListenerStats.empty();
            showTrackInfo(trackItem, stats);
          }

        } else {
          pendingTrackItem = trackItem;
          TrackInfoCallback callback = new Shoutcastradio_1586953669_069d41f47a_TrackInfoListener(this, trackItem);

          if (trackItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;

            try {
              String pathName = trackItem.uri;
              // Assets live under the playlist folder: folder audio with URI a.mp3 opens
              // audio/a.mp3, and an empty or null folder uses the URI unchanged.
              String prefix = playlist != null ? playlist.folder : null;

              if (prefix != null && !"".equals(prefix)) {
                pathName = prefix + "/" + pathName;
              }

              AssetFileDescriptor afd = getAssets().openFd(pathName);
              assetInfoTask.execute(new AssetFileDescriptor[] {afd});

            } catch (IOException e) {
              // When the asset cannot be opened, the fetch state is cleared and the info dialog is
              // shown for the item without the fetched details.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Shoutcastradio_1586953669_069d41f47a_ShowTrackInfoTask(this, trackItem));
              }
            }

          } else {
            MusicLoadTask musicLoadTask = new MusicLoadTask(callback);
            trackInfoTask = musicLoadTask;
            String pathName = trackItem.uri;
            musicLoadTask.execute(new String[] {pathName});
          }
        }

      } else {

        if (handler != null) {
          handler.post(new Shoutcastradio_1586953669_069d41f47a_TrackInfoErrorTask(this));
        }
      }
    }
  }

  private boolean isNewStatus(String url)
  {
    // Null is never new. A URL equal to lastBadHtml is not new, and with lastBadHtml null every
    // non-null URL counts as new.
    return url != null && !url.equals(lastBadHtml);
  }

  @Override
  public void onStart()
  {
    int playerTypeExtra = 3;
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    // Binds to the audio service only if it is neither bound nor already being bound.
    // BIND_AUTO_CREATE creates the service if needed, and the START intent carries the player type
    // extra.
    boolean bound = serviceBound;

    if (!bound) {
      bound = bindPending;

      if (!bound) {
        bindPending = true;
        Context context = this;
        String action = "com.cylerio.radio.habibullahapp.audio.action.START";
        Intent startIntent = new Intent(action, null, context, AudioService.class);
        startIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", playerTypeExtra);
        bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
      }
    }

    // The cache service is bound on each start; its connection starts the reconciliation task.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so registrations stay paired.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.broadcast.STATE_CHANGED");
      filter.addAction("com.cylerio.radio.habibullahapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.cylerio.radio.habibullahapp.broadcast.POSITION_CHANGED");
      filter.addAction("com.cylerio.radio.habibullahapp.broadcast.TRACK_CHANGED");
      filter.addAction("com.cylerio.radio.habibullahapp.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.cylerio.radio.habibullahapp.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.cylerio.radio.habibullahapp.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Catches up on state that changed while the screen was stopped and its receivers were off.
    updatePlaybackUi();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saving here keeps the list position and player state for restoreListPosition on the next
    // display.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onDestroy()
  {
    // A running info fetch is cancelled and the service reference dropped, so late results find no
    // pending item.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onToolbarSwatchReady(int windowColor, int controlsBackgroundColor)
  {
    // -1 means no window color: the controls keep their background, but their tint is still
    // applied from controlsBackgroundColor.
    if (windowColor != -1) {
      controlsColor = windowColor;
      LinearLayout layoutView = (LinearLayout)findViewById
          (R.id.music_controls);

      if (layoutView != null) {
        layoutView.setBackgroundColor(controlsColor);
      }
    }

    applyToolbarTint(controlsBackgroundColor);
  }

  private void applyToolbarTint(int windowColor) {

    // For -1 the tint becomes the contrast color of the toolbar theme when that attribute
    // resolves; if it does not, primaryTint keeps its previous value. The secondary tint is
    // derived from the primary when the theme resolves.
    if (windowColor == -1) {
      int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

      if (toolbarThemeId != 0) {
        Context toolbarColorTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
        windowColor = ThemeUtils.getContrastColor(toolbarColorTheme);
        primaryTint = windowColor;
      }

    } else {
      primaryTint = windowColor;
    }

    secondaryTint = primaryTint;

    int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

    if (toolbarThemeId != 0) {
      Context toolbarColorTheme = ThemeUtils.getThemedContext(this, toolbarThemeId);
      secondaryTint = ThemeUtils.getSecondaryColor(toolbarColorTheme, primaryTint);
    }

    ImageView playImage = (ImageView)findViewById
        (R.id.play);

    if (playImage != null) {
      // SRC_IN keeps each icon's shape and alpha but replaces its color with the tint; the title
      // and time text get the same color.
      playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView imageView = (ImageView)findViewById
        (R.id.pause);

    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById
        (R.id.track_title);

    if (tv != null) {
      tv.setTextColor(primaryTint);
    }

    tv = (TextView)findViewById
        (R.id.time_current);

    if (tv != null) {
      tv.setTextColor(primaryTint);
    }

    imageView = (ImageView)findViewById
        (R.id.stop);

    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager reports it is already saving or
    // expanding.
    if (playlistExpandable) {

      if (!Radio161637_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The audio unbind also resets bindPending, so the next onStart binds again.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping the cached views forces fresh lookups; updatePlaybackUi re-reads the title from the
    // service because trackTitleView is null.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  private void savePlaylist()
  {
    Context context = this;
    Intent iatsi = new Intent("com.cylerio.radio.habibullahapp.Radio161637.PlaylistManager.action.SAVE",
        null, context, Radio161637_PlaylistManager.class);

    iatsi.putExtra("com.cylerio.radio.habibullahapp.PlaylistManager.extra.FILENAME", "Radio161637_playlist.json");

    // The playlist is handed to the manager as its current playlist before SAVE starts; the
    // PLAYLIST_SAVED reply needs no action.
    Radio161637_PlaylistManager.setCurrentPlaylist(playlist);
    startService(iatsi);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    View dialogView;
    View scrollView;

    // The pending item is written only if a fetch is running, and onCreate uses its presence to
    // know that a fetch was interrupted.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo",
          pendingTrackItem);
    }

    // Every key here must match the spelling onCreate reads back, including LastBad7Html.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is taken from the live view only while the dialog is showing; otherwise no
    // offset is written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      dialogView = trackInfoView;
      scrollView = dialogView.findViewById(R.id.scrollview);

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
  public void onClick(View view) {

    if (view != null) {
      Context context;
      Intent playIntent;
      Intent actionIntent;
      int viewId = view.getId();

      if (viewId == R.id.play) {

        if (audioService != null) {
          // Play hands the playlist to the service and starts its current index; with no playlist,
          // index 0 is sent.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          context = this;
          playIntent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());

          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

          playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.PLAYER_TYPE", 3);

          startService(playIntent);
          String analyticsEvent = getAnalyticsEventName();
          String analyticsActivity = getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio161637");
        }

      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          context = this;
          actionIntent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
          startService(actionIntent);
        }

      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          context = this;
          actionIntent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
          startService(actionIntent);
        }

      } else if (viewId == R.id.prev) {
        // If the service is playing this playlist, the command goes to the service. Otherwise only
        // the playlist's cursor moves and the rows are redrawn, with no playback. Next does the
        // same with advance(MANUAL).
        if (isPlayingThisPlaylist()) {
          context = this;
          actionIntent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
          startService(actionIntent);

        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter a = recycler.getAdapter();

          if (a != null) {
            a.notifyDataSetChanged();
          }

        } else {
          Toast.makeText(Radio161637.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          context = this;
          actionIntent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
          startService(actionIntent);

        } else if (playlist != null) {
          playlist.advance(AdvanceReason.MANUAL);
          RecyclerView.Adapter a = recycler.getAdapter();

          if (a != null) {
            a.notifyDataSetChanged();
          }

        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      } else if (viewId == R.id.indicator_shuffle) {

        // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString
              (R.string.audio_shuffle_is_on));

        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString
              (R.string.audio_shuffle_is_off));
        }

      } else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
        // cycle starts from OFF.
        RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

        switch (repeatMode) {

        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString
              (R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString
              (R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString
              (R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  private void playTrack(int index)
  {
    if (playlist != null) {
      // The playlist's current index is set before the service receives the playlist, so the
      // service starts from that row.
      playlist.setCurrentIndex(index);
    }

    RecyclerView r = recycler;
    TrackListAdapter a = (TrackListAdapter)r.getAdapter();
    AudioItem item = null;

    if (a != null) {
      // The item comes from the adapter; if the adapter is missing or has no item at that index,
      // nothing is sent.
      item = (AudioItem)a.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Context context = this;
      Intent playIntent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
      playIntent.putExtra("com.cylerio.radio.habibullahapp.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the view makes updatePlaybackUi re-read the title for the new track.
      trackTitleView = null;

      // When unbound, the activity binds with the same play intent and returns; onServiceConnected
      // then updates the UI.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed. The manager's stored status selects the action:
    // EXPANDED expands again, SAVED reloads with the 24-hour age, and any other status does
    // nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      Context context = this;
      PlaylistStatus status = Radio161637_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();

      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillis = 86400000L;
        loadPlaylist(maxAgeMillis);
      }
    }
  }

  /**
   * Runs in the background to bring the cache service's entries in line with the playlist and
   * whatever the service is playing. It returns whether anything changed, and onPostExecute then
   * redraws the rows unless the task was cancelled. Pinned entries whose file is missing are
   * unpinned, downloaded ones are pinned or reset to NONE, queued ones are re-queued, and stale
   * playing states become STOPPED.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio161637 activity;

    @Override protected final Boolean doInBackground(Object[] objects) {
      boolean dirty = false;

      if (activity.playlist == null || activity.cacheService == null) {

        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.cacheService;
        }

      } else {
        // Each file check counts only when NetworkState.isAvailable() is true; with it false,
        // every pinned entry is unpinned and every downloaded one is reset to NONE.
        boolean available = NetworkState.isAvailable();
        boolean connected = NetworkState.isDownloadAllowed();

        // Without a bound service only pin and download states are reconciled, and no playing
        // states are touched.
        if (activity.audioService == null) {
          int count = activity.playlist.size();

          for (int i = 0; i < count; ++i) {

            // Checked at every item so that cancel(true) from onStop ends the loop early.
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean present;

              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A pinned entry whose file still exists is left alone; otherwise its flag is
                // cleared and the list marked dirty.
                if (cacheItem.pinned) {
                  present = available && activity.cachedFileExists(cacheItem.fileName);

                  if (present) {
                    continue;
                  }

                  activity.cacheService.setItemFlag(uri, false);

                } else {
                  // Entries still in progress are skipped. A downloaded entry is pinned when its
                  // file exists and reset to NONE when it does not; both count as changes.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }

                  present = available && activity.cachedFileExists(cacheItem.fileName);

                  if (present) {
                    activity.cacheService.setItemFlag(uri, true);

                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }

                dirty = true;
              }
            }
          }

        } else {
          // When the service plays another playlist, the current item becomes AudioItem.empty(),
          // so no row is treated as the playing track.
          boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          Radio161637 context;
          AudioItem currentItem = null;

          if (isCurrent) {
            context = activity;
            currentItem = context.audioService.getCurrentItem();

          } else {
            currentItem = AudioItem.empty();
            context = activity;
          }

          int count = context.playlist.size();

          for (int i = 0; i < count; ++i) {

            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean isMatch = item.isSameTrack(currentItem);

              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheState = activity.cacheService.getItem(uri);

                if (cacheState.pinned) {
                  boolean cached = available && activity.cachedFileExists(cacheState.fileName);

                  if (!cached) {
                    activity.cacheService.setItemFlag(uri, false);
                    dirty = true;
                  }

                } else if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = available && activity.cachedFileExists(cacheState.fileName);

                  if (cached) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  dirty = true;
                }

                CacheItem.CacheState cacheStatus = cacheState.state;

                // Queued entries are queued again while downloads are allowed, but only for
                // downloadable items that are not live streams.
                if (connected && cacheStatus == CacheItem.CacheState.QUEUED) {

                  if (item.isDownloadable()) {
                    if (!item.type.isLiveStream()) {
                      activity.cacheService.queueDownload(item.uri);
                    }
                  }

                } else if (cacheStatus == CacheItem.CacheState.PLAYING
                    || cacheStatus == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING state on any row other than the service's current track
                  // becomes STOPPED.
                  if (!isCurrent || !isMatch) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    dirty = true;
                  }
                }
              }

              // The current track's status is set from the live service state (STREAMING, PLAYING
              // or PAUSED) even when the cache has no entry for it; a stopped service leaves it as
              // it is.
              if (isCurrent && isMatch) {
                boolean playing = activity.audioService.isPlaying();

                if (playing) {
                  boolean isStreaming = activity.audioService.isStreaming();

                  if (isStreaming) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  dirty = true;

                } else {

                  boolean isPaused = activity.audioService.isPaused();

                  if (isPaused) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                    dirty = true;
                  }
                }
              }
            }
          }
        }
      }

      return dirty;
    }

    @Override protected final void onCancelled() {}

    @Override protected final void onPostExecute(Object object) {
      // The Boolean from doInBackground is unboxed here; a redraw happens only if something
      // changed and the task was not cancelled.
      boolean dirty = (boolean)((Boolean)object);

      if (!isCancelled() && dirty) {

        if (activity.recycler != null) {
          RecyclerView r = activity.recycler;
          RecyclerView.Adapter a = r.getAdapter();

          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }

    }
  }

}
