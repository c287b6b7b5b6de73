package com.cylerio.radio.habibullahapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Main service that handles all the soundboard player.
 */
public class SoundboardService extends AudioService
{
    /**
     * Built once and reused, so abandoning focus passes the same request object that was used to
     * request it.
     */
    protected AudioFocusRequest focusRequest = null;

    //
    //  Members
    //

    /**
     * Stream type
     *
     * @return the soundboard stream kind
     */
    @Override
    final int getStreamKind()
    {
        return 1;
    }

    @Override
    final int getSourceKind()
    {
        return 2;
    }

    /**
     * Returns the play action for soundboard clips.
     *
     * @return the play action
     */
    @Override
    public final String getPlayAction()
    {
        // These action strings must match the ones compared in onStartCommand.
        return "com.cylerio.radio.habibullahapp.soundboard.action.PLAY";
    }

    /**
     * Returns the pause action for soundboard clips.
     *
     * @return the pause action
     */
    @Override
    public final String getPauseAction()
    {
        return "com.cylerio.radio.habibullahapp.soundboard.action.PAUSE";
    }

    /**
     * Returns the stop action for soundboard clips.
     *
     * @return the stop action
     */
    @Override
    public final String getStopAction()
    {
        return "com.cylerio.radio.habibullahapp.soundboard.action.STOP";
    }

    /**
     * Returns the skip action for soundboard clips.
     *
     * @return the skip action
     */
    @Override
    public final String getNextAction()
    {
        return "com.cylerio.radio.habibullahapp.soundboard.action.SKIP";
    }

    /**
     * Returns the rewind action for soundboard clips.
     *
     * @return the rewind action
     */
    @Override
    public final String getPreviousAction()
    {
        return "com.cylerio.radio.habibullahapp.soundboard.action.REWIND";
    }

    @Override
    protected final void onTrackChanged(String languageCode)
    {
    }

    /**
     * Not used for soundboard clips.
     *
     * @param trackFileName not used
     * @param maxCacheAgeMillis not used
     */
    @Override
    protected final void setSource(String trackFileName, long maxCacheAgeMillis)
    {
    }

    /**
     * Seeking happens only while playing and when the player supports SEEK_TO. Otherwise the clip
     * is handled by handlePlay alone.
     */
    @Override
    final void handlePlay(Intent intent)
    {
        // if already playing, seek back to the beginning of the track
        // so that the clip is played again from the start.
        if ((playbackState == PlaybackState.Playing) && (player != null) &&
                (player.isSupported(PlayerControls.Control.SEEK_TO)))
        {
            player.seekTo(0);
        }

        super.handlePlay(intent);
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackSkipped()
    {
    }

    @Override
    protected final void onPlaybackRewound()
    {
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            // AudioFocusRequest.Builder exists only from API 26, and in this class this method is
            // called only on that level or later.
            focusRequest = (new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper).build());
        }

        return focusRequest;
    }

    @Override
    final void loseFocus() {
        // Below API 26, focus calls take no AudioFocusRequest.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED) {
                // focusState changes only when the helper reports success, so a failed call leaves
                // it unchanged.
                if ((audioFocusHelper != null) && (audioFocusHelper.abandonFocus(getAudioFocusRequest()))) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else {
            if (focusState == FocusState.FOCUSED) {
                if ((audioFocusHelper != null) && (audioFocusHelper.abandonFocus())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void regainFocus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED) {
                if ((audioFocusHelper != null) && (audioFocusHelper.requestFocus(getAudioFocusRequest()))) {
                    focusState = (FocusState.FOCUSED);
                }
            }
        } else {
            if (focusState != FocusState.FOCUSED) {
                // Below API 26, focus is requested for STREAM_MUSIC.
                if ((audioFocusHelper != null) && (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
    }


    //
    //  Service life cycles
    //

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder is created for each bind call.
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * Main entry point to the service.
     *
     * @param intent  intent with any needed parameters
     * @param flags   flags to use when starting service
     * @param startId ID of the start command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.cylerio.radio.habibullahapp.soundboard.action.PLAY".equals(action))
            {
                handlePlay(intent);
            }
            else if ("com.cylerio.radio.habibullahapp.soundboard.action.PAUSE".equals(action))
            {
                boolean setFocus = true;

                if (!intent.getBooleanExtra("com.cylerio.radio.habibullahapp.extra.IGNORE_PAUSE_IF_STOPPED", false)
                        || playbackState != PlaybackState.Stopped)
                {
                    pause(setFocus);
                }
            }
            else if ("com.cylerio.radio.habibullahapp.soundboard.action.SKIP".equals(action))
            {
                skipTrack();
            }
            else if ("com.cylerio.radio.habibullahapp.soundboard.action.STOP".equals(action))
            {
                stopPlayback();
            }
            else if ("com.cylerio.radio.habibullahapp.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.cylerio.radio.habibullahapp.soundboard.action.URL".equals(action))
            {
                handleUrl(intent);
            } else if ("com.cylerio.radio.habibullahapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.cylerio.radio.habibullahapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // don't restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String noisyAction = AudioManager.ACTION_AUDIO_BECOMING_NOISY;
            String action = intent.getAction();

            // Pause playback if audio output changes, e.g. once headphones are disconnected
            if (action.equals(noisyAction)) {
                {
                    // This intent is handed straight to onStartCommand and never sent through the
                    // system, so the class named in it plays no part in routing.
                    Intent pauseIntent = new Intent("com.cylerio.radio.habibullahapp.soundboard.action.PAUSE", null,
                            context, AudioService.class);
                    // this is to indicate that we don't want to pause
                    // if the player is currently stopped.
                    pauseIntent.putExtra("com.cylerio.radio.habibullahapp.extra.IGNORE_PAUSE_IF_STOPPED", true);
                    onStartCommand(pauseIntent, 0, 0);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // register receiver that pauses playback when audio becomes noisy
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

            // Registered on the application context, so onDestroy unregisters through the same
            // context.
            Context context = getApplicationContext();

            // A failure to register is swallowed, so the service still starts. Playback is then
            // not paused when audio becomes noisy.
            context.registerReceiver(noisyReceiver, filter);
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            Context context = getApplicationContext();
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is swallowed here.
            context.unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Callback when the player is prepared to play a soundboard clip.
     * @param mp The multimedia player
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The state is Playing before startPlayback is called.
        setPlaybackState(PlaybackState.Playing);

        String notificationText = getNotificationText();

        // Example: a notification text "X" becomes "X (" + the audio_notification_playing string +
        // ")".
        notificationText += (" (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification(notificationText);

        // start the player
        startPlayback();
    }
}
