/*
 * Drives one MediaPlayer at a time through Stopped, Preparing, Playing and Paused. prepareTrack
 * builds a player and prepares it asynchronously, onPrepared starts it, and completion, errors,
 * pause and stop move the state on. Every state change goes through setPlaybackState, which
 * broadcasts it, and updateNotification decides between foreground and a plain notification. A
 * PLAY for a playlist not yet loaded sends its load PendingIntent and waits in pendingPlaylistId
 * until onPlaylistLoaded delivers the list. The static instance is set in onCreate and cleared in
 * onDestroy, and the static callbacks post their work to the main-thread handler.
 */
package com.cylerio.radio.habibullahapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current Playlist with a MediaPlayer in a foreground service. The activities drive it
 * with the audio.action.* intents and follow it through local broadcasts; the managers reach the
 * running instance through the static onPlaylistLoaded / onPlaylistExpanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { FOCUSED, NO_FOCUS }

    private static final String PREFIX = "com.cylerio.radio.habibullahapp.";

    private static AudioService instance;

    /**
     * Taken from the PLAYER_TYPE extra by PLAY, START, resume and bind, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * Changed only through setPlaybackState, so every change is broadcast.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever no track is loaded, because releasePlayer resets it.
     */
    protected AudioPlayer player;
    protected AudioFocusHelper audioFocusHelper;
    /**
     * The service's own view of whether it holds focus; regainFocus and loseFocus call the system
     * only when this says a change is needed.
     */
    protected FocusState focusState = FocusState.NO_FOCUS;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * When set, a playlist handed over while stopped starts its current track at once.
     */
    private boolean autoPlay;
    private AudioFocusRequest focusRequest;
    /**
     * Guards registering and unregistering, so the receiver is never registered twice or
     * unregistered when absent.
     */
    private boolean noisyReceiverRegistered;
    // A PLAY waiting for the playlist its load intent brings.
    private String pendingPlaylistId;
    /**
     * Index for the waiting PLAY; -1 lets playTrack fall back to the current or the first track.
     */
    private int pendingTrackIndex;
    // The id of the service's playlist the manager has just expanded.
    private String expandedPlaylistId;

    /**
     * Main-looper handler for the position ticks and for work posted by the static manager
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state is no longer Playing, and startPlayback
            // restarts it.
            if (playbackState == PlaybackState.Playing) {
                // Sent every second while playing; SEEK_POSITION is in milliseconds.
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, and
            // pauses playback, giving up focus.
            pause(true);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Without a playlist there is no next track.
            if (playlist == null) {
                stopPlayback();
                return;
            }
            int index = playlist.getCurrentIndex();

            // ONE_TRACK skips the advance, so prepareTrack below replays the same index.
            if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
                // Without repeat a sequential list ends after its last track.
                if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        && index + 1 >= playlist.size()) {
                    // With 5 tracks at index 4, repeat OFF and sequential order, 4 + 1 >= 5, so
                    // playback stops here.
                    stopPlayback();
                    return;
                }
                // In every other mode playback always advances, and the choice of next index is
                // left to Playlist.advance.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
            // A fresh player is built even to repeat the same track.
            prepareTrack(index);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            stopPlayback();
            sendError(getString(R.string.error_could_not_get_selected_item));
            return true;
        }
    };

    //
    //  Actions
    //

    public String getPlayAction() {
        // onStartCommand compares incoming actions with these five strings, so senders must use
        // exactly them.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    //
    //  State
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without stopping the current player, so currentItem stays the track
        // already playing.
        this.playlist = playlist;

        // An expanded list keeps the track the service is playing as its current one.
        if (playlist != null && currentItem != null && playlist.id != null && playlist.id.equals(expandedPlaylistId)) {
            // Matched by URI only; if the track is not in the new list, the list keeps its own
            // current index.
            int index = playlist.indexOf(currentItem.uri);
            if (index >= 0) {
                playlist.setCurrentIndex(index);
            }
            // Cleared either way, so only the first list with that id gets this treatment.
            expandedPlaylistId = null;
        }

        // Starts only with autoPlay set, a stopped service and a valid current index; an empty
        // list, for example, starts nothing.
        if (autoPlay && playbackState == PlaybackState.Stopped && playlist != null
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            prepareTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPosition() {
        // -1 while nothing is loaded or the track is still preparing, when MediaPlayer cannot
        // report a position.
        if (player == null || playbackState == PlaybackState.Preparing) {
            return -1;
        }
        return player.mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Only STREAM items count as streaming; a remote FILE does not.
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the URI when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist; the mode belongs to the playlist, so a new list brings its
        // own.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //
    //  Managers
    //

    /** A manager's LOAD result; starts the PLAY that waits for this playlist. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once, so the posted runnable keeps using this service even if instance changes
        // meanwhile.
        final AudioService service = instance;

        if (service != null && playlist != null) {
            // Posted so the service's fields are only touched on the main thread, whatever thread
            // the manager calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list whose id was not requested, or one that arrives after another PLAY
                    // replaced the request, is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Gets the playlist as it was before expansion. If it is the service's, its track keeps playing
     * and the expanded list the activity hands over next points at that track.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;

        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Compared by reference, so only the object the service holds sets the mark,
                    // and setPlaylist uses the mark once.
                    if (service.playlist == playlist) {
                        service.expandedPlaylistId = playlist.id;
                    }
                }
            });
        }
    }

    //
    //  Hooks
    //

    int getStreamKind() {
        return 0;
    }

    /**
     * Added to 1 to form the notification id, so the default 0 gives id 1.
     */
    int getSourceKind() {
        return 0;
    }

    /**
     * Receives the playlist's language each time a new track starts preparing.
     */
    protected void onTrackChanged(String languageCode) {
    }

    /**
     * Called after the data source is set, with the item's URI and 0; a RuntimeException thrown
     * here counts as a failed track.
     */
    protected void setSource(String trackFileName, long maxCacheAgeMillis) {
    }

    /**
     * Called only when a playing track actually pauses, after the state is Paused and the
     * notification has been updated.
     */
    protected void onPlaybackPaused() {
    }

    /**
     * Called only when the state was not already Stopped.
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Called after the next track has started preparing.
     */
    protected void onPlaybackSkipped() {
    }

    /**
     * Called after either a seek to 0 or a move to the previous track.
     */
    protected void onPlaybackRewound() {
    }

    /** Stream kind 0 is music, any other short sounds. */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getStreamKind() == 0 ? AudioAttributes.CONTENT_TYPE_MUSIC
                        : AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }

    // Called on API 26 and later only.
    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, so abandoning focus passes the same request object that was
        // granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return focusRequest;
    }

    void regainFocus() {
        // Skipped when already FOCUSED; if the system refuses, the state stays NO_FOCUS, and
        // startPlayback still starts the player.
        if (focusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void loseFocus() {
        // Abandons only when the service believes it holds focus, and a refused abandon leaves the
        // state FOCUSED.
        if (focusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    //
    //  Playback
    //

    /** PLAY: the track TRACK_INDEX (else the current one) of the current playlist, or of the one PLAYLIST_ID names. */
    void handlePlay(Intent intent) {
        // Keeps the current player type when the extra is absent.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // -1 when TRACK_INDEX is absent, which playTrack turns into the current or the first
        // track.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

        // The load path needs both extras and a named list that is not the one already held;
        // otherwise the current playlist plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                // The result comes back later through onPlaylistLoaded, and until then another
                // PLAY overwrites the waiting id and index.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent ends the wait and reports that there is no playlist.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // A missing list and an empty list both report error_no_playlist.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // On a 3-track list with current index 2, index -1 plays track 2; with no valid
            // current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        // The track already loaded goes on (or resumes when paused) instead of starting again.
        if (playbackState != PlaybackState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // A paused player resumes here, and one that is preparing or playing is left as it is.
            playIfPaused(null);
        } else {
            prepareTrack(index);
        }
    }

    private void prepareTrack(int index) {
        // The old player is released first, so only one MediaPlayer exists at a time and the old
        // track's callbacks cannot fire.
        releasePlayer();
        // Callers pass an index that is already validated or that the playlist produced.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        // Keeps the CPU awake during playback, which requires the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Uses AudioAttributes from Lollipop on, and the older stream type before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // isStreaming reads currentItem, so currentItem must be set above first.
        player = new AudioPlayer(mediaPlayer, isStreaming());

        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder plus the item URI: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource keeps its own reference to the descriptor, so it can be closed
                // here.
                afd.close();
            } else {
                // A downloaded copy in the audio cache is played instead of the remote file.
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
                // Only a pinned item with a usable path plays from the cache; otherwise path is ""
                // and the URI is played directly.
                String path = cacheMap != null && cacheMap.isCached(currentItem.uri) ? cacheMap.getItemPath(currentItem.uri) : "";
                mediaPlayer.setDataSource(path.length() > 0 ? path : currentItem.uri);
            }
            setSource(currentItem.uri, 0L);
        } catch (IOException | RuntimeException e) {
            stopPlayback();
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The state and track broadcasts go out before prepareAsync, so receivers learn of the new
        // track before it is ready.
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        onTrackChanged(playlist.language);
        // With the state now Preparing, this call puts the service in the foreground.
        updateNotification(getNotificationText());
        // Returns at once; onPrepared or the error listener carries on later on the main thread.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set first, so the notification below is built as ongoing and posted in the
        // foreground.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNotificationText());
        startPlayback();
    }

    void startPlayback() {
        // Focus is requested on every start, including resumes after a pause.
        regainFocus();
        player.mediaPlayer.start();

        if (!noisyReceiverRegistered) {
            // Registered only while playing; pause and stop remove it.
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        }
        // Removing first keeps only one position loop running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** Pausing while preparing stops; setFocus also gives up audio focus. */
    void pause(boolean setFocus) {
        // A track that is still preparing cannot pause, so it is stopped and the service ends.
        if (playbackState == PlaybackState.Preparing) {
            stopPlayback();
        } else if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            unregisterNoisyReceiver();
            setPlaybackState(PlaybackState.Paused);
            // false leaves the notification up, and updateNotification then re-posts it as a
            // plain, non-ongoing one.
            stopForeground(false);
            updateNotification(getNotificationText());
            onPlaybackPaused();
        }
        // Focus is given up even when nothing was playing, for example on a PAUSE sent to a
        // stopped service.
        if (setFocus) {
            loseFocus();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a paused player resumes; the intent's PLAYER_TYPE is applied then, and a null
        // intent keeps the current value.
        if (playbackState == PlaybackState.Paused) {
            if (intent != null) {
                playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            }
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNotificationText());
            startPlayback();
        }
    }

    public void stopPlayback() {
        // Also runs on an already stopped service, and each step below tolerates that.
        handler.removeCallbacks(positionUpdater);
        unregisterNoisyReceiver();
        releasePlayer();
        loseFocus();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1 + getSourceKind());
        // Cleared so hasCurrentTrack and getNowPlayingText report no track.
        currentItem = null;

        // The Stopped broadcast and the hook fire only on a real state change.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        // The service ends itself after every stop, though a bound client keeps it alive past
        // stopSelf.
        stopSelf();
    }

    /** Next track (wrapping). */
    void skipTrack() {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Unlike track completion, repeat OFF does not stop at the end of the list here.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        prepareTrack(playlist.getCurrentIndex());
        onPlaybackSkipped();
    }

    /** Back to the start of the track after its first 3 s, else the previous track. */
    void rewind() {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // At 5000 ms the track restarts from 0. At 2000 ms, while preparing (-1), or on a live
        // stream, playback moves to the previous track instead.
        if (getPosition() > 3000 && player.isSupported(PlayerControls.Control.SEEK_TO)) {
            player.seekTo(0);
        } else {
            playlist.previous();
            prepareTrack(playlist.getCurrentIndex());
        }
        onPlaybackRewound();
    }

    /** Plays the track of the current playlist whose uri is the intent's data. */
    void handleUrl(Intent intent) {
        // Matched by the full data string; with no playlist or no match it only reports an error
        // and leaves playback alone.
        int index = playlist != null ? playlist.indexOf(intent.getDataString()) : -1;

        if (index < 0) {
            sendError(getString(R.string.error_could_not_get_selected_item));
        } else {
            prepareTrack(index);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // STATE carries the enum name, such as "Paused", so receivers compare it with
        // PlaybackState names.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    String getNotificationText() {
        return getNowPlayingText();
    }

    /** Shows the notification; it keeps the service in the foreground while preparing or playing. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel is created only once; later calls find it and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(playbackState != PlaybackState.Paused);

        // Opens the screen that owns the playlist.
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the activity class name within this package, so a tap reopens
            // that screen with fromNotification set to true.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every update replace the extras of one
            // shared PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Preparing and Playing post through startForeground; Paused posts through notify, which
        // leaves the service outside the foreground.
        if (playbackState == PlaybackState.Preparing || playbackState == PlaybackState.Playing) {
            startForeground(1 + getSourceKind(), builder.build());
        } else {
            manager.notify(1 + getSourceKind(), builder.build());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the player's resources, and the reference is dropped so later calls
            // see no player.
            player.mediaPlayer.release();
            player = null;
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
    }

    private void sendError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside the app, and a receiver's filter must include
        // CATEGORY_DEFAULT to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //
    //  Service life cycle
    //

    @Override
    public void onCreate() {
        super.onCreate();
        // The most recently created service is the one the static manager callbacks reach.
        instance = this;
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = intent != null ? intent.getAction() : null;

        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            skipTrack();
        } else if (getPreviousAction().equals(action)) {
            rewind();
        } else if ((PREFIX + "audio.action.START").equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        }
        // The system does not restart the service after killing it; a stopped service waits for
        // the next command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind may update the player type, and the binder wraps this instance for direct
        // calls.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releases the player, the receiver, focus and the notification on every shutdown path.
        stopPlayback();
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
